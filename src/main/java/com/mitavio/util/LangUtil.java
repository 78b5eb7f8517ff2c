/*
 * Reflection helper that finds a public method by name when an exact type lookup would be too
 * strict.
 */
package com.mitavio.util;

import java.lang.reflect.Method;

public final class LangUtil {
    private LangUtil(){}

    /**
     * 宽松查找公共方法：参数可接受给定类型，返回值可赋给给定类型
     * @param c
     * @param name 方法名
     * @param paraTypes 参数类型
     * @param returnType 返回类型
     * @return 找不到时为 null
     */
    public static Method getWeakMethodFromClass(Class c, String name, Class[] paraTypes, Class returnType) {
        for (Method m : c.getMethods()) {
            Class[] types = m.getParameterTypes();
            // The name is checked first, so a null paraTypes throws NullPointerException only once
            // a method with that name is found.
            if (!m.getName().equals(name) || types.length != paraTypes.length
                    || !returnType.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            int i = 0;
            // Parameter i matches when the declared type accepts the given one: a declared Object
            // accepts String, but a declared int accepts only int.class and not Integer.
            while (i < types.length && types[i].isAssignableFrom(paraTypes[i])) {
                i++;
            }
            if (i == types.length) {
                // The first match in getMethods order wins, and that order is unspecified.
                return m;
            }
        }
        return null;
    }
}
