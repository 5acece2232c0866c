package com.ralnera.util;

import org.json.JSONObject;

/**
 * 卡服务器请求的包体。CardApi 在其上加入设备、时间字段和签名。
 */
public class BaseRequest extends JSONObject {
}
