/*
 * Prefixes the input with "echo: ", so "hi" comes back as "echo: hi".
 */
package com.mitavio.example;

/**
 * 示例服务实现，由 httprpc/example.properties 映射
 */
public class EchoServiceImpl implements EchoService {
    @Override
    public String echo(String text) {
        return "echo: " + text;
    }
}
