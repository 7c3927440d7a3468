/*
 * Pairs a request body string with the media type it is sent as.
 */
package com.example.domain;

import lombok.Data;

import okhttp3.MediaType;

@Data
public class HttpRequestBodyInfo {

    private String requestBody;

    private MediaType mediaType;

}
