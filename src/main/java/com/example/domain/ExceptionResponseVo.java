/*
 * Carries a numeric code and a message, with Lombok-made accessors.
 */
package com.example.domain;

import lombok.Data;

@Data
public class ExceptionResponseVo {

    private int code;

    private String message;

}
