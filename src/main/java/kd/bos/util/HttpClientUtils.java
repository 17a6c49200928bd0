/*
 * Sends a map as a JSON POST body over HttpURLConnection and returns the response body decoded as
 * UTF-8. For status codes of 400 and above it reads the error stream instead, so failures still
 * yield their text, and the connection is always disconnected in the finally block.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * 以 JSON 提交 body，返回响应文本
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> body,
                              int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                // Caller headers are applied after the default Content-Type, so a Content-Type
                // entry in headers replaces it.
                headers.forEach(con::setRequestProperty);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            // getErrorStream can return null when the server sent no body; in that case an empty
            // string is returned instead of failing.
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                return new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
            }
        } finally {
            con.disconnect();
        }
    }
}
