/*
 * Mutable float RGBA; ParticleSystem copies the start color into each particle and moves it toward
 * the end color.
 */
package com.wiyun.engine.types;

/**
 * 浮点颜色, 每个分量在0到1之间.
 */
public class WYColor4F {

    public float r;
    public float g;
    public float b;
    public float a;

    public WYColor4F() {}

    public WYColor4F(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
