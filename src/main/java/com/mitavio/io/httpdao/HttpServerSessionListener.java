/*
 * Keeps a process-wide list of live HTTP sessions, adding each one when the container reports its
 * creation and removing it on destruction; it is filled only when registered as a listener, as
 * ExampleServer.start does.
 */
package com.mitavio.io.httpdao;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 记录当前有效的会话，须在Web应用中注册
 */
public class HttpServerSessionListener implements HttpSessionListener {
    /**
     * Static and copy-on-write, so every listener instance shares one list and callers of
     * getSessions can iterate the live list while sessions come and go.
     */
    private static final List<HttpSession> sessions = new CopyOnWriteArrayList<HttpSession>();

    public static List<HttpSession> getSessions() {
        return sessions;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        sessions.add(se.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        sessions.remove(se.getSession());
    }
}
