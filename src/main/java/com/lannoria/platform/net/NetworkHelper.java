/*
 * Turns NetworkParameters into a URL query string, encoding each key and value as UTF-8 and
 * joining the pairs in the order they were added.
 */
package com.lannoria.platform.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkHelper {

    /**
     * 参数编码为 "a=1&b=x" 形式(UTF-8 URL 编码), 无参数时为空串.
     */
    public static String encodeUrl(NetworkParameters params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            // keys and values are parallel lists, so index i pairs them; add("a","1") then
            // add("b","x y") gives "a=1&b=x+y".
            for (int i = 0; i < params.keys.size(); i++) {
                if (i > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(params.keys.get(i), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(params.values.get(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 总是可用
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
