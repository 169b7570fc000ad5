/*
 * Holds eight floats, x then y for each corner in the listed order; TextureAtlas.updateQuad copies
 * them as one quad's texture coordinates.
 */
package com.wiyun.engine.types;

/**
 * 四个二维顶点: 左下, 右下, 左上, 右上.
 */
public class WYQuad2D {

    public float[] values;

    public WYQuad2D(float blX, float blY, float brX, float brY,
            float tlX, float tlY, float trX, float trY) {
        values = new float[] { blX, blY, brX, brY, tlX, tlY, trX, trY };
    }
}
