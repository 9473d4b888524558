/*
 * A product category holding its server fields plus a local selection flag; only id and name can
 * be read back, and only name and the flag can be changed.
 */
package com.galranex.pay.bean;

/**
 * 商品分类
 */
public class HomeClassDataBean {
    private String id;
    private String uid;
    private String status;
    private String pid;
    private String name;
    private String name_en;
    private String addtime;
    private String updatetime;
    private String note;
    private String icon;
    /**
     * Left out of the full constructor, so it starts false either way and changes only through
     * setC.
     */
    private boolean c;//是否选中

    /**
     * The no-argument constructor lets reflective deserialisation create instances.
     */
    public HomeClassDataBean() {
    }

    public HomeClassDataBean(String id, String uid, String status, String pid, String name, String name_en,
                             String addtime, String updatetime, String note, String icon) {
        this.id = id;
        this.uid = uid;
        this.status = status;
        this.pid = pid;
        this.name = name;
        this.name_en = name_en;
        this.addtime = addtime;
        this.updatetime = updatetime;
        this.note = note;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isC() {
        return c;
    }

    public void setC(boolean c) {
        this.c = c;
    }
}
