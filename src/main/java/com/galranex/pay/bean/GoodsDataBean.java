/*
 * Read-only product record: with no setters, values arrive only by reflective filling, so field
 * names must keep matching the response keys.
 */
package com.galranex.pay.bean;

/**
 * 商品，由Gson按接口字段名填充
 */
public class GoodsDataBean {
    private String id;
    private String goods_name;
    private String goods_type;
    private String price;
    private String images;
    private String url;

    public String getId() {
        return id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_type() {
        return goods_type;
    }

    public String getPrice() {
        return price;
    }

    public String getImages() {
        return images;
    }

    public String getUrl() {
        return url;
    }
}
