/*
 * Renders a particle system as textured quads through OpenGL ES vertex arrays. Four direct buffers
 * each hold one slot per particle: four x,y corners, four RGBA colours, four texture-coordinate
 * pairs and six indices forming two triangles. The constructor writes the indices and full-texture
 * coordinates once. updateQuadWithParticle rewrites one slot's colours and corners at
 * mParticleIdx, and draw submits the first mParticleIdx slots. Every buffer is left at position 0
 * between calls, which draw relies on.
 */
package com.wiyun.engine.particle;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.Utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 使用顶点数组的粒子系统.<br>
 * 注意: 与粒子相关的属性都在{@link ParticleSystem}里.
 */
public class QuadParticleSystem extends ParticleSystem {
    /**
     * Eight floats per particle: x,y for the lower-left, lower-right, upper-left and upper-right
     * corners before rotation.
     */
    private FloatBuffer mVertices;
    /**
     * Sixteen floats per particle, with the same RGBA repeated for all four corners.
     */
    private FloatBuffer mColors;
    private FloatBuffer mTexCoords;
    /**
     * Six vertex numbers per particle, written once by initIndices and not rewritten by any method
     * here.
     */
    private ShortBuffer mIndices;

    /**
     * 创建一个QuadParticleSystem对象
     *
     * @param numberOfParticles 粒子的数量
     */
    public QuadParticleSystem(int numberOfParticles) {
        super(numberOfParticles);

        // Byte size is particles × floats per slot × 4 bytes, so 100 particles give 3200 bytes
        // here and 6400 for colours. Native order is needed because GL reads these direct buffers
        // as raw memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(numberOfParticles * 2 * 4 * Float.SIZE / 8);
        bb.order(ByteOrder.nativeOrder());
        mVertices = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(numberOfParticles * 4 * 4 * Float.SIZE / 8);
        bb.order(ByteOrder.nativeOrder());
        mColors = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(numberOfParticles * 2 * 4 * Float.SIZE / 8);
        bb.order(ByteOrder.nativeOrder());
        mTexCoords = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(numberOfParticles * 6 * 4);
        bb.order(ByteOrder.nativeOrder());
        mIndices = bb.asShortBuffer();

        // Indices and texture coordinates stay fixed per frame, so they are written once here; a
        // later setTexture rewrites only the texture coordinates.
        initIndices();
        initTexCoordsWithRect(WYRect.make(0, 0, 1, 1));
    }

    /**
     * Converts the pixel rect to fractions of the texture's pixel size by writing into rect
     * itself, then applies the result to every slot. For example, rect (32, 0, 32, 32) on a
     * 128x128 texture becomes (0.25, 0, 0.25, 0.25).
     */
    public void setTexture(Texture2D texture, WYRect rect) {
        super.setTexture(texture);

        float wide = texture.getPixelWidth();
        float high = texture.getPixelHeight();

        rect.origin.x = rect.origin.x / wide;
        rect.origin.y = rect.origin.y / high;
        rect.size.width = rect.size.width / wide;
        rect.size.height = rect.size.height / high;

        initTexCoordsWithRect(rect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTexture(Texture2D texture) {
        // Passes the texture's width and height as the rect size; the two-argument overload then
        // divides them by the pixel size.
        setTexture(texture, WYRect.make(0, 0, texture.getWidth(), texture.getHeight()));
    }

    /**
     * Moves all four buffers to the start of one slot. For example, index 3 puts vertices at 24,
     * colours at 48, texture coordinates at 24 and indices at 18.
     */
    private void position(final int index) {
        mVertices.position(index * 2 * 4);
        mColors.position(index * 4 * 4);
        mTexCoords.position(index * 2 * 4);
        mIndices.position(index * 6);
    }

    /**
     * Quad i uses vertices 4i to 4i+3 as the triangles (4i, 4i+1, 4i+2) and (4i+1, 4i+2, 4i+3),
     * splitting the square along its diagonal. The values are cast to short and read as unsigned
     * in draw, so vertex numbers up to 65535, or 16384 particles, stay correct.
     */
    private void initIndices() {
        position(0);
        for (int i = 0; i < mMaxParticles; ++i) {
            final int i4 = i * 4;

            mIndices.put((short) (i4 + 0));
            mIndices.put((short) (i4 + 1));
            mIndices.put((short) (i4 + 2));

            mIndices.put((short) (i4 + 1));
            mIndices.put((short) (i4 + 2));
            mIndices.put((short) (i4 + 3));
        }
        position(0);
    }

    /**
     * The pairs (l, t), (r, t), (l, b), (r, b) line up with the corner order used by
     * updateQuadWithParticle, so the rect's t edge lands on the lower two vertices.
     */
    private void initTexCoordsWithRect(WYRect rect) {
        float l = rect.origin.x;
        float b = rect.origin.y;
        float r = l + rect.size.width;
        float t = b + rect.size.height;

        position(0);
        for (int i = 0; i < mMaxParticles; ++i) {
            mTexCoords.put(l);
            mTexCoords.put(t);
            mTexCoords.put(r);
            mTexCoords.put(t);
            mTexCoords.put(l);
            mTexCoords.put(b);
            mTexCoords.put(r);
            mTexCoords.put(b);
        }
        position(0);
    }

    @Override
    protected void updateQuadWithParticle(final Particle particle, final WYPoint newPosition) {
        // The slot written is whichever index mParticleIdx holds at call time.
        position(mParticleIdx);

        mColors.put(particle.color.r);
        mColors.put(particle.color.g);
        mColors.put(particle.color.b);
        mColors.put(particle.color.a);

        mColors.put(particle.color.r);
        mColors.put(particle.color.g);
        mColors.put(particle.color.b);
        mColors.put(particle.color.a);

        mColors.put(particle.color.r);
        mColors.put(particle.color.g);
        mColors.put(particle.color.b);
        mColors.put(particle.color.a);

        mColors.put(particle.color.r);
        mColors.put(particle.color.g);
        mColors.put(particle.color.b);
        mColors.put(particle.color.a);

        // For example, size 10 at (100, 50) without rotation gives the corners (95, 45), (105,
        // 45), (95, 55), (105, 55).
        float size_2 = particle.size / 2;

        // Rotated corners use the negated angle from Utilities.d2r. They are written in the order
        // a, b, d, c so they keep the unrotated corner order that the fixed indices expect.
        if (particle.rotation != 0) {
            float x1 = -size_2;
            float y1 = -size_2;

            float x2 = size_2;
            float y2 = size_2;

            float x = newPosition.x;
            float y = newPosition.y;

            float r = -Utilities.d2r(particle.rotation);
            float cr = (float) Math.cos(r);
            float sr = (float) Math.sin(r);
            float ax = x1 * cr - y1 * sr + x;
            float ay = x1 * sr + y1 * cr + y;
            float bx = x2 * cr - y1 * sr + x;
            float by = x2 * sr + y1 * cr + y;
            float cx = x2 * cr - y2 * sr + x;
            float cy = x2 * sr + y2 * cr + y;
            float dx = x1 * cr - y2 * sr + x;
            float dy = x1 * sr + y2 * cr + y;

            mVertices.put(ax);
            mVertices.put(ay);

            mVertices.put(bx);
            mVertices.put(by);

            mVertices.put(dx);
            mVertices.put(dy);

            mVertices.put(cx);
            mVertices.put(cy);
        } else {
            mVertices.put(newPosition.x - size_2);
            mVertices.put(newPosition.y - size_2);

            mVertices.put(newPosition.x + size_2);
            mVertices.put(newPosition.y - size_2);

            mVertices.put(newPosition.x - size_2);
            mVertices.put(newPosition.y + size_2);

            mVertices.put(newPosition.x + size_2);
            mVertices.put(newPosition.y + size_2);
        }
        // Reset so that draw hands each buffer to GL from its start.
        position(0);
    }

    @Override
    public void draw(GL10 gl) {
        if (mTexture != null) {
            mTexture.loadTexture(gl);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.getName());
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColors);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);

        boolean newBlend = false;
        // The blend function is switched, and afterwards restored to SRC_ALPHA /
        // ONE_MINUS_SRC_ALPHA, only when mBlendFunc differs from that pair.
        if (mBlendFunc.src != GL10.GL_SRC_ALPHA || mBlendFunc.dst != GL10.GL_ONE_MINUS_SRC_ALPHA) {
            newBlend = true;
            gl.glBlendFunc(mBlendFunc.src, mBlendFunc.dst);
        }

        // Only the first mParticleIdx slots are drawn, six indices each.
        gl.glDrawElements(GL10.GL_TRIANGLES, mParticleIdx * 6, GL10.GL_UNSIGNED_SHORT, mIndices);

        if (newBlend) {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        if (mTexture != null) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
