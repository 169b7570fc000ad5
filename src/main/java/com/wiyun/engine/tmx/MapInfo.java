/*
 * Plain holder for a parsed TMX map: orientation code, tile size, map size, lists of layers,
 * tilesets and object groups, and property maps, with per-tile maps keyed by integer.
 */
package com.wiyun.engine.tmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TMX地图数据.
 */
class MapInfo {

    int mOrientation;

    float mTileWidth;
    float mTileHeight;

    int mMapWidth;
    int mMapHeight;

    List<LayerInfo> mLayers = new ArrayList<LayerInfo>();
    List<TileSetInfo> mTilesets = new ArrayList<TileSetInfo>();
    List<ObjectGroup> mObjectGroups = new ArrayList<ObjectGroup>();
    Map<String, String> mProperties = new HashMap<String, String>();
    Map<Integer, Map<String, String>> mTileProperties = new HashMap<Integer, Map<String, String>>();

    String mFilename;

    public MapInfo() {}
}
