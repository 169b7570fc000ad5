/*
 * Runs a tiled map and a particle fountain through four 0.1-second frames against a recording GL,
 * then reads the recorded calls back to print what each draw drew. Each frame clears the record,
 * advances the fountain, then visits the map and the fountain. It scans the calls in order,
 * pairing each glDrawElements with the glVertexPointer before it.
 */
package com.wiyun.engine;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.particle.QuadParticleSystem;
import com.wiyun.engine.test.R;
import com.wiyun.engine.tmx.TMXTiledMap;
import com.wiyun.engine.types.WYPoint;

import glstub.RecordingGL;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the engine the way a game does and prints, per frame and per draw call, the number of
 * quads drawn and the first quad's corners. Not a test: {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // The host's part: the app's Context, and GL with its default blend.
        Director.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Nodes draw into gl, a proxy that appends each call to recorder.calls.
        RecordingGL recorder = new RecordingGL();
        GL10 gl = recorder.gl;
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        TMXTiledMap map = TMXTiledMap.make(R.raw.ortho);
        // Puts gid 3 into the empty cell (0, 1) of the ground layer, so the map also draws an
        // edited tile.
        map.getLayer("ground").insertTileAt(3, 0, 1);

        QuadParticleSystem fountain = new QuadParticleSystem(20);
        fountain.setTexture(Texture2D.make(R.drawable.tiles));
        fountain.setEmissionRate(20);
        fountain.setLife(0.5f);
        fountain.setAngle(90);
        fountain.setSpeed(40);
        fountain.setGravity(WYPoint.make(0, -30));
        fountain.setStartSize(6);
        fountain.setEndSize(2);
        fountain.setPosition(WYPoint.make(16, 0));

        // The frame callback.
        for (int frame = 1; frame <= 4; ++frame) {
            // Cleared so that the scan below sees only this frame's calls.
            recorder.calls.clear();
            fountain.update(0.1f);
            // The map is visited first, so its draws print before the fountain's.
            map.visit(gl);
            fountain.visit(gl);

            System.out.println("frame " + frame);
            // These hold the last glVertexPointer's component count and buffer until the next
            // pointer call replaces them.
            FloatBuffer vertices = null;
            int size = 0;
            for (RecordingGL.Call call : recorder.calls) {
                if (call.name.equals("glVertexPointer")) {
                    // args[0] is floats per vertex: 3 for map tiles, which carry z, and 2 for
                    // particles, so corner k starts at float k * size.
                    size = (Integer) call.args[0];
                    vertices = (FloatBuffer) call.args[3];
                } else if (call.name.equals("glDrawElements")) {
                    // Six indices per quad, so 18 indices print as 3 quads.
                    int quads = (Integer) call.args[1] / 6;
                    StringBuilder line = new StringBuilder("  " + quads + " quads");
                    // The quads > 0 test skips reading corners for an empty draw.
                    for (int corner = 0; quads > 0 && corner < 4; ++corner) {
                        // Each corner prints its x and y; with size 3, corner 2 reads floats 6 and
                        // 7.
                        line.append(corner == 0 ? ", first quad " : " ")
                                .append("(" + vertices.get(corner * size) + ", "
                                        + vertices.get(corner * size + 1) + ")");
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
