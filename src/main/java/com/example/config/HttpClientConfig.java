/*
 * Registers the HTTP client beans: it binds the two property classes, supplies an OkHttpClient
 * with 60-second timeouts unless one is already defined, and exposes HttpClientUtils, which
 * receives that client and the properties by injection.
 */
package com.example.config;

import com.example.httpclient.HttpClientUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({HttpProperties.class, HttpCouponProperties.class})
public class HttpClientConfig {

    @Bean
    @ConditionalOnMissingBean
    public OkHttpClient okHttpClient() {
        // 创建OkHttpClient
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Connect, read and write each time out after 60 seconds, and retryOnConnectionFailure
        // lets OkHttp retry a request when a connection attempt fails.
        builder.connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).writeTimeout(60L,TimeUnit.SECONDS).retryOnConnectionFailure(true);

        return builder.build();
    }

    @Bean
    public HttpClientUtils httpClientUtils() {
        // The instance is created with new, but Spring still fills its @Autowired fields because
        // it is returned from a @Bean method.
        return new HttpClientUtils();
    }

}
