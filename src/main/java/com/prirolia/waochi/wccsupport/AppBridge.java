/*
 * Static helpers that let the native game code read and change the display of the current
 * activity, plus a native exit hook. Every method fetches the activity from
 * DeviceBridgeActivity.getActivity() on each call, so all of them depend on it returning the live
 * activity. Size reads use display.getWidth and getHeight below API 13 and getSize from 13 upward.
 * Debug output goes through LogD, gated by DeviceBridgeActivity.DEBUG_LOG, which wbits sets from
 * its isDebug resource.
 */
package com.prirolia.waochi.wccsupport;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;

/**
 * 画面の向きやサイズなど、端末の表示に関する各種メソッドを提供する
 */

public class AppBridge {

	//デバッグログ出力
	private static void LogD(String msg) {
		// The shared flag is checked on every call, so a change to DEBUG_LOG at run time takes
		// effect at once; messages use the tag AndroidJavaLog.
		if (DeviceBridgeActivity.DEBUG_LOG)
			Log.d("AndroidJavaLog", msg);
	}



    ///////////////////////////////////////////////////////////////////////
	//画面の向き変更
	//Activityの向きを変更させる
	/**
	 * 0,3:縦(portrait)
	 * 1,2,4:横(landscape)
	 * @param orient
	 * @return 常に0
	 */
	public static int changeOrientation(int orient) {
	      // A value outside 0 to 4, such as 7 or -1, matches no case, leaves the requested
	      // orientation unchanged, and still returns 0.
	      switch (orient) {
			//縦(portrait)
			case 0:
				DeviceBridgeActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			//横(landscape)
			case 1:
				DeviceBridgeActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				DeviceBridgeActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 3:
				DeviceBridgeActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 4:
				DeviceBridgeActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}

		return 0;
	}

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    //タブレットサイズ判定関数
    //タブレットかどうか判定
    public static boolean isTablet(){
        Activity activity = DeviceBridgeActivity.getActivity();
    	Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Pixels become dp by dividing by density: a 1080x1920 px portrait screen at density 3.0
        // gives 360x640 dp, which fails both size checks below.
        float scaleFactor = metrics.density;
        float widthDp;
        float heightDp;

    	// API レベルが 13 未満なら以前の処理で
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            widthDp = display.getWidth() / scaleFactor;
            heightDp = display.getHeight() / scaleFactor;

    	//レベル 13以上は新しく追加されたメソッドで
    	} else {
    		Point size = new Point();
    		display.getSize(size);
            widthDp = size.x / scaleFactor;
            heightDp = size.y / scaleFactor;
    	}
        // Sizes follow the current rotation, so the short side must be >= 600 dp and the long side
        // >= 900 dp in either orientation; a 1280x800 dp landscape screen returns true.
        if ((widthDp >= 900f && heightDp >= 600f) || (widthDp >= 600f && heightDp >= 900f))
           return true;
        else
           return false;
    }

    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    //画面サイズを「幅:高さ」の文字列で返す
    public static String getSurfaceFrameSize() {

        Activity activity = DeviceBridgeActivity.getActivity();
    	Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);


        // The returned string is built only from these raw pixel values with no density
        // conversion; the metrics values are just logged.
        int widthPx;
        int heightPx;

    	// API レベルが 13 未満なら以前の処理で
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
    		widthPx = display.getWidth() ;
            heightPx = display.getHeight() ;

    	//レベル 13以上は新しく追加されたメソッドで
    	} else {
    		Point size = new Point();
    		display.getSize(size);
    		widthPx = size.x;
            heightPx = size.y ;
    	}

		String width_str       = String.valueOf(widthPx);
		String height_str      = String.valueOf(heightPx);
		String widthPixels_str = String.valueOf(metrics.widthPixels);
		String heightPixel_str = String.valueOf(metrics.heightPixels);
		String density_str = String.valueOf(metrics.density);
		String scaledDensity_str = String.valueOf(metrics.scaledDensity);

		LogD("-----AppBridge getSurfaceFrameSize()-----");
		LogD("width:"+width_str);
		LogD("height:"+height_str);
		LogD("widthPixels:"+widthPixels_str);
		LogD("heightPixels:"+heightPixel_str);
		LogD("density:"+density_str);
		LogD("scaledDensity:"+scaledDensity_str);

    	// Width comes first, then a colon, then height, with no spaces: 1080 by 1920 gives
    	// "1080:1920".
    	return  (width_str+":"+height_str);
    }



    //端末のデフォルトディスプレイの傾きを取得する。
    public static int getDeviceNativeOrientation() {

        Activity activity = DeviceBridgeActivity.getActivity();
    	Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// Returns the display's current rotation constant, so the result depends on how the device
    	// is turned at the moment of the call.
    	return display.getOrientation();
    }



    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    //ネイティブ側の終了処理
    public native static void appexit();

}
