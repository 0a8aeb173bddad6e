/*
 * Serves as the game's Android activity, built on Cocos2dxActivity, and exposes itself, its
 * content root FrameLayout, the device model and an optional Google Analytics tracker through
 * static fields and getters, so other code can reach them without holding a reference. onCreate
 * must run first: it sets the shared instance, reads the debug flag and the model, and finds the
 * root layout. Pause and resume are forwarded to NoiseManager, and resume, results and destroy
 * also reach the purchase manager, which must be assigned before the activity resumes. Activity
 * results go to a one-shot IntentCallback registered by startIntent when one is pending, and
 * otherwise to the purchase manager. The back key shows an exit confirmation instead of closing.
 */
package com.prirolia.waochi.lib.devicebridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.prirolia.waochi.R;
import com.prirolia.waochi.lib.devicebridge.sound.NoiseManager;
import com.prirolia.waochi.lib.purchase.PurchaseManagerInterface;

import gree.webview.Cocos2dxWebView;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DeviceBridgeActivity extends Cocos2dxActivity{
    /**
     * Set at the start of onCreate and never cleared here; getActivity and getPurchaseManager read
     * through it, so they see nothing before the first onCreate.
     */
    protected static DeviceBridgeActivity _activity;
    protected static FrameLayout _baseLayout;
    /**
     * At most one indicator exists at a time, because viewIndicator dismisses any previous one
     * before replacing it.
     */
    protected static ProgressDialog _progressDialog;
    protected static String _model;
    public static boolean DEBUG_LOG = false;
    protected Intent _intent;
    /**
     * True from startIntent until the next onActivityResult; while true, every activity result
     * goes to _intentTarget instead of the purchase manager.
     */
    protected boolean _isIntentNow = false;
    protected IntentCallback _intentTarget;
    /**
     * Not created here; it must be assigned before onResume, onActivityResult and onDestroy, which
     * all call it without a null check.
     */
    public PurchaseManagerInterface _purchasemanager;

//Google Analytics Config
    public static boolean GOOGLE_ANALYTICS_ENABLED = false;
    public static boolean GOOGLE_ANALYTICS_AUTO_ACTIVITY_TRACKING = true;
    public static boolean GOOGLE_ANALYTICS_AUTO_EXCEPTION_TRACKING = true;
    /**
     * The analytics settings are read only in onStart, so a change takes effect at the next start.
     */
    public static String GOOGLE_ANALYTICS_TRACKINGID = "";
    public static int GOOGLE_ANALYTICS_LOGLEVEL = 0;
    /**
     * Non-null only between onStart and onStop, and only while GOOGLE_ANALYTICS_ENABLED is true.
     */
    protected static Tracker _tracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so getActivity already returns this instance during the
        // superclass's setup.
        _activity = this;
        super.onCreate(savedInstanceState);

        // Any other value of the isDebug resource leaves DEBUG_LOG unchanged.
        if(getString(R.string.isDebug).equals("1")){
            DEBUG_LOG = true;
        }

        // Scans Build's declared fields for the one named MODEL and reads it as a static field; if
        // it is absent or unreadable, _model keeps its earlier value, null on first launch.
        Field[] fields = Build.class.getDeclaredFields();
        String name;
        for(Field field: fields){
            field.setAccessible(true);
            name = field.getName();
            if(name.equals("MODEL")){
                try {
                    _model = (String) field.get(null);
                    LogD("MODEL:"+_model);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Temporary view used only to find the content root layout
        View cocosview = new View(this);

        // After addContentView the view's parent is the content root; the cast assumes it is a
        // FrameLayout, and removing the view leaves that layout as it was.
        this.addContentView(cocosview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        _baseLayout = (FrameLayout)cocosview.getParent();
        _baseLayout.removeView(cocosview);

        // Clears any pending-intent state so a fresh activity routes results to the purchase
        // manager.
        _intent = null;
        _isIntentNow = false;
        _intentTarget = null;
        Cocos2dxWebView.setContext(this);
    }

    @Override
    public void onStart(){
        super.onStart();

        // A new tracker is built on every start from the current config fields, and onStop drops
        // it again.
        if(GOOGLE_ANALYTICS_ENABLED){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
            analytics.getLogger().setLogLevel(GOOGLE_ANALYTICS_LOGLEVEL);

            _tracker = analytics.newTracker(GOOGLE_ANALYTICS_TRACKINGID);
            _tracker.enableAutoActivityTracking(GOOGLE_ANALYTICS_AUTO_ACTIVITY_TRACKING);
            _tracker.enableExceptionReporting(GOOGLE_ANALYTICS_AUTO_EXCEPTION_TRACKING);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(GOOGLE_ANALYTICS_ENABLED){
            _tracker = null;
        }
    }

    public void viewIndicator(){
        viewIndicator("","");
    }

    /**
     * Replaces any visible indicator; the user cannot cancel it, so callers must pair it with
     * hideIndicator.
     */
    public void viewIndicator(String title, String message){

        if(_progressDialog != null){
            _progressDialog.dismiss();
            _progressDialog = null;
        }

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setCancelable(false);
        _progressDialog.setTitle(title);
        _progressDialog.setMessage(message);
        _progressDialog.setIndeterminate(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.show();

    }

    /**
     * Does nothing when no indicator is shown.
     */
    public void hideIndicator(){

        if(_progressDialog != null){
            _progressDialog.dismiss();
            _progressDialog = null;
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        NoiseManager.sharedEngine();
        NoiseManager.recordPause(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        NoiseManager.sharedEngine();
        NoiseManager.recordPause(false);

        _purchasemanager.initiateGetUserIdRequest();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogD("dispatchKeyEvent KeyCode:"+event.getKeyCode());
        // Neither half of a back press reaches super, so the default back handling that finishes
        // the activity does not run; the dialog opens on release, not on press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showExitAlert();//終了確認ダイアログの表示
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    public String getClientVersion(){
        String version = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Built on the shared _activity; the positive button calls appexit and the negative button
     * only closes the dialog.
     */
    protected void showExitAlert() {
        new AlertDialog.Builder(_activity)
                .setTitle("アプリ終了")
                .setMessage("このアプリケーションを終了しますか")
                .setPositiveButton("終了する", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        appexit();
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Empty here, so confirming the exit dialog has no further effect unless a subclass overrides
     * this.
     */
    protected void appexit(){

    }

    /**
     * Only one intent can be pending: a second call before the result arrives replaces the stored
     * target. resultcode is passed to startActivityForResult as the request code.
     */
    public void startIntent(IntentCallback target,Intent intent, int resultcode){
        _intent = intent;
        _isIntentNow = true;
        _intentTarget = target;
        _activity.startActivityForResult(intent, resultcode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogD("onActivityResult("+requestCode+","+resultCode+","+intent);

        // While an intent from startIntent is pending, the result goes to its callback whatever
        // the request code; otherwise the purchase manager sees it first, and super handles it
        // only when that returns false.
        if(_isIntentNow){
            super.onActivityResult(requestCode, resultCode, intent);
            _intent = null;
            _isIntentNow = false;
            _intentTarget.onActivityResultCallback(requestCode, resultCode, intent);
            _intentTarget = null;
        }else{
            if(_purchasemanager.handleActivityResult(requestCode, resultCode, intent)== false){
                super.onActivityResult(requestCode, resultCode, intent);
            }else{
                LogD("onActivityResult handled by IABUtil.");
            }
        }

    }



    public static DeviceBridgeActivity getActivity(){
        return _activity;
    }

    public static Tracker getTracker(){
        return _tracker;
    }

    public static FrameLayout getLayout(){
        return _baseLayout;
    }

    public String getModel(){
        return _model;
    }

    /**
     * Writes to logcat only when DEBUG_LOG is true.
     */
    protected static void LogD(String str){
        if(DEBUG_LOG == false)return;
        Log.d("AndroidJavaLog", str);
    }

    /**
     * Reads through the static instance, so it needs onCreate to have run.
     */
    public static PurchaseManagerInterface getPurchaseManager() {
        return _activity._purchasemanager;
    }

    @Override
    public void onDestroy(){
        // Releases the purchase manager before the superclass tears down the activity.
        _purchasemanager.onDestroy();
        super.onDestroy();
    }
}
