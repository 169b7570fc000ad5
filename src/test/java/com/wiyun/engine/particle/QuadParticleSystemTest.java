/*
 * Checks the quad particle system by advancing it with update and reading back what its draw sent
 * to a recording GL. system() builds an emitter of 10 particles a second that move along x at 10
 * points a second at size 4, and each test adjusts it. frames() advances it and draws once, and
 * drawn() and centre() read the last buffer handed to a pointer call. Expected values are worked
 * by hand from speed, time and size, in emitter-local coordinates, because the position reaches GL
 * through glTranslatef.
 */
package com.wiyun.engine.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.test.R;
import com.wiyun.engine.types.WYBlendFunc;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;

import glstub.RecordingGL;

import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuadParticleSystemTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty recording; within a
     * test, visits accumulate.
     */
    private final RecordingGL recorder = new RecordingGL();

    @Before
    public void handContextToDirector() {
        // Runs before each test, so the Director has the Context before any texture is made.
        Director.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    /** A system emitting 10 particles a second along x at 10 points a second, size 4. */
    private QuadParticleSystem system(int maxParticles) {
        // maxParticles caps how many particles live at once; the full system below shows 2 quads
        // where 10 would be emitted.
        QuadParticleSystem system = new QuadParticleSystem(maxParticles);
        system.setTexture(Texture2D.make(R.drawable.tiles));
        system.setEmissionRate(10);
        system.setLife(10);
        system.setSpeed(10);
        system.setStartSize(4);
        system.setEndSize(4);
        return system;
    }

    /**
     * Several updates then a single visit, so only the final state is drawn; count frames of delta
     * seconds each.
     */
    private void frames(QuadParticleSystem system, int count, float delta) {
        for (int i = 0; i < count; ++i) {
            system.update(delta);
        }
        system.visit(recorder.gl);
    }

    private float[] drawn(String pointer, int from, int count) {
        // pointers keeps only the buffer of the latest call of that name, so after repeated visits
        // this reads the newest draw.
        FloatBuffer buffer = (FloatBuffer) recorder.pointers.get(pointer);
        float[] values = new float[count];
        for (int i = 0; i < count; ++i) {
            values[i] = buffer.get(from + i);
        }
        return values;
    }

    /** The centre of the quad in the given slot, from its bottom-left and top-right corners. */
    private float[] centre(int slot) {
        // Each quad takes 8 floats, four x, y corners; corners 0 and 3 (floats 0, 1 and 6, 7) are
        // opposite, so their mean is the centre even when rotated.
        float[] quad = drawn("glVertexPointer", slot * 8, 8);
        return new float[] { (quad[0] + quad[6]) / 2, (quad[1] + quad[7]) / 2 };
    }

    private int drawnIndices() {
        List<RecordingGL.Call> draws = recorder.calls("glDrawElements");
        // args[1] of the latest glDrawElements is its index count, six per quad.
        return (Integer) draws.get(draws.size() - 1).args[1];
    }

    @Test
    public void emittedParticlesAreDrawnWithTheTexture() {
        QuadParticleSystem system = system(10);
        system.setStartSize(2);
        system.setEndSize(6);
        system.setPosition(WYPoint.make(50, 60));

        // At 10 a second, each 0.1 s frame emits one particle, so three frames give 3 particles
        // and 18 indices.
        frames(system, 3, 0.1f);

        assertEquals(3 * 6, drawnIndices());
        // The first particle moved 3 frames along x, and its size grew by 3 x 0.1 x 0.4.
        assertArrayEquals(new float[] { 3 - 1.06f, -1.06f, 3 + 1.06f, -1.06f, 3 - 1.06f, 1.06f,
                3 + 1.06f, 1.06f }, drawn("glVertexPointer", 0, 8), 1e-4f);
        // The second particle, emitted a frame later, is two frames old: 0.2 s at 10 points a
        // second puts it at x 2.
        assertArrayEquals(new float[] { 2, 0 }, centre(1), 1e-4f);
        // The emitter's position is applied as a translation, not added to the vertices, which
        // stay near the origin.
        assertEquals(Float.valueOf(50), recorder.calls("glTranslatef").get(0).args[0]);
        RecordingGL.Call upload = recorder.calls("glTexImage2D").get(0);
        // The 30 x 10 image is uploaded as 32 x 16, the next powers of two.
        assertEquals(32, upload.args[3]);
        assertEquals(16, upload.args[4]);
        // 1 is the first name the recorder hands out from glGenTextures.
        assertEquals(1, recorder.calls("glBindTexture").get(0).args[1]);
    }

    @Test
    public void deadParticleGivesItsSlotToTheLastLiveOneAndTheMaximumCapsTheCount() {
        QuadParticleSystem system = system(10);
        system.setLife(0.25f);

        frames(system, 3, 0.1f);

        // The first particle died in the third frame; the third, one frame old, took slot 0.
        assertEquals(2 * 6, drawnIndices());
        assertArrayEquals(new float[] { 1, 0 }, centre(0), 1e-4f);
        assertArrayEquals(new float[] { 2, 0 }, centre(1), 1e-4f);

        QuadParticleSystem full = system(2);
        full.setEmissionRate(100);
        // 100 a second over 0.1 s would emit 10, but the cap of 2 allows only 2 quads.
        frames(full, 1, 0.1f);
        assertEquals(2 * 6, drawnIndices());
    }

    @Test
    public void gravityModeAccelerates() {
        QuadParticleSystem system = system(1);
        system.setGravity(WYPoint.make(0, -10));
        system.setRadialAccel(10);
        system.setTangentialAccel(10);

        // Worked: frame 1 leaves velocity (10, -1) and position (1, -0.1). In frame 2 the radial
        // unit (0.995, -0.0995) gives radial (9.950, -0.995) and tangential (0.995, 9.950), and
        // gravity adds (0, -10). Velocity becomes (11.0945, -1.1045) and position (2.10945,
        // -0.21045).
        frames(system, 2, 0.1f);

        // Frame 1 starts at the origin, with no radial direction: direction (10, -1).
        // Frame 2 adds radial and tangential acceleration along (1, -0.1) normalised.
        assertArrayEquals(new float[] { 2.10945f, -0.21045f }, centre(0), 1e-4f);
    }

    @Test
    public void radiusModeCirclesWhereItWasEmitted() {
        QuadParticleSystem system = system(1);
        system.setEmitterMode(ParticleSystem.EMITTER_MODE_RADIUS);
        system.setLife(1);
        system.setStartRadius(10);
        system.setEndRadius(20);
        system.setRotatePerSecond(90);
        system.setPosition(WYPoint.make(100, 0));

        system.update(0.25f);
        // The particle keeps circling its emission point at x 100, so relative to the emitter now
        // at 110 its centre is shifted by -10.
        system.setPosition(WYPoint.make(110, 0));
        frames(system, 1, 0.25f);

        // Half a second: 45 degrees at radius 15, drawn relative to the moved emitter.
        float side = (float) (15 * Math.sqrt(0.5));
        // Radius goes from 10 to 20 over a 1 s life, so it is 15 at 0.5 s; 90 degrees a second
        // gives 45 degrees.
        assertArrayEquals(new float[] { side - 10, side }, centre(0), 1e-4f);
    }

    @Test
    public void rotatedQuadTurnsClockwise() {
        QuadParticleSystem system = system(1);
        // Speed 0 keeps the particle at the origin, so only the spin moves its corners.
        system.setSpeed(0);
        system.setStartSpin(90);
        system.setEndSpin(90);

        frames(system, 1, 0.1f);

        // Unrotated corners are (-2,-2), (2,-2), (-2,2), (2,2); turning each (x, y) into (y, -x)
        // gives the values below.
        assertArrayEquals(new float[] { -2, 2, -2, -2, 2, 2, 2, -2 },
                drawn("glVertexPointer", 0, 8), 1e-4f);
    }

    @Test
    public void textureCoordinatesAreNormalisedByThePowerOfTwoSize() {
        QuadParticleSystem system = system(2);
        // Slot 1 is read although only one particle lives after one frame.
        frames(system, 1, 0.1f);
        // The 30 x 10 image fills 30/32 and 10/16 of its texture.
        assertArrayEquals(new float[] { 0, 0.625f, 0.9375f, 0.625f, 0, 0, 0.9375f, 0 },
                drawn("glTexCoordPointer", 8, 8), 1e-6f);

        // The rect (8, 4, 16, 4) maps to u 8/32 to 24/32 and v 4/16 to 8/16; as before, the bottom
        // corners take the larger v.
        system.setTexture(Texture2D.make(R.drawable.tiles), WYRect.make(8, 4, 16, 4));
        // Visiting again without an update rewrites the pointer buffers, so drawn() sees the new
        // coordinates.
        system.visit(recorder.gl);
        assertArrayEquals(new float[] { 0.25f, 0.5f, 0.75f, 0.5f, 0.25f, 0.25f, 0.75f, 0.25f },
                drawn("glTexCoordPointer", 8, 8), 1e-6f);
    }

    @Test
    public void blendFunctionIsSetForTheDrawAndRestored() {
        QuadParticleSystem system = system(1);
        frames(system, 1, 0.1f);
        // With the default blend, the draw makes no glBlendFunc call at all.
        assertEquals(0, recorder.calls("glBlendFunc").size());

        system.setBlendFunc(new WYBlendFunc(GL10.GL_ONE, GL10.GL_ONE));
        // Cleared so that indexOf below counts positions within this visit only.
        recorder.calls.clear();
        system.visit(recorder.gl);

        List<RecordingGL.Call> blends = recorder.calls("glBlendFunc");
        assertEquals(2, blends.size());
        assertArrayEquals(new Object[] { GL10.GL_ONE, GL10.GL_ONE }, blends.get(0).args);
        assertArrayEquals(new Object[] { GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA },
                blends.get(1).args);
        // The two blend calls must sit directly before and after the glDrawElements, with nothing
        // in between.
        int draw = recorder.calls.indexOf(recorder.calls("glDrawElements").get(0));
        assertEquals(draw - 1, recorder.calls.indexOf(blends.get(0)));
        assertEquals(draw + 1, recorder.calls.indexOf(blends.get(1)));
    }
}
