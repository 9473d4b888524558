/*
 * Bill summary: a count and a total as Strings, plus the list of orders behind them.
 */
package com.galranex.pay.bean;

import java.util.List;

/**
 * 账单统计
 */
public class OrderCountDataBean {
    private String count;
    private String money;
    private List<OrderData> goods;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public List<OrderData> getGoods() {
        return goods;
    }

    public void setGoods(List<OrderData> goods) {
        this.goods = goods;
    }

    /**
     * A non-static inner class, so each OrderData belongs to an enclosing OrderCountDataBean
     * instance; mark can be set but not read.
     */
    public class OrderData extends HomeOrderDataBean {
        private String mark;

        public void setMark(String mark) {
            this.mark = mark;
        }
    }
}
