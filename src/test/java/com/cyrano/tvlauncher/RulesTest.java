/*
 * Pins down the helpers the other tests rest on: the RC4 utility, the preference helper,
 * GsonRequest, OkHttpUtil's form POST and NetModel's error codes. The RC4 utility is checked
 * against a known vector and through round trips. The preference helper is checked with a null
 * context. Non-public methods are reached through the call helper with the method name and its
 * arguments.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.*;

import com.android.volley.*;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.tv2.NetModel;
import com.cyrano.tvlauncher.utils.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.Call;
import okhttp3.Callback;

/** The rules the jobs rest on: cipher, preferences, requests and error codes. */
public class RulesTest extends AppRun {

    @Test
    public void rc4MatchesTheKnownVectorAndRoundTrips() {
        // The ciphertext comes out as lowercase hex, two characters per byte, so the 9 plaintext
        // bytes give 18 characters.
        assertEquals("bbf316e8d940af0ad3", Rc4.encry_RC4_string("Plaintext", "Key"));
        assertEquals("Plaintext", Rc4.decry_RC4("bbf316e8d940af0ad3", "Key"));
        // A non-ASCII plaintext and key check that multi-byte text survives the round trip.
        assertEquals("央视 CCTV-1", Rc4.decry_RC4(Rc4.encry_RC4_string("央视 CCTV-1", "密钥"), "密钥"));
        // An empty plaintext encrypts to "" and a null ciphertext decrypts to ""; joining both
        // lets one assertion cover the two cases.
        assertEquals("", Rc4.encry_RC4_string("", "Key") + Rc4.decry_RC4(null, "Key"));
    }

    @Test
    public void preferencesAreTheAppsOwnWhateverContextIsGiven() {
        // Even with a null context the value lands in the application's preferences, read back
        // through prefs() two lines down.
        SharePreferenceDataUtil.setSharedIntData(null, "state", 1);
        assertEquals(1, SharePreferenceDataUtil.getSharedIntData(null, "state", 0));
        assertEquals(1, prefs().getInt("state", 0));
        prefs().edit().putString("Message", "公告").commit();
        assertEquals("公告", SharePreferenceDataUtil.getSharedStringData(null, "Message", ""));
        assertEquals("无", SharePreferenceDataUtil.getSharedStringData(null, "missing", "无"));
    }

    @Test
    public void gsonRequestParsesItsBodyAndKeepsItsHeadersAndTimeout() throws Exception {
        Map<String, String> headers = Map.of("Authorization", "abc");
        GsonRequest<NetModel.Json> request = new GsonRequest<>(Request.Method.GET, "http://127.0.0.1/",
                NetModel.Json.class, r -> { }, e -> { }, 7, headers);
        NetModel.Json json = (NetModel.Json) parse(request, "{code:200,url:'http://x/1.m3u8',UserAgent:'盒子'}").result;
        // The three parsed fields are joined into one string, so a single assertion checks code,
        // url and the non-ASCII user agent.
        assertEquals(200 + "http://x/1.m3u8盒子", json.getCode() + json.getUrl() + json.getUserAgent());
        // A non-numeric code cannot fill the code field, so the response carries a ParseError
        // instead of a result.
        assertTrue(parse(request, "{code:'x'}").error instanceof ParseError);
        assertSame(headers, request.getHeaders());
        // The timeout argument 7 is in seconds and is kept as 7000 ms.
        assertEquals(7000, request.getTimeoutMs());
    }

    private static Response<?> parse(GsonRequest<?> request, String body) {
        // The response is built from UTF-8 bytes and parsed directly, so nothing goes over the
        // network.
        return (Response<?>) call(request, "parseNetworkResponse", new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void okHttpPostSendsTheFormAndTheHeaders() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        echo.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token")
                    + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        echo.start();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("user", "tom");
        // The space is expected as %20 in the body; LinkedHashMap keeps user before pass, so the
        // body's order is fixed.
        form.put("pass", "1 2");
        OkHttpUtil.post("http://127.0.0.1:" + echo.getAddress().getPort() + "/login", new Callback() {
            @Override public void onFailure(Call call, IOException e) { seen.add(e.toString()); }
            @Override public void onResponse(Call call, okhttp3.Response response) {
                seen.add("" + response.code());
                response.close();
            }
        }, form, Map.of("X-Token", "t1"));
        try {
            // The server records method, header and body before it answers, so the first poll gets
            // them and the second gets the callback's status; on failure the queue holds the
            // exception text instead.
            assertEquals("POST t1 user=tom&pass=1%202", seen.poll(10, TimeUnit.SECONDS));
            assertEquals("204", seen.poll(10, TimeUnit.SECONDS));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void netModelMapsVolleyErrorsToCodes() {
        NetModel model = NetModel.getInstance(RuntimeEnvironment.getApplication());
        VolleyError[] errors = {new TimeoutError(), new AuthFailureError(), new ServerError(),
                new NetworkError(), new NoConnectionError(), new VolleyError("坏了"), null};
        StringBuilder codes = new StringBuilder();
        for (VolleyError error : errors) {
            NetModel.VolleyErrorInfo info = (NetModel.VolleyErrorInfo) call(model, "handleError", (Object) error);
            codes.append(info.code).append(info.code == 0 ? info.message : "").append(' ');
        }
        // The expected codes are: timeout 1, auth failure 2, server error 3, network error 4, no
        // connection 4 (a NetworkError subclass in Volley), a plain error 0 with its message, and
        // null -1.
        assertEquals("1 2 3 4 4 0坏了 -1 ", codes.toString());
    }
}
