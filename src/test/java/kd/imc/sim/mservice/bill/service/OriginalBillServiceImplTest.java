/*
 * Pushes stored original bills through billIssuePush to a local TaxServer and checks both the
 * summary and the records written. The server starts once per class on a free port. Before each
 * test the message URL is pointed at it again, because one test points it at a dead port. Each
 * test reads the result's message and failedList, then checks the stored sim_vatinvoice and
 * sim_bill_inv_relation records and each bill's confirmstate.
 */
package kd.imc.sim.mservice.bill.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.net.ServerSocket;
import java.util.*;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.imc.sim.servicehelper.ServiceFactory;
import org.junit.jupiter.api.*;
import taxserver.TaxServer;

class OriginalBillServiceImplTest {
    static TaxServer server;
    final OriginalBillServiceImpl service = (OriginalBillServiceImpl) ServiceFactory.getService("OriginalBillServiceImpl");

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port; port() gives the one it got.
        server = TaxServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
        // The property is cleared so that later test classes do not send to a server that has
        // stopped.
        System.clearProperty("imc.message.url");
    }

    @BeforeEach
    void load() {
        DataStore.load("stubs/data/sample.json");
        // Set again before every test, since taxServerDownReportsEachBillAsFailed overwrites it.
        System.setProperty("imc.message.url", "http://127.0.0.1:" + server.port() + "/message");
    }

    JSONObject push(String... billNos) {
        // Every push here runs for org 1, the org the sample bills belong to.
        return service.billIssuePush(Arrays.asList(billNos), 1L);
    }

    static JSONObject bill(long id) {
        return DataStore.find("sim_original_bill", id);
    }

    static Set<Object> orders(List<? extends Map<String, Object>> invoices) {
        return invoices.stream().map(i -> i.get("orderno")).collect(Collectors.toSet());
    }

    static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    // billno -> message of the failedList
    static Map<String, String> failures(JSONObject result) {
        // toMap throws if two failures share a bill number, so each failed bill must be listed
        // once.
        return result.getJSONArray("failedList").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("billno"), o -> o.getString("message")));
    }

    @Test
    void billIssuePushIssuesUnappliedBills() {
        // Of three bills, OB-103 is rejected on its state. Only 101 and 102 get an invoice, a
        // relation row and confirmstate "1".
        JSONObject r = push("OB-101", "OB-102", "OB-103");
        assertEquals("本次共提交3张单据，提交成功2张，失败1张。", r.getString("message"));
        assertEquals(Collections.singletonMap("OB-103", "失败原因：只能提交未申请单据"), failures(r));
        assertEquals(set("OB-101", "OB-102"), orders(DataStore.records("sim_vatinvoice")));
        assertEquals(set(101L, 102L), DataStore.records("sim_bill_inv_relation").stream()
                .map(x -> x.getLong("tbillid")).collect(Collectors.toSet()));
        assertEquals("1", bill(101).getString("confirmstate"));
        assertEquals("1", bill(102).getString("confirmstate"));
    }

    @Test
    void getInvsByOriginalBillNoReturnsTheIssuedInvoices() {
        push("OB-101", "OB-102", "OB-103");
        assertEquals(set("OB-101", "OB-102"), orders(service.getInvsByOriginalBillNo(new Object[]{"OB-101", "OB-102", "OB-103"})));
        List<Map<String, Object>> one = service.getInvsByOriginalBillNo(new Object[]{"OB-102"});
        assertEquals(1, one.size());
        assertEquals("OB-102", one.get(0).get("orderno"));
        // Once every relation is marked isdelete "Y", the lookup no longer finds the invoice,
        // although the invoice record is still there.
        DataStore.records("sim_bill_inv_relation").forEach(x -> x.put("isdelete", "Y"));
        assertTrue(service.getInvsByOriginalBillNo(new Object[]{"OB-102"}).isEmpty());
    }

    @Test
    void invalidBillIsReportedAndNotIssued() {
        // A missing buyer name fails only that bill. OB-101 is still issued and OB-102 stays at
        // confirmstate "0".
        bill(102).remove("buyername");
        JSONObject r = push("OB-101", "OB-102");
        assertEquals("本次共提交2张单据，提交成功1张，失败1张。", r.getString("message"));
        assertEquals(Collections.singletonMap("OB-102", "购买方名称不能为空"), failures(r));
        assertEquals(set("OB-101"), orders(DataStore.records("sim_vatinvoice")));
        assertEquals("0", bill(102).getString("confirmstate"));
    }

    @Test
    void terminalNotSupportingTheInvoiceTypeStopsThePush() {
        // An invoice type the terminal does not support throws for the whole push instead of being
        // listed, and no invoice is stored for either bill.
        bill(102).put("invoicetype", "025");
        KDBizException e = assertThrows(KDBizException.class, () -> push("OB-101", "OB-102"));
        assertTrue(e.getMessage().contains("025"), e.getMessage());
        assertTrue(DataStore.records("sim_vatinvoice").isEmpty());
    }

    @Test
    void allElectronicBillSkipsDeviceAndTerminalChecks() {
        // With invoice type 10xdp the bill is issued even though its jqbh was removed.
        bill(101).put("invoicetype", "10xdp");
        bill(101).remove("jqbh");
        assertEquals("本次共提交1张单据，提交成功1张，失败0张。", push("OB-101").getString("message"));
        assertEquals("1", bill(101).getString("confirmstate"));
    }

    @Test
    void taxServerDownReportsEachBillAsFailed() throws Exception {
        int port;
        // The socket is bound to get a free port and then closed, so nothing should be listening
        // there when the push connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("imc.message.url", "http://127.0.0.1:" + port + "/message");
        JSONObject r = push("OB-101", "OB-102");
        assertEquals("本次共提交2张单据，提交成功0张，失败2张。", r.getString("message"));
        Map<String, String> failed = failures(r);
        assertEquals(set("OB-101", "OB-102"), new HashSet<Object>(failed.keySet()));
        // The channel error is reported per bill behind the failure prefix; nothing is stored and
        // the bill stays unconfirmed.
        failed.values().forEach(m -> assertTrue(m.startsWith("失败原因：message channel failed"), m));
        assertTrue(DataStore.records("sim_vatinvoice").isEmpty());
        assertEquals("0", bill(101).getString("confirmstate"));
    }

    @Test
    void billsOfAnotherOrgAreNotLoaded() {
        // For org 2 no bill is loaded at all, which gives a single message without counts. A
        // number that is not found is counted as failed.
        assertEquals("开票失败，没有获取到单据信息",
                service.billIssuePush(Arrays.asList("OB-101"), 2L).getString("message"));
        assertEquals("本次共提交2张单据，提交成功1张，失败1张。", push("OB-101", "OB-999").getString("message"));
    }
}
