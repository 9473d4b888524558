// Stand-in for the QQ SDK's Tencent: the QQ app is absent, so a share is kept in lastShare and reported failed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    // The last share handed over (title, targetUrl, imageUrl, ...), for whoever checks what was shared.
    public static Bundle lastShare;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShare = new Bundle(params);
        listener.onError(new UiError(-1, "QQ is not installed"));
    }
}
