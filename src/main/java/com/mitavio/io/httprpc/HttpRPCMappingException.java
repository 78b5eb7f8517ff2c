/*
 * Mapping failure whose constructor takes the code first, which is the reverse of the parent's
 * argument order.
 */
package com.mitavio.io.httprpc;

/**
 * 接口映射异常
 */
public class HttpRPCMappingException extends HttpRPCException {
    public HttpRPCMappingException(int code, String message) {
        super(message, code);
    }
}
