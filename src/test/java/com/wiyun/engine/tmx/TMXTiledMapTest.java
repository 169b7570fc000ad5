/*
 * Checks loading and drawing of TMX maps from raw test resources against a recording GL. It covers
 * layers, properties, object groups, tile edits, encodings, orientations, offsets, opacity, vertex
 * z and the alpha test. Each test gets a freshly loaded ortho map after the Director has the
 * Context. draw() clears the recording and visits one node, so floats() and quads() index draw
 * calls counted from that visit. Expected coordinates follow from a 4 x 3 ground layer of 8-pixel
 * tiles whose 30 x 10 image sits in a 32 x 16 texture.
 */
package com.wiyun.engine.tmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.test.R;

import glstub.RecordingGL;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMXTiledMapTest {

    /** The gids of layer "ground" in ortho.tmx, row by row from the top. */
    private static final int[] GROUND = { 1, 2, 3, 1, 0, 2, 3, 1, 1, 0, 3, 2 };

    private final RecordingGL recorder = new RecordingGL();

    private TMXTiledMap map;

    @Before
    public void loadOrthogonalMap() {
        Director.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Reloaded for each test, so tile edits made in one test never reach another.
        map = TMXTiledMap.make(R.raw.ortho);
    }

    private void draw(Node node) {
        // Cleared so that the draw indices in floats() and quads() count from this visit.
        recorder.calls.clear();
        node.visit(recorder.gl);
    }

    /** Floats handed to the given pointer call for the draw-th draw since the last draw(). */
    private float[] floats(String pointer, int draw, int from, int count) {
        // args[3] is the buffer handed to glVertexPointer or glTexCoordPointer.
        FloatBuffer buffer = (FloatBuffer) recorder.calls(pointer).get(draw).args[3];
        float[] values = new float[count];
        for (int i = 0; i < count; ++i) {
            values[i] = buffer.get(from + i);
        }
        return values;
    }

    private int quads(int draw) {
        // Six indices per quad: 60 indices are 10 quads.
        return (Integer) recorder.calls("glDrawElements").get(draw).args[1] / 6;
    }

    @Test
    public void mapLoadsAndDrawsItsVisibleLayers() {
        // The map visit draws each visible layer in turn, so draw 0 is ground.
        draw(map);

        // ground, plain, gzip, csv, faded and noalpha; hidden draws nothing.
        assertEquals(6, recorder.calls("glDrawElements").size());
        assertEquals(10, quads(0));
        // Cell (0, 0) is the top left of the 3-row layer, at automatic vertex z -3.
        assertArrayEquals(new float[] { 0, 16, -3, 8, 16, -3, 0, 24, -3, 8, 24, -3 },
                floats("glVertexPointer", 0, 0, 12), 0);
        // Gid 1 in the 30 x 10 image, which fills part of a 32 x 16 texture.
        assertArrayEquals(new float[] { 1 / 32f, 9 / 16f, 9 / 32f, 9 / 16f, 1 / 32f, 1 / 16f,
                9 / 32f, 1 / 16f }, floats("glTexCoordPointer", 0, 0, 8), 1e-6f);
        // The tileset texture is the first name the recorder hands out.
        assertEquals(1, recorder.calls("glBindTexture").get(0).args[1]);
    }

    @Test
    public void editedTilesAreDrawn() {
        TMXLayer ground = map.getLayer("ground");

        ground.insertTileAt(3, 0, 1);
        // Cell (1, 0) already holds gid 2, and the assertion below shows that insert replaces it
        // with 1.
        ground.insertTileAt(1, 1, 0);
        ground.updateTileAt(2, 2, 0);
        // Cell (1, 2) is empty, and the assertion below shows that it stays 0 after the update.
        ground.updateTileAt(1, 1, 2);
        ground.removeTileAt(0, 0);

        assertEquals(3, ground.getGidAt(0, 1));
        assertEquals(1, ground.getGidAt(1, 0));
        assertEquals(2, ground.getGidAt(2, 0));
        assertEquals(0, ground.getGidAt(1, 2));
        assertEquals(0, ground.getGidAt(0, 0));

        // Rows now read 0 1 2 1, 3 2 3 1 and 1 0 3 2, leaving 10 non-empty cells.
        draw(ground);
        // One inserted, one removed; quads stay in cell order: (1,0), (2,0), (3,0), (0,1), ...
        assertEquals(10, quads(0));
        float[] texCoords = floats("glTexCoordPointer", 0, 0, 32);
        assertEquals(1 / 32f, texCoords[0], 1e-6f);
        // Float 8 starts quad 1, cell (2, 0), now gid 2; float 24 starts quad 3, cell (0, 1), gid
        // 3.
        assertEquals(11 / 32f, texCoords[8], 1e-6f);
        assertEquals(21 / 32f, texCoords[24], 1e-6f);
        float[] vertices = floats("glVertexPointer", 0, 0, 48);
        assertArrayEquals(new float[] { 8, 16 }, new float[] { vertices[0], vertices[1] }, 0);
        // Each quad has 12 vertex floats, so float 36 starts quad 3: cell (0, 1), in the middle
        // row, at x 0, y 8.
        assertArrayEquals(new float[] { 0, 8 }, new float[] { vertices[36], vertices[37] }, 0);
    }

    @Test
    public void mapDataIsRead() {
        TMXLayer ground = map.getLayer("ground");
        assertEquals("ground", ground.getName());
        assertEquals("grass", ground.getProperty("note"));
        assertNull(map.getLayer("missing"));
        assertEquals("1", map.getProperty("level"));
        assertEquals("wall", map.getTileProperties(2).get("kind"));

        ObjectGroup spawns = map.getObjectGroup("spawns");
        assertEquals("red", spawns.getProperty("team"));
        assertEquals(2, spawns.getOffsetX(), 0);
        assertEquals(3, spawns.getOffsetY(), 0);
        Map<String, String> start = spawns.getObject("start");
        assertEquals("player", start.get("type"));
        assertEquals("16", start.get("y"));
        assertEquals("3", start.get("hp"));
    }

    @Test
    public void isometricHexagonalAndOffsetPlacement() {
        // Isometric 2 x 2 with 16 x 8 tiles, the layer offset one tile along x.
        draw(TMXTiledMap.make(R.raw.iso));
        // Index 1 skips the visit's first translation, taking the layer's: one tile along x is
        // half a tile right and half a tile down.
        assertArrayEquals(new Object[] { 8f, -4f, 0f }, recorder.calls("glTranslatef").get(1).args);
        float[] vertices = floats("glVertexPointer", 0, 0, 24);
        // Going from column 0 to column 1 moves the first corner from (8, 8) to (16, 4).
        assertArrayEquals(new float[] { 8, 8, 16, 4 },
                new float[] { vertices[0], vertices[1], vertices[12], vertices[13] }, 0);

        // Hexagonal 2 x 2 with 8 x 8 tiles: odd columns half a tile lower.
        draw(TMXTiledMap.make(R.raw.hex));
        vertices = floats("glVertexPointer", 0, 0, 36);
        // Quad 1, column 1, is at (6, 4): columns step 6 and sit 4 lower. Quad 2, row 1, is at (0,
        // 0).
        assertArrayEquals(new float[] { 6, 4, 0, 0 },
                new float[] { vertices[12], vertices[13], vertices[24], vertices[25] }, 0);

        // Orthogonal offset (1, 1) moves right and down.
        draw(map.getLayer("faded"));
        // The y offset is negated because tile rows run down while GL y runs up.
        assertArrayEquals(new Object[] { 8f, -8f, 0f }, recorder.calls("glTranslatef").get(0).args);
    }

    @Test
    public void opacityAndVisibility() {
        draw(map.getLayer("faded"));
        ByteBuffer colors = (ByteBuffer) recorder.calls("glColorPointer").get(0).args[3];
        // Colors are 4 bytes per vertex, so bytes 3 and 15 are the alphas of corners 0 and 3; &
        // 0xff undoes Java's signed byte.
        assertEquals(127, colors.get(3) & 0xff);
        assertEquals(127, colors.get(15) & 0xff);

        draw(map.getLayer("ground"));
        colors = (ByteBuffer) recorder.calls("glColorPointer").get(0).args[3];
        assertEquals(255, colors.get(3) & 0xff);

        draw(map.getLayer("hidden"));
        assertEquals(0, recorder.calls("glDrawElements").size());
    }

    @Test
    public void vertexZAndAlphaFunction() {
        // Automatic: the bottom row is at -1, and cc_alpha_func is applied.
        draw(map.getLayer("ground"));
        // Float 9 * 12 + 2 is the z of the first corner of quad 9, the last quad, which lies in
        // the bottom row.
        assertEquals(-1, floats("glVertexPointer", 0, 9 * 12 + 2, 1)[0], 0);
        assertArrayEquals(new Object[] { GL10.GL_GREATER, 0.5f },
                recorder.calls("glAlphaFunc").get(0).args);

        // Fixed: every tile at -7, and cc_alpha_func is not applied.
        draw(map.getLayer("faded"));
        // Float 2 is the z of the first corner of the first quad.
        assertEquals(-7, floats("glVertexPointer", 0, 2, 1)[0], 0);
        assertEquals(0, recorder.calls("glAlphaFunc").size());

        // Automatic with no cc_alpha_func: alpha above 0 passes.
        draw(map.getLayer("noalpha"));
        assertArrayEquals(new Object[] { GL10.GL_GREATER, 0f },
                recorder.calls("glAlphaFunc").get(0).args);
    }

    @Test
    public void everyEncodingGivesTheSameGids() {
        for (String name : new String[] { "ground", "plain", "gzip", "csv" }) {
            TMXLayer layer = map.getLayer(name);
            for (int i = 0; i < GROUND.length; ++i) {
                // i % 4 is the column and i / 4 the row: i = 5 checks cell (1, 1) for gid 2.
                assertEquals(name + " cell " + i, GROUND[i], layer.getGidAt(i % 4, i / 4));
            }
        }
    }

    @Test
    public void marginAndSpacingPlaceTheTextureCoordinates() {
        draw(map.getLayer("ground"));
        // Gids 2 and 3 are the second and third 8-pixel tiles, 2 pixels apart past a 1-pixel margin.
        assertArrayEquals(new float[] { 11 / 32f, 9 / 16f, 19 / 32f, 9 / 16f, 11 / 32f, 1 / 16f,
                19 / 32f, 1 / 16f }, floats("glTexCoordPointer", 0, 8, 8), 1e-6f);
        // Floats 16 and 18 are the u of quad 2's first two corners, cell (2, 0), gid 3: from 1 + 2
        // * (8 + 2) = 21 to 29 pixels.
        assertArrayEquals(new float[] { 21 / 32f, 29 / 32f },
                new float[] { floats("glTexCoordPointer", 0, 16, 1)[0],
                        floats("glTexCoordPointer", 0, 18, 1)[0] }, 1e-6f);
    }
}
