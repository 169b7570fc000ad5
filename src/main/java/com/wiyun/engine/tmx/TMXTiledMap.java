package com.wiyun.engine.tmx;

import com.wiyun.engine.nodes.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TMX地图. 它的子节点是它的图层, 每个图层使用包含其Tile的图块集.
 */
public class TMXTiledMap extends Node {

    private List<TMXLayer> mLayers = new ArrayList<TMXLayer>();
    private List<ObjectGroup> mObjectGroups;
    private Map<String, String> mProperties;
    private Map<Integer, Map<String, String>> mTileProperties;

    /**
     * 从raw资源加载TMX地图.
     *
     * @param resId TMX文件的raw资源id
     */
    public static TMXTiledMap make(int resId) {
        return new TMXTiledMap(TMXLoader.load(resId));
    }

    protected TMXTiledMap(MapInfo mapInfo) {
        setContentSize(mapInfo.mMapWidth * mapInfo.mTileWidth,
                mapInfo.mMapHeight * mapInfo.mTileHeight);

        for (LayerInfo layerInfo : mapInfo.mLayers) {
            TileSetInfo tileset = getTileSetForLayer(mapInfo, layerInfo);
            // A layer with no tiles (largest gid 0) has no tileset and is left out.
            if (tileset != null) {
                TMXLayer layer = TMXLayer.make(tileset, layerInfo, mapInfo);
                layer.setupTiles();
                addChild(layer);
                mLayers.add(layer);
            }
            layerInfo.freeTiles();
        }

        mObjectGroups = mapInfo.mObjectGroups;
        mProperties = mapInfo.mProperties;
        mTileProperties = mapInfo.mTileProperties;
    }

    /**
     * The last tileset whose first gid is at or below the layer's largest gid.
     */
    private static TileSetInfo getTileSetForLayer(MapInfo mapInfo, LayerInfo layerInfo) {
        for (int i = mapInfo.mTilesets.size() - 1; i >= 0; --i) {
            TileSetInfo tileset = mapInfo.mTilesets.get(i);
            if (tileset.mFirstGid <= layerInfo.mMaxGid) {
                return tileset;
            }
        }
        return null;
    }

    /**
     * @param name 图层的名字
     * @return 图层或null
     */
    public TMXLayer getLayer(String name) {
        for (TMXLayer layer : mLayers) {
            if (name.equals(layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * @param name 物品组的名字
     * @return 物品组或null
     */
    public ObjectGroup getObjectGroup(String name) {
        for (ObjectGroup group : mObjectGroups) {
            if (name.equals(group.getGroupName())) {
                return group;
            }
        }
        return null;
    }

    /**
     * @param name 地图属性的名字
     * @return 属性值或null
     */
    public String getProperty(String name) {
        return mProperties.get(name);
    }

    /**
     * @param gid Tile的gid
     * @return 该Tile的属性或null
     */
    public Map<String, String> getTileProperties(int gid) {
        return mTileProperties.get(gid);
    }
}
