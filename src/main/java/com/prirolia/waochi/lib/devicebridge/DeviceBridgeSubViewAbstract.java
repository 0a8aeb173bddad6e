package com.prirolia.waochi.lib.devicebridge;

import android.util.Log;
import android.view.View;

/**
 * Base of the views and dialogs that DeviceBridge shows over the game. Each one is made on the
 * UI thread for a single showing and ends once, guarded by _isEnd.
 */
public abstract class DeviceBridgeSubViewAbstract implements View.OnClickListener {
    protected DeviceBridgeActivity _activity = DeviceBridgeActivity.getActivity();
    protected View _view;
    protected boolean _isEnd = false;

    protected static void LogD(String str){
        if(DeviceBridgeActivity.DEBUG_LOG == false)return;
        Log.d("AndroidJavaLog", str);
    }

    @Override
    public void onClick(View v){
    }
}
