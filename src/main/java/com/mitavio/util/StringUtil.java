package com.mitavio.util;

public final class StringUtil {
    private StringUtil(){}

    /**
     * 字符串为 null 或长度为0
     * @param s
     * @return
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
