/*
 * Runs the HTTP utilities inside a full Spring context against one MockWebServer, whose address is
 * injected as both http.host and http.coupon.host before the context starts. Tests enqueue canned
 * responses, call the utilities and, where a request is made, read it back to check method, path,
 * headers and body, then check parsed answers, failures, and the fields and signatures of token
 * and coupon requests.
 */
package com.example;

import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.assertj.core.api.Assertions.assertThat;

import com.example.config.HttpClientConfig;
import com.example.domain.ExceptionResponseVo;
import com.example.domain.HttpRequestBodyInfo;
import com.example.httpclient.HttpClientUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class HttpClientJobsTest {

    /**
     * Static so that hosts can read its address before the Spring context is built; every test
     * shares it.
     */
    static MockWebServer server = new MockWebServer();

    @Autowired
    OkHttpClient okHttpClient;
    @Autowired
    HttpClientUtils<?> utils;

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) {
        // Both prefixes point at the same mock server, so token, coupon and plain URLs all resolve
        // to it.
        String host = "http://" + server.getHostName() + ":" + server.getPort();
        registry.add("http.host", () -> host);
        registry.add("http.coupon.host", () -> host);
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs once after every test in the class.
        server.shutdown();
    }

    @Test
    void startCreatesClientUnlessContextHasOne() {
        // The context-built client uses 60-second connect, read and write timeouts and retries
        // failed connections.
        assertThat(okHttpClient.connectTimeoutMillis()).isEqualTo(60_000);
        assertThat(okHttpClient.readTimeoutMillis()).isEqualTo(60_000);
        assertThat(okHttpClient.writeTimeoutMillis()).isEqualTo(60_000);
        assertThat(okHttpClient.retryOnConnectionFailure()).isTrue();

        OkHttpClient own = new OkHttpClient();
        // A bare context with only HttpClientConfig and a client already registered must hand back
        // that same instance, not a new one.
        new ApplicationContextRunner().withUserConfiguration(HttpClientConfig.class)
                .withBean(OkHttpClient.class, () -> own)
                .run(context -> assertThat(context.getBean(OkHttpClient.class)).isSameAs(own));
    }

    @Test
    void postAndGetParseTheAnswerAndRecordTheStatus() throws Exception {
        HttpRequestBodyInfo body = new HttpRequestBodyInfo();
        body.setRequestBody("{\"q\":1}");
        body.setMediaType(MediaType.get("application/json"));
        ExceptionResponseVo vo = new ExceptionResponseVo();
        // The mock answers 200 by default; the body is parsed into the class passed as the fourth
        // argument.
        server.enqueue(new MockResponse().setBody("{\"message\":\"posted\"}"));

        ExceptionResponseVo answer = utils.post(utils.getHttpUrl(), utils.getHeaders("application/json"), body,
                ExceptionResponseVo.class, vo);

        RecordedRequest request = server.takeRequest();
        assertThat(request.getMethod()).isEqualTo("POST");
        // getHttpUrl resolves to the token path on the mock server.
        assertThat(request.getPath()).isEqualTo("/oauth/token");
        assertThat(request.getBody().readUtf8()).isEqualTo("{\"q\":1}");
        assertThat(request.getHeader("Content-Type")).startsWith("application/json");
        assertThat(answer.getMessage()).isEqualTo("posted");
        // The last argument receives the status code and reason phrase, here 200 and OK.
        assertThat(vo.getCode()).isEqualTo(200);
        assertThat(vo.getMessage()).isEqualTo("OK");

        server.enqueue(new MockResponse().setBody("{\"message\":\"got\"}"));
        // The same vo is reused; GET still sends the requested type as Content-Type although it
        // has no body.
        answer = utils.get(utils.getHttpUrl(), utils.getHeaders("text/plain"), ExceptionResponseVo.class, vo);
        request = server.takeRequest();
        assertThat(request.getMethod()).isEqualTo("GET");
        assertThat(request.getHeader("Content-Type")).isEqualTo("text/plain");
        assertThat(answer.getMessage()).isEqualTo("got");
    }

    @Test
    void failedCallsGiveNull() {
        ExceptionResponseVo vo = new ExceptionResponseVo();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"missing\"}"));
        // A 404 gives a null answer, but its status is still written into vo.
        assertThat(utils.get(utils.getHttpUrl(), utils.getHeaders("text/plain"), ExceptionResponseVo.class, vo)).isNull();
        assertThat(vo.getCode()).isEqualTo(404);

        // No mock server listens at this address, so the connection fails; the call returns null
        // rather than throwing.
        HttpUrl down = HttpUrl.get("http://localhost:1/");
        assertThat(utils.get(down, utils.getHeaders("text/plain"), ExceptionResponseVo.class, vo)).isNull();
    }

    @Test
    void tokenRequestIsFilledSignedAndFormEncoded() {
        Map<String, Object> map = new HashMap<>();

        // getHttpSignUrl both returns the token URL and fills the map it is given.
        assertThat(utils.getHttpSignUrl(map)).isEqualTo(server.url("/oauth/token"));

        String timestamp = (String) map.get("timestamp");
        // The timestamp is a string in yyyy-MM-dd HH:mm:ss form.
        assertThat(timestamp).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
        String secretMd5 = md5Hex("secret").toUpperCase();
        String passwordMd5 = md5Hex("pass").toUpperCase();
        // The sign is the uppercase MD5 of secretMd5, timestamp, client id, username, passwordMd5,
        // grant type, scope and secretMd5 again, joined in that order.
        String sign = md5Hex(secretMd5 + timestamp + "client" + "user" + passwordMd5 + "password" + "all" + secretMd5)
                .toUpperCase();
        // The map holds exactly these eight entries; the password is stored as its uppercase MD5,
        // not in plain text.
        assertThat(map).containsOnly(Map.entry("grant_type", "password"), Map.entry("client_id", "client"),
                Map.entry("client_secret", "secret"), Map.entry("timestamp", timestamp), Map.entry("username", "user"),
                Map.entry("scope", "all"), Map.entry("password", passwordMd5), Map.entry("sign", sign));

        // The form body joins key=value pairs with & in the map's own iteration order, with values
        // such as the timestamp's space left raw; an empty map gives an empty string.
        assertThat(utils.generateBodyUrl(map)).isEqualTo(
                map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")));
        assertThat(utils.generateBodyUrl(new HashMap<>())).isEmpty();
    }

    @Test
    void couponRequestIsAddressedAndSigned() throws Exception {
        assertThat(utils.getHttpUrlCoupon()).isEqualTo(server.url("/coupon/send"));

        // sign adds appid, a Long timestamp and a sign to the map and returns it.
        Map<String, Object> map = utils.sign(new HashMap<>());

        long timestamp = (Long) map.get("timestamp");
        assertThat(map).containsOnly(Map.entry("appid", "app"), Map.entry("timestamp", timestamp),
                Map.entry("sign", md5Hex("app" + "key" + timestamp).toUpperCase()));

        Callable<Map<String, Object>> signing = () -> utils.sign(new HashMap<>());
        // 100,000 signings on 4 threads must each match the uppercase MD5 of appid, key and their
        // own timestamp, so no call may pick up another's timestamp.
        List<Callable<Map<String, Object>>> calls = Collections.nCopies(100_000, signing);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        for (Future<Map<String, Object>> signed : threads.invokeAll(calls)) {
            assertThat(signed.get().get("sign")).isEqualTo(md5Hex("appkey" + signed.get().get("timestamp")).toUpperCase());
        }
        // Stops the pool only after every future has been read.
        threads.shutdown();
    }
}
