/*
 * Starts an embedded Jetty server with session support and one servlet class bound to both /rpc
 * and /listener. It also supplies the client side used by main and the tests. call builds a
 * type-100 request describing an interface method and its arguments. post serializes any object
 * into the body, optionally appends raw stream bytes, and deserializes the HttpRPCResponse the
 * server returns. main ties these together: it starts the server, makes one echo call, prints the
 * returned value and stops.
 */
package com.mitavio.example;

import com.mitavio.io.httpdao.HttpServerSessionListener;
import com.mitavio.io.httpdao.HttpServletTool;
import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.io.httprpc.HttpRPCResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * 示例：嵌入式 Jetty 作为宿主，/rpc 处理远程调用，/listener 调用 registListener；
 * main 发出一次调用并打印返回值
 */
public class ExampleServer {

    public static class RPCServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Both mappings share this servlet, so the servlet path decides which HttpServletTool
            // entry point runs; every RPC arrives as a POST.
            if ("/listener".equals(request.getServletPath())) {
                HttpServletTool.registListener(request, response, "example");
            } else {
                HttpServletTool.processRequest(request, response, "example", getServletContext());
            }
        }
    }

    /** 在本机空闲端口启动 */
    public static Server start() throws Exception {
        // Port 0 lets the operating system pick a free port, which callers read back through
        // server.getURI().
        Server server = new Server(new InetSocketAddress("localhost", 0));
        // SESSIONS enables HttpSession support, which the session listener, the injected
        // HttpSession fields and the token tests depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addEventListener(new HttpServerSessionListener());
        context.addServlet(RPCServlet.class, "/rpc");
        context.addServlet(RPCServlet.class, "/listener");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** 客户端：构造调用接口方法的请求（类型100） */
    public static HttpRPCRequest call(String url, Class c, String name, Class[] paraTypes, Object... params) throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException before anything is built if the interface lacks
        // the method; it also supplies the declared return and exception types sent along with the
        // request.
        Method m = c.getMethod(name, paraTypes);
        HttpRPCRequest req = new HttpRPCRequest(100, "example-device", url);
        req.addValue("HTTP_RPC_CLASS", c);
        req.addValue("HTTP_RPC_METHOD_NAME", name);
        req.addValue("HTTP_RPC_METHOD_PARA_CLASS", paraTypes);
        // Sent as the varargs array itself; a single argument that should be null must be cast to
        // Object, as the stream test does.
        req.addValue("HTTP_RPC_PARAMS", params);
        req.addValue("HTTP_RPC_RETURN_TYPE", m.getReturnType());
        req.addValue("HTTP_RPC_EXCEPTION_TYPE", m.getExceptionTypes());
        return req;
    }

    /** 客户端：POST 序列化的请求（stream 不为 null 时随后发送流数据），读取响应 */
    public static HttpRPCResponse post(String url, Object req, byte[] stream) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Serializing into memory first lets the length header below carry the exact size of the
        // object part.
        ObjectOutputStream oos = new ObjectOutputStream(body);
        oos.writeObject(req);
        oos.flush();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST, which doPost needs.
        con.setDoOutput(true);
        con.setRequestProperty("NAZCA_PRC_SERIALIZE_METHOD", "BINARY");
        // With a stream, the body becomes the serialized request followed directly by the raw
        // bytes, and the length header marks where the object ends; for example, a 300-byte
        // request plus 13 stream bytes is sent as 313 bytes with a length of 300.
        if (stream != null) {
            con.setRequestProperty("Nazca-Streaming", "true");
            con.setRequestProperty("Nazca-NoneStream-length", String.valueOf(body.size()));
            body.write(stream);
        }
        con.getOutputStream().write(body.toByteArray());
        // Reading the response sends the request; an HTTP status of 400 or above makes
        // getInputStream throw IOException instead.
        return (HttpRPCResponse) new ObjectInputStream(con.getInputStream()).readObject();
    }

    public static void main(String[] args) throws Exception {
        Server server = start();
        // Appends the servlet path to the server's base URI so the request reaches the /rpc
        // mapping.
        String url = server.getURI() + "rpc";
        // Uses the first command-line argument as the text to echo, or "hello" when no argument is
        // given.
        HttpRPCRequest req = call(url, EchoService.class, "echo", new Class[]{String.class}, args.length > 0 ? args[0] : "hello");
        System.out.println(post(url, req, null).getValue("HTTP_RPC_RETURN"));
        server.stop();
    }
}
