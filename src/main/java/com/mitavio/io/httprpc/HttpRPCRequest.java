/*
 * Serializable request envelope holding a type code, a random per-instance UUID, the sending
 * device and URL, and a string-keyed map of payload values. For type 100, ExampleServer.call fills
 * that map with keys such as HTTP_RPC_CLASS and HTTP_RPC_PARAMS.
 */
package com.mitavio.io.httprpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 客户端发出的远程调用请求
 * 请求类型：100 调用方法，200 空请求，300 发送会话绑定数据
 */
public class HttpRPCRequest implements Serializable {
    private final int requestType;
    /**
     * Generated when the object is built, so two requests with identical content still have
     * distinct ids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String deviceId;
    private final String requestURL;
    /**
     * Every stored value must itself be serializable, or writing the request with
     * ObjectOutputStream fails; calling addValue with an existing key replaces the old value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public HttpRPCRequest(int requestType, String deviceId, String requestURL) {
        this.requestType = requestType;
        this.deviceId = deviceId;
        this.requestURL = requestURL;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void addValue(String key, Object value) {
        values.put(key, value);
    }
}
