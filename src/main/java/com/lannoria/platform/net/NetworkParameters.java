/*
 * Ordered request parameters kept in two parallel lists that NetworkHelper reads by index; the
 * same values also form the string to sign.
 */
package com.lannoria.platform.net;

import java.util.ArrayList;
import java.util.List;

/**
 * 有序的请求参数. 值为 null 时按空串处理.
 */
public class NetworkParameters {

    final List<String> keys = new ArrayList<String>();

    final List<String> values = new ArrayList<String>();

    /**
     * Duplicate keys are kept as separate entries.
     */
    public void add(String key, String value) {
        keys.add(key);
        // Adding to both lists together keeps them the same length, which encodeUrl relies on to
        // pair them.
        values.add(value == null ? "" : value);
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    /**
     * 待签名的串: 已添加的各参数值按添加顺序相连.
     */
    public String buildSign() {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * 待签名的串: 已添加的各参数值按添加顺序相连, 最后接上 key.
     */
    public String buildSign(String key) {
        // Keys are not part of the sign string; values "1" and "x" with key "k" give "1xk", and a
        // null key adds nothing.
        return buildSign() + (key == null ? "" : key);
    }
}
