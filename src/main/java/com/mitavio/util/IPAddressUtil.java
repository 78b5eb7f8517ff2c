/*
 * Picks the client address from a servlet request, preferring the forwarding header over the
 * connection's remote address.
 */
package com.mitavio.util;

import javax.servlet.http.HttpServletRequest;

public final class IPAddressUtil {
    private IPAddressUtil(){}

    /**
     * 客户端IP：有 X-Forwarded-For 时取其第一个地址，否则取远端地址
     * @param request
     * @return
     */
    public static String getRemoteIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        // An absent or empty header falls back to the socket-level remote address.
        if (StringUtil.isEmpty(forwarded)) {
            return request.getRemoteAddr();
        }
        // For a header value of "a, b" this returns "a".
        return forwarded.split(",")[0].trim();
    }
}
