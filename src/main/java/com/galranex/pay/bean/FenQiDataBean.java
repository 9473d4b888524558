/*
 * One instalment option: the number of periods, the rates borne by the user and by the merchant,
 * an amount, and a selection flag.
 */
package com.galranex.pay.bean;

/**
 * 花呗分期：期数、用户费率、商户费率、金额
 */
public class FenQiDataBean {
    private String num;
    private String user;//用户承担费率
    private String merchant;//商户承担费率
    private String money;
    /**
     * Starts as true, so a new option has the user paying the rate until setUser(false) is called.
     */
    private boolean isUser = true;//true用户承担，false商户承担
    private boolean choose;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isUser() {
        return isUser;
    }

    /**
     * Overload of setUser(String): a boolean argument says who pays, while a String argument sets
     * the user's rate.
     */
    public void setUser(boolean isUser) {
        this.isUser = isUser;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
