/*
 * Mutable pair of GL blend factors; ParticleSystem starts with GL_SRC_ALPHA and
 * GL_ONE_MINUS_SRC_ALPHA.
 */
package com.wiyun.engine.types;

/**
 * 混合函数, src和dst是GL的混合因子.
 */
public class WYBlendFunc {

    public int src;
    public int dst;

    public WYBlendFunc(int src, int dst) {
        this.src = src;
        this.dst = dst;
    }
}
