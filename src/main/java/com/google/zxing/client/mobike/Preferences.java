package com.google.zxing.client.mobike;

import com.google.zxing.client.mobike.camera.FrontLightMode;

// simple config here
public class Preferences {

    //对焦
    public static boolean autoFocus = true;
    //禁止连续对焦
    public static boolean disableContinueFocus = true;
    //反色扫描
    public static boolean invertScan = false;
    //前灯
    public static FrontLightMode frontLightMode = FrontLightMode.OFF;
    //禁止自动曝光
    public static boolean disableExposure = true;
    //禁止条形码场景
    public static boolean disableBarcodeSceneMode = true;
    //禁止测光
    public static boolean disableMetering = true;
    //解码产品码
    public static boolean decode1DProduct = false;
    //解码工业码
    public static boolean decode1DIndustrial = false;
    //解码QR码
    public static boolean decodeQR = true;
    //解码数据矩阵码
    public static boolean decodeDataMatrix = false;
    //解码Aztec码
    public static boolean decodeAztec = false;
    //解码PDF417码
    public static boolean decodePDF417 = false;
}
