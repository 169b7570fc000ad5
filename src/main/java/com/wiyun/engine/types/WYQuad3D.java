/*
 * Holds twelve floats, x, y and z for each corner in the listed order; TextureAtlas.updateQuad
 * copies them as a quad's vertices, which its index buffer joins as (0,1,2) and (1,2,3).
 */
package com.wiyun.engine.types;

/**
 * 四个三维顶点: 左下, 右下, 左上, 右上.
 */
public class WYQuad3D {

    public float[] values;

    public WYQuad3D(float blX, float blY, float blZ, float brX, float brY, float brZ,
            float tlX, float tlY, float tlZ, float trX, float trY, float trZ) {
        values = new float[] { blX, blY, blZ, brX, brY, brZ, tlX, tlY, tlZ, trX, trY, trZ };
    }
}
