package com.mitavio.io.httprpc;

/**
 * 服务对象的获取方式
 */
public enum InvokingMethod {
    /** 按项目配置文件映射 */
    SERVICE_MAPPING,
    /** 按JNDI名称查找 */
    REMOTE_EJB
}
