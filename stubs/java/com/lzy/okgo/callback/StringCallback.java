// Stand-in for OkGo's StringCallback: receives the body of a request as a String.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    // Callers call super.onError first; a failure needs nothing more here.
    public void onError(Response<String> response) {
    }
}
