/*
 * Hook that takes a method's return value and returns the object to send in its place.
 */
package com.mitavio.io.httprpc;

/**
 * 返回值的定制处理，由应用实现
 */
public interface CustomizedCloner {
    Object customClone(Object o);
}
