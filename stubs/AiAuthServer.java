// Stand-in for the AI platform's auth server (not the real service): issues tokens to one registered app.
// Run: java stubs/AiAuthServer.java PORT APPID PRIVATEKEY
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiAuthServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String appId = args[1];
        String privateKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/auth", exchange -> {
            String body = read(exchange.getRequestBody());
            String reqAppId = field(body, "appid");
            String ts = field(body, "ts");
            String nonce = field(body, "nonce");
            String answer;
            if ("POST".equals(exchange.getRequestMethod()) && appId.equals(reqAppId) && ts != null
                    && sha256Hex(appId + privateKey + ts).equals(nonce)) {
                long expireTime = System.currentTimeMillis() + 24L * 3600 * 1000;
                answer = "{\"code\":0,\"token\":\"" + UUID.randomUUID() + "\",\"expireTime\":" + expireTime + "}";
            } else {
                answer = "{\"code\":401,\"message\":\"invalid appid or nonce\"}";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The string value of a top-level field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
