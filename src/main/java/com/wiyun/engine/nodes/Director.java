/*
 * Keeps one shared instance whose Context, set by the application, is read by Texture2D.make and
 * TMXLoader.load to reach resources.
 */
package com.wiyun.engine.nodes;

import android.content.Context;

/**
 * 持有应用的Context, 引擎用它加载资源. 应用在使用引擎前设置一次.
 */
public class Director {

    private static final Director sInstance = new Director();

    private Context mContext;

    public static Director getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
