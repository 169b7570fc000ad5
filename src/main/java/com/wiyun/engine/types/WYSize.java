/*
 * Mutable width and height, both 0 until assigned.
 */
package com.wiyun.engine.types;

/**
 * 一个大小.
 */
public class WYSize {

    public float width;
    public float height;
}
