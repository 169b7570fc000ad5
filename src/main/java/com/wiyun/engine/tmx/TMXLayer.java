/*
 * Draws one TMX layer as tile quads held in a TextureAtlas and lets tiles be inserted, updated or
 * removed at run time. The constructor copies layer and map data, sizes the atlas and places the
 * node by the layer offset. setupTiles then records the atlas image size, reads the cc_vertexz and
 * cc_alpha_func properties and appends a quad for each nonzero gid. mAtlasIndices maps each atlas
 * slot to its cell number x + mLayerWidth * y, kept ascending with Integer.MAX_VALUE in unused
 * slots, so binarySearch finds a cell's slot. Each edit keeps that array, the atlas and mTiles in
 * step.
 */
package com.wiyun.engine.tmx;

import android.text.TextUtils;
import android.util.Log;

import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.opengl.TextureAtlas;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYQuad2D;
import com.wiyun.engine.types.WYQuad3D;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.Utilities;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * 用于从TMX文件动态加载Tile地图(动态添加Tile 对象).
 */
public class TMXLayer extends Node {

    /** map 的Tile大小 */
    private float mTileWidth;
    private float mTileHeight;

    /** Tile 层的大小 */
    private int mLayerWidth;
    private int mLayerHeight;

    /**
     * Supplies each gid's source rect through getRect and receives the atlas image size in
     * setupTiles.
     */
    private TileSetInfo mTileSet;

    /**
     * Tile所使用的 TextureAtlas
     */
    private TextureAtlas mAtlas;

    /**
     * Codes 1, 2 and 3 select the orthogonal, isometric and hexagonal position formulas; any other
     * code puts tiles at (0, 0).
     */
    private int mOrientation;

    /** mAtlas的索引. */
    private int[] mAtlasIndices;

    /**
     * Set when cc_vertexz is "automatic"; z is then derived from the cell, and draw turns on the
     * alpha test.
     */
    private boolean mUseAutomaticVertexZ;
    /**
     * Reference value for the GL_GREATER alpha test in draw, parsed from cc_alpha_func.
     */
    private float mAlphaFuncValue;

    /**
     * One gid per cell at index x + mLayerWidth * y, where 0 means empty. This is the same array
     * object as LayerInfo.mTiles.
     */
    private int[] mTiles;

    private String mName;

    /** Tile的透明度. */
    private int mAlpha;

    private Map<String, String> mProperties;

    /** mTiles的最小GID. */
    private int mMinGid;

    /** mTiles的最大GID. */
    private int mMaxGid;

    /**
     * Fixed z used when automatic z is off; it stays 0 unless cc_vertexz holds a number.
     */
    private float mVertexZ;

    static TMXLayer make(final TileSetInfo tileset, final LayerInfo layerInfo,
            final MapInfo mapInfo) {
        return new TMXLayer(tileset, layerInfo, mapInfo);
    }

    protected TMXLayer(final TileSetInfo tileset, final LayerInfo layerInfo, final MapInfo mapInfo) {
        // 计算最少的纹理大小
        int totalNumberOfTiles = layerInfo.mLayerWidth * layerInfo.mLayerHeight;
        // The initial atlas capacity is 35% of the cells plus one, so a 20x10 layer of 200 cells
        // asks for 71.
        int capacity =  (int) (totalNumberOfTiles * 0.35f + 1);

        mAtlas = new TextureAtlas(tileset.mSourceImageId, capacity);

        // 初始化索引
        mAtlasIndices = new int[totalNumberOfTiles];

        // 将所有的索引设置为 !!空!! 的tile
        for (int i = 0; i < totalNumberOfTiles; ++i) {
            // Integer.MAX_VALUE is larger than any cell number, so unused slots sort to the end
            // and the array stays ascending for binarySearch.
            mAtlasIndices[i] = Integer.MAX_VALUE;
        }

        setContentSize(layerInfo.mLayerWidth * mapInfo.mTileWidth,
                layerInfo.mLayerHeight * mapInfo.mTileHeight);
        mName = layerInfo.mName;
        mLayerWidth = layerInfo.mLayerWidth;
        mLayerHeight = layerInfo.mLayerHeight;
        mTiles = layerInfo.mTiles;
        mAlpha = layerInfo.mAlpha;
        mMinGid = layerInfo.mMinGid;
        mMaxGid = layerInfo.mMaxGid;
        mVisible = layerInfo.mVisible;
        mProperties = layerInfo.mProperties;
        mTileWidth = mapInfo.mTileWidth;
        mTileHeight = mapInfo.mTileHeight;
        mOrientation = mapInfo.mOrientation;
        mTileSet = tileset;

        // This runs after mOrientation and the tile size are assigned, because
        // calculateLayerOffset reads them.
        WYPoint offset = calculateLayerOffset(layerInfo.mOffsetX, layerInfo.mOffsetY);
        setPosition(offset);
    }

    /**
     * Only orientations 1 and 2 are handled; others give (0, 0). In the isometric case, offset (1,
     * 0) with 64x32 tiles gives (32, -16).
     * TMX y grows downward, so in both cases a positive y offset gives a negative y: in the
     * orthogonal case, offset (1, 1) with 8x8 tiles gives (8, -8).
     */
    private WYPoint calculateLayerOffset(final float offsetX, final float offsetY) {
        WYPoint ret = WYPoint.makeZero();
        switch (mOrientation) {
            case 1:
                ret.x = mTileWidth * offsetX;
                ret.y = -mTileHeight * offsetY;
                break;
            case 2:
                ret.x = mTileWidth / 2 * (offsetX - offsetY);
                ret.y = mTileHeight / 2 * (-offsetX - offsetY);
                break;
        }
        return ret;
    }

    void setupTiles() {
        mTileSet.mImageWidth = mAtlas.getTexture().getWidth();
        mTileSet.mImageHeight = mAtlas.getTexture().getHeight();

        Texture2D.setAliasTexParameters();

        // This must run before the loop, because each appended quad takes its z from getVertexZAt,
        // which reads the flags set here.
        parseInternalProperties();

        // Cells are visited in ascending x + mLayerWidth * y order, so filling successive atlas
        // slots leaves mAtlasIndices sorted.
        for (int y = 0; y < mLayerHeight; ++y) {
            for (int x = 0; x < mLayerWidth; ++x) {
                int pos = x + mLayerWidth * y;
                int gid = mTiles[pos];

                // gid 为0 == tile应该为空
                if (gid != 0) {
                    appendTileForGid(gid, x, y);

                    // 更新最小和最大GID
                    mMinGid = Math.min(mMinGid, gid);
                    mMaxGid = Math.max(mMaxGid, gid);
                }
            }
        }
    }

    /**
     * 取得在特定位置的Tile的gid.
     *
     * @param x x坐标
     * @param y y坐标
     */

    public int getGidAt(int x, int y) {
        // Expects x in 0..mLayerWidth-1 and y in 0..mLayerHeight-1. A larger x lands on a cell in
        // a later row, and a position past the array throws ArrayIndexOutOfBoundsException.
        final int pos = x + mLayerWidth * y;
        return mTiles[pos];
    }

    /**
     * 移除一个在特定位置的Tile.
     *
     * @param x x坐标
     * @param y y坐标
     */
    public void removeTileAt(int x, int y) {
        int z = x + mLayerWidth * y;
        // A found position is also the cell's atlas slot, because slots and entries move together.
        int index = Arrays.binarySearch(mAtlasIndices, z);

        // Only a cell that has a quad is changed. For example, entries [3, 7, 9, MAX] with cell 7
        // give slot 1, and after the shift and padding the array becomes [3, 9, MAX, MAX].
        if (index >= 0) {
            mAtlas.removeQuad(index);

            // 将mAtlasIndices尾部前移一位
            System.arraycopy(mAtlasIndices,
                    index + 1,
                    mAtlasIndices,
                    index,
                    mAtlasIndices.length - index - 1);

            // 将一个空标记放到最后
            mAtlasIndices[mAtlasIndices.length - 1] = Integer.MAX_VALUE;

            // Marks the cell empty, so getGidAt returns 0 for it.
            mTiles[z] = 0;
        }
    }

    /**
     * 在一个特定的位置插入Tile.
     *
     * @param gid 要插入的tile的gid
     * @param x x坐标
     * @param y y坐标
     */

    public void insertTileAt(int gid, int x, int y) {
        int z = x + mLayerWidth * y;
        int index = Arrays.binarySearch(mAtlasIndices, z);

        // 如果tile已存在, 则更新tile.
        if (index >= 0) {
            // An existing cell is redrawn in place and its slot does not move.
            updateTileAt(gid, x, y);
        } else {
            // 如果不存在, 则创建它, 并插入到TextureAtlas.
            // 找到mAtlasIndices中需要插入的位置
            index = -index - 1;

            // index now holds the insertion point that keeps the array ascending. For example, [3,
            // 9, MAX] with z = 7 makes binarySearch return -2, which becomes slot 1.
            float atlasWidth = mAtlas.getTexture().getPixelWidth();
            float atlasHeight = mAtlas.getTexture().getPixelHeight();

            // 求tile坐标(左下角)(无需考虑旋转)
            WYPoint pos = getPositionAt(x, y);
            float left = pos.x;
            float bottom = pos.y;
            float right = left + mTileWidth;
            float top = bottom + mTileHeight;

            // 在tmx图集中的Rect.
            WYRect rect = mTileSet.getRect(gid);

            // 纹理坐标(左下角)
            float left2 = rect.origin.x / atlasWidth;
            // The image rect's y grows downward, so the quad's bottom takes origin.y + height. For
            // example, rect (32, 0, 32, 32) in a 128x128 atlas gives left 0.25, right 0.5, bottom
            // 0.25, top 0.
            float bottom2 = (rect.origin.y + rect.size.height) / atlasHeight;
            float right2 = (rect.origin.x + rect.size.width) / atlasWidth;
            float top2 = rect.origin.y / atlasHeight;
            float vertexZ = getVertexZAt(x, y);

            // Texture and vertex corners are both listed as bottom-left, bottom-right, top-left,
            // top-right, so they pair one to one.
            WYQuad2D texCoords = new WYQuad2D(left2, bottom2, right2, bottom2,
                                              left2, top2, right2, top2);
            WYQuad3D vertex = new WYQuad3D(left, bottom, vertexZ,
                                           right, bottom, vertexZ,
                                           left, top, vertexZ,
                                           right, top, vertexZ);

            mAtlas.insertQuad(texCoords, vertex, index);
            // New quads are tinted white with the layer alpha.
            mAtlas.updateColor(new WYColor4B(255, 255, 255, mAlpha), index);

            // Shifts the later entries right by one. Because z was absent, at least one MAX_VALUE
            // pad exists, and the entry dropped off the end is always a pad.
            System.arraycopy(mAtlasIndices,
                    index,
                    mAtlasIndices,
                    index + 1,
                    mAtlasIndices.length - index - 1);
            mAtlasIndices[index] = z;

            mTiles[z] = gid;
        }
    }

    /**
     * 更新一个Tile(在TextureAtlas中).
     *
     * @param gid 将要显示的Tile的GID
     * @param x x坐标
     * @param y y坐标
     */
    public void updateTileAt(int gid, int x, int y) {
        int z = x + mLayerWidth * y;
        int index = Arrays.binarySearch(mAtlasIndices, z);

        // An empty cell stays empty, and no colour is set on this path.
        if (index >= 0) {
            float atlasWidth = mAtlas.getTexture().getPixelWidth();
            float atlasHeight = mAtlas.getTexture().getPixelHeight();

            // 求tile坐标(左下角)(无需考虑旋转)
            WYPoint pos = getPositionAt(x, y);
            float left = pos.x;
            float bottom = pos.y;
            float right = left + mTileWidth;
            float top = bottom + mTileHeight;

            // 在tmx图集中的Rect.
            WYRect rect = mTileSet.getRect(gid);

            // 纹理坐标(左下角)
            float left2 = rect.origin.x / atlasWidth;
            float bottom2 = (rect.origin.y + rect.size.height) / atlasHeight;
            float right2 = (rect.origin.x + rect.size.width) / atlasWidth;
            float top2 = rect.origin.y / atlasHeight;
            float vertexZ = getVertexZAt(x, y);

            WYQuad2D texCoords = new WYQuad2D(left2, bottom2, right2, bottom2,
                                              left2, top2, right2, top2);
            WYQuad3D vertex = new WYQuad3D(left, bottom, vertexZ,
                                           right, bottom, vertexZ,
                                           left, top, vertexZ,
                                           right, top, vertexZ);

            mAtlas.updateQuad(texCoords, vertex, index);

            mTiles[z] = gid;
        }
    }

    private void appendTileForGid(int gid, int x, int y) {
        // Takes the next atlas slot with no shifting, so calls must come in ascending cell order
        // to keep mAtlasIndices sorted.
        int index = mAtlas.getNextAvailableIndex();

        // 添加到mAtlasIndices结尾
        int z = x + mLayerWidth * y;
        mAtlasIndices[index] = z;

        float atlasWidth = mAtlas.getTexture().getPixelWidth();
        float atlasHeight = mAtlas.getTexture().getPixelHeight();

        // 求tile坐标(左下角)(无需考虑旋转)
        WYPoint pos = getPositionAt(x, y);
        float left = pos.x;
        float bottom = pos.y;
        float right = left + mTileWidth;
        float top = bottom + mTileHeight;

        // 在tmx图集中的Rect.
        WYRect rect = mTileSet.getRect(gid);

        // 纹理坐标(左下角)
        float left2 = rect.origin.x / atlasWidth;
        float bottom2 = (rect.origin.y + rect.size.height) / atlasHeight;
        float right2 = (rect.origin.x + rect.size.width) / atlasWidth;
        float top2 = rect.origin.y / atlasHeight;
        float vertexZ = getVertexZAt(x, y);

        WYQuad2D texCoords = new WYQuad2D(left2, bottom2, right2, bottom2,
                                          left2, top2, right2, top2);
        WYQuad3D vertex = new WYQuad3D(left, bottom, vertexZ,
                                       right, bottom, vertexZ,
                                       left, top, vertexZ,
                                       right, top, vertexZ);

        mAtlas.insertQuad(texCoords, vertex, index);
        mAtlas.updateColor(new WYColor4B(255, 255, 255, mAlpha), index);
    }

    /**
     * With automatic z, isometric cell (2, 3) in a 10x10 layer gets -(20 - 5) = -15, and
     * orthogonal row y = 3 of 10 gets -7. Code 3 gives 0, and other codes log a warning and give
     * 0.
     */
    private float getVertexZAt(int x, int y){
        float ret = 0;
        if (mUseAutomaticVertexZ) {
            switch (mOrientation) {
                case 2:
                    ret = -(mLayerWidth + mLayerHeight - (x + y));
                    break;
                case 1:
                    ret = -(mLayerHeight - y);
                    break;
                case 3:
                    break;
                default:
                    Log.w("WiEngine", "TMX invalid value");
                    break;
            }
        } else {
            ret = mVertexZ;
        }
        return ret;
    }

    private WYPoint getPositionAt(int x, int y) {
        WYPoint ret;
        switch (mOrientation) {
            case 1:
                ret = getPositionForOrthoAt(x, y);
                break;
            case 2:
                ret = getPositionForIsoAt(x, y);
                break;
            case 3:
                ret = getPositionForHexAt(x, y);
                break;
            default:
                ret = WYPoint.makeZero();
                break;
        }
        return ret;
    }

    /**
     * Row 0 is the top: with 10 rows of 32-pixel tiles, y = 0 maps to 9 × 32 = 288.
     */
    private WYPoint getPositionForOrthoAt(int posX, int posY) {
        final float x = posX * mTileWidth;
        final float y = (mLayerHeight - posY - 1) * mTileHeight;
        return WYPoint.make(x, y);
    }

    /**
     * On a 10x10 map with 64x32 tiles, cell (0, 0) maps to (288, 288) and cell (9, 9) maps to
     * (288, 0).
     */
    private WYPoint getPositionForIsoAt(int posX, int posY) {
        final float x = mTileWidth / 2.f * (mLayerWidth + posX - posY - 1);
        final float y = mTileHeight / 2.f * (mLayerHeight * 2 - posX - posY - 2);
        return WYPoint.make(x, y);
    }

    private WYPoint getPositionForHexAt(int posX, int posY) {
        float diffY = 0.f;
        // Odd columns drop half a tile, and columns advance by three quarters of the width, so
        // column 1 of 64-wide tiles sits at x = 48.
        if (posX % 2 == 1) {
            diffY = -mTileHeight / 2.f;
        }

        final float x = posX * mTileWidth * 3.f / 4.f;
        final float y = (mLayerHeight - posY - 1) * mTileHeight + diffY;
        return WYPoint.make(x, y);
    }

    private void parseInternalProperties() {
        // 顶点Z的值
        String vertexz = getProperty("cc_vertexz");
        // A missing or empty cc_vertexz keeps a fixed z of 0 with automatic z off.
        if (!TextUtils.isEmpty(vertexz)) {
            // 如果属性值为automatic, 则启用mUseAutomaticVertexZ
            if ("automatic".equals(vertexz)) {
                mUseAutomaticVertexZ = true;
            } else {
                mVertexZ = Utilities.getFloat(vertexz);
            }
        }

        // Alpha函数
        String alphaFuncVal = getProperty("cc_alpha_func");
        mAlphaFuncValue = Utilities.getFloat(alphaFuncVal);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void draw(final GL10 gl) {
        // With automatic z, only fragments whose alpha is above mAlphaFuncValue are drawn.
        if (mUseAutomaticVertexZ) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL10.GL_GREATER, mAlphaFuncValue);
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Vertex and texture-coordinate arrays and texturing are enabled just for the atlas draw
        // and turned off again afterwards.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        mAtlas.draw(gl);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        if (mUseAutomaticVertexZ) {
            gl.glDisable(GL10.GL_ALPHA_TEST);
        }
    }

    /**
     * 根据名字返回属性.<br>
     * 每个图层都可以包含一系列自定义的属性.<br>
     * 每个属性的值都是一个字符串.<br>
     * 注意: Properties与在.tmx文件中用XML编写的properties具有相同的意思.<br>
     * 所以如果某一地图图层包含一个名为“键”且值为“value”的属性时, 就会有:
     * <pre>
     * <layer name="Layer n" ...>
     *   <properties>
     *     <property name="键" value="value"/>
     *   </properties>
     * </layer>
     * </pre>
     *
     * @param propertyName 属性的名字
     * @return 属性或null
     */
    public String getProperty(final String propertyName) {
        // Reads the same map object that LayerInfo filled, and returns null for a missing name.
        return mProperties.get(propertyName);
    }
    
    /**
     * @return 图层名字
     */
    public String getName() {
        return mName;
    }

    /**
     * 设置图层名字
     *
     * @param name 图层名字
     */
    public void setName(String name) {
        this.mName = name;
    }
}
