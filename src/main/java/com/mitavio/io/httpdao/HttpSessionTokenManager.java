/*
 * Provides one lazily created shared instance that attaches, removes and finds the session token
 * kept under the "NAZCA_TOKEN" session attribute, the same attribute HttpServletTool checks and
 * echoes back. Lookup by id scans every session that HttpServerSessionListener reports.
 */
package com.mitavio.io.httpdao;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * 用于HTTP请求的会话token管理
 */
public final class HttpSessionTokenManager {
    private HttpSessionTokenManager(){}
    private static HttpSessionTokenManager  manager =  null;
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static HttpSessionTokenManager getManager(){
        if(manager == null){
            manager = new HttpSessionTokenManager();
        }
        return manager;
    }
    
    /**
     * 该方法可以根据tokenID 得到token对象
     * @param tokenID
     * @return 
     */
    public Token getTokenByID(String tokenID){
        // Linear scan that returns the first matching token. Sessions invalidated during the scan
        // throw IllegalStateException and are skipped, and a null id matches nothing.
        List<HttpSession> sess = HttpServerSessionListener.getSessions();
        for (HttpSession s : sess) {
            try {
                Token oldToken = (Token)s.getAttribute("NAZCA_TOKEN");
                if(oldToken == null){
                    continue;
                }
                if(oldToken.getTokenID().equals(tokenID)){
                    return oldToken;
                }
            } catch (IllegalStateException ex) {
                //session is invalidate
            }
            
        }
        return null;        
    }
    
    /**
     * 给予会话token验证信息
     * @param hs 会话对象
     * @param token token
     * @throws IllegalArgumentException 参数为空
     */
    public void giveToken(HttpSession hs, Token token){        
        if(hs == null){
            throw new IllegalArgumentException("session is null !!");
        }else if(token == null){
            throw new IllegalArgumentException("token is null!!");
        }
        // Replaces any token the session already held.
        hs.setAttribute("NAZCA_TOKEN", token);
    }
    
    /**
     * 从session中移除token
     * @param hs 
     */
    public void confiscateToken(HttpSession hs){
        if(hs == null){
            throw new IllegalArgumentException("session is null !!");
        }
        hs.removeAttribute("NAZCA_TOKEN");
    }
}
