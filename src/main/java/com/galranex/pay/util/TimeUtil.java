package com.galranex.pay.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /**
     * time is Unix seconds (server addtime) or milliseconds (a picked date): values below 1e10
     * (year 2286 in seconds) are taken as seconds.
     */
    public static String getStrTime(String time, String pattern) {
        long t = Long.parseLong(time);
        if (t < 10000000000L) {
            t *= 1000;
        }
        return new SimpleDateFormat(pattern).format(new Date(t));
    }
}
