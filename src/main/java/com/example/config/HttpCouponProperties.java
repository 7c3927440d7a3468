/*
 * Holds the coupon service's host, API path, app id and key, bound from the http.coupon.*
 * properties.
 */
package com.example.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "http.coupon")
public class HttpCouponProperties {

    private String host;

    private String api;

    private String appId;

    private String publicKey;

}
