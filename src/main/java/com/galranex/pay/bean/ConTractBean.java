/*
 * Holds eleven plain string fields plus three *_path strings, each with a getter and setter that
 * do no validation or conversion. Every field is null until set. The fields are package-private,
 * so code in the same package can also read or write them directly, bypassing the accessors.
 */
package com.galranex.pay.bean;

public class ConTractBean {
    String jylb;
    String yyzzh;
    String yyqx;
    String ppqc;
    String ppjc;
    String shqc;
    String shjc;
    String shdh;
    String shyx;
    String fwsjc;
    String shsh;

    public String getJylb() {
        return jylb;
    }

    public void setJylb(String jylb) {
        this.jylb = jylb;
    }

    public String getYyzzh() {
        return yyzzh;
    }

    public void setYyzzh(String yyzzh) {
        this.yyzzh = yyzzh;
    }

    public String getYyqx() {
        return yyqx;
    }

    public void setYyqx(String yyqx) {
        this.yyqx = yyqx;
    }

    /**
     * fwsjc's accessors sit here, out of declaration order, which has no effect on behavior.
     */
    public String getFwsjc() {
        return fwsjc;
    }

    public void setFwsjc(String fwsjc) {
        this.fwsjc = fwsjc;
    }

    public String getPpqc() {
        return ppqc;
    }

    public void setPpqc(String ppqc) {
        this.ppqc = ppqc;
    }

    public String getPpjc() {
        return ppjc;
    }

    public void setPpjc(String ppjc) {
        this.ppjc = ppjc;
    }

    public String getShqc() {
        return shqc;
    }

    public void setShqc(String shqc) {
        this.shqc = shqc;
    }

    public String getShjc() {
        return shjc;
    }

    public void setShjc(String shjc) {
        this.shjc = shjc;
    }

    public String getShdh() {
        return shdh;
    }

    public void setShdh(String shdh) {
        this.shdh = shdh;
    }

    public String getShyx() {
        return shyx;
    }

    public void setShyx(String shyx) {
        this.shyx = shyx;
    }

    public String getShsh() {
        return shsh;
    }

    public void setShsh(String shsh) {
        this.shsh = shsh;
    }

    public String getYyzz_path() {
        return yyzz_path;
    }

    public void setYyzz_path(String yyzz_path) {
        this.yyzz_path = yyzz_path;
    }

    public String getJymd_path() {
        return jymd_path;
    }

    public void setJymd_path(String jymd_path) {
        this.jymd_path = jymd_path;
    }

    public String getShlogo_path() {
        return shlogo_path;
    }

    public void setShlogo_path(String shlogo_path) {
        this.shlogo_path = shlogo_path;
    }

    /**
     * These fields are declared after the accessors that use them, which Java allows because field
     * position in a class does not limit method access. Like the others, they default to null.
     */
    String yyzz_path;
    String jymd_path;
    String shlogo_path;
}
