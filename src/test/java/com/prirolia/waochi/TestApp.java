package com.prirolia.waochi;

import static org.robolectric.Shadows.shadowOf;

import com.prirolia.waochi.wbits.wbits;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the phone would and reads what the game (the native stand-in) received. */
public final class TestApp {
    private TestApp() {}

    /** The started activity; its window focus (the game view) is what getCurrentFocus() reports. */
    public static wbits start() {
        wbits activity = Robolectric.buildActivity(wbits.class).setup().get();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        return activity;
    }

    /** Runs what is posted to the UI and "GL" threads (both the main looper here). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Each native call so far, as "name arg1 arg2 ...". */
    public static List<String> natives() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
