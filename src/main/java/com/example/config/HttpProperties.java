/*
 * Holds the token service's host, API path, grant type, client credentials, user login and scope,
 * bound from the http.* properties.
 */
package com.example.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "http")
public class HttpProperties {

    private String host;

    private String api;

    private String grantType;

    private String clientId;

    private String clientSecret;

    private String username;

    private String password;

    private String scope;

}
