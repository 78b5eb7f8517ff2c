/*
 * Loads, once per project name, a properties file mapping interface names to implementation class
 * names, and creates a fresh implementation instance on each getService call. getUtil caches
 * instances in a static map under the class lock, and the private constructor does the loading. A
 * project whose file is missing or unreadable throws a code-200 mapping exception and is never
 * cached, so a later call tries the load again.
 */
package com.mitavio.io.httprpc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 项目的接口映射，读取 classpath 下的 httprpc/项目名.properties（接口=实现类）
 */
public final class HttpRPCConfigUtil {
    /**
     * Keyed by project name; it is a plain HashMap, so every access goes through the synchronized
     * getUtil.
     */
    private static final Map<String, HttpRPCConfigUtil> utils = new HashMap<String, HttpRPCConfigUtil>();
    private final Properties mapping = new Properties();

    private HttpRPCConfigUtil(String projectName) throws HttpRPCMappingException {
        // For project "example" this resolves to httprpc/example.properties, looked up through the
        // context class loader.
        String file = "httprpc/" + projectName + ".properties";
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
        if (is == null) {
            throw new HttpRPCMappingException(200, "找不到映射文件：" + file);
        }
        try {
            mapping.load(is);
            is.close();
        } catch (IOException ex) {
            throw new HttpRPCMappingException(200, "映射文件读取失败：" + file);
        }
    }

    public synchronized static HttpRPCConfigUtil getUtil(String projectName) throws HttpRPCMappingException {
        HttpRPCConfigUtil util = utils.get(projectName);
        if (util == null) {
            util = new HttpRPCConfigUtil(projectName);
            utils.put(projectName, util);
        }
        return util;
    }

    /**
     * 创建接口所映射的实现类的新实例
     * @param c 接口
     * @return
     * @throws HttpRPCMappingException 接口未映射或实现类不存在
     */
    public Object getService(Class c) throws HttpRPCMappingException, InstantiationException, IllegalAccessException {
        // Keys are fully qualified interface names, for example com.mitavio.example.EchoService.
        String impl = mapping.getProperty(c.getName());
        if (impl == null) {
            throw new HttpRPCMappingException(200, "接口未映射：" + c.getName());
        }
        try {
            // Initializes the class and calls its no-argument constructor; a failing or
            // inaccessible constructor propagates as InstantiationException or
            // IllegalAccessException rather than as a mapping exception.
            return Class.forName(impl, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (ClassNotFoundException ex) {
            throw new HttpRPCMappingException(200, "找不到实现类：" + impl);
        }
    }
}
