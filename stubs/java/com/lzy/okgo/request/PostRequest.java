// Stand-in for OkGo's PostRequest: a multipart POST handed on to xUtils, answered on the main thread.
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

public class PostRequest<T> {
    private final RequestParams params;

    public PostRequest(String url) {
        params = new RequestParams(url);
        params.setMultipart(true);
    }

    // The tag only serves to cancel requests, which the app never does.
    public PostRequest<T> tag(Object tag) {
        return this;
    }

    public PostRequest<T> params(String name, String value) {
        params.addBodyParameter(name, value);
        return this;
    }

    public PostRequest<T> params(String name, File file) {
        params.addBodyParameter(name, file);
        return this;
    }

    public void execute(final StringCallback callback) {
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(new Response<>(result));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback: the failure was thrown by the caller's onSuccess, not by the request
                if (!isOnCallback) {
                    callback.onError(new Response<String>(null));
                }
            }

            // Requests are never cancelled, and nothing is left to do when one ends.
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
