/*
 * Decodes a drawable when the texture is created, keeping the image size and the power-of-two size
 * of the GL texture. The first loadTexture uploads it and then drops the bitmap. The upload
 * converts Android's ARGB ints to RGBA bytes in a zero-filled power-of-two buffer. getName stays 0
 * until then.
 */
package com.wiyun.engine.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wiyun.engine.nodes.Director;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * 纹理. 图片在创建时解码, 在第一次loadTexture时上传到GL.<br>
 * GL纹理的大小是不小于图片大小的2的幂.
 */
public class Texture2D {

    /** 之后加载的纹理使用的过滤方式 */
    private static int sFilter = GL10.GL_LINEAR;

    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mPixelWidth;
    private int mPixelHeight;
    private int mName;

    /**
     * 从drawable资源创建纹理, 图片不缩放.
     *
     * @param resId drawable资源id
     */
    public static Texture2D make(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the bitmap keeps the file's pixel size rather than a size scaled
        // for the screen.
        options.inScaled = false;
        return new Texture2D(BitmapFactory.decodeResource(
                Director.getInstance().getContext().getResources(), resId, options));
    }

    private Texture2D(Bitmap bitmap) {
        mBitmap = bitmap;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mPixelWidth = powerOfTwo(mWidth);
        mPixelHeight = powerOfTwo(mHeight);
    }

    /**
     * Returns the smallest power of two at or above size: 100 gives 128, 128 stays 128, and 0 or 1
     * give 1.
     */
    private static int powerOfTwo(int size) {
        int p = 1;
        while (p < size) {
            p <<= 1;
        }
        return p;
    }

    /**
     * 让之后加载的纹理使用GL_NEAREST过滤.
     */
    public static void setAliasTexParameters() {
        sFilter = GL10.GL_NEAREST;
    }

    /**
     * 第一次调用时生成GL纹理并上传图片, 图片放在左上角.
     */
    public void loadTexture(GL10 gl) {
        // A nonzero name means the upload already happened; the bitmap is null by then, so this
        // return also keeps it from being read again.
        if (mName != 0) {
            return;
        }
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        mName = names[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mName);
        // sFilter is read at upload time, so setAliasTexParameters also affects textures created
        // before it but uploaded after.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, sFilter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, sFilter);

        int[] argb = new int[mWidth * mHeight];
        mBitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
        ByteBuffer pixels = ByteBuffer.allocateDirect(mPixelWidth * mPixelHeight * 4);
        pixels.order(ByteOrder.nativeOrder());
        for (int y = 0; y < mHeight; ++y) {
            // Each row starts at the wider texture's stride; padding to the right and the rows
            // below the image stay zero, which is transparent black.
            pixels.position(y * mPixelWidth * 4);
            for (int x = 0; x < mWidth; ++x) {
                int c = argb[x + y * mWidth];
                // Reorders ARGB to RGBA bytes: 0x80FF0000 gives FF, 00, 00, 80.
                pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        pixels.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, mPixelWidth, mPixelHeight, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        mBitmap = null;
    }

    public int getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPixelWidth() {
        return mPixelWidth;
    }

    public int getPixelHeight() {
        return mPixelHeight;
    }
}
