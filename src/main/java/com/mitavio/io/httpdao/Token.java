/*
 * Session token whose identifier is a random UUID string, fixed at construction and kept when the
 * token is serialized.
 */
package com.mitavio.io.httpdao;

import java.io.Serializable;
import java.util.UUID;

/**
 * 会话token，由服务创建并交给 HttpSessionTokenManager
 */
public class Token implements Serializable {
    private final String tokenID = UUID.randomUUID().toString();

    public String getTokenID() {
        return tokenID;
    }
}
