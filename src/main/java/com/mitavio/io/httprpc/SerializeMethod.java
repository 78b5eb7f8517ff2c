package com.mitavio.io.httprpc;

/**
 * 请求/响应的序列化方式
 */
public enum SerializeMethod {
    /** Java 对象序列化 */
    BINARY
}
