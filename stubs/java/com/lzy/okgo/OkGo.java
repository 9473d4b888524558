// Stand-in for OkGo: starts the multipart POST requests the app makes (sent by xUtils).
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public class OkGo {
    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
