/*
 * Hosts the game's Cocos2d-x native engine in a DeviceBridgeActivity and sets up Google Play
 * purchasing. The static block loads the native library before any instance exists. onCreate then
 * reads the isDebug string resource to set debug logging and the purchase manager's consume flag,
 * starts purchase setup with the key from getPublickKey, and asks for an asynchronous security
 * provider update. Exit runs from the confirm button of showExitAlert into appexit, which closes a
 * showing dialog, calls the native AppBridge.appexit and then kills the process; onDestroy closes
 * a showing dialog the same way.
 */
package com.prirolia.waochi.wbits;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.gms.security.ProviderInstaller;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.purchase.google.GooglePlayPurchaseManager;
import com.prirolia.waochi.wccsupport.AppBridge;

import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class wbits extends DeviceBridgeActivity{

    public static final boolean DEBUG_KANRI_YES_COSUME_FLAG = true;
    //グーグルコンソールにて用意された認証鍵
    public static final String PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    //テスト用Purchaseに使う文字列
    public static final String SKU_DEBUG = "android.test.purchased";
    public static final String SKU_PACK01 = "com.prirolia.waochi.wbits.pack01";

    private AlertDialog _alertDialog = null;

    static {
        // If the library is not on the normal search path, the fallback loads it by absolute path
        // under the app's data directory; an error from that second load is not caught here.
        try {
            System.loadLibrary("cocos2dcpp");
        } catch (UnsatisfiedLinkError e) {
            LogD("見つからないのでファイルパスを指定して読込む");
            System.load("/data/data/com.prirolia.waochi.wbits/lib/libcocos2dcpp.so");
        }
    }

    /**
     * Returns true only when the isDebug resource is exactly "1"; any other text, such as "true"
     * or "0", gives false, and onCreate passes the result to the purchase manager.
     */
    protected boolean getDebugKanriYesConsumeFlag()
    {
        boolean res = false;

        if(getString(R.string.isDebug).equals("1"))
            res = true;

        return res;
    }

    //管理Yes の消費型アイテム
    protected String[] getSkuArrayKanriYes()
    {
        String SKU_PACK01 = "com.prirolia.waochi.wbits.pack01";

        // A new one-element array is built on every call, so a caller that changes the returned
        // array does not affect later calls.
        final String[] SKU_ARRAY_KANRI_YES = new String[]{
                SKU_PACK01
        };

        return SKU_ARRAY_KANRI_YES;
    }

    //管理No のアイテム。売り出されない場合には空っぽにする。
    protected String[] getSkuArrayKanriNo()
    {
        final String[] SKU_ARRAY_KANRI_NO = new String[]{
        };
        return SKU_ARRAY_KANRI_NO;
    }


    /**
     * Google Play services updates the platform security provider in the background; both listener
     * callbacks are empty, so neither outcome changes what the app does, and onCreate does not
     * wait for either.
     */
    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(
                this,
                new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        // Provider is up-to-date, app can make secure network calls.
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent intent) {
                        // Failure is ignored
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppBridge.LogD reads this same flag through DeviceBridgeActivity.DEBUG_LOG, so debug
        // logging in both classes follows the isDebug resource.
        DEBUG_LOG = getString(R.string.isDebug).equals("1");

        //管理Yes の消費型アイテムリスト
        String[] skuArrayKanriYes = getSkuArrayKanriYes();
        // Adding to a HashSet keeps one entry per SKU, so an ID listed twice is stored once.
        HashSet<String> skuSetKanriYes = new HashSet<String>();
        for(int i = 0; i < skuArrayKanriYes.length ; i++) {
            skuSetKanriYes.add(skuArrayKanriYes[i]);
        }

        //DEBUG
        LogD("起動時傾きを設定保存:" + DeviceBridge.getNaturalOrientation());

        //課金マネージャを生成してセットアップする。
        _purchasemanager = new GooglePlayPurchaseManager();
        // The key comes from getPublickKey rather than the constant directly, so a subclass that
        // overrides it supplies its own key here.
        _purchasemanager.startSetup(this, getPublickKey(),null,null, getDebugKanriYesConsumeFlag());

        //Googleアナリティクスの利用有無フラグ
        GOOGLE_ANALYTICS_ENABLED = false;

        // Returns at once; the install result arrives later on the listener.
        upgradeSecurityProvider();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The config asks for 5, 6 and 5 bits of red, green and blue, no alpha, a 16-bit depth
        // buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // wbits should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every key event goes to the parent class unchanged.
        return super.dispatchKeyEvent(event);

    }

    //DeviceBridgeActivityのオーバライド關数
    //戻るボタン押下時のアプリケーション終了の時に、ダイアログを表示する場合
    @Override
    public void showExitAlert() {
        //ダイアログの生成
        _alertDialog = new AlertDialog.Builder(_activity).
                                setTitle("アプリ終了").
                                setMessage("このアプリケーションを終了しますか").
                                setPositiveButton("終了する",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                // appexit ends the process, so nothing after this
                                                // call in the dialog flow runs.
                                                appexit();
                                            }
                                        }).
                                setNegativeButton("キャンセル",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Clearing the reference lets appexit and onDestroy
                                                // skip the dismiss step; the button itself closes
                                                // the dialog.
                                                _alertDialog = null;
                                                return;
                                            }
                                        }).
                                create();
                    // _alertDialog holds only the latest dialog built here, and that is the one
                    // appexit and onDestroy dismiss.
                    _alertDialog.show();
    }

    //ＡＰＰの終了処理
    @Override
    protected void appexit() {

        //AlertDialogがある場合は閉じる
        if (_alertDialog != null) {
            // Only a dialog that is still showing is dismissed and cleared; one that is not
            // showing keeps its reference.
            if (_alertDialog.isShowing()) {
                LogD("appexit():_alertDialog.dismiss()");
                _alertDialog.dismiss();
                _alertDialog = null;
            }
        }


        //各種プラグイン終了処理
        AppBridge.appexit();


        //終了処理完了後、アプリを強制終了
        //アプリ終了時に真っ黒画面になってアプリ自体が残ってしまう現象への対処
        LogD("真っ黒け対応のために強制終了");
        // Runs after the dialog is closed and the native plugins are shut down, so those steps
        // finish first; onDestroy is not reached on this path.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy(){
        //ダイアログクローズ
        if (_alertDialog != null) {
            // Dismissing before super.onDestroy keeps the dialog from outliving the activity's
            // window.
            if (_alertDialog.isShowing()) {
                LogD("onDestroy():_alertDialog.dismiss()");
                _alertDialog.dismiss();
                _alertDialog = null;
            }
        }

        super.onDestroy();
    }

    /**
     * onCreate passes this value to startSetup; overriding it is the way to change the key without
     * touching onCreate.
     */
    protected String getPublickKey()
    {
        //グーグルコンソールにて用意された認証鍵の設定
        return PUBLIC_KEY;
    }

}
