/*
 * Mutable 2D point; makeZero relies on float fields starting at 0, and both factories return a new
 * object.
 */
package com.wiyun.engine.types;

/**
 * 一个点.
 */
public class WYPoint {

    public float x;
    public float y;

    public static WYPoint make(float x, float y) {
        WYPoint p = new WYPoint();
        p.x = x;
        p.y = y;
        return p;
    }

    public static WYPoint makeZero() {
        return new WYPoint();
    }
}
