/*
 * Static entry points that native C++ code calls to run purchases and restores through the
 * activity's purchase manager, and that send each outcome back through native methods. Each
 * request goes to the manager, which replies later through a listener. Each listener callback
 * shown here posts a Runnable to the GL thread, and the matching return…Cpp method is called from
 * that Runnable. The state the callbacks read, such as the current SKU and the restore SKU set,
 * lives in the manager and not in this class.
 */
package com.prirolia.waochi.lib.purchase;

import android.util.Log;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.PurchaseListener;
import com.prirolia.waochi.lib.devicebridge.RestoreListener;

import java.util.Iterator;

public class PurchaseBridge {
    /**
     * Logs under the tag PurchaseBridge, and only while DeviceBridgeActivity.DEBUG_LOG is set.
     */
    protected static void LogD(String msg){
        if(DeviceBridgeActivity.DEBUG_LOG){
            Log.d("PurchaseBridge", msg);
        }
    }

    /**
     * Returns false while the activity has no purchase manager. Otherwise it returns the manager's
     * own flag, which the Google Play manager sets only after its owned-purchase query succeeds.
     */
    public static boolean isInitialized(){
        if( DeviceBridgeActivity.getActivity().getPurchaseManager()!=null){
            return DeviceBridgeActivity.getActivity().getPurchaseManager().isInitialized();
        }
        return false;
    }

    /**
     * Joins the manager's restore SKU set into one comma-separated string and passes it to native
     * code on the GL thread. For the set {"a","b"}, num reaches totalNum only on the last element,
     * so the result is "a,b" with no trailing comma. An empty set gives an empty string. The order
     * follows the set's iteration order.
     */
    public static void restore(){
        //GLスレッドでC++へ結果を返す
        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb =new StringBuilder();

                Iterator<String> iter = DeviceBridgeActivity.getActivity().getPurchaseManager().getRestoreSkuList().iterator();
                int totalNum=DeviceBridgeActivity.getActivity().getPurchaseManager().getRestoreSkuList().size();
                int num =0;
                while (iter.hasNext()) {
                    String _kSku = iter.next();
                    sb.append(_kSku);
                    num++;

                    //ループ終わり以外で","を入れていく
                    if (num!=totalNum) sb.append(",");
                }

                String restorekSku = sb.toString();
                LogD("restorekSku:"+restorekSku);

                //復元済みskuリストもつけて返す
                returnRestoreCompletedCpp(restorekSku);
            }
        });

    }

    //復元処理の完了後にrestore()でC++へ返す
    public static void restoreSync(){
        // The manager calls restoreCallback only after its owned-purchase query has finished.
        // restore() then reads the rebuilt set, so native code gets the fresh list and not the one
        // from before the query.
        DeviceBridgeActivity.getActivity().getPurchaseManager().restore(new RestoreListener() {
            @Override
            public void restoreCallback() {
                restore();
            }
        });
    }

    /**
     * Builds the listener passed with each payment. Codes 0 (done) and 4 (already owned) report
     * completion with the manager's current SKU, and 6 reports pending. Every other code,
     * including 1, 3 and 5 from the Google Play manager, reports an error.
     */
    protected static  PurchaseListener _getPurchaseListener () {
            return new PurchaseListener(){
                @Override
                public void purchaseCallback(int purchaseCode) {
                    switch (purchaseCode) {
                        case 0: //完了
                        case 4: //所有済みも完了扱いとする
                            // The SKU is read when the Runnable runs on the GL thread, not when
                            // the callback fires, so a payment call in between changes which SKU
                            // is reported.
                            DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    //支払い「Completed」完了を返す
                                    returnCompletedCpp(DeviceBridgeActivity.getActivity().getPurchaseManager().getCurrentSku());
                                }
                            });
                            break;
                        case 6: //保留中
                            DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    //支払い「Pending」情報を返す
                                    returnPendingCpp();
                                }
                            });
                            break;
                        default: {
                            DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    //支払い「Error」を返す
                                    returnErrorCpp();
                                }
                            });
                        }
                        break;
                    }

                }
            };
    }

    //決済処理
    public static void payment(String sku){
        // Returns before the purchase finishes. Payments started here always use the Yes mode, so
        // the Google Play manager acknowledges them rather than consuming them, and adds them to
        // its restore set.
        LogD("payment:"+sku);
        //↓非同期処理。purchaseCallbackにて処理後の応答はされる。
        DeviceBridgeActivity.getActivity().getPurchaseManager().startKakinKanriYes(sku, _getPurchaseListener());
    }


    /**
     * Implemented in native code. In this class they are called only from Runnables posted to the
     * GL thread.
     */
    public static native void returnCompletedCpp(String gSku);
    public static native void returnPendingCpp();
    public static native void returnErrorCpp();

    /**
     * Receives the comma-separated SKU string built in restore().
     */
    public static native void returnRestoreCompletedCpp(String restoreSkulist);
    public static native void returnRestoreErrorCpp();



}
