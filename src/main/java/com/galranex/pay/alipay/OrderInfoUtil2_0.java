/*
 * Builds the Alipay auth request parameters and their RSA signature. buildAuthInfoMap fills an
 * ordered map, buildOrderParam turns it into a URL-encoded query in insertion order, and getSign
 * signs the same map with keys sorted and values raw, giving a separate "sign=" fragment.
 */
package com.galranex.pay.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and signs the authorisation request.
 */
public class OrderInfoUtil2_0 {

    public static Map<String, String> buildAuthInfoMap(String pid, String app_id, String target_id, boolean rsa2) {
        // LinkedHashMap keeps the put order, which buildOrderParam reproduces; getSign sorts, so
        // it does not depend on this order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("apiname", "com.alipay.account.auth");
        map.put("method", "alipay.open.auth.sdk.code.get");
        map.put("app_id", app_id);
        map.put("app_name", "mc");
        map.put("biz_type", "openservice");
        map.put("pid", pid);
        map.put("product_id", "APP_FAST_LOGIN");
        map.put("scope", "kuaijie");
        map.put("target_id", target_id);
        map.put("auth_type", "AUTHACCOUNT");
        // The rsa2 passed here should equal the one passed to getSign, so that the declared
        // sign_type names the algorithm actually used.
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return map;
    }

    /**
     * "k=v&k=v" in the map's order, values URL-encoded.
     */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * "sign=" + the URL-encoded base64 signature (SHA256withRSA, or SHA1withRSA when !rsa2) over
     * the parameters sorted by key, joined as k=v&k=v with raw values. rsaKey: PKCS#8, base64.
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Natural String order, e.g. {method=x, app_id=y} is signed as "app_id=y&method=x".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=").append(map.get(key));
        }
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(key);
            signature.update(sb.toString().getBytes("UTF-8"));
            // NO_WRAP keeps the base64 on one line; URL-encoding then turns its '+', '/' and '='
            // into percent escapes so the fragment can sit in a query.
            return "sign=" + encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            // For a malformed key, a missing algorithm or any other failure, the caller gets
            // "sign=" with an empty value instead of an exception.
            return "sign=";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the value is returned unencoded.
            return value;
        }
    }
}
