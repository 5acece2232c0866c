/*
 * Stand-in for the app's backend services (params, invite code, card review), with data of their
 * own; served by BackendServer.
 */
package com.prinolix.qrcode.neimeng.huhehaote.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class AppServices {
    /** Phones that were invited, and their codes. */
    static final Map<String, String> INVITE_CODES = new HashMap<>();
    /** Elderly cards by their 16-digit number: the holder's name and ID number. */
    static final Map<String, String[]> ELDERLY_CARDS = new HashMap<>();

    static {
        INVITE_CODES.put("13912345678", "K7M2Q9");
        INVITE_CODES.put("13800001111", "P3X8D5");
        ELDERLY_CARDS.put("3101000012345678", new String[]{"王建国", "150102195203151233"});
        ELDERLY_CARDS.put("3101000087654321", new String[]{"李秀英", "11010519491231002X"});
    }

    private AppServices() {
    }

    static JsonObject loadParam(BackendServer.Request request) {
        JsonArray payWay = new JsonArray();
        payWay.add(payWay("20", "微信支付", "prepay"));
        payWay.add(payWay("21", "银联支付", "prepay"));
        payWay.add(payWay("22", "支付宝支付", "prepay"));
        payWay.add(payWay("30", "先乘车后付费", "postpay"));
        JsonObject config = new JsonObject();
        config.addProperty("cardAmount", "1000&2000&5000&10000");
        config.add("payWay", payWay);
        JsonObject data = new JsonObject();
        data.add("cityQrParamConfig", config);
        return BackendServer.reply("01", "成功", data);
    }

    private static JsonObject payWay(String code, String name, String type) {
        JsonObject way = new JsonObject();
        way.addProperty("payWayCode", code);
        way.addProperty("payWayName", name);
        way.addProperty("payWayType", type);
        return way;
    }

    static JsonObject queryInvitecode(BackendServer.Request request) {
        String phone = request.param("phone");
        if (phone.isEmpty()) {
            return BackendServer.reply("98", "登录已失效，请重新登录", null);
        }
        if (!phone.matches("1\\d{10}")) {
            return BackendServer.reply("02", "手机号格式错误", null);
        }
        String code = INVITE_CODES.get(phone);
        if (code == null) {
            return BackendServer.reply("03", "未受邀", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return BackendServer.reply("01", "已受邀", data);
    }

    static JsonObject cardCareful(BackendServer.Request request) {
        if (!"OLD".equals(request.param("cardType"))) {
            return BackendServer.reply("02", "不支持该卡类型的年审", null);
        }
        String cardNo = request.param("cardNo");
        String[] holder = ELDERLY_CARDS.get(cardNo);
        if (holder == null) {
            return BackendServer.reply("02", "未查询到该卡片", null);
        }
        if (!holder[0].equals(request.param("name")) || !holder[1].equalsIgnoreCase(request.param("idcard"))) {
            return BackendServer.reply("02", "持卡人信息与卡片不符", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("cardNo", cardNo);
        data.addProperty("name", holder[0]);
        return BackendServer.reply("01", "审核通过", data);
    }
}
