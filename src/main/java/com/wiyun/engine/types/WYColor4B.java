/*
 * Mutable RGBA with int fields; TextureAtlas.updateColor casts each one to a byte, keeping its low
 * eight bits.
 */
package com.wiyun.engine.types;

/**
 * 字节颜色, 每个分量在0到255之间.
 */
public class WYColor4B {

    public int r;
    public int g;
    public int b;
    public int a;

    public WYColor4B(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
