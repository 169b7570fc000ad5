/*
 * Base of the scene tree: each node keeps a position, a content size, a visibility flag and its
 * children in the order they were added. visit draws the node inside a pushed GL matrix moved by
 * its position, so each child's position adds onto its parent's.
 */
package com.wiyun.engine.nodes;

import com.wiyun.engine.types.WYPoint;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * 节点: 有位置, 大小, 可见性和子节点.
 */
public class Node {

    protected boolean mVisible = true;

    protected WYPoint mPosition = WYPoint.makeZero();

    protected float mWidth;
    protected float mHeight;

    private List<Node> mChildren = new ArrayList<Node>();

    public void setContentSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setPosition(WYPoint position) {
        // Copies the coordinates into the node's own point, so later changes to the argument
        // object don't move the node.
        mPosition.x = position.x;
        mPosition.y = position.y;
    }

    public void addChild(Node child) {
        mChildren.add(child);
    }

    /**
     * 不可见时什么都不画. 否则移到自己的位置, 画自己, 再画子节点.
     */
    public void visit(GL10 gl) {
        if (!mVisible) {
            return;
        }
        // Push and pop keep the translation to this node and its subtree, so siblings start from
        // the parent's matrix.
        gl.glPushMatrix();
        gl.glTranslatef(mPosition.x, mPosition.y, 0);
        draw(gl);
        for (Node child : mChildren) {
            child.visit(gl);
        }
        gl.glPopMatrix();
    }

    /**
     * 画这个节点本身, 子类覆盖.
     */
    public void draw(GL10 gl) {
    }
}
