/*
 * Checks that queryInvoiceImageBase64 returns an invoice image as Base64 text, and an empty string
 * when the tax server cannot give one. The TaxServer and message URL are set up once for the
 * class, and the store is reloaded before each test. The invoice used is first issued through
 * billIssuePush.
 */
package kd.imc.sim.mservice.issuing;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import kd.bos.servicehelper.DataStore;
import kd.imc.sim.mservice.bill.service.OriginalBillServiceImpl;
import kd.imc.sim.servicehelper.ServiceFactory;
import org.junit.jupiter.api.*;
import taxserver.TaxServer;

class InvoiceMicroServiceTest {
    static TaxServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TaxServer.start(0);
        System.setProperty("imc.message.url", "http://127.0.0.1:" + server.port() + "/message");
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("imc.message.url");
    }

    @BeforeEach
    void load() {
        DataStore.load("stubs/data/sample.json");
    }

    @Test
    void imageOfIssuedInvoiceIsBase64PngAndOfUnknownOneEmpty() {
        ((OriginalBillServiceImpl) ServiceFactory.getService("OriginalBillServiceImpl"))
                .billIssuePush(Collections.singletonList("OB-101"), 1L);
        // After the push, the one stored invoice gives the code and number to query.
        JSONObject inv = DataStore.records("sim_vatinvoice").get(0);
        byte[] png = Base64.getDecoder().decode(
                InvoiceMicroService.queryInvoiceImageBase64(inv.getString("invoicecode"), inv.getString("invoiceno")));
        // The first eight decoded bytes must be the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        // The right code with an unknown number gives "".
        assertEquals("", InvoiceMicroService.queryInvoiceImageBase64(inv.getString("invoicecode"), "99999999"));
    }

    @Test
    void failedReplyGivesEmptyString() {
        // stored, but never issued by the tax server: it answers with an error
        DataStore.records("sim_vatinvoice").add(JSON.parseObject("{\"id\":900,\"invoicecode\":\"C9\",\"invoiceno\":\"N9\","
                + "\"salertaxno\":\"91110000MA00000001\",\"orderno\":\"OB-900\"}"));
        assertEquals("", InvoiceMicroService.queryInvoiceImageBase64("C9", "N9"));
    }
}
