/*
 * Keeps each quad's texture coordinates, vertices and colors in three parallel direct buffers
 * indexed by slot, plus an index buffer prebuilt for every slot up to capacity. insertQuad and
 * removeQuad shift the tail of all three buffers together, so a slot means the same quad in each.
 * draw uploads the texture on first use and renders the first count quads.
 */
package com.wiyun.engine.opengl;

import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYQuad2D;
import com.wiyun.engine.types.WYQuad3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 用一个纹理画多个四边形. 每个四边形有8个纹理坐标, 12个顶点坐标和16个颜色字节.<br>
 * 四边形按索引排列, 容量不够时自动增长.
 */
public class TextureAtlas {

    /**
     * Bytes per quad: 8 floats of 4 bytes make 32, 12 vertex floats make 48, and 4 corners of RGBA
     * bytes make 16.
     */
    private static final int TEX_COORD_BYTES = 8 * 4;
    private static final int VERTEX_BYTES = 12 * 4;
    private static final int COLOR_BYTES = 16;

    private static final WYColor4B WHITE = new WYColor4B(255, 255, 255, 255);

    private Texture2D mTexture;

    private int mCapacity;

    /** 已有的四边形数量 */
    private int mTotalQuads;

    private ByteBuffer mTexCoords;
    private ByteBuffer mVertices;
    private ByteBuffer mColors;
    private ShortBuffer mIndices;

    /**
     * @param resId 纹理的drawable资源id
     * @param capacity 初始容量
     */
    public TextureAtlas(int resId, int capacity) {
        mTexture = Texture2D.make(resId);
        resize(capacity);
    }

    private void resize(int capacity) {
        // Existing quads are copied into the larger buffers and keep their slots; indices are
        // rebuilt for the whole new capacity.
        mTexCoords = copy(mTexCoords, capacity * TEX_COORD_BYTES);
        mVertices = copy(mVertices, capacity * VERTEX_BYTES);
        mColors = copy(mColors, capacity * COLOR_BYTES);

        // Each quad is drawn as triangles (0,1,2) and (1,2,3).
        mIndices = ByteBuffer.allocateDirect(capacity * 6 * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        for (int i = 0; i < capacity; ++i) {
            // Quad 2 gives i4 = 8 and triangles (8,9,10) and (9,10,11), that is bl-br-tl and
            // br-tl-tr.
            final int i4 = i * 4;
            mIndices.put((short) i4).put((short) (i4 + 1)).put((short) (i4 + 2));
            mIndices.put((short) (i4 + 1)).put((short) (i4 + 2)).put((short) (i4 + 3));
        }
        mIndices.position(0);
        mCapacity = capacity;
    }

    private static ByteBuffer copy(ByteBuffer old, int bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        if (old != null) {
            // Old buffers are only written with absolute puts or through duplicates, so their
            // position is 0 and all their bytes copy over.
            buffer.put(old);
            buffer.position(0);
        }
        return buffer;
    }

    /**
     * Moves the quads from index {@code from} to the end so that they start at {@code to}.
     */
    private void move(ByteBuffer buffer, int quadBytes, int from, int to) {
        // Duplicates share the bytes but have their own position and limit, so the shared buffer's
        // position stays 0 for draw and for copy.
        ByteBuffer src = buffer.duplicate();
        src.position(from * quadBytes).limit(mTotalQuads * quadBytes);
        ByteBuffer dst = buffer.duplicate();
        dst.position(to * quadBytes);
        dst.put(src);
    }

    public Texture2D getTexture() {
        return mTexture;
    }

    /**
     * @return 已有的四边形数量, 也就是下一个空位
     */
    public int getNextAvailableIndex() {
        return mTotalQuads;
    }

    /**
     * 在index处插入一个四边形, 其后的四边形后移一位. 颜色为不透明白色.
     */
    public void insertQuad(WYQuad2D texCoords, WYQuad3D vertex, int index) {
        if (mTotalQuads == mCapacity) {
            resize(mCapacity * 2);
        }
        // Shifts slots from index to the end up by one before the count grows: inserting at 1 with
        // 3 quads moves slots 1 and 2 to 2 and 3. index is expected to be between 0 and the count.
        move(mTexCoords, TEX_COORD_BYTES, index, index + 1);
        move(mVertices, VERTEX_BYTES, index, index + 1);
        move(mColors, COLOR_BYTES, index, index + 1);
        mTotalQuads++;

        updateQuad(texCoords, vertex, index);
        updateColor(WHITE, index);
    }

    public void updateQuad(WYQuad2D texCoords, WYQuad3D vertex, int index) {
        for (int i = 0; i < 8; ++i) {
            mTexCoords.putFloat(index * TEX_COORD_BYTES + i * 4, texCoords.values[i]);
        }
        for (int i = 0; i < 12; ++i) {
            mVertices.putFloat(index * VERTEX_BYTES + i * 4, vertex.values[i]);
        }
    }

    /**
     * 移除index处的四边形, 其后的四边形前移一位.
     */
    public void removeQuad(int index) {
        // Slots after index move down by one, and the last old slot stays in the buffer but falls
        // outside the drawn count.
        move(mTexCoords, TEX_COORD_BYTES, index + 1, index);
        move(mVertices, VERTEX_BYTES, index + 1, index);
        move(mColors, COLOR_BYTES, index + 1, index);
        mTotalQuads--;
    }

    /**
     * 设置index处四边形四个顶点的颜色.
     */
    public void updateColor(WYColor4B color, int index) {
        for (int i = 0; i < 4; ++i) {
            int at = index * COLOR_BYTES + i * 4;
            mColors.put(at, (byte) color.r);
            mColors.put(at + 1, (byte) color.g);
            mColors.put(at + 2, (byte) color.b);
            mColors.put(at + 3, (byte) color.a);
        }
    }

    /**
     * 画所有的四边形. 调用者负责顶点数组, 纹理坐标数组和GL_TEXTURE_2D的开关.
     */
    public void draw(GL10 gl) {
        mTexture.loadTexture(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.getName());
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // The float views share the native-ordered bytes, so values written with putFloat read
        // back unchanged.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices.asFloatBuffer());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords.asFloatBuffer());
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, mColors);
        // Six indices per quad, so only the first count slots are drawn.
        gl.glDrawElements(GL10.GL_TRIANGLES, mTotalQuads * 6, GL10.GL_UNSIGNED_SHORT, mIndices);

        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
