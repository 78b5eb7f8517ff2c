/*
 * Checked exception carrying an integer failure code alongside the message; the mapping errors
 * raised in HttpRPCConfigUtil all use code 200.
 */
package com.mitavio.io.httprpc;

/**
 * 远程调用异常
 */
public class HttpRPCException extends Exception {
    private final int code;

    public HttpRPCException(String message, int code) {
        this(message, code, null);
    }

    public HttpRPCException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
