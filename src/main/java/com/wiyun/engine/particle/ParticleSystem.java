/*
 * Simulates a pool of particles allocated at construction. update first emits from accumulated
 * time, then ages and moves each live particle and hands each survivor, with its position relative
 * to the node, to updateQuadWithParticle. Live particles always sit at the front of the array, so
 * after update mParticleIdx is the live count a subclass draws. Emission copies life, color, size,
 * spin, speed, angle and the radius or acceleration values into each particle as start values and
 * per-second rates. Gravity and the emitter mode are read anew on every update.
 */
package com.wiyun.engine.particle;

import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYBlendFunc;
import com.wiyun.engine.types.WYColor4F;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.utils.Utilities;

import javax.microedition.khronos.opengles.GL10;

/**
 * 粒子系统. 粒子按发射速率发射, 每帧调用{@link #update(float)}移动, 老化和回收.<br>
 * 子类在{@link #updateQuadWithParticle(Particle, WYPoint)}中更新粒子的四边形, 并在draw中画出
 * 前mParticleIdx个.
 */
public abstract class ParticleSystem extends Node {

    /** 重力模式: 粒子受径向, 切向加速度和重力影响 */
    public static final int EMITTER_MODE_GRAVITY = 0;

    /** 半径模式: 粒子绕发射点转动 */
    public static final int EMITTER_MODE_RADIUS = 1;

    protected int mMaxParticles;

    /** 当前更新的粒子序号, update之后为活着的粒子数 */
    protected int mParticleIdx;

    protected Texture2D mTexture;

    protected WYBlendFunc mBlendFunc = new WYBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

    private Particle[] mParticles;
    private int mParticleCount;

    /** 每秒发射的粒子数 */
    private float mEmissionRate;
    /**
     * Seconds accumulated toward the next emission; each whole interval of 1 / rate becomes a
     * particle and the remainder carries to the next frame.
     */
    private float mEmitCounter;

    /** 交给updateQuadWithParticle的位置, 每帧重用, 不为每个粒子新建 */
    private final WYPoint mQuadPosition = WYPoint.makeZero();

    private int mEmitterMode = EMITTER_MODE_GRAVITY;

    private float mLife;
    private float mStartSize;
    private float mEndSize;
    private float mStartSpin;
    private float mEndSpin;
    private WYColor4F mStartColor = new WYColor4F(1, 1, 1, 1);
    private WYColor4F mEndColor = new WYColor4F(1, 1, 1, 1);

    /** 发射角度, 单位是度 */
    private float mAngle;
    private float mSpeed;

    // 重力模式
    private WYPoint mGravity = WYPoint.makeZero();
    private float mRadialAccel;
    private float mTangentialAccel;

    // 半径模式
    private float mStartRadius;
    private float mEndRadius;
    private float mRotatePerSecond;

    /**
     * Particles are allocated once here and reused, so the pool never grows past
     * numberOfParticles.
     */
    protected ParticleSystem(int numberOfParticles) {
        mMaxParticles = numberOfParticles;
        mParticles = new Particle[numberOfParticles];
        for (int i = 0; i < numberOfParticles; ++i) {
            mParticles[i] = new Particle();
        }
    }

    public void setTexture(Texture2D texture) {
        mTexture = texture;
    }

    public void setBlendFunc(WYBlendFunc blendFunc) {
        mBlendFunc = blendFunc;
    }

    public void setEmissionRate(float particlesPerSecond) {
        mEmissionRate = particlesPerSecond;
    }

    /**
     * @param mode {@link #EMITTER_MODE_GRAVITY}或{@link #EMITTER_MODE_RADIUS}
     */
    public void setEmitterMode(int mode) {
        mEmitterMode = mode;
    }

    public void setLife(float seconds) {
        mLife = seconds;
    }

    public void setStartSize(float size) {
        mStartSize = size;
    }

    public void setEndSize(float size) {
        mEndSize = size;
    }

    public void setStartSpin(float degrees) {
        mStartSpin = degrees;
    }

    public void setEndSpin(float degrees) {
        mEndSpin = degrees;
    }

    public void setStartColor(WYColor4F color) {
        mStartColor = color;
    }

    public void setEndColor(WYColor4F color) {
        mEndColor = color;
    }

    public void setAngle(float degrees) {
        mAngle = degrees;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setGravity(WYPoint gravity) {
        mGravity = gravity;
    }

    public void setRadialAccel(float accel) {
        mRadialAccel = accel;
    }

    public void setTangentialAccel(float accel) {
        mTangentialAccel = accel;
    }

    public void setStartRadius(float radius) {
        mStartRadius = radius;
    }

    public void setEndRadius(float radius) {
        mEndRadius = radius;
    }

    public void setRotatePerSecond(float degrees) {
        mRotatePerSecond = degrees;
    }

    private void addParticle() {
        // Takes the first free pooled object; update calls this only while the count is below the
        // maximum.
        Particle p = mParticles[mParticleCount++];

        p.timeToLive = mLife;
        // pos is relative to where the emitter stood at emission, which startPos records.
        p.pos.x = 0;
        p.pos.y = 0;
        p.startPos.x = mPosition.x;
        p.startPos.y = mPosition.y;

        p.color.r = mStartColor.r;
        p.color.g = mStartColor.g;
        p.color.b = mStartColor.b;
        p.color.a = mStartColor.a;
        // Per-second rates spread the change over the life: a life of 2 with alpha going from 1 to
        // 0 gives -0.5 per second.
        p.deltaColor.r = (mEndColor.r - mStartColor.r) / mLife;
        p.deltaColor.g = (mEndColor.g - mStartColor.g) / mLife;
        p.deltaColor.b = (mEndColor.b - mStartColor.b) / mLife;
        p.deltaColor.a = (mEndColor.a - mStartColor.a) / mLife;

        p.size = mStartSize;
        p.deltaSize = (mEndSize - mStartSize) / mLife;
        p.rotation = mStartSpin;
        p.deltaRotation = (mEndSpin - mStartSpin) / mLife;

        // In gravity mode the angle sets the initial velocity, so 90 degrees at speed 50 gives (0,
        // 50); in radius mode it is the starting polar angle.
        float angle = Utilities.d2r(mAngle);
        if (mEmitterMode == EMITTER_MODE_GRAVITY) {
            p.direction.x = (float) Math.cos(angle) * mSpeed;
            p.direction.y = (float) Math.sin(angle) * mSpeed;
            p.radialAccel = mRadialAccel;
            p.tangentialAccel = mTangentialAccel;
        } else {
            p.radius = mStartRadius;
            p.deltaRadius = (mEndRadius - mStartRadius) / mLife;
            p.radian = angle;
            p.radianPerSecond = Utilities.d2r(mRotatePerSecond);
        }
    }

    /**
     * 每帧调用: 发射新粒子, 移动活着的粒子, 回收死去的粒子.
     *
     * @param delta 距上一帧的秒数
     */
    public void update(float delta) {
        // No time accumulates while the pool is full, so freed slots don't cause a burst of
        // emissions.
        if (mEmissionRate > 0 && mParticleCount < mMaxParticles) {
            float rate = 1 / mEmissionRate;
            mEmitCounter += delta;
            // With 10 per second and delta 0.25 from an empty counter, the counter passes 0.1
            // twice, so two particles are emitted and about 0.05 s carries over.
            while (mParticleCount < mMaxParticles && mEmitCounter >= rate) {
                addParticle();
                mEmitCounter -= rate;
            }
        }

        // Particles emitted above are aged and moved in this same frame.
        mParticleIdx = 0;
        while (mParticleIdx < mParticleCount) {
            Particle p = mParticles[mParticleIdx];
            p.timeToLive -= delta;

            if (p.timeToLive > 0) {
                if (mEmitterMode == EMITTER_MODE_GRAVITY) {
                    float radialX = 0;
                    float radialY = 0;
                    float length = (float) Math.hypot(p.pos.x, p.pos.y);
                    // At the emission point the radial direction is undefined, so radial and
                    // tangential acceleration are zero there and only gravity acts.
                    if (length > 0) {
                        radialX = p.pos.x / length;
                        radialY = p.pos.y / length;
                    }
                    // The tangential direction is the radial unit vector turned 90 degrees
                    // counter-clockwise, scaled by the tangential acceleration.
                    float tangentialX = -radialY * p.tangentialAccel;
                    float tangentialY = radialX * p.tangentialAccel;

                    p.direction.x += (radialX * p.radialAccel + tangentialX + mGravity.x) * delta;
                    p.direction.y += (radialY * p.radialAccel + tangentialY + mGravity.y) * delta;
                    // Velocity is updated before position, so this step's acceleration already
                    // moves the particle.
                    p.pos.x += p.direction.x * delta;
                    p.pos.y += p.direction.y * delta;
                } else {
                    // Position is recomputed from the polar radius and angle rather than
                    // integrated.
                    p.radian += p.radianPerSecond * delta;
                    p.radius += p.deltaRadius * delta;
                    p.pos.x = (float) Math.cos(p.radian) * p.radius;
                    p.pos.y = (float) Math.sin(p.radian) * p.radius;
                }

                p.color.r += p.deltaColor.r * delta;
                p.color.g += p.deltaColor.g * delta;
                p.color.b += p.deltaColor.b * delta;
                p.color.a += p.deltaColor.a * delta;
                // Size is clamped at 0; colors and rotation are not clamped.
                p.size = Math.max(0, p.size + p.deltaSize * delta);
                p.rotation += p.deltaRotation * delta;

                // Particles stay where they were emitted when the emitter moves.
                mQuadPosition.x = p.pos.x + p.startPos.x - mPosition.x;
                mQuadPosition.y = p.pos.y + p.startPos.y - mPosition.y;
                // For a particle emitted at (100, 0), with the emitter now at (150, 0) and pos (5,
                // 0), the quad goes to (-45, 0) from the node, and the node's translation puts it
                // back at 105.
                updateQuadWithParticle(p, mQuadPosition);
                // The subclass writes the quad at mParticleIdx as it was before this increment.
                mParticleIdx++;
            } else {
                // The last live particle takes the dead one's slot.
                mParticles[mParticleIdx] = mParticles[mParticleCount - 1];
                // Moving the dead object to the end lets addParticle reuse it.
                mParticles[mParticleCount - 1] = p;
                mParticleCount--;
            }
        }
    }

    /**
     * 把粒子写到第mParticleIdx个四边形.
     *
     * @param particle 粒子
     * @param newPosition 粒子相对于节点的位置
     */
    protected abstract void updateQuadWithParticle(Particle particle, WYPoint newPosition);
}
