// Stand-in for the app's pay server http://pay.example, which can't be had here. It listens on
// 127.0.0.1; point the JVM's http.proxyHost/http.proxyPort at it and the app's URLs reach it unchanged.
// As a billing stand-in it never sees a payment: paycheck.php answers 0.
package example.pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    public final HttpServer http;
    /** The last query that each path received, purchase.php's reports among them. */
    public final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();

    public PayServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/pay/alipay.php", ex -> answer(ex, alipayOrder(query(ex))));
        http.createContext("/pay/wxpay.php", ex -> answer(ex, wxOrder(query(ex))));
        http.createContext("/download/purchase.php", ex -> { query(ex); answer(ex, "ok"); });
        http.createContext("/pay/paycheck.php", ex -> { query(ex); answer(ex, "0"); });
        http.start();
    }

    public Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        received.put(ex.getRequestURI().getPath(), query);
        return query;
    }

    public static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String alipayOrder(Map<String, String> q) {
        if (q.get("uid") == null || !q.getOrDefault("fee", "").matches("\\d+(\\.\\d+)?")) {
            return "";
        }
        return "out_trade_no=" + UUID.randomUUID() + "&total_amount=" + q.get("fee") + "&subject=" + q.get("des");
    }

    static String wxOrder(Map<String, String> q) {
        String wid = q.getOrDefault("wid", "");
        if (wid.isEmpty() || !q.getOrDefault("fee", "").matches("0*[1-9]\\d*")) {
            return "{\"retcode\":-1,\"retmsg\":\"bad order\"}";
        }
        Map<String, String> order = new TreeMap<>();
        order.put("appid", wid);
        order.put("partnerid", "pay.example");
        order.put("prepayid", UUID.randomUUID().toString());
        order.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("package", "Sign=WXPay");
        order.put("sign", Integer.toHexString(order.toString().hashCode()));
        return new JSONObject(order).toString();
    }
}
