/*
 * Mutable rectangle; each instance creates its own origin point and size, and make fills all four
 * values, as TileSetInfo does for a tile's pixel rectangle.
 */
package com.wiyun.engine.types;

/**
 * 一个矩形, 由原点和大小组成.
 */
public class WYRect {

    public WYPoint origin = WYPoint.makeZero();
    public WYSize size = new WYSize();

    public static WYRect make(float x, float y, float width, float height) {
        WYRect r = new WYRect();
        r.origin.x = x;
        r.origin.y = y;
        r.size.width = width;
        r.size.height = height;
        return r;
    }
}
