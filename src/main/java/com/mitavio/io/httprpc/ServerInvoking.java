/*
 * Type annotation that chooses how the server obtains the service object. The method defaults to
 * configuration mapping, and the test's RemoteEcho selects a JNDI lookup under "rpc-echo".
 */
package com.mitavio.io.httprpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在接口上，指定服务对象的获取方式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerInvoking {
    InvokingMethod method() default InvokingMethod.SERVICE_MAPPING;

    /** JNDI名称 */
    String identifier() default "";
}
