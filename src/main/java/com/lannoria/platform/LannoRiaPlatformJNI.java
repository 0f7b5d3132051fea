package com.lannoria.platform;

/**
 * 与游戏本地库(libgame, 由 MainActivity 加载)之间的调用.
 * type 0: 通知游戏一个未确认的移动订单的道具 id; type 101: 向游戏取其密钥.
 */
public class LannoRiaPlatformJNI {

    public static native String onEvent(int type, String data);
}
