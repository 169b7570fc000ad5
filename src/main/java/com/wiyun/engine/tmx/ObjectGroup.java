/*
 * A named group of objects, each a string map, with an x/y offset and its own properties.
 * getObject scans the list in order and returns the first match, getProperty reads the group map,
 * and each setter replaces one field.
 */
package com.wiyun.engine.tmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示一个物品组.
 */
public class ObjectGroup {

    String mGroupName;

    float mOffsetX;
    float mOffsetY;

    List<Map<String, String>> mObjects = new ArrayList<Map<String, String>>();
    Map<String, String> mProperties = new HashMap<String, String>();

    /**
     * 根据{@code name}属性, 返回在该组中的物品.
     *
     * @param name 物品的名字
     * @return 物品或null
     */
    public Map<String, String> getObject(final String name) {
        // Objects with no "name" entry are skipped, and a null name matches nothing, so it yields
        // null.
        for (Map<String, String> object : mObjects) {
            String objectName = object.get("name");

            if (objectName != null && objectName.equals(name)) {
                return object;
            }
        }
        //对象没找到
        return null;
    }

    /**
     * 根据名字返回属性.
     *
     * @param name 属性的名字
     * @return 属性值或null
     */
    public String getProperty(final String name) {
        return mProperties.get(name);
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setmGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public void setmOffsetX(float mOffsetX) {
        this.mOffsetX = mOffsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public void setmOffsetY(float mOffsetY) {
        this.mOffsetY = mOffsetY;
    }
}
