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

    public class OrderData {
        private String gid;
        private String id;
        private String order_no;
        private String goods_name;
        private String total_amount;
        private String status;
        private String addtime;
        private String trade_no;
        private String mark;
        private String gid_cn;

        public void setGid(String gid) {
            this.gid = gid;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOrder_no() {
            return order_no;
        }

        public void setOrder_no(String order_no) {
            this.order_no = order_no;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public void setGoods_name(String goods_name) {
            this.goods_name = goods_name;
        }

        public String getTotal_amount() {
            return total_amount;
        }

        public void setTotal_amount(String total_amount) {
            this.total_amount = total_amount;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getAddtime() {
            return addtime;
        }

        public void setAddtime(String addtime) {
            this.addtime = addtime;
        }

        public String getTrade_no() {
            return trade_no;
        }

        public void setTrade_no(String trade_no) {
            this.trade_no = trade_no;
        }

        public void setMark(String mark) {
            this.mark = mark;
        }

        public String getGid_cn() {
            return gid_cn;
        }

        public void setGid_cn(String gid_cn) {
            this.gid_cn = gid_cn;
        }
    }
}
