/*
 * Runtime-retained method annotation naming a CustomizedCloner class; the test's custom method
 * names Upper, so its return value "custom" reaches the client as "CUSTOM".
 */
package com.mitavio.io.httprpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在接口方法上，返回值经指定的 CustomizedCloner 处理后返回
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomizeReturnValue {
    Class<? extends CustomizedCloner> useCustomizer();
}
