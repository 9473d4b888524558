/*
 * Starts the system gallery picker or the camera for a result, which returns to the given
 * activity's onActivityResult under requestCode. toPhotoBroadcast asks the media scanner to index
 * a saved file.
 */
package com.galranex.pay.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 拍照、相册选图
 */
public class PhotoUtils {
    private Context context;

    public PhotoUtils(Context context) {
        this.context = context;
    }

    /**
     * 从相册选图
     */
    public void CheckPhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 拍照，图片存到path
     */
    public void photograph(Activity activity, String path, int requestCode) {
        File file = new File(path);
        // Creates any missing parent folders so the camera app can write to path.
        file.getParentFile().mkdirs();
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the picture goes to path, so the caller reads that file rather than
        // the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 通知图库扫描新图片
     */
    public void toPhotoBroadcast(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        activity.sendBroadcast(intent);
    }
}
