// Stand-in for the outside tax server: issues invoices and draws their images, over HTTP on 127.0.0.1.
package taxserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public class TaxServer {
    private final HttpServer server;
    // Issued invoices keyed by seller tax number and order number.
    private final Map<String, JSONObject> invoices = new ConcurrentHashMap<>();
    private final AtomicLong lastNo = new AtomicLong();
    // Codes differ per server start, so numbers restarting at 1 stay unique with the code.
    private final String invoiceCode = String.format("%012d", System.currentTimeMillis() / 1000);

    private TaxServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TaxServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new TaxServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TaxServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("tax server stand-in on http://127.0.0.1:" + s.port() + "/message");
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = JSON.parseObject(ex.getRequestBody(), JSONObject.class);
            String type = req.getString("msgType");
            JSONObject data = req.getJSONObject("reqData");
            if (data == null || data.getString("taxNo") == null || data.getString("orderNo") == null) {
                throw new IllegalArgumentException("reqData needs taxNo and orderNo");
            }
            String key = data.getString("taxNo") + "/" + data.getString("orderNo");
            Object resp;
            if ("IssueInvoice".equals(type)) {
                JSONObject inv = invoices.computeIfAbsent(key, k -> issue(data));
                JSONObject r = new JSONObject();
                for (String f : new String[]{"invoiceCode", "invoiceNo", "invoiceDate", "orderNo"}) {
                    r.put(f, inv.get(f));
                }
                resp = r;
            } else if ("GetInvoiceImageBase64".equals(type)) {
                resp = image(key);
            } else {
                throw new IllegalArgumentException("unknown msgType " + type);
            }
            reply.put("errorCode", "0000");
            reply.put("errorMsg", "success");
            reply.put("respData", JSON.toJSONString(resp));
        } catch (Exception e) {
            reply.put("errorCode", "9999");
            reply.put("errorMsg", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // The stored invoice is the request with its new code, number and date.
    private JSONObject issue(JSONObject data) {
        data.put("invoiceCode", invoiceCode);
        data.put("invoiceNo", String.format("%08d", lastNo.incrementAndGet()));
        data.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return data;
    }

    private JSONObject image(String key) throws IOException {
        JSONObject inv = invoices.get(key);
        if (inv == null) {
            throw new IllegalArgumentException("no invoice for order " + key);
        }
        List<String> lines = new ArrayList<>();
        for (String f : new String[]{"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "salerName", "taxNo",
                "buyerName", "buyerTaxNo", "deviceNo", "terminalNo"}) {
            lines.add(f + ": " + inv.getString(f));
        }
        JSONArray items = inv.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject it = items.getJSONObject(i);
            lines.add(String.format("  %s %s rate %s amount %s tax %s", it.get("goodsCode"), it.get("goodsName"),
                    it.get("taxRate"), it.get("amount"), it.get("tax")));
        }
        lines.add(String.format("amount %s  tax %s  total %s", inv.get("invoiceAmount"), inv.get("totalTax"), inv.get("totalAmount")));
        BufferedImage img = new BufferedImage(640, 20 * lines.size() + 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 10, 22 + 20 * i);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        JSONObject resp = new JSONObject();
        resp.put("imageStr", Base64.getEncoder().encodeToString(png.toByteArray()));
        return resp;
    }
}
