package com.galranex.pay.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a request, in the order they were put.
 */
public class RequestParameters {

    private Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
