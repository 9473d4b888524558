// Stand-in for the Alipay SDK's AuthTask: authorises at once and answers with the auth code "auth_<pid>".
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    // The Alipay app that would ask the user is absent: every request is granted, nothing is verified.
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> info = new HashMap<>();
        for (String pair : authInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                info.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&app_id=" + info.get("app_id")
                + "&auth_code=auth_" + info.get("pid") + "&target_id=" + info.get("target_id"));
        result.put("memo", "");
        return result;
    }
}
