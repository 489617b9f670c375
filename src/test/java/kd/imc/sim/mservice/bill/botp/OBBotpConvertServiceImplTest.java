/*
 * Drives the bill conversion service against the sample store and checks the bill it returns. Each
 * test first edits raw records in DataStore, such as bills, entry rows, config or org records. It
 * then converts a freshly loaded bill, so the edit shows up in the result. Results are checked
 * header field by header field and on the first entry row. Config records added through config
 * switch conversion options such as amount recalculation, forced goods matching and the paper
 * flag.
 */
package kd.imc.sim.mservice.bill.botp;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.imc.sim.mservice.bill.botp.util.FiBill2OriginalBillCommonUtil;
import kd.imc.sim.servicehelper.ServiceFactory;
import org.junit.jupiter.api.*;

class OBBotpConvertServiceImplTest {
    /**
     * The service is fetched by name from ServiceFactory and cast to the implementation, because
     * the tests call its own methods.
     */
    final OBBotpConvertServiceImpl service = (OBBotpConvertServiceImpl) ServiceFactory.getService("OBBotpConvertServiceImpl");

    @BeforeEach
    void load() {
        // The store is reloaded before every test, so the records each test removes, adds or
        // alters do not reach the next one.
        DataStore.load("stubs/data/sample.json");
    }

    /**
     * Builds a new object from the record as it is stored now, so a raw edit made before this call
     * is seen by the conversion.
     */
    static DynamicObject bill(long id) {
        return DynamicObject.of("sim_original_bill", DataStore.schema("sim_original_bill"), DataStore.find("sim_original_bill", id));
    }

    /**
     * Appends one bdm_config record; group, key and value are put into the JSON text as they are.
     */
    static void config(String group, String key, String value) {
        DataStore.put("bdm_config", JSON.parseObject(String.format(
                "{\"configgroup\":\"%s\",\"configkey\":\"%s\",\"configvalue\":\"%s\"}", group, key, value)));
    }

    /**
     * The stored first entry row of bill 201 as raw JSON; changing it changes what the next
     * bill(201) loads.
     */
    static JSONObject row201() {
        return DataStore.find("sim_original_bill", 201).getJSONArray("sim_original_bill_item").getJSONObject(0);
    }

    static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
    }

    @Test
    void convertFillsBillFromOrgRecords() {
        // The result map is keyed by bill number, so bill 201 is looked up as "AR-201".
        Map<Object, DynamicObject> result = service.originalBillsBotpConvert(Collections.singletonList(bill(201)));
        DynamicObject b = result.get("AR-201");
        assertEquals("00", b.getString("specialtype"));
        assertEquals("2", b.getString("producttype"));
        assertEquals("91310000MA00000002", b.getString("buyertaxno"));
        assertEquals("0", b.getString("buyerproperty"));
        assertEquals("1 Buyer Road 021-0000", b.getString("buyeraddr"));
        assertEquals("91110000MA00000001", b.getString("salertaxno"));
        assertEquals("9 Seller Street 010-0000", b.getString("saleraddr"));
        assertEquals("DEV001", b.getString("jqbh"));
        assertEquals("Alice", b.getString("drawer"));
        assertEquals("Bill:AR-201", b.getString("remark"));
        assertEquals("0", b.getString("iselepaper"));
        // compareTo is used so that a different scale, as 100 against 100.00, still counts as
        // equal.
        assertEquals(0, new BigDecimal("100.00").compareTo(b.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("13.00").compareTo(b.getBigDecimal("totaltax")));
        DynamicObject r = row(b);
        assertEquals("1090000000000000000", r.getString("goodscode"));
        assertEquals(10, r.getInt("orimodelnumrate"));
        assertEquals(0, new BigDecimal("100.00").compareTo(r.getBigDecimal("amount")));
        // The tax-inclusive row amount is 100 amount plus 13 tax, which gives 113.
        assertEquals(0, new BigDecimal("113").compareTo(r.getBigDecimal("oritaxamount")));
    }

    @Test
    void singleBillFormConvertsTheGivenObject() {
        DynamicObject b = bill(201);
        // The single-bill form converts the given object in place and returns that same instance.
        assertSame(b, service.originalBillBotpConvert(b));
        assertEquals("DEV001", b.getString("jqbh"));
    }

    @Test
    void orgPreconditionsAndEmptyListFail() {
        // An empty list fails at once; a bill without orgid, then an org without epinfo, each fail
        // with its own message.
        assertThrows(KDBizException.class, () -> service.originalBillsBotpConvert(new ArrayList<>()));
        DataStore.find("sim_original_bill", 201).remove("orgid");
        KDBizException noOrg = assertThrows(KDBizException.class, () -> service.originalBillBotpConvert(bill(201)));
        assertTrue(noOrg.getMessage().contains("没有组织"));
        // orgid is put back so that the second call gets past the org check and fails on epinfo.
        DataStore.find("sim_original_bill", 201).put("orgid", 1);
        DataStore.find("bdm_org", 1).remove("epinfo");
        KDBizException noEp = assertThrows(KDBizException.class, () -> service.originalBillBotpConvert(bill(201)));
        assertTrue(noEp.getMessage().contains("企业名称"));
    }

    @Test
    void recalculationOffOnlyResetsCombineAmount() {
        // With recalamount at "0", invoiceamount stays unset, yet combineamount, preset to 100, is
        // still reset to the row's 113.
        config("botp_config", "recalamount", "0");
        row201().put("combineamount", 100);
        DynamicObject b = service.originalBillBotpConvert(bill(201));
        assertNull(b.get("invoiceamount"));
        assertEquals(0, new BigDecimal("113").compareTo(row(b).getBigDecimal("combineamount")));
        assertEquals(0, new BigDecimal("113").compareTo(row(b).getBigDecimal("combinelocalamount")));
    }

    @Test
    void forcedGoodsMatchFailsOnMissingGoods() {
        // A goods name and material code with no goods record leave goodscode empty. Only
        // forcegoodsmatch "1" turns this into an error that names the code.
        row201().put("origoodsname", "Gadget");
        row201().put("spbm", "MAT999");
        DynamicObject b = service.originalBillBotpConvert(bill(201));
        assertNull(row(b).get("goodscode"));
        config("botp_config", "forcegoodsmatch", "1");
        KDBizException e = assertThrows(KDBizException.class, () -> service.originalBillBotpConvert(bill(201)));
        assertTrue(e.getMessage().contains("未配置发票云开票项"));
        assertTrue(e.getMessage().contains("MAT999"));
    }

    @Test
    void expenseOnlyFirstRowSwitchesToExpenseRule() {
        // The row loses its material and gets an expense item, so the convert moves botptype from
        // "2" to "5", the code of MATCH_EXPENSE_ITEM.
        row201().remove("materielfield");
        row201().put("expenseitem", 1);
        DataStore.find("sim_original_bill", 201).put("botptype", "2");
        DynamicObject b = service.originalBillBotpConvert(bill(201));
        assertEquals("5", b.getString("botptype"));
        assertEquals("3", b.getString("producttype"));
        assertEquals("Widget", row(b).getString("goodsname"));
        assertEquals("1090000000000000000", row(b).getString("goodscode"));
    }

    @Test
    void elePaperFlagNeedsPaperTypeAndSellerFlag() {
        // The seller's elePaperInvoice flag alone leaves bill 101 unmarked. Marking needs invoice
        // type 004 as well, both through the helper and through a full convert.
        config("elePaperInvoice", "91110000MA00000001", "1");
        DynamicObject electronic = bill(101);
        FiBill2OriginalBillCommonUtil.setElePaperLable(electronic);
        assertNull(electronic.get("iselepaper"));
        DataStore.find("sim_original_bill", 101).put("invoicetype", "004");
        DynamicObject paper = bill(101);
        FiBill2OriginalBillCommonUtil.setElePaperLable(paper);
        assertEquals("1", paper.getString("iselepaper"));
        DataStore.find("sim_original_bill", 201).put("invoicetype", "004");
        assertEquals("1", service.originalBillBotpConvert(bill(201)).getString("iselepaper"));
    }
}
