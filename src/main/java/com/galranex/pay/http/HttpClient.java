package com.galranex.pay.http;

import com.galranex.pay.logger.Logger;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * Asynchronous form POST over xUtils. The listener is called on the main thread with the body,
 * or with "Error" when the request fails.
 */
public class HttpClient {

    public void post(String url, RequestParameters params, OnResponseListener listener) {
        post("", url, params, listener);
    }

    public void post(final String tag, final String url, RequestParameters params, final OnResponseListener listener) {
        RequestParams requestParams = new RequestParams(url);
        if (params != null) {
            // Null values are left out of the form.
            for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
                if (entry.getValue() != null) {
                    requestParams.addBodyParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            private String result = "Error";

            @Override
            public void onSuccess(String body) {
                result = body;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.e(tag + " " + url + " " + ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Logger.e(tag + " " + url + " cancelled");
            }

            // Runs last on the main thread, after success, error or cancel.
            @Override
            public void onFinished() {
                Logger.e(tag + " " + url + " " + result);
                listener.onResponse(result);
            }
        });
    }

    public interface OnResponseListener {
        void onResponse(String result);
    }
}
