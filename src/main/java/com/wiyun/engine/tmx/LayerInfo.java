/*
 * Plain holder for one parsed TMX layer; TMXLayer copies these fields but keeps the same mTiles
 * array and properties map.
 */
package com.wiyun.engine.tmx;

import java.util.HashMap;
import java.util.Map;

/**
 * TMX图层数据.
 */
class LayerInfo {

    String mName;
    int mLayerWidth;
    int mLayerHeight;
    int[] mTiles;

    /** 透明度 */
    int mAlpha;

    int mMinGid;
    int mMaxGid;

    boolean mVisible;

    Map<String, String> mProperties = new HashMap<String, String>();

    float mOffsetX;
    float mOffsetY;

    public LayerInfo() {}

    void freeTiles() {
        mTiles = null;
    }
}
