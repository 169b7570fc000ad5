/*
 * Static helpers: d2r converts particle angles from degrees to radians, and getFloat reads
 * optional TMX offset attributes.
 */
package com.wiyun.engine.utils;

import android.text.TextUtils;

/**
 * 工具方法.
 */
public class Utilities {

    /**
     * 角度转换为弧度.
     */
    public static float d2r(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * 解析浮点数. null或空字符串返回0.
     */
    public static float getFloat(String value) {
        // Text that is not empty but is not a number still makes Float.parseFloat throw
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Float.parseFloat(value);
    }
}
