/*
 * Holds one manager per project name, each mapping HTTP session ids to the binding map the client
 * last sent. getRPCSessionManager creates managers lazily under the class lock. The map inside
 * each manager is concurrent, so puts and gets need no further locking.
 */
package com.mitavio.io.httprpc.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按项目保存各会话的客户端绑定数据
 */
public final class HttpRPCServerSessionManager {
    /**
     * Plain HashMap guarded by the synchronized factory; managers are never removed from it.
     */
    private static final Map<String, HttpRPCServerSessionManager> managers = new HashMap<String, HttpRPCServerSessionManager>();
    /**
     * ConcurrentHashMap rejects null keys and values, so a null session id or a null binding map
     * throws NullPointerException.
     */
    private final Map<String, Map<String, Object>> bindingMaps = new ConcurrentHashMap<String, Map<String, Object>>();

    private HttpRPCServerSessionManager(){}

    public synchronized static HttpRPCServerSessionManager getRPCSessionManager(String projectName) {
        HttpRPCServerSessionManager manager = managers.get(projectName);
        if (manager == null) {
            manager = new HttpRPCServerSessionManager();
            managers.put(projectName, manager);
        }
        return manager;
    }

    public void putSessionBindingMap(String sessionId, Map<String, Object> bindingMap) {
        // Replaces any earlier map stored for the session rather than merging into it.
        bindingMaps.put(sessionId, bindingMap);
    }

    public Map<String, Object> getSessionBindingMap(String sessionId) {
        // Returns null when nothing has been stored for the session.
        return bindingMaps.get(sessionId);
    }
}
