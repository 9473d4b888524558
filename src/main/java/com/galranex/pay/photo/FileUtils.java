/*
 * Returns the external storage root with a trailing slash, e.g. a root of /sdcard gives
 * "/sdcard/".
 */
package com.galranex.pay.photo;

import android.os.Environment;

/**
 * 文件路径
 */
public class FileUtils {

    /**
     * SD卡根目录，以/结尾
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
