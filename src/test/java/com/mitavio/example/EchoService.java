/*
 * Sample service contract whose single method returns a string built from its argument.
 */
package com.mitavio.example;

/**
 * 示例服务接口
 */
public interface EchoService {
    String echo(String text);
}
