/*
 * Lets the game pick one image from the gallery and get back its file path through
 * DeviceBridge.viewMediaFolderCallback. show, called by the game, claims the static bean and posts
 * startUI to the UI thread, which starts an ACTION_PICK intent through the activity. The activity
 * hands the result to onActivityResultCallback, which resolves a path, and _endUI posts the
 * callback to the GL thread. Clearing _s_Bean there is what lets the next show succeed, so while a
 * result has not yet come back every later show returns -1.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;
import com.prirolia.waochi.lib.devicebridge.IntentCallback;

// ギャラリーから画像を選ぶ
public class MediaFolder extends DeviceBridgeSubViewAbstract implements IntentCallback {

    /**
     * Passed to startIntent with this object as the callback; onActivityResultCallback itself does
     * not compare it.
     */
    public static final int REQUEST_CODE = 20001;

    // 起動パラメータ
    private static class DataBean {
        public String path = "";
    };
    /**
     * Only one pick may be open at a time. The bean is cleared on the GL thread after the native
     * callback.
     */
    static private DataBean _s_Bean = null;

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java ギャラリー起動
    public static int show()
    {
        // -1 tells the caller a pick is still in progress; 0 below means only that the picker was
        // posted, not that an image was chosen.
        if( _s_Bean != null ) {
            return -1;
        }
        _s_Bean = new DataBean();

        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaFolder folder = new MediaFolder();
                folder.startUI();
            }
        });

        return 0;   //正常終了
    }

    public void startUI() {
        // Opens the picker on external image storage, so the returned URI is usually a content:
        // one.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        _activity.startIntent(this, intent, REQUEST_CODE);
    }

    // 選択結果: a file: URI gives its path, a content: URI the DATA column of its row, and
    // anything else, cancel included, an empty path.
    public void onActivityResultCallback(int requestCode, int resultCode, Intent intent) {
        if( resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null ) {
            Uri uri = intent.getData();
            if( "file".equals(uri.getScheme()) ) {
                _s_Bean.path = uri.getPath();
            } else {
                // Only the DATA column is asked for; a null cursor or an empty result leaves the
                // path at its empty default, and the cursor is closed whenever one was returned.
                Cursor cursor = _activity.getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
                if( cursor != null ) {
                    if( cursor.moveToFirst() ) {
                        _s_Bean.path = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        }
        LogD("MediaFolder path:" + _s_Bean.path);
        _endUI();
    }

    // 呼び出し側へコールバック
    protected void _endUI() {
        // Read into a final local on this thread, so the GL-thread runnable sends the path
        // resolved here.
        final String pathF = _s_Bean.path;
        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                DeviceBridge.viewMediaFolderCallback(pathF);
                // Cleared after the callback, so a show made from inside the callback still gets
                // -1.
                _s_Bean = null;
            }
        });
    }
}
