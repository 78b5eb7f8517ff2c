/*
 * Serves servlet requests that carry serialized RPC calls. The request body is decoded into an
 * HttpRPCRequest. processResponse then resolves the target service, either by JNDI lookup or from
 * the per-project service registry, and checks the session token when the interface method
 * requires one. It then invokes the method reflectively and fills an HttpRPCResponse.
 * processRequest is the full entry point; registListener only decodes the body and acknowledges
 * it. In both entry points a finally block stamps the session id on the response and writes it in
 * the format named by a request header, so a response goes out even after the early return in
 * catch.
 */
package com.mitavio.io.httpdao;

import com.mitavio.io.httprpc.CustomizeReturnValue;
import com.mitavio.io.httprpc.CustomizedCloner;
import com.mitavio.io.httprpc.HttpRPCConfigUtil;
import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.io.httprpc.HttpRPCInjection;
import com.mitavio.io.httprpc.HttpRPCMappingException;
import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.io.httprpc.HttpRPCResponse;
import com.mitavio.io.httprpc.HttpRPCSessionTokenRequired;
import com.mitavio.io.httprpc.InvokingMethod;
import com.mitavio.io.httprpc.SerializeMethod;
import com.mitavio.io.httprpc.ServerInvoking;
import com.mitavio.io.httprpc.server.HttpRPCServerInputStream;
import com.mitavio.io.httprpc.server.HttpRPCServerSessionManager;
import com.mitavio.util.IPAddressUtil;
import com.mitavio.util.LangUtil;
import com.mitavio.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class HttpServletTool {

    /**
     * Shared by all static methods; failures are logged at severe level in addition to printed
     * stack traces.
     */
    private static Logger log = Logger.getLogger(HttpServletTool.class.getName());

    /**
     * 处理HTTP请求
     * @param request
     * @param response
     * @param projectName
     * @throws ServletException
     * @throws IOException
     */
    public static void registListener(HttpServletRequest request, HttpServletResponse response,String projectName) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpRPCResponse res = null;
        String smStr = request.getHeader("NAZCA_PRC_SERIALIZE_METHOD");
        // A missing or empty header means BINARY; an unknown name makes valueOf throw before the
        // try block, so no response body is written by this method.
        SerializeMethod sm = StringUtil.isEmpty(smStr) ? SerializeMethod.BINARY : SerializeMethod.valueOf(smStr);
        try {
            // The decoded request is discarded here; only a decoding failure changes the outcome,
            // turning the reply into the code 30 failure.
            HttpConnector.decodeRequest(request);
            res = new HttpRPCResponse(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.severe("process request exception : " + ex.getMessage());
            res = parseProcessRequestFailed(request.getSession().getId(), ex);
            // The return does not skip the finally block, which still sends the failure response
            // built just above.
            return;
        } finally {
            // Reached only when something other than an Exception escaped the try, since both
            // other paths assign res.
            if (res == null) {
                res = parseResponseFailed(request.getSession().getId());
            }
            
            res.setServerSession(request.getSession().getId());
            HttpConnector.serverSendResponse(sm, res, response);
        }
    }

    
    /**
     * 处理HTTP请求
     * @param request
     * @param response
     * @param projectName
     * @throws ServletException
     * @throws IOException
     */
    public static void processRequest(HttpServletRequest request, HttpServletResponse response ,String projectName,ServletContext context) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpRPCResponse res = null;
        String smStr = request.getHeader("NAZCA_PRC_SERIALIZE_METHOD");

        SerializeMethod sm = null;
        if (StringUtil.isEmpty(smStr)) {
            sm = SerializeMethod.BINARY;
        } else {
            sm = SerializeMethod.valueOf(smStr);
        }

        try {
            HttpRPCRequest req = HttpConnector.decodeRequest(request);
            // A null decode leaves res null, so the finally block sends the code 20 "illegal
            // request" failure.
            if (req == null) {
                log.warning("request parse null:" + req);
            } else {
                //Token(Session) Check

                HttpSession session = request.getSession();
                session.isNew();

                //设置项目名称
                session.setAttribute(PROJECT_NAME, projectName);

                // Replaced at once by the result of processResponse; if that call throws, the
                // catch block installs the code 30 failure instead.
                res = parseResponseFailed(session.getId());
                // Makes the client address available to services through the request values under
                // REQUESTER_IP.
                req.addValue(REQUESTER_IP, IPAddressUtil.getRemoteIP(request));
                res = processResponse(request, req, projectName, request.getSession().getId(),context);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.severe("process request exception : " + ex.getMessage());
            res = parseProcessRequestFailed(request.getSession().getId(), ex);
            return;
        } finally {
            if (res == null) {
                res = parseResponseFailed(request.getSession().getId());
            }
            res.setServerSession(request.getSession().getId());
            HttpConnector.serverSendResponse(sm, res, response);
        }
    }

    /**
     * 处理接收到的HttpRequest
     * @param httpReq
     * @param request
     * @param projectName
     * @param session
     * @param context
     * @return
     */
    private static HttpRPCResponse processResponse(HttpServletRequest httpReq, HttpRPCRequest request, String projectName, String session,ServletContext context) {
        HttpRPCResponse res = new HttpRPCResponse(true);

        // Type 100 runs a reflective call, type 300 only stores a binding map, type 200 returns
        // the default success response, and any other type fails with code 400.
        if (request.getRequestType() == 100) {
            // These reads and casts sit outside the inner try, so a wrong type or a missing class
            // name surfaces as an exception in processRequest and becomes a code 30 failure.
            Class c = (Class) request.getValue("HTTP_RPC_CLASS");
            String mName = (String) request.getValue("HTTP_RPC_METHOD_NAME");
            Class[] paraTypes = (Class[]) request.getValue("HTTP_RPC_METHOD_PARA_CLASS");
            Object[] p = (Object[]) request.getValue("HTTP_RPC_PARAMS");
            Class returnType = (Class) request.getValue("HTTP_RPC_RETURN_TYPE");
            Class[] exType = (Class[]) request.getValue("HTTP_RPC_EXCEPTION_TYPE");
            Map<String, Object> bindingMap = (Map<String, Object>) request.getValue("HTTP_RPC_BINDINGMAP");
            String token =(String) request.getValue("NAZCA_TOKEN");
            log.info("[request]=" + request.getUuid() + " [DEVICEID]=" + request.getDeviceId() + " try to access [URL]=" + request.getRequestURL().toString() + " [METHOD]=" + c.getName() + ":" + returnType + " " + mName);
            
            try {
                Object service = null;
                InvokingMethod im = InvokingMethod.SERVICE_MAPPING;
                String identifier = "";
                // Without a ServerInvoking annotation the service comes from the project registry,
                // and the identifier stays empty.
                ServerInvoking si = (ServerInvoking) c.getAnnotation(ServerInvoking.class);
                if (si != null) {
                    im = si.method();
                    identifier = si.identifier();
                }

                if (im.equals(InvokingMethod.REMOTE_EJB)) {
                    // A failed lookup raises NamingException, answered below with code 410.
                    InitialContext ic = new InitialContext();
                    service = ic.lookup(identifier);
                } else {
                    service = HttpRPCConfigUtil.getUtil(projectName).getService(c);
                }

                //--------------------------------token verify----------------
                Method ifM = LangUtil.getWeakMethodFromClass(c, mName, paraTypes,returnType);
                // Annotations are read from the method declared on the requested class c, not on
                // the implementation, so the token and return-value rules follow that declaration.
                Annotation tokenRequired = ifM.getAnnotation(HttpRPCSessionTokenRequired.class);
                if (tokenRequired != null) {
                    // A session created by this request cannot hold a token yet, so the check
                    // fails with code 310 without comparing anything.
                    if (httpReq.getSession().isNew()) {
                        //server new session , that can not verify token value
                        res.setFailed("服务器会话验证失败！", 310);
                        return res;
                    } else {
                        try {
                            Token sessionToken = (Token) httpReq.getSession().getAttribute("NAZCA_TOKEN");
                            // Passes only when the session holds a token whose id equals the token
                            // sent in the request values; a missing client token never matches a
                            // stored id.
                            if (sessionToken == null||!sessionToken.getTokenID().equals(token)) {
                                res.setFailed("服务器会话验证失败！", 310);
                                return res;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            log.severe("token verify failed!");
                            res.setFailed("服务器会话验证失败！", 310);
                            return res;
                        }
                    }
                }
                //------------------------------------------------------------

                injectFields(service,httpReq);
                // Resolved again on the concrete service class, because invoke needs the
                // implementation's method. A null result throws a mapping exception; the client
                // then receives code 200, not 410.
                Method m = LangUtil.getWeakMethodFromClass(service.getClass(), mName, paraTypes,returnType);
                if (m == null) {
                    throw new HttpRPCMappingException(410, "服务器内部错误，方法映射不正确！");
                }
                String useStream = httpReq.getHeader("Nazca-Streaming");
                // In streaming mode the body after the first skip bytes is handed to the method as
                // an InputStream.
                if ("true".equals(useStream)) {
                    int skip = 0; //  流中非流数据的长度
                    try {
                        // A missing or non-numeric header leaves skip at 0, so the stream starts
                        // at the beginning of the body.
                        skip = Integer.parseInt(httpReq.getHeader("Nazca-NoneStream-length"));
                    } catch (Exception ex) {
                        //非数字输入
                        ex.printStackTrace();
                    }
                    HttpRPCServerInputStream hsis = new HttpRPCServerInputStream(httpReq, skip);
                    // For parameter types (String, InputStream, int), p[1] is replaced by the
                    // stream and the other arguments are kept as decoded.
                    replaceParameter(m.getParameterTypes(), p, hsis);
                }

                Object o = m.invoke(service, p);
                CustomizeReturnValue crv = ifM.getAnnotation(CustomizeReturnValue.class);
                if (crv != null) {
                    // Any failure to instantiate the cloner lands in the InstantiationException or
                    // IllegalAccessException handlers below.
                    o = customOutput(crv, o, httpReq);
                }                
                //-------------------------------
                res.setValue("HTTP_RPC_RETURN", o);
            } catch (IllegalArgumentException ex) {
                res.setValue("HTTP_RPC_EXCEPTION", new HttpRPCException("服务器内部错误，参数错误！", 100, ex));
                ex.printStackTrace();
            } catch (HttpRPCMappingException ex) {
                res.setValue("HTTP_RPC_EXCEPTION", new HttpRPCException("服务器内部错误，接口映射失败！无法映射 <" + c + ">", 200));
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                Throwable targetEx = null;
                // Unwraps one EJBException layer so the client receives the business exception
                // thrown inside the bean.
                if (ex.getTargetException().getClass().getName().equals("javax.ejb.EJBException")) {
                    targetEx = ex.getTargetException().getCause();
                } else if (ex.getCause().getClass().getName().equals("javax.ejb.EJBException")) {
                    targetEx = ex.getCause().getCause();
                } else {
                    targetEx = ex.getTargetException();
                }

                // Service exceptions are passed to the client as they are, not wrapped in
                // HttpRPCException.
                res.setValue("HTTP_RPC_EXCEPTION", targetEx);
                for (Class exc : exType) {
                    if (ex.getTargetException().getClass() == exc) {
                        res.setValue("HTTP_RPC_EXCEPTION", targetEx);
                    } else {
                        //not supported
                        res.setValue("HTTP_RPC_EXCEPTION", targetEx);
                    }
                }
                ex.printStackTrace();
                //target exception from service ,it's all business exception ,and return to client
            } catch (InstantiationException iex) {
                res.setValue("HTTP_RPC_EXCEPTION", new HttpRPCException("服务器内部错误，服务对象实例化失败！", 210, iex));
                iex.printStackTrace();
            } catch (IllegalAccessException ex) {
                res.setValue("HTTP_RPC_EXCEPTION", new HttpRPCException("服务器内部错误，非法访问！", 300, ex));
                ex.printStackTrace();
            } catch (NamingException ne) {
                res.setValue("HTTP_RPC_EXCEPTION", new HttpRPCException("服务器内部错误，对象查找错误！", 410, ne));
                ne.printStackTrace();
            } finally {
                //return current session token
                Object newToken = httpReq.getSession().getAttribute("NAZCA_TOKEN");
                if(newToken != null){
                    res.setValue("NAZCA_TOKEN", ((Token)newToken).getTokenID());
                }
            }

            // The early 310 returns skip this step, so no binding map is stored for a rejected
            // call.
            if (bindingMap != null) {
                HttpRPCServerSessionManager manager = HttpRPCServerSessionManager.getRPCSessionManager(projectName);
                manager.putSessionBindingMap(session, bindingMap);
            }
        } else if (request.getRequestType() == 300) {
            // This branch does no invocation; it only records the sent binding map under the
            // session id.
            Map<String, Object> bindingMap = (Map<String, Object>) request.getValue("HTTP_RPC_BINDINGMAP");
            if (bindingMap != null) {
                HttpRPCServerSessionManager manager = HttpRPCServerSessionManager.getRPCSessionManager(projectName);
                manager.putSessionBindingMap(session, bindingMap);
            }
        } else if (request.getRequestType() != 200) {
            res.setFailed("服务器内部错误，远程调用接口不正确", 400);
        }
        return res;
    }

    static private Object customOutput(CustomizeReturnValue customize, Object result, HttpServletRequest httpReq) throws InstantiationException, IllegalAccessException {
        Class<? extends CustomizedCloner> clonerClass =  customize.useCustomizer();
        // Creates a new cloner per call through its no-argument constructor; the returned copy
        // replaces the method result.
        CustomizedCloner cloner = clonerClass.newInstance();
        return cloner.customClone(result);
    }
    
    
    /**
     * 该方法用于注入常见的HTTP KVO数据
     * @param service
     * @param httpReq 
     */
     static public void injectFields(Object service, HttpServletRequest httpReq) throws IllegalAccessException{

         // getDeclaredFields covers only fields declared on the service's own class, not inherited
         // ones. A field is set only when its declared type is exactly HttpServletRequest or
         // HttpSession and it carries HttpRPCInjection.
         Field[] fds = service.getClass().getDeclaredFields();
         for(Field fd :fds){
             if(fd.getType().equals(HttpServletRequest.class)){
                 Annotation an =  fd.getAnnotation(HttpRPCInjection.class);
                 if((an!=null)){
                    // Needed because injected fields are usually private; without it set would
                    // throw IllegalAccessException.
                    fd.setAccessible(true);
                    fd.set(service, httpReq);
                 }
             }else if(fd.getType().equals(HttpSession.class)){
                 Annotation an =  fd.getAnnotation(HttpRPCInjection.class);
                 if((an!=null)){
                    fd.setAccessible(true);
                    fd.set(service, httpReq.getSession());
                 }
             }
         }
     }
            
    private static HttpRPCResponse parseProcessRequestFailed(String session, Exception ex) {
        HttpRPCResponse res = new HttpRPCResponse(false);
        res.setServerSession(session);
        // Wraps the exception message into the reason text, paired with code 30 to mark a
        // processing failure.
        res.setValue("RESPONSE_FAILED_REASON", "服务器内部错误(" + ex.getMessage() + ")");
        res.setValue("RESPONSE_FAILED_CODE", 30);
        return res;
    }

    public static HttpRPCResponse parseResponseFailed(String session) {
        HttpRPCResponse res = new HttpRPCResponse(false);
        res.setServerSession(session);
        // Code 20 marks a request that could not be decoded or was otherwise rejected.
        res.setValue("RESPONSE_FAILED_REASON", "用户请求信息(Request)非法");
        res.setValue("RESPONSE_FAILED_CODE", 20);
        return res;
    }

    private static void replaceParameter(Class[] cls, Object[] p, InputStream is) {
        // Only the first InputStream-typed parameter is replaced, after which the method returns;
        // with no such parameter, p is left untouched.
        for (int i = 0; i < cls.length; i++) {
            if (cls[i].equals(InputStream.class)) {
                p[i] = is;
                return;
            }
        }
    }

    public static OutputStream processOutputStream(InputStream is) {
        //未实现，始终返回 null
        return null;
    }
    public static final String REQUESTER_IP = "REQUESTER_IP";
    public static final String PROJECT_NAME = "PROJECT_NAME";
}
