package app.quanelor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// 네이티브 쪽에서 HTTP 요청을 보내는 플러그인. WebView를 거치지 않고 OkHttp로 보낸다.
//
// 요청은 브리지의 백그라운드 스레드에서 돌고, 결과는 상태코드(status), 헤더(headers),
// 응답 본문(body) 문자열로 돌려준다.
@CapacitorPlugin(name = "Http")
public class HttpPlugin extends Plugin {

    // 연결을 재사용하도록 클라이언트 하나를 계속 쓴다.
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        // 리다이렉트를 따라가지 않고 3xx 응답을 그대로 돌려준다.
        .followRedirects(false)
        .build();

    // [JS] { url: string, method: string, headers: object, body?: string }
    // HTTP 오류 상태도 resolve로 돌려주고, 주소가 틀렸거나 네트워크 오류일 때만 반려한다.
    @PluginMethod
    public void request(PluginCall call) {
        String url = call.getString("url");
        String method = call.getString("method", "GET");
        // Only http and https addresses are sent. A missing url or any other scheme is rejected
        // before a request is built.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            call.reject("not an http address");
            return;
        }

        Request.Builder builder = new Request.Builder().url(url);

        JSObject headers = call.getObject("headers", new JSObject());
        Iterator<String> names = headers.keys();
        // When no Content-Type header is given, a string body is sent as application/octet-stream.
        String contentType = "application/octet-stream";
        while (names.hasNext()) {
            String name = names.next();
            String value = headers.optString(name, "");
            // The header name match ignores case. Builder.header replaces any earlier value with
            // the same name, so among duplicate keys the last one wins.
            if (name.equalsIgnoreCase("content-type")) {
                contentType = value;
            }
            builder.header(name, value);
        }

        RequestBody body = null;
        String data = call.getString("body");
        if (data != null) {
            // MediaType.parse returns null for a type it cannot read. The body is then sent
            // without a media type. As bytes, so that the given type goes out as given (the String
            // form adds "; charset=utf-8").
            body = RequestBody.create(data.getBytes(StandardCharsets.UTF_8), MediaType.parse(contentType));
        } else if (needsBody(method)) {
            // 본문이 필요한 메서드는 본문이 없어도 빈 본문을 붙인다.
            body = RequestBody.create(new byte[0], null);
        }
        // OkHttp rejects POST, PUT, PATCH, PROPPATCH and REPORT without a body, and GET or HEAD
        // with one. That is why needsBody exists.
        builder.method(method.toUpperCase(), body);

        // Android forbids network calls on the main thread, so the request runs here.
        getBridge().execute(() -> {
            try (Response response = client.newCall(builder.build()).execute()) {
                JSObject out = new JSObject();
                out.put("status", response.code());

                JSObject outHeaders = new JSObject();
                for (String name : response.headers().names()) {
                    // 헤더 이름은 소문자로 통일한다. 같은 이름으로 여러 번 오면 값을 ", "로 잇는다.
                    outHeaders.put(name.toLowerCase(), String.join(", ", response.headers(name)));
                }
                out.put("headers", outHeaders);

                ResponseBody responseBody = response.body();
                // string() reads the whole body into memory and decodes it with the charset from
                // Content-Type, or UTF-8 if none is given.
                out.put("body", responseBody != null ? responseBody.string() : "");

                call.resolve(out);
            } catch (IOException e) {
                call.reject("network", "network", e);
            }
        });
    }

    private static boolean needsBody(String method) {
        String m = method.toUpperCase();
        return m.equals("POST") || m.equals("PUT") || m.equals("PATCH") || m.equals("PROPPATCH") || m.equals("REPORT");
    }
}
