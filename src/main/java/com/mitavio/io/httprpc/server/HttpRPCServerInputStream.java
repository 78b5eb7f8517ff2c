/*
 * InputStream handed to service methods for the bytes that follow the serialized request; each
 * read is delegated to the servlet request's own input stream.
 */
package com.mitavio.io.httprpc.server;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求体中的流数据：前 skip 字节是序列化的请求，已由 HttpConnector.decodeRequest 读取，
 * 此流读取其后直到请求体结束的数据
 */
public class HttpRPCServerInputStream extends InputStream {
    private final HttpServletRequest request;

    public HttpRPCServerInputStream(HttpServletRequest request, int skip) {
        this.request = request;
    }

    @Override
    public int read() throws IOException {
        // Reads continue from the servlet stream's current position, so what they return depends
        // on how much earlier readers, such as decodeRequest, consumed.
        return request.getInputStream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return request.getInputStream().read(b, off, len);
    }
}
