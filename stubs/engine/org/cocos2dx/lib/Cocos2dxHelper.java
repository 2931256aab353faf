package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's helper, which is not part of this project: it only holds the
 * game's activity and whether it is on screen, as Cocos2dxActivity reports them.
 */
public class Cocos2dxHelper {
    private static Activity sActivity;
    private static boolean sActivityVisible;

    /**
     * Unlike Cocos2d-x's init, this only keeps the activity.
     */
    static void init(Activity activity) {
        sActivity = activity;
    }

    static void setActivityVisible(boolean visible) {
        sActivityVisible = visible;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }
}
