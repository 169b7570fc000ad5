/*
 * Reads a TMX map in one pass over the XML start tags, filling a MapInfo with the map, its
 * tilesets, its layers with decoded tile gids, its object groups and its properties. It keeps the
 * most recent tileset, layer and object group, and fills image, data and object tags into them, so
 * those tags must come after their parent. The properties variable points at the map, tile, layer,
 * group or object seen last, and property tags write there. XML and IO errors become an
 * IllegalArgumentException naming the resource, and the stream is closed on every path.
 */
package com.wiyun.engine.tmx;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Xml;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.utils.Utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 从raw资源读取TMX文件, 填充{@link MapInfo}.
 */
class TMXLoader {

    static MapInfo load(final int resId) {
        Context context = Director.getInstance().getContext();
        Resources res = context.getResources();
        MapInfo map = new MapInfo();
        map.mFilename = res.getResourceName(resId);

        InputStream in = res.openRawResource(resId);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);

            TileSetInfo tileset = null;
            LayerInfo layer = null;
            ObjectGroup group = null;
            // The properties that <property> tags go to: those of the latest map, tile, layer,
            // object group or object.
            Map<String, String> properties = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // End tags are not tracked, so nesting is inferred from order alone.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("map".equals(tag)) {
                    map.mOrientation = orientation(parser.getAttributeValue(null, "orientation"));
                    map.mMapWidth = intAttr(parser, "width");
                    map.mMapHeight = intAttr(parser, "height");
                    map.mTileWidth = intAttr(parser, "tilewidth");
                    map.mTileHeight = intAttr(parser, "tileheight");
                    properties = map.mProperties;
                } else if ("tileset".equals(tag)) {
                    tileset = new TileSetInfo();
                    tileset.mName = parser.getAttributeValue(null, "name");
                    tileset.mFirstGid = intAttr(parser, "firstgid");
                    tileset.mTileWidth = intAttr(parser, "tilewidth");
                    tileset.mTileHeight = intAttr(parser, "tileheight");
                    tileset.mSpacing = intAttr(parser, "spacing");
                    tileset.mMargin = intAttr(parser, "margin");
                    map.mTilesets.add(tileset);
                    // Properties directly under a tileset are dropped until a tile or later tag
                    // sets a target.
                    properties = null;
                } else if ("image".equals(tag)) {
                    // The image is a drawable named as the file, without its folder or extension.
                    String name = parser.getAttributeValue(null, "source");
                    // A source of ../img/tiles.png becomes tiles.
                    name = name.substring(name.lastIndexOf('/') + 1);
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) {
                        name = name.substring(0, dot);
                    }
                    // getIdentifier returns 0 when no drawable has that name.
                    tileset.mSourceImageId = res.getIdentifier(name, "drawable",
                            context.getPackageName());
                } else if ("tile".equals(tag)) {
                    properties = new HashMap<String, String>();
                    // Tile ids count within the tileset: firstgid 1 and id 5 give gid 6.
                    map.mTileProperties.put(tileset.mFirstGid + intAttr(parser, "id"), properties);
                } else if ("layer".equals(tag)) {
                    layer = new LayerInfo();
                    layer.mName = parser.getAttributeValue(null, "name");
                    layer.mLayerWidth = intAttr(parser, "width");
                    layer.mLayerHeight = intAttr(parser, "height");
                    String opacity = parser.getAttributeValue(null, "opacity");
                    // An opacity of 0.5 gives 127 after truncation; a missing opacity means fully
                    // opaque.
                    layer.mAlpha = opacity == null ? 255 : (int) (255 * Float.parseFloat(opacity));
                    // Only an explicit visible="0" hides the layer.
                    layer.mVisible = !"0".equals(parser.getAttributeValue(null, "visible"));
                    layer.mOffsetX = Utilities.getFloat(parser.getAttributeValue(null, "x"));
                    layer.mOffsetY = Utilities.getFloat(parser.getAttributeValue(null, "y"));
                    map.mLayers.add(layer);
                    properties = layer.mProperties;
                } else if ("data".equals(tag)) {
                    String encoding = parser.getAttributeValue(null, "encoding");
                    String compression = parser.getAttributeValue(null, "compression");
                    // nextText reads the tag's text, which must hold width times height gids.
                    layer.mTiles = readTiles(parser.nextText(), encoding, compression,
                            layer.mLayerWidth * layer.mLayerHeight);
                    for (int gid : layer.mTiles) {
                        if (gid != 0) {
                            // Gid 0 marks an empty cell and is skipped, and a minimum of 0 counts
                            // as unset, so gids 0, 5, 3 give a minimum of 3 and a maximum of 5.
                            layer.mMinGid = layer.mMinGid == 0 ? gid : Math.min(layer.mMinGid, gid);
                            layer.mMaxGid = Math.max(layer.mMaxGid, gid);
                        }
                    }
                } else if ("objectgroup".equals(tag)) {
                    group = new ObjectGroup();
                    group.mGroupName = parser.getAttributeValue(null, "name");
                    group.mOffsetX = Utilities.getFloat(parser.getAttributeValue(null, "x"));
                    group.mOffsetY = Utilities.getFloat(parser.getAttributeValue(null, "y"));
                    map.mObjectGroups.add(group);
                    properties = group.mProperties;
                } else if ("object".equals(tag)) {
                    // Each object is a string map of its attributes that its properties later
                    // extend; a property with an attribute's name replaces that attribute.
                    properties = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        properties.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    group.mObjects.add(properties);
                } else if ("property".equals(tag) && properties != null) {
                    properties.put(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Other exceptions, such as a NumberFormatException from a bad number, pass through
            // unwrapped.
            throw new IllegalArgumentException("Bad TMX file " + map.mFilename, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return map;
    }

    private static int orientation(String name) {
        if ("orthogonal".equals(name)) {
            // Codes 1 to 3 stand for the known names; any other or missing value gives 0.
            return 1;
        } else if ("isometric".equals(name)) {
            return 2;
        } else if ("hexagonal".equals(name)) {
            return 3;
        }
        return 0;
    }

    private static int intAttr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Missing attributes read as 0.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Gids row by row from the top: csv, or base64 of little-endian 32-bit integers, plain or
     * compressed with gzip or zlib.
     */
    private static int[] readTiles(String text, String encoding, String compression, int count)
            throws IOException {
        int[] tiles = new int[count];
        if ("csv".equals(encoding)) {
            // Splits on commas with any whitespace around them, so line breaks between rows are
            // allowed; cells beyond count are ignored.
            String[] cells = text.trim().split("\\s*,\\s*");
            for (int i = 0; i < count; ++i) {
                tiles[i] = Integer.parseInt(cells[i]);
            }
            return tiles;
        }

        // Any compression other than gzip or zlib is read as plain bytes.
        InputStream in = new ByteArrayInputStream(Base64.decode(text.trim(), Base64.DEFAULT));
        if ("gzip".equals(compression)) {
            in = new GZIPInputStream(in);
        } else if ("zlib".equals(compression)) {
            in = new InflaterInputStream(in);
        }
        byte[] bytes = new byte[count * 4];
        // readFully needs count times 4 bytes and throws EOFException, an IOException, when the
        // data is shorter.
        new DataInputStream(in).readFully(bytes);
        // Four bytes per gid, low byte first: 05 00 00 00 is gid 5.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(tiles);
        return tiles;
    }
}
