/*
 * Converts between servlet HTTP bodies and the RPC envelope objects using Java object
 * serialization. decodeRequest reads one HttpRPCRequest from the start of the request body, and
 * serverSendResponse writes one HttpRPCResponse to the response body. Both methods are static, and
 * the private constructor stops the class from being instantiated.
 */
package com.mitavio.io.httpdao;

import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.io.httprpc.HttpRPCResponse;
import com.mitavio.io.httprpc.SerializeMethod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP请求/响应的序列化
 */
public final class HttpConnector {
    private HttpConnector(){}

    /**
     * 从请求体读取请求对象，不读取其后的数据（流）
     * @param request
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static HttpRPCRequest decodeRequest(HttpServletRequest request) throws IOException, ClassNotFoundException {
        // Reads exactly one serialized object. A body holding another type fails with
        // ClassCastException, and a malformed body fails with IOException or
        // ClassNotFoundException.
        return (HttpRPCRequest) new ObjectInputStream(request.getInputStream()).readObject();
    }

    /**
     * 按序列化方式写出响应对象
     * @param sm
     * @param res
     * @param response
     * @throws IOException
     */
    public static void serverSendResponse(SerializeMethod sm, HttpRPCResponse res, HttpServletResponse response) throws IOException {
        // Flushing pushes the buffered object bytes into the servlet output stream, and the
        // servlet stream itself is not closed here.
        ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
        oos.writeObject(res);
        oos.flush();
    }
}
