package com.prinolix.qrcode.neimeng.huhehaote.net.getbean;

import java.util.List;

/**
 * The order query's data: the orders found for the order number.
 */
public class GetOrderPayBean {
    private List<OrderListBean> orderList;

    public List<OrderListBean> getOrderList() {
        return orderList;
    }

    public static class OrderListBean {
        /**
         * "success" once the order is paid.
         */
        private String orderStatus;

        public String getOrderStatus() {
            return orderStatus;
        }
    }
}
