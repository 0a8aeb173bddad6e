/*
 * Shows queued messages one alert at a time, each with a single OK button. Each show call adds its
 * title and message to a static ring buffer and, if no alert is up, posts startUI to the UI
 * thread. startUI takes the oldest entry and shows it. Pressing OK or cancelling calls _endUI,
 * which schedules the next entry if any remain; otherwise it clears _isAlertNow so that the next
 * show starts a fresh alert. The queue and the flag are read and changed under the class lock.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

// アラートダイアログ
public class WAlertRenzoku extends DeviceBridgeSubViewAbstract {

    // 起動パラメータ
    private static class DataBean {
        public String title = "";
        public String msg = "";
    };

    // キューストックの配列用クラス
    static class WBeanQueue {
        /**
         * The array has one spare slot, because the queue counts as full when tail is one step
         * behind head; at most SIZE (50) entries fit.
         */
        final int SIZE = 50;
        private DataBean[] data = new DataBean[SIZE+1];
        private int head, tail;

        WBeanQueue() {
            head = 0;
            tail = 0;
        }
        boolean enqueue(DataBean in) {
            // For example, with head 0 and tail 50, (50+1)%51 is 0, so a 51st entry is refused:
            // false is returned and nothing is stored.
            if ((tail + 1) % data.length == head) { return false; }
            data[tail++] = in;
            tail %= data.length;
            return true;
        }

        DataBean dequeue() {
            DataBean out = null;
            if (tail != head) {
                // Returns null when head equals tail; otherwise it takes the oldest entry and
                // wraps head at the array length.
                out = data[head++];
                head %= data.length;
            }
            return out;
        }
        boolean isEmpty() {
            return tail == head;
        }

    };

    /**
     * True from the moment a dialog is scheduled until _endUI finds the queue empty; while it is
     * true, show only enqueues.
     */
    static private boolean _isAlertNow = false;
    /**
     * Created by the first call to show.
     */
    static private WBeanQueue _s_Queue = null;

    ///////////////////////////////////////////////////////////////////////////
    //メソッド
    ///////////////////////////////////////////////////////////////////////////
    public WAlertRenzoku() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java アラートダイアログ表示
    public static synchronized int show( final String title, final String msg )
    {
        final DataBean bean = new DataBean();
        bean.title = title;
        bean.msg = msg;

        if( _s_Queue == null ) {
            _s_Queue = new WBeanQueue();
            _isAlertNow = false;
        }
        LogD("enqueue title:" + title + " msg:" + msg);
        // When no alert is up, this call also schedules the dialog; otherwise the message waits in
        // the queue for _endUI to pick it up.
        if( _isAlertNow == false ) {
            _s_Queue.enqueue(bean);
            _isAlertNow = true;

            DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WAlertRenzoku dlg = new WAlertRenzoku();
                    dlg.startUI();
                }
            });
        } else {
            _s_Queue.enqueue(bean);
        }
        return 0;   //正常終了
    }

    ///////////////////////////////////////////////////////////////////////////
    // 呼び出しにより起動するメソッドを列記
    ///////////////////////////////////////////////////////////////////////////
    // メッセージポップアップ
    public void startUI() {
        DataBean bean;
        // The entry is taken under the same lock that show holds, so an enqueue on another thread
        // cannot interleave with the head and tail updates.
        synchronized( WAlertRenzoku.class ) {
            if( _s_Queue.isEmpty() == true ) {
                return;
            }
            bean = _s_Queue.dequeue();
        }
        LogD("dequeue title:" + bean.title + " msg:" + bean.msg);

        AlertDialog dialog = new AlertDialog.Builder(_activity)
                .setTitle(bean.title)
                .setMessage(bean.msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _endUI();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Back dismisses through cancel, and OK through the button; each path calls _endUI, so the
        // queue keeps moving either way.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _endUI();
            }
        });
        dialog.show();
    }

    // ビューを消す
    protected void _endUI() {
        synchronized( WAlertRenzoku.class ) {
            // Cleared first, so that if the queue is empty the next show() starts a new dialog
            // itself. show() holds the same lock, so no message is queued in between.
            _isAlertNow = false;

            if( _s_Queue.isEmpty() == true ) {
                return;
            }
            // 次のメッセージが存在するなら続けて表示する
            _isAlertNow = true;
        }
        // A new instance for the next message is posted to the UI thread rather than shown from
        // inside this dialog callback.
        _activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                WAlertRenzoku dlg = new WAlertRenzoku();
                dlg.startUI();
            }
        });
    }
}
