/*
 * Checks that writeBack, called with a key, stores the invoice, links it to bill 101 and confirms
 * that bill. The tests run on the reloaded sample store and need no tax server.
 */
package kd.imc.sim.mservice.issuing;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.servicehelper.DataStore;
import kd.imc.sim.servicehelper.ServiceFactory;
import org.junit.jupiter.api.*;

class InvoiceWriteBack2OriginalBillServiceImplTest {
    final InvoiceWriteBack2OriginalBillServiceImpl service =
            (InvoiceWriteBack2OriginalBillServiceImpl) ServiceFactory.getService("InvoiceWriteBack2OriginalBillServiceImpl");

    @BeforeEach
    void load() {
        DataStore.load("stubs/data/sample.json");
    }

    static List<JSONObject> rows(String entity) {
        return DataStore.records(entity);
    }

    static JSONObject bill101() {
        return DataStore.find("sim_original_bill", 101);
    }

    @Test
    void writeBackStoresInvoiceAndConfirmsBill() {
        // Key 1 leads to the invoice numbered 00000001 for bill 101.
        service.writeBack(1L);
        assertEquals(1, rows("sim_vatinvoice").size());
        assertEquals("00000001", rows("sim_vatinvoice").get(0).getString("invoiceno"));
        assertEquals(1, rows("sim_bill_inv_relation").size());
        assertEquals(101L, rows("sim_bill_inv_relation").get(0).getLongValue("tbillid"));
        assertEquals("1", bill101().getString("confirmstate"));
        // After the write-back no surplus amount is left on the bill.
        assertEquals(0, bill101().getBigDecimal("surplusamount").signum());
    }

    @Test
    void unknownKeyOrRepeatedWriteBackAddsNothing() {
        // An unknown key writes nothing and leaves the bill unconfirmed.
        service.writeBack(999L);
        assertTrue(rows("sim_vatinvoice").isEmpty());
        assertTrue(rows("sim_bill_inv_relation").isEmpty());
        assertEquals("0", bill101().getString("confirmstate"));
        // Two calls with the same key still leave one invoice and one relation.
        service.writeBack(1L);
        service.writeBack(1L);
        assertEquals(1, rows("sim_vatinvoice").size());
        assertEquals(1, rows("sim_bill_inv_relation").size());
    }
}
