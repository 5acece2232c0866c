/*
 * Stand-in for the app's backend pay services (unified pay, order query, result confirmation),
 * with orders of its own; served by BackendServer. It never marks an order paid: no payment
 * reaches it here, since the payment SDKs are stand-ins that pay nothing.
 */
package com.prinolix.qrcode.neimeng.huhehaote.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PayServices {
    /** A recharge order: amount in hundredths; status "unpaid" until paid; the card write's result. */
    public static final class Order {
        public final String orderNo;
        public final String cardNo;
        public final int amount;
        public final String payWayCode;
        public volatile String status = "unpaid";
        public volatile String writeResult;

        Order(String orderNo, String cardNo, int amount, String payWayCode) {
            this.orderNo = orderNo;
            this.cardNo = cardNo;
            this.amount = amount;
            this.payWayCode = payWayCode;
        }
    }

    /** The orders by their number. */
    public static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 1000000);
    private static final String WECHAT_APP_ID = "wx0000standin";
    private static final String WECHAT_PARTNER_ID = "1900000000";
    private static final String WECHAT_KEY = "backend-stand-in-key";

    private PayServices() {
    }

    static JsonObject unify(BackendServer.Request request) throws Exception {
        if (request.param("phone").isEmpty()) {
            return BackendServer.reply("98", "登录已失效，请重新登录", null);
        }
        int amount = request.json().get("amount").getAsInt();
        String cardNo = request.param("cardNo");
        if (amount <= 0 || cardNo.isEmpty()) {
            return BackendServer.reply("02", "订单信息有误", null);
        }
        String payWay = request.param("payWayCode");
        String orderNo = "BR" + String.format("%012d", SEQUENCE.incrementAndGet());
        JsonObject payParam = new JsonObject();
        if ("21".equals(payWay)) {
            payParam.addProperty("tn", "TN" + orderNo);
        } else if ("22".equals(payWay)) {
            payParam.addProperty("orderStr", "out_trade_no=" + orderNo + "&total_amount="
                    + String.format("%d.%02d", amount / 100, amount % 100) + "&subject=蓝牙卡充值");
        } else if ("20".equals(payWay)) {
            TreeMap<String, String> fields = new TreeMap<>();
            fields.put("appId", WECHAT_APP_ID);
            fields.put("partnerId", WECHAT_PARTNER_ID);
            fields.put("prepayId", "wxpre" + orderNo);
            fields.put("packageValue", "Sign=WXPay");
            fields.put("nonceStr", Long.toHexString(Double.doubleToLongBits(Math.random())));
            fields.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            // The sign is the uppercase MD5 of the fields, sorted by name and joined as
            // name=value&, with key= added at the end. WeChat's own app-pay sign is taken over the
            // lowercase names appid, noncestr, package, partnerid, prepayid and timestamp, so a
            // sign made here over these camelCase names would not match one WeChat computes.
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
            text.append("key=").append(WECHAT_KEY);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            fields.put("sign", String.format("%032X", new BigInteger(1, md5)));
            fields.forEach(payParam::addProperty);
        } else {
            return BackendServer.reply("02", "不支持的支付方式", null);
        }
        ORDERS.put(orderNo, new Order(orderNo, cardNo, amount, payWay));
        JsonObject data = new JsonObject();
        data.addProperty("merchantOderNo", orderNo);
        data.add("payParam", payParam);
        return BackendServer.reply("01", "下单成功", data);
    }

    static JsonObject queryOrder(BackendServer.Request request) {
        JsonArray list = new JsonArray();
        Order order = ORDERS.get(request.param("merchantOrderNo"));
        if (order != null) {
            JsonObject item = new JsonObject();
            item.addProperty("merchantOrderNo", order.orderNo);
            item.addProperty("orderStatus", order.status);
            item.addProperty("amount", order.amount);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("orderList", list);
        return BackendServer.reply("01", "查询成功", data);
    }

    static JsonObject confirm(BackendServer.Request request) {
        Order order = ORDERS.get(request.param("orderNo"));
        String result = request.param("result");
        if (order == null || !("SUCCESS".equals(result) || "FAILURE".equals(result))) {
            return BackendServer.reply("02", "订单不存在", null);
        }
        order.writeResult = result;
        return BackendServer.reply("01", "已确认", null);
    }
}
