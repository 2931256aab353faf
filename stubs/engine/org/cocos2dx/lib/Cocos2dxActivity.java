/*
 * Unlike Cocos2d-x's activity, onCreate here builds no GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity, which is not part of this project: it hands itself
 * to Cocos2dxHelper on create and tells it whether it is on screen. It runs no game.
 */
public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        Cocos2dxHelper.setActivityVisible(false);
        super.onPause();
    }
}
