/*
 * Base address that relative API paths are appended to, such as USER_URL.
 */
package com.galranex.pay.http;

public class HttpUrls {

    public static final String HTTP_URL = "https://api.example/index.php/Uapi/index/index/";


}
