/*
 * Holds one particle's state as package fields: position, size, rotation, colour and lifetime with
 * their deltas, plus direction, accelerations and radius/angle values.
 */
package com.wiyun.engine.particle;

import com.wiyun.engine.types.WYColor4F;
import com.wiyun.engine.types.WYPoint;

class Particle {

    WYPoint pos = WYPoint.makeZero();
    float size;
    float deltaSize;
    float rotation;
    float deltaRotation;
    float timeToLive;

    WYPoint startPos = WYPoint.makeZero();

    WYColor4F color = new WYColor4F();
    WYColor4F deltaColor = new WYColor4F();

    WYPoint direction = WYPoint.makeZero();
    float radialAccel;
    float tangentialAccel;

    float radius;
    float deltaRadius;
    float radian;
    float radianPerSecond;
}
