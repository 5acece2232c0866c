/*
 * Signs and checks card server messages with HMAC-SHA256. sign() and verify() both drop the "sign"
 * field and flatten the rest with canonical() into one string, with keys sorted at every level.
 * They then hash that string with hmac() under a fixed shared key: sign() stores the upper-case
 * hex result, and verify() compares against it.
 */
package com.ralnera.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 卡服务器报文签名：除 sign 外的全部字段按键名排序，拼成 key=value&...（嵌套对象同样展开），
 * 以 HmacSHA256 和约定密钥计算，结果为大写十六进制，放在 sign 字段。
 */
public class SignUtil {
    /**
     * Both sides must hold the same key, or every verify fails.
     */
    private static final String KEY = "ralnera-mpscard-2016";

    /**
     * Puts the signature of the request's fields into its "sign" field.
     */
    public static void sign(JSONObject request) {
        // Removing the old value first keeps the signature from covering itself, so signing twice
        // gives the same result.
        request.remove("sign");
        try {
            request.put("sign", hmac(canonical(request)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when sign is the signature of the fields of jsonString other than "sign".
     */
    public static boolean verify(String jsonString, String sign) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            obj.remove("sign");
            // The comparison ignores case, and a null sign gives false. Malformed JSON lands in
            // the catch and also gives false.
            return sign != null && sign.equalsIgnoreCase(hmac(canonical(obj)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sorted keys make the text independent of JSON field order, while array order is kept:
     * {"b":1,"a":["x",2]} becomes {a=[x,2]&b=1}.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (String key : keys) {
                if (sb.length() > 1) sb.append('&');
                sb.append(key).append('=').append(canonical(obj.get(key)));
            }
            return sb.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) sb.append(',');
                sb.append(canonical(array.get(i)));
            }
            return sb.append(']').toString();
        }
        // Any other value goes through String.valueOf, so JSONObject.NULL becomes "null".
        return String.valueOf(value);
    }

    private static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] out = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // HMAC-SHA256 gives 32 bytes, so the result is 64 hex characters.
        return HexUtil.toHex(out, 0, out.length);
    }
}
