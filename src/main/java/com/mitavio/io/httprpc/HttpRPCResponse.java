/*
 * Serializable reply made of a success flag and a string-keyed value map; results, exceptions,
 * tokens and failure details all travel back to the client in that map.
 */
package com.mitavio.io.httprpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器返回的响应
 */
public class HttpRPCResponse implements Serializable {
    /**
     * Not final, so that setFailed can turn a response built as successful into a failure.
     */
    private boolean success;
    private String serverSession;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public HttpRPCResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setServerSession(String serverSession) {
        this.serverSession = serverSession;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * 标记为失败
     * @param reason 失败原因
     * @param code 失败代码
     */
    public void setFailed(String reason, int code) {
        // Failure details go into the same value map under fixed keys, so clients read
        // RESPONSE_FAILED_CODE with getValue, as the test's failedCode helper does.
        success = false;
        setValue("RESPONSE_FAILED_REASON", reason);
        setValue("RESPONSE_FAILED_CODE", code);
    }
}
