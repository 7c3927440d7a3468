/*
 * Builds and sends HTTP requests through the injected OkHttpClient and prepares signed parameters
 * for two remote services. post and get build a Request and pass it to call, which writes the
 * status code and message into the caller's ExceptionResponseVo and returns the body text only on
 * success; fastjson then parses that text into the requested class. The URL builders join host and
 * api from HttpProperties or HttpCouponProperties. The signing helpers add credentials, a
 * timestamp and an uppercase hex MD5 signature to the caller's map, hashing through one shared
 * static MessageDigest.
 */
package com.example.httpclient;

import com.alibaba.fastjson.JSON;
import com.example.config.HttpCouponProperties;
import com.example.config.HttpProperties;
import com.example.domain.ExceptionResponseVo;
import com.example.domain.HttpRequestBodyInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Slf4j
public class HttpClientUtils<T> {

    @Autowired
    private HttpProperties httpProperties;
    @Autowired
    private OkHttpClient okHttpClient;
    @Autowired
    private HttpCouponProperties httpCouponProperties;

    /**
     * MessageDigest is not thread-safe, so this one shared instance is used only inside the
     * synchronized generateMd5Value.
     */
    private static MessageDigest instance;

    /**
     * These parameter names are the map keys written by getHttpSignUrl and the private sign
     * method.
     */
    private final static String GRANT_TYPE = "grant_type";

    private final static String CLIENT_ID = "client_id";

    private final static String CLIENT_SECRET = "client_secret";

    private final static String TIMESTAMP = "timestamp";

    private final static String USERNAME = "username";

    private final static String PASSWORD = "password";

    private final static String SCOPE = "scope";

    private final static String SIGN = "sign";

    static {
        try {
            // If MD5 is unavailable, the error is only logged and instance remains null.
            instance = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        }
    }

    private String call(Request request, ExceptionResponseVo exceptionResponseVo) {
        Assert.notNull(request, "Request can't be null");
        // try-with-resources closes the response and releases its connection on every path,
        // including non-success codes.
        try (Response response = okHttpClient.newCall(request).execute()) {

            // Code and message are recorded before the success check so the caller can inspect a
            // failed status; when an IOException is thrown they are left unset.
            exceptionResponseVo.setCode(response.code());
            exceptionResponseVo.setMessage(response.message());

            if (response.isSuccessful()) {
                // The body is read fully into memory here, inside the try, because it cannot be
                // read after the response is closed.
                return response.body().string();
            }

        } catch (IOException e) {
            log.error("CALL_SERVICE_ERROR:调用外部接口失败！");
            log.error(e.getMessage());
        }
        // Reached for any status outside 200–299 and for I/O failures.
        return null;
    }

    public <T> T post(HttpUrl httpUrl, Headers headers, HttpRequestBodyInfo body, Class<T> clazz, ExceptionResponseVo exceptionResponseVo) {
        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(headers)
                .post(createBody(body))
                .build();

        String text = call(request, exceptionResponseVo);
        // The caller tells success from failure by the code in exceptionResponseVo.
        return JSON.parseObject(text, clazz);
    }

    /**
     * No method is set on the builder, so OkHttp sends a GET.
     */
    public <T> T get(HttpUrl httpUrl, Headers headers, Class<T> clazz, ExceptionResponseVo exceptionResponseVo) {
        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(headers)
                .build();

        String text = call(request, exceptionResponseVo);
        return JSON.parseObject(text, clazz);
    }

    public HttpUrl getHttpUrl() {
        log.info("请求的url：>>>{}, {}", httpProperties.getHost(), httpProperties.getApi());
        // Host and api are concatenated as they are, so the separating slash must come from one of
        // them; HttpUrl.parse returns null for a string that is not a valid http or https URL.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(httpProperties.getHost() + httpProperties.getApi()).newBuilder();
        return urlBuilder.build();
    }

    public Headers getHeaders(String value) {
        return new Headers.Builder().add("Content-Type", value).build();
    }

    public HttpUrl getHttpUrlCoupon() {
        log.info("请求的url：>>>{}, {}", httpCouponProperties.getHost(), httpCouponProperties.getApi());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(httpCouponProperties.getHost() + httpCouponProperties.getApi()).newBuilder();
        return urlBuilder.build();
    }

    /**
     * The same map is changed and returned, with sign = MD5(appId + publicKey + epoch millis); for
     * example, appId "a", key "k" and timestamp 1000 hash "ak1000".
     */
    public Map<String, Object> sign(Map<String, Object> map) {
        long timestamp = System.currentTimeMillis();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(httpCouponProperties.getAppId()).append(httpCouponProperties.getPublicKey()).append(timestamp);

        map.put("appid", httpCouponProperties.getAppId());
        map.put("timestamp", timestamp);
        map.put("sign", generateMd5Value(stringBuilder.toString()));

        return map;
    }

    public HttpUrl getHttpSignUrl(Map<String, Object> request) {
        log.info("请求的url：>>>{}, {}", httpProperties.getHost(), httpProperties.getApi());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(httpProperties.getHost() + httpProperties.getApi()).newBuilder();
        // Formatted in the JVM default time zone; the same string goes into both the map and the
        // signature, so the two agree.
        String timestamp = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");

        //放参数
        request.put(GRANT_TYPE, httpProperties.getGrantType());
        request.put(CLIENT_ID, httpProperties.getClientId());
        request.put(CLIENT_SECRET, httpProperties.getClientSecret());
        request.put(TIMESTAMP, timestamp);
        request.put(USERNAME, httpProperties.getUsername());
        request.put(SCOPE, httpProperties.getScope());

        // This adds the MD5 of the password and the sign entry to the map; the returned URL itself
        // carries no query parameters.
        sign(httpProperties.getClientSecret(), httpProperties.getPassword(), request, timestamp);

        return urlBuilder.build();
    }

    private String sign(String clientSecret, String password, Map<String, Object> request, String timestamp) {

        String clientSecretMd5 = generateMd5Value(clientSecret);

        String passwordMd5 = generateMd5Value(password);

        StringBuilder stringBuilder = new StringBuilder();
        // Hashed order: MD5(secret), timestamp, clientId, username, MD5(password), grantType,
        // scope, then MD5(secret) again.
        stringBuilder.append(clientSecretMd5).append(timestamp).append(httpProperties.getClientId())
                .append(httpProperties.getUsername()).append(passwordMd5).append(httpProperties.getGrantType())
                .append(httpProperties.getScope()).append(clientSecretMd5);

        request.put(PASSWORD, passwordMd5);

        String sign = generateMd5Value(stringBuilder.toString());

        request.put(SIGN, sign);

        return sign;
    }

    /**
     * 生成32位大写md5
     *
     * @param value 待进行MD5加密的原始字符串
     * @return 加密后的字符串
     */
    private static synchronized String generateMd5Value(String value) {
        // digest() resets the shared instance after hashing, so the next call starts fresh; 16
        // bytes become 32 hex characters, then uppercased.
        byte[] bytes = instance.digest(value.getBytes(StandardCharsets.UTF_8));
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    public RequestBody createBody(HttpRequestBodyInfo httpRequestBodyInfo) {
        return RequestBody.create(httpRequestBodyInfo.getRequestBody(), httpRequestBodyInfo.getMediaType());
    }

    /**
     * 生成网址传递参数字符串
     *
     * @param params 参数
     * @return 字符串
     */
    public String generateBodyUrl(Map<String, Object> params) {
        Assert.notNull(instance, "Message Digest can't be null");
        List<String> paramList = new ArrayList<>(10);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Pairs follow the map's iteration order, and values are joined with string
            // concatenation, so a null value becomes "null"; nothing is URL-encoded.
            paramList.add(entry.getKey() + "=" + entry.getValue());
        }

        StringBuilder sb = new StringBuilder();
        for (String paramStr : paramList) {
            sb.append(paramStr);
            sb.append('&');
        }

        if (sb.length() == 0) {
            return "";
        }
        // Drops the trailing '&'; for example, {a=1, b=2} gives "a=1&b=2".
        return sb.replace(sb.length() - 1, sb.length(), "").toString();
    }
}
