package gree.webview;

import android.content.Context;

/**
 * Stand-in for the engine plug-in's web view class; only the member the app calls.
 */
public class Cocos2dxWebView {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
