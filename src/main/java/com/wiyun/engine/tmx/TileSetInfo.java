package com.wiyun.engine.tmx;

import com.wiyun.engine.types.WYRect;

/**
 * TMX图块集数据.
 */
class TileSetInfo {

    String mName;
    int mFirstGid;
    int mTileWidth;
    int mTileHeight;
    int mSpacing;
    int mMargin;

    /** 图片的drawable资源id */
    int mSourceImageId;

    int mImageWidth;
    int mImageHeight;

    public TileSetInfo() {}

    /**
     * 返回gid对应的Tile在图片中的像素矩形. Tiles are counted from the first gid, left to right
     * and then top to bottom, past the margin and with the spacing between them.
     */
    WYRect getRect(int gid) {
        int index = gid - mFirstGid;
        int columns = (mImageWidth - mMargin * 2 + mSpacing) / (mTileWidth + mSpacing);
        int x = (index % columns) * (mTileWidth + mSpacing) + mMargin;
        int y = (index / columns) * (mTileHeight + mSpacing) + mMargin;
        return WYRect.make(x, y, mTileWidth, mTileHeight);
    }
}
