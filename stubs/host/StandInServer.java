// Stand-in for the receipt-verification server (/v4/receipts/google) and the Topaz analytics server (uploads).
// Run: java stubs/host/StandInServer.java PORT  (binds 127.0.0.1; prints every request).
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n");
            ex.getRequestHeaders().forEach((k, v) -> out.append("  ").append(k).append(": ").append(String.join(", ", v)).append('\n'));
            System.out.println(out.append("  body: ").append(body).append('\n'));
            int code = 200;
            String answer = "{}";
            if (ex.getRequestURI().getPath().equals("/v4/receipts/google")) {
                boolean ok = has(body, "token") && has(body, "signature");
                code = ok ? 200 : 400;
                answer = ok ? "{\"valid\":true}" : "{\"message\":\"token and signature are required\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        });
        server.start();
        System.out.println("StandInServer on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** True when the JSON body has the key with a non-empty string value. */
    static boolean has(String json, String key) {
        return Pattern.compile("\"" + key + "\"\\s*:\\s*\"[^\"]").matcher(json).find();
    }
}
