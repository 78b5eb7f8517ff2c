/*
 * Drives the servlet end to end over real HTTP against one embedded server shared by all tests,
 * using ExampleServer's call and post as the client. The nested TestService and TestServiceImpl
 * exercise injection, token-guarded methods, stream parameters and return-value customizing.
 * RemoteEcho covers the JNDI lookup path. A fresh default cookie manager before each test gives
 * every test its own HTTP session, while requests within one test reuse that session's cookie.
 */
package com.mitavio.io.httpdao;

import static com.mitavio.example.ExampleServer.call;
import static com.mitavio.example.ExampleServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitavio.example.EchoService;
import com.mitavio.example.EchoServiceImpl;
import com.mitavio.example.ExampleServer;
import com.mitavio.io.httprpc.CustomizeReturnValue;
import com.mitavio.io.httprpc.CustomizedCloner;
import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.io.httprpc.HttpRPCInjection;
import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.io.httprpc.HttpRPCResponse;
import com.mitavio.io.httprpc.HttpRPCSessionTokenRequired;
import com.mitavio.io.httprpc.InvokingMethod;
import com.mitavio.io.httprpc.ServerInvoking;
import com.mitavio.io.httprpc.server.HttpRPCServerSessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServletToolTest {

    /**
     * Interface the client names in each request; secret carries the token requirement and custom
     * carries the Upper customizer.
     */
    public interface TestService {
        void fail() throws IOException;
        void crash();
        String whoAmI();
        void login();
        void logout();
        @HttpRPCSessionTokenRequired
        String secret();
        String read(InputStream in) throws IOException;
        @CustomizeReturnValue(useCustomizer = Upper.class)
        String custom();
    }

    public static class TestServiceImpl implements TestService {
        /**
         * Left unset by the class itself and expected to be filled by the server before each call;
         * whoAmI dereferences both fields.
         */
        @HttpRPCInjection
        private HttpServletRequest request;
        @HttpRPCInjection
        private HttpSession session;

        public void fail() throws IOException {
            throw new IOException("boom");
        }
        public void crash() {
            throw new IllegalStateException("crash");
        }
        /**
         * Returns text such as "POST abc123"; storesSessionBindingMap cuts it after five
         * characters to recover the session id.
         */
        public String whoAmI() {
            return request.getMethod() + " " + session.getId();
        }
        public void login() {
            // Stores a new random token for the current session; the test expects that token's id
            // to come back under NAZCA_TOKEN.
            HttpSessionTokenManager.getManager().giveToken(session, new Token());
        }
        public void logout() {
            HttpSessionTokenManager.getManager().confiscateToken(session);
        }
        public String secret() {
            return "secret";
        }
        public String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads until end of stream, so it sees exactly the bytes that post appended after the
            // serialized request.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            // Decodes as UTF-8 to match how the stream test encoded its text.
            return out.toString("UTF-8");
        }
        public String custom() {
            return "custom";
        }
    }

    public static class Upper implements CustomizedCloner {
        public Object customClone(Object o) {
            // Assumes the customized value is a String; custom's "custom" becomes "CUSTOM".
            return ((String) o).toUpperCase();
        }
    }

    /**
     * Adds no methods of its own; the annotation alone sends the server to JNDI under "rpc-echo".
     */
    @ServerInvoking(method = InvokingMethod.REMOTE_EJB, identifier = "rpc-echo")
    public interface RemoteEcho extends EchoService {
    }

    private static Server server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ExampleServer.start();
        url = server.getURI() + "rpc";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * HttpURLConnection stores cookies through the default CookieHandler, so replacing it drops
     * the previous test's session cookie.
     */
    @Before
    public void newClient() {
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Calls a TestService method with the given token under NAZCA_TOKEN; a null token is still
     * added, as a null value.
     */
    private static HttpRPCResponse invoke(String token, String name, Class[] paraTypes, Object... params) throws Exception {
        HttpRPCRequest req = call(url, TestService.class, name, paraTypes, params);
        req.addValue("NAZCA_TOKEN", token);
        return post(url, req, null);
    }

    /**
     * Asserts failure first, so a code check can never pass on a successful response.
     */
    private static Object failedCode(HttpRPCResponse res) {
        assertFalse(res.isSuccess());
        return res.getValue("RESPONSE_FAILED_CODE");
    }

    @Test
    public void callsMappedServiceAndReportsFailures() throws Exception {
        HttpRPCResponse res = post(url, call(url, EchoService.class, "echo", new Class[]{String.class}, "hi"), null);
        assertTrue(res.isSuccess());
        assertEquals("echo: hi", res.getValue("HTTP_RPC_RETURN"));

        // 未映射的接口，映射到不存在的类
        for (Class c : new Class[]{Callable.class, Runnable.class}) {
            // call needs a method that really exists, so each interface is asked for its own
            // single method: run on Runnable and call on Callable.
            res = post(url, call(url, c, c == Runnable.class ? "run" : "call", new Class[0]), null);
            // Both mapping errors come back as an HttpRPCException with code 200 inside a normal
            // response, not as an HTTP error.
            assertEquals(200, ((HttpRPCException) res.getValue("HTTP_RPC_EXCEPTION")).getCode());
        }

        // A declared checked exception thrown by the service reaches the client with its type and
        // message intact.
        Exception ex = (Exception) invoke(null, "fail", new Class[0]).getValue("HTTP_RPC_EXCEPTION");
        assertTrue(ex instanceof IOException);
        assertEquals("boom", ex.getMessage());
        // 未声明异常的方法抛出运行时异常
        assertTrue(invoke(null, "crash", new Class[0]).getValue("HTTP_RPC_EXCEPTION") instanceof IllegalStateException);

        // Covers the three non-call cases: a body that is not an HttpRPCRequest fails with code
        // 30, a type-200 empty request succeeds, and an unknown type such as 999 fails with code
        // 400.
        assertEquals(30, failedCode(post(url, "no request", null)));
        assertTrue(post(url, new HttpRPCRequest(200, "d", url), null).isSuccess());
        assertEquals(400, failedCode(post(url, new HttpRPCRequest(999, "d", url), null)));
    }

    @Test
    public void injectsRequestAndSession() throws Exception {
        String who = (String) invoke(null, "whoAmI", new Class[0]).getValue("HTTP_RPC_RETURN");
        // The pattern accepts any non-blank session id after the HTTP method, because the
        // container generates the id.
        assertTrue(who.matches("POST \\S+"));
    }

    @Test
    public void sessionTokenGuardsMethod() throws Exception {
        Class[] none = new Class[0];
        // Without a token, the guarded method is refused with code 310.
        assertEquals(310, failedCode(invoke(null, "secret", none)));

        // login runs in this test's session, and the token id returned here is what later calls
        // must send.
        String token = (String) invoke(null, "login", none).getValue("NAZCA_TOKEN");
        assertNotNull(HttpSessionTokenManager.getManager().getTokenByID(token));
        // A token id the manager never issued is refused just like a missing one.
        assertEquals(310, failedCode(invoke("other", "secret", none)));
        HttpRPCResponse res = invoke(token, "secret", none);
        assertEquals("secret", res.getValue("HTTP_RPC_RETURN"));
        // A successful guarded call echoes the presented token back.
        assertEquals(token, res.getValue("NAZCA_TOKEN"));

        // After logout the manager no longer knows the id, so reusing it fails with 310 again.
        invoke(token, "logout", none);
        assertNull(HttpSessionTokenManager.getManager().getTokenByID(token));
        assertEquals(310, failedCode(invoke(token, "secret", none)));
    }

    @Test
    public void streamsIntoInputStreamParameter() throws Exception {
        // Casting null to Object passes one null argument instead of a null varargs array; the
        // server is expected to put the stream in its place.
        HttpRPCRequest req = call(url, TestService.class, "read", new Class[]{InputStream.class}, (Object) null);
        // The non-ASCII text checks that multi-byte UTF-8 sequences pass through unchanged.
        HttpRPCResponse res = post(url, req, "streamed 数据".getBytes("UTF-8"));
        assertEquals("streamed 数据", res.getValue("HTTP_RPC_RETURN"));
    }

    @Test
    public void customizesReturnValue() throws Exception {
        assertEquals("CUSTOM", invoke(null, "custom", new Class[0]).getValue("HTTP_RPC_RETURN"));
    }

    @Test
    public void looksUpRemoteEjbInJndi() throws Exception {
        // rebind overwrites any earlier binding of that name, so a rerun does not fail on an
        // existing entry.
        new InitialContext().rebind("rpc-echo", new EchoServiceImpl());
        HttpRPCResponse res = post(url, call(url, RemoteEcho.class, "echo", new Class[]{String.class}, "jndi"), null);
        assertEquals("echo: jndi", res.getValue("HTTP_RPC_RETURN"));
    }

    @Test
    public void storesSessionBindingMap() throws Exception {
        // substring(5) drops the leading "POST " from whoAmI's reply, leaving this test's session
        // id.
        String session = ((String) invoke(null, "whoAmI", new Class[0]).getValue("HTTP_RPC_RETURN")).substring(5);
        HttpRPCServerSessionManager manager = HttpRPCServerSessionManager.getRPCSessionManager("example");
        Map<String, Object> map = Collections.<String, Object>singletonMap("user", "ann");
        // A type-300 request carries only the binding map, and the session cookie ties it to the
        // session found above.
        HttpRPCRequest req = new HttpRPCRequest(300, "d", url);
        req.addValue("HTTP_RPC_BINDINGMAP", map);
        post(url, req, null);
        assertEquals(map, manager.getSessionBindingMap(session));

        // A type-100 call may also carry a binding map, and that map replaces the one stored for
        // the session.
        req = call(url, TestService.class, "whoAmI", new Class[0]);
        req.addValue("HTTP_RPC_BINDINGMAP", Collections.singletonMap("user", "bob"));
        post(url, req, null);
        assertEquals("bob", manager.getSessionBindingMap(session).get("user"));
    }

    @Test
    public void registListenerAcceptsRequest() throws Exception {
        String listener = server.getURI() + "listener";
        // The listener endpoint accepts an empty type-200 request and rejects a non-request body
        // with the same code 30 as /rpc.
        assertTrue(post(listener, new HttpRPCRequest(200, "d", listener), null).isSuccess());
        assertEquals(30, failedCode(post(listener, "no request", null)));
    }
}
