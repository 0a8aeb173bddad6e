/*
 * Shows a modal alert with one, two or three buttons and tells native code which button was
 * pressed. show stores the texts in _s_Bean and posts startUI to the UI thread, which chooses the
 * layout by checking which button labels are empty. Each button handler marks _isEnd, sets _tag to
 * that button's index and calls _endUI. _endUI passes _tag to
 * DeviceBridge.showDialogWithTitleCallback through runOnGLThread, then clears _s_Bean so that
 * another show is accepted.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

// アラートダイアログ
public class WAlertDialog extends DeviceBridgeSubViewAbstract {

    //ダイアログ
    protected int _tag = -1;
    /**
     * Kept so startUI can set the cancel rules and show whichever of the three variants was built.
     */
    protected Dialog _dialog = null;

    // 起動パラメータ
    private static class DataBean {
        public String title = "";
        public String msg = "";
        public String btn1 = "";
        public String btn2 = "";
        public String btn3 = "";
    };
    /**
     * Non-null from show until the callback in _endUI has run; show returns -1 while it is set, so
     * only one dialog is pending at a time.
     */
    static private DataBean _s_Bean = null;

    ///////////////////////////////////////////////////////////////////////////
    //メソッド
    ///////////////////////////////////////////////////////////////////////////
    public WAlertDialog() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java アラートダイアログ表示
    public static int show( final String title, final String msg, final String btn1, final String btn2, final String btn3 )
    {
        if( _s_Bean != null ) {
            return -1;
        }
        _s_Bean = new DataBean();
        _s_Bean.title = title;
        _s_Bean.msg = msg;
        _s_Bean.btn1 = btn1;
        _s_Bean.btn2 = btn2;
        _s_Bean.btn3 = btn3;

        // show returns 0 as soon as the dialog is posted; the user's choice arrives later through
        // the callback.
        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WAlertDialog dlg = new WAlertDialog();
                dlg.startUI();
            }
        });

        return 0;   //正常終了
    }

    ///////////////////////////////////////////////////////////////////////////
    // 呼び出しにより起動するメソッドを列記
    ///////////////////////////////////////////////////////////////////////////
    // ビューを表示する
    public void startUI() {
        // Stays -1 until a button is pressed; each handler sets it to 0, 1 or 2 before calling
        // _endUI, which reads it.
        _tag = -1;
        // Three buttons when btn2 and btn3 are both non-empty. For example, ("OK","Later","No")
        // gives tags 0, 1 and 2 for positive, neutral and negative. A null btn2 or btn3 makes
        // equals throw here.
        if( _s_Bean.btn2.equals("") == false && _s_Bean.btn3.equals("")== false ) {
            _dialog = new AlertDialog.Builder(_activity)
                    .setTitle(_s_Bean.title)
                    .setMessage(_s_Bean.msg)
                    .setPositiveButton(_s_Bean.btn1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // _isEnd lets only the first press report a result, so the callback
                            // runs once per dialog.
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 0;
                            _endUI();
                        }
                    })
                    .setNeutralButton(_s_Bean.btn2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 1;
                            _endUI();
                        }
                    })
                    .setNegativeButton(_s_Bean.btn3, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 2;
                            _endUI();
                        }
                    })
                    .create();
        }else if( _s_Bean.btn2.equals("") == false ){
            // Two buttons when only btn2 is set: btn2 becomes the negative button and reports tag
            // 1, and btn3 is ignored.
            _dialog = new AlertDialog.Builder(_activity)
                    .setTitle(_s_Bean.title)
                    .setMessage(_s_Bean.msg)
                    .setPositiveButton(_s_Bean.btn1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 0;
                            _endUI();
                        }
                    })
                    .setNegativeButton(_s_Bean.btn2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 1;
                            _endUI();
                        }
                    })
                    .create();
        } else {
            // Only btn1 is shown whenever btn2 is empty, whatever btn3 holds, so the result is
            // always tag 0.
            _dialog = new AlertDialog.Builder(_activity)
                    .setTitle(_s_Bean.title)
                    .setMessage(_s_Bean.msg)
                    .setPositiveButton(_s_Bean.btn1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if( _isEnd == true ) {
                                return;
                            }
                            _isEnd = true;
                            _tag = 0;
                            _endUI();
                        }
                    })
                    .create();
        }
        // Neither Back nor a touch outside can dismiss the dialog, so it ends through a button
        // press, which is what reports a tag.
        _dialog.setCanceledOnTouchOutside(false);
        _dialog.setCancelable(false);
        _dialog.show();
    }

    // ビューを消す
    protected void _endUI() {
        // 呼び出し側へコールバック
        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LogD("dialog btn tag:" + Integer.toString(_tag) );
                DeviceBridge.showDialogWithTitleCallback(_tag);
                // Cleared after the callback, so a show made from inside that callback is still
                // refused with -1.
                _s_Bean = null;
            }
        });
    }
}
