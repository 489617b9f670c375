// Finds the goods record (sim_goods_info) of a bill row and takes its unit; records loaded for a batch are reused.
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.bill.botp.MatchRulesEnum;

public class MaterialToGoodsInfoHelp {
    // billno -> the org's goods records, kept per thread for the bills of the current batch.
    private static final ThreadLocal<Map<String, List<DynamicObject>>> BILL_GOODS = ThreadLocal.withInitial(HashMap::new);

    // With clear, the records held for earlier bills are dropped first.
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> billVos, Long orgId, boolean clear) {
        // The map belongs to the calling thread, so lookups on another thread miss it and fall
        // back to querying.
        Map<String, List<DynamicObject>> billGoods = BILL_GOODS.get();
        // Without clear, entries from earlier calls on this thread stay and keep answering for
        // their bill numbers.
        if (clear) {
            billGoods.clear();
        }
        // One query serves the whole call: every bill in billVos maps to the same list, and a
        // repeated bill number just overwrites its entry.
        List<DynamicObject> goods = loadGoods(orgId);
        billVos.forEach(billVo -> billGoods.put(billVo.getBillNo(), goods));
    }

    // By code and name, then by code, then by name.
    public static DynamicObject getGoodByMaterial(DynamicObject bill, String number, String name) {
        // For code A1 and name Pen, a record A1/Pencil is returned only if no record is A1/Pen. A
        // blank code skips straight to the name test.
        return find(bill, g -> eq(g, "number", number) && eq(g, "name", name), g -> eq(g, "number", number), g -> eq(g, "name", name));
    }

    public static DynamicObject getGoodByType(DynamicObject bill, String typeNumber, String typeName) {
        // Unlike getGoodByMaterial, this has no name-only fallback, so a blank type number finds
        // nothing.
        return find(bill, g -> eq(g, "materialtype.number", typeNumber) && eq(g, "materialtype.name", typeName), g -> eq(g, "materialtype.number", typeNumber));
    }

    public static DynamicObject getGoodByExpenseItem(DynamicObject bill, String number, String name) {
        return find(bill, g -> eq(g, "expenseitem.number", number) && eq(g, "expenseitem.name", name), g -> eq(g, "expenseitem.number", number));
    }

    // A normal row in another unit than the goods record's takes that unit, its quantity times the row's unit rate.
    public static void setUnitConversion(UnitConversionConfig config, DynamicObject goods, DynamicObject row) {
        String unit = goods.getString("unit");
        DynamicObject rowUnit = row.getDynamicObject("unitfield");
        int rate = row.getInt("currentmodelnumrate");
        // The log text is appended before any check, so rows left unchanged still record the unit,
        // rate and precision.
        StringBuilder log = config.getBuilder().append(unit).append(" rate:").append(rate).append(" precision:").append(config.getPrecision());
        // The row stays untouched unless conversion is on, the goods record has a unit, the row's
        // rowtype is "2" and matching is not by expense item.
        if (!Boolean.TRUE.equals(config.getUnitToGoodsInfo()) || StringUtils.isBlank(unit) || !"2".equals(row.getString("rowtype"))
                || MatchRulesEnum.MATCH_EXPENSE_ITEM.getCode().equals(config.getMatchRulesType())) {
            return;
        }
        row.set("unit", unit);
        // Scaling needs a rate above 1, a row unit, and a goods unit equal to neither that unit's
        // number nor its name.
        if (rate <= 1 || rowUnit == null || unit.equals(rowUnit.getString("number")) || unit.equals(rowUnit.getString("name"))) {
            return;
        }
        // For example, num 3 with rate 12 becomes 36, and remainvalidnum is set to the same 36. An
        // amount of 360 then gives a unit price of 10.000000.
        BigDecimal num = row.getBigDecimal("num").multiply(BigDecimal.valueOf(rate));
        row.set("num", num);
        row.set("remainvalidnum", num);
        row.set("modelnumrate", rate);
        // Prices are recomputed only for a non-zero quantity, since dividing by zero would throw
        // ArithmeticException.
        if (num.signum() != 0) {
            row.set("unitprice", UnitPriceHelper.calcPriceOrNum(row.getBigDecimal("amount"), num));
            row.set("taxunitprice", UnitPriceHelper.calcPriceOrNum(row.getBigDecimal("taxamount"), num));
            row.set("fromprice", UnitPriceHelper.calcPriceOrNum(row.getBigDecimal("fromamount"), num));
            row.set("fromtaxprice", UnitPriceHelper.calcPriceOrNum(row.getBigDecimal("fromtaxamount"), num));
        }
        log.append(" num:").append(num);
    }

    @SafeVarargs
    private static DynamicObject find(DynamicObject bill, Predicate<DynamicObject>... tests) {
        // A bill not registered for the batch gets a fresh query on its orgid. That list is not
        // stored, so each such lookup queries again.
        List<DynamicObject> goods = BILL_GOODS.get().get(bill.getString("billno"));
        if (goods == null) {
            goods = loadGoods(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        }
        // Tests run in priority order, each over the whole list, and the first record in load
        // order that passes wins.
        for (Predicate<DynamicObject> test : tests) {
            for (DynamicObject good : goods) {
                if (test.test(good)) {
                    return good;
                }
            }
        }
        return null;
    }

    private static boolean eq(DynamicObject goods, String prop, String value) {
        // Blank values never match. Both sides are trimmed and compared case-sensitively, and a
        // null goods property counts as empty.
        return StringUtils.isNotBlank(value) && value.trim().equals(StringUtils.trimToEmpty(goods.getString(prop)));
    }

    private static List<DynamicObject> loadGoods(long orgId) {
        return Arrays.asList(BusinessDataServiceHelper.load("sim_goods_info", PropertieUtil.getAllPropertiesSplitByComma("sim_goods_info"), new QFilter("org", "=", orgId).toArray()));
    }
}
