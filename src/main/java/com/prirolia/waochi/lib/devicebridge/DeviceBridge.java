/*
 * Static entry points that give callers access to Android device services: input forms, dialogs,
 * toasts, a busy indicator, intents, audio length, vibration, media scanning, device and app info,
 * file handling, image resizing, HTTP downloads and analytics. Most methods reach the running app
 * through DeviceBridgeActivity.getActivity(), and those that change the UI post their work with
 * runOnUiThread. The native methods are the other direction: setting stores, directory paths and
 * result callbacks whose bodies come from a loaded native library, so calling one before that
 * library is loaded throws UnsatisfiedLinkError. The only mutable state here is the cached natural
 * orientation.
 */
package com.prirolia.waochi.lib.devicebridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.prirolia.waochi.lib.devicebridge.http.HttpMultipartRequest;
import com.prirolia.waochi.lib.devicebridge.http.HttpRequest;
import com.prirolia.waochi.lib.devicebridge.input.InputDateYmd;
import com.prirolia.waochi.lib.devicebridge.input.InputText;
import com.prirolia.waochi.lib.devicebridge.ui.Browser;
import com.prirolia.waochi.lib.devicebridge.ui.Mail;
import com.prirolia.waochi.lib.devicebridge.ui.MediaFolder;
import com.prirolia.waochi.lib.devicebridge.ui.Movie;
import com.prirolia.waochi.lib.devicebridge.ui.WAlertDialog;
import com.prirolia.waochi.lib.devicebridge.ui.WAlertRenzoku;
import com.prirolia.waochi.lib.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceBridge {
	/**
	 * Logs only when DeviceBridgeActivity.DEBUG_LOG is true, always under the tag
	 * "AndroidJavaLog", so every trace in this class can be switched off with that one flag.
	 */
	private static void LogD(String message) {
		if(DeviceBridgeActivity.DEBUG_LOG){
		    Log.d("AndroidJavaLog", message);
		}
	}

	//-------------------------------------------------------------------------------------------
	// 補助ツール
	//-------------------------------------------------------------------------------------------

	// 1行のテキスト入力フォーム
	public static int viewInputFormText(
		int id,
	    String titleStr,
		String initialValueStr,
		int returnKey
	) {
		return InputText.show(id, titleStr, initialValueStr, returnKey);
	}

	// 年月日入力デートピッカー
	public static int viewInputFormDateYmd(
		int id,
		String titleStr,
		String initialValueStr,
		String infoStr
	) {
		return InputDateYmd.show(id, titleStr, initialValueStr, infoStr);
	}

	// Webブラウザ表示
	public static int viewInnerWebView(String urlStr) {
		return Browser.show(urlStr);
	}

	// Movie表示
	public static  int viewInnerMovieView(String moviePath) {
		return Movie.show(moviePath);
	}

	// iOS Mail表示
	public static int viewInnerMailView(
			String subjectStr,
			String bodyStr,
			String toStr,
			String path
	) {
		return Mail.show(toStr, subjectStr, bodyStr, path);
	}

	// メディアファイル表示
	public static int viewMediaFolder() {
		return MediaFolder.show();
	}

	// メッセージ表示
	public static void showMessage(String msgStr) {
		// Posting through runOnUiThread lets this be called from any thread; the Toast is built
		// and shown on the UI thread.
		DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DeviceBridgeActivity.getActivity(), msgStr, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ダイアログ表示
	public static int showDialogWithTitle(
			String titleStr,
			String messageStr,
			String button1Str,
			String button2Str,
			String button3Str
	) {
		return WAlertDialog.show(titleStr, messageStr, button1Str, button2Str, button3Str);
	}
	/**
	 * Declared native, so the body comes from the native library; the int passes on which dialog
	 * button was chosen.
	 */
	public static native void showDialogWithTitleCallback(int selectedButton);

	// 連続入力用ダイアログ
	public static int showDialogRenzoku(
			String titleStr,
			String buttonJsonStr
	) {
		return WAlertRenzoku.show(titleStr, buttonJsonStr);
	}

	// インジケータ表示
	public static void enableIndicator() {
		// Posted to the UI thread so the indicator's view is changed there; the call returns
		// before the indicator is actually shown.
		DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceBridgeActivity.getActivity().viewIndicator();
			}
		});
	}

	// インジケータ非表示
	public static void disableIndicator() {
		DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceBridgeActivity.getActivity().hideIndicator();
			}
		});
	}


	//-------------------------------------------------------------------------------------------
	// URLオープン
	//-------------------------------------------------------------------------------------------

	// URLオープン
	public static void openURL(String urlStr) {
		// The intent carries no explicit target, so the system picks an app that can VIEW this
		// URI; any scheme Uri.parse accepts is passed on unchanged.
		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		DeviceBridgeActivity.getActivity().startActivity(intent);
	}

	// URIオープン
	public static boolean openURI(String appStr, String packageStr, final String valueStrF, final boolean stackcleanF) {
		// Only the package's presence is checked here, and appStr plays no part in that check. The
		// method returns true as soon as the launch is posted to the UI thread, before the other
		// activity has started.
		if(canOpenURI(appStr, packageStr)){
    	    DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
    	        @Override
    	        public void run() {
        	        Intent intent = new Intent(Intent.ACTION_VIEW);
        	        // With stackcleanF set, CLEAR_TOP together with NO_HISTORY keeps the launched
        	        // activity from staying in the back stack.
        	        if(stackcleanF){
                		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                			Intent.FLAG_ACTIVITY_NO_HISTORY);
        	        }
        	        // The value reaches the target activity as the string extra "param", the one
        	        // key used here.
        	        intent.putExtra("param", valueStrF);
        	        // The class name is packageStr with appStr appended directly, so appStr must
        	        // supply the separator; for example package "com.example.app" and app ".Main"
        	        // give class "com.example.app.Main".
        	        intent.setClassName(packageStr, packageStr + appStr);
        	        DeviceBridgeActivity.getActivity().startActivity(intent);
    	        }
    	    });
			return true;
		}
    	return false;
	}
	
	// URIが実行可能か確認
	public static boolean canOpenURI(String appStr, String packageStr) {
		PackageManager pm = DeviceBridgeActivity.getActivity().getPackageManager();
		boolean find = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed
			// (or cannot be seen), so reaching the next line means it was found.
			pm.getApplicationInfo(packageStr, 0);
			find = true;
			LogD("canOpenURI" + packageStr + " is found");
		} catch (PackageManager.NameNotFoundException e) {
			LogD("canOpenURI" + packageStr + " is not found");
		}
		return find;
	}

	//-------------------------------------------------------------------------------------------
	// アプリ設定値の保存
	//-------------------------------------------------------------------------------------------
    public static native void userDefaultsSetStringForKey(String key, String text);
    /**
     * Declared native: the key/value pair is handed to the native side, which does the storing.
     */
    public static native void userDefaultsSetIntegerForKey(String key, int value);
    public static native void userDefaultsSetBoolForKey(String key, boolean value);

	//-------------------------------------------------------------------------------------------
	// オーディオ
	//-------------------------------------------------------------------------------------------

	// サウンドファイルの再生時間を取得
	public static int getSoundTime(String soundFile) {
		// A fresh MediaPlayer is made on each call and released in the finally block, so no player
		// outlives the call, whether it succeeds or fails.
		MediaPlayer mp = new MediaPlayer();

		// -1 is the result whenever one of the caught exceptions stops the steps below before the
		// duration is read; otherwise it is in milliseconds, as MediaPlayer.getDuration reports
		// it.
		int duration = -1;

		try {
			// A leading "/" marks an absolute file path; any other name is opened as an entry in
			// the app's assets, for example "se/click.ogg".
			if (soundFile.substring(0, 1).equals("/")) {
				mp.setDataSource(soundFile);
			} else {
				AssetFileDescriptor afd = DeviceBridgeActivity.getActivity().getAssets().openFd(soundFile);
				// An asset may sit inside the packed APK file, so the descriptor's start offset
				// and length must be passed to select just that entry's bytes.
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Once setDataSource has the descriptor range, the asset descriptor can be closed
				// before prepare().
				afd.close();
			}
			// prepare() runs synchronously here, so it blocks until the media's header has been
			// read and the duration is known.
			mp.prepare();
			duration = mp.getDuration();
			mp.stop();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			LogD("error 1 DeviceBridge::getSoundTime " + soundFile);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			LogD("error 2 DeviceBridge::getSoundTime " + soundFile);
		} catch (IOException e) {
			e.printStackTrace();
			LogD("error 3 DeviceBridge::getSoundTime " + soundFile);
		} finally {
			mp.release();
		}

		return duration;
	}

	// 短い時間のバイブ
	public static int shortVibrate() {
    	LogD("shortVibrate!");
        Vibrator vibrator = (Vibrator)DeviceBridgeActivity.getActivity().
        		getSystemService(Context.VIBRATOR_SERVICE);
        // Cancelling first makes a new call restart a full 500 ms vibration rather than add to one
        // still running.
        vibrator.cancel();
        vibrator.vibrate(500);
        return 0;
    }

	//---------------------------------------------------------------------------------------------------------------
	// MediaScanner call
	//---------------------------------------------------------------------------------------------------------------
	public static int callMediaScan(String path, String mime){
    	final File file = new File(path);
        // Only an existing regular file is scanned; directories and missing paths are logged and
        // skipped, and 0 is returned in both cases, so the result does not tell them apart.
        if (!file.isFile()) {
        	LogD("callMediaScan file.isFile() failed path:" + path);
            return 0;
        }
    	LogD("callMediaScan start path:" + path);

    	// The scan runs asynchronously; this method returns before it ends, and completion is only
    	// logged in the listener.
    	MediaScannerConnection.scanFile(DeviceBridgeActivity.getActivity(), new String[] { file.getPath() },
    			new String[] { mime },
    	        new OnScanCompletedListener() {

    	            public void onScanCompleted(String path, Uri uri) {
    	            	LogD("callMediaScan OnScanCompletedListener completed:" + path);
    	        }
    	});
    	return 0;
	}

    // ----------------------
	// バーション名を取得
	//-----------------------
	public static String getVersionName() {
	    // An empty string is returned if the package lookup fails.
	    String versionName="";
	    try {
	        String pkgName = DeviceBridgeActivity.getActivity().getPackageName();
	        PackageInfo packageInfo = DeviceBridgeActivity.getActivity().getPackageManager()
	            .getPackageInfo(pkgName, PackageManager.GET_META_DATA);
	        versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        versionName = "";
	    }
	    return versionName;
	}

    // ----------------------
	// UUID生成
	//-----------------------
	public static String getUUID() {
		// Random (type 4) UUID in the standard 36-character hyphenated text form.
		return UUID.randomUUID().toString();
	}

    //-------------------------------
	// OSのバージョン番号($systemVersion)
    // 例: Android 1.6		: 1.6
    // 例: Android 4.0		: 4.0.1	
    // 例: Android 5.0		: 5.0
    // 例: Android 5.1   : 5.1
    //------------------------------
    public static String getOSVer(){
		return Build.VERSION.RELEASE;
	}
	
    // デバイス名
    // 例: GT-I9000	: GT-I9000
    // 例:  IS01		: IS01
    public static String getDeviceName(){
		// The model string comes from the activity's getModel() method, not from Build directly.
		return DeviceBridgeActivity.getActivity().getModel();
    }

    // プラットフォーム名($platform)
    public static String getPlatform() {
    	// Spaces are removed before URL encoding, so a manufacturer "A B" becomes "AB"; any other
    	// reserved character is percent-encoded, for example "&" becomes "%26".
    	String mk = Build.MANUFACTURER.replace(" ","");
		// The one-argument URLEncoder.encode uses the platform's default charset.
		return URLEncoder.encode(mk);
	}

    // パッケージ名
    public static String getAppPackageName() {
		return DeviceBridgeActivity.getActivity().getPackageName();
	}


	public static void showStatusBar() {
		DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	// Clearing FLAG_FULLSCREEN on the UI thread lets the status bar show again;
		    	// hideStatusBar sets the same flag.
		    	DeviceBridgeActivity.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	public static void hideStatusBar() {
		DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	DeviceBridgeActivity.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}



	/**
	 * Deletes depth-first, because File.delete only removes empty directories. It stops at the
	 * first child that fails, leaving the rest in place, and returns false for a path that does
	 * not exist.
	 */
	public static boolean deleteFile(File file) {
        try {
            if (!file.exists()) {
                return false;
            }
            if (file.isDirectory()) {
                // listFiles can return null (for example on an I/O error); the loop then throws
                // NullPointerException, which the catch below turns into false.
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (!deleteFile(files[i])) {
                        return false;
                    }
                }
            }
        }
        catch (NullPointerException e) {
            return false; // 削除を諦める
        }
        return file.delete();
    }

	/**
	* 文字列が正規表現にマッチするかチェックする
	* regex 正規表現
	* target チェックする文字列
	* return true : match false : not match
	*/
	public static boolean regexCheck( String regex, String target ){
		// The pattern is compiled on each call, and an invalid regex throws PatternSyntaxException
		// to the caller.
		Pattern pattern = Pattern.compile( regex );
		Matcher matcher = pattern.matcher( target );
		// matches() requires the whole target to match, so regex "a+" accepts "aaa" but rejects
		// "aab".
		if( matcher.matches() ) {
			return true;
		}
     	return false;
	}

	/**
	* 画像リサイズ
	* 指定の大きさ(twidth * theight)に収まるよう縮小し中央に配置する
	*/
	public static boolean imageResize(String anFilepath,String saveFilepath,int twidth,int theight)
	{
		boolean ret = true;

		// decodeFile returns null for a missing or undecodable file, which ends the method with
		// false before anything is written.
		Bitmap src = BitmapFactory.decodeFile(anFilepath);
		if( src == null ){
			return false;
		}

		int ofsx;
		int ofsy;
		float iw = src.getWidth();
		float ih = src.getHeight();
		float w;
		float h;
		float s;
		float r1;
		float r2;

		// The smaller of the two ratios is used so the whole image fits in the target. Example: a
		// 400x200 source into 100x100 gives r1=0.25 and r2=0.5, so s=0.25, w=100, h=50, ofsx=0 and
		// ofsy=(100-50)/2=25.
		r1 = twidth/iw;
		r2 = theight/ih;
		if( r1 > r2 ){
			s = r2;
			w = (s * iw);
			h = (s * ih);
			ofsx = (int)((twidth - w)/2);
			ofsy = 0;
		}else{
			s = r1;
			w = (s * iw);
			h = (s * ih);
			ofsx = 0;
			ofsy = (int)((theight - h)/2);
		}

		LogD("size imgw:"+Float.toString(iw)+" imgh:"+Float.toString(ih)+" ofsx:"+Integer.toString(ofsx)+" ofsy:"+Integer.toString(ofsy)+" w:"+Float.toString(w)+" h:"+Float.toString(h)+" twidth:"+Integer.toString(twidth)+" theight:"+Integer.toString(theight)+" scale:"+Float.toString(s));

		Matrix m = new Matrix();
		m.postScale(s, s, ofsx, ofsy);
		// This creates the scaled copy of the whole source; its placement inside the target comes
		// from the drawBitmap offsets below.
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0,(int)iw,(int)ih, m, true);

		// The output is always exactly twidth x theight; the margins left on either side of the
		// centred image keep the new bitmap's initial pixels.
		Bitmap canvasBitmap = Bitmap.createBitmap(twidth,theight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawBitmap(bmp, ofsx,ofsy, null);
		canvas.save();


		Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;

		// The format follows the source path's extension: only "png" or "PNG" gives PNG, and any
		// other case, such as "Png", gives JPEG. With no "." in the path, lastIndexOf gives -1, so
		// the whole path is compared.
		String ext = anFilepath.substring(anFilepath.lastIndexOf(".") + 1);

		LogD("ext:"+ext);
		if( ext.equals("png") || ext.equals("PNG") ){
			LogD("format png");
			cf = Bitmap.CompressFormat.PNG;
		}else{
			LogD("format jpg");
			cf = Bitmap.CompressFormat.JPEG;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality; PNG is lossless and ignores it.
		canvasBitmap.compress(cf, 100, bos);

		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try {
			byte[] buffer = bos.toByteArray();
			bos.flush();
			bos.close();

			// The compressed bytes are copied to the file in 4096-byte chunks through buffered
			// streams.
			bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(buffer), 4096);
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(saveFilepath)));

			byte[] buf = new byte[4096];
			int bytesSaved;

			while ((bytesSaved = bufferedInputStream.read(buf)) != -1) {
				bufferedOutputStream.write(buf, 0, bytesSaved);
			}
			bufferedOutputStream.flush();
			LogD("resize:"+saveFilepath);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			// Each stream is closed on its own, so a failure closing the input still lets the
			// output close; a close failure also makes the result false.
			if (bufferedInputStream != null) try {
				bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
            if (bufferedOutputStream != null) try {
            	bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
		}

		return ret;

	}


	public static int mbStrLen(String str) {
	    // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
	    // 2.
	    return str.length();
	}

	public static String mbSubStr(String str,int start,int len) {
	    // len is a count, not an end index: ("abcdef", 1, 3) returns "bcd". Out-of-range values
	    // throw StringIndexOutOfBoundsException.
	    return str.substring(start, start+len);
	}


    public static String getFilesDir() {
    	String ret;
    	// While the purchase manager reports a current user, files go in a per-user subfolder of
    	// the app's internal files directory, created on each call; with no user the base
    	// directory is returned.
    	String userId= DeviceBridgeActivity.getPurchaseManager().getCurrentUserId();
    	ret=DeviceBridgeActivity.getActivity().getFilesDir().getPath();

    	if(userId!=null){
    	    ret+="/"+userId;
    	    mkdir(ret);
    	}

    	return ret;
    }


    public static String getExternalFilesDir() {
		File dir = DeviceBridgeActivity.getActivity().getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available, and that null is
		// passed straight to the caller.
		return dir == null ? null : dir.getPath();
    }


    public static boolean isFileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    public static boolean deleteDirectoryOrFile(String path) {
    	LogD("deleteDirectory path:"+path);
        File f = new File(path);
        return deleteFile(f);
    }

	public static String downloadURLGet(String urlStrF,String savefilepath)
	{
		String ret;

		// The response is written to savefilepath by HttpRequest.
		HttpRequest r = new HttpRequest(urlStrF,savefilepath);
		r.setMethod("GET");
		if( r.send() == true ){
			// The result is one colon-separated string
			// "flag:responseCode:mimeType:charencode:contentLength", where flag is 1 when send()
			// returned true and 0 otherwise, for example "1:200:text/html:" followed by the two
			// numbers.
			ret = "1:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}else{
			ret = "0:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}

		return ret;
	}

	public static String downloadURLPost(String urlStrF,String postDataF,String savefilepath)
	{
		String ret;

		HttpRequest r = new HttpRequest(urlStrF,savefilepath);
		r.setMethod("POST");
		// The body is given as one string.
		r.setPostData(postDataF);
		if( r.send() == true ){
			ret = "1:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}else{
			ret = "0:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}

		return ret;
	}

    // POST 任意のパラメータを追加（ファイルのバイナリデータもPOSTできるように）
	public static String downloadURLWithFile(String urlStrF,String postDataF,String postFileDataF,String savefilepath)
	{
		String ret;

		List<NameValuePair> _postData = new ArrayList<NameValuePair>();
		
		int i;

		// postDataF has the form "name=value&name=value", for example "a=1&b=2" gives the pairs
		// (a,1) and (b,2). Each part must hold a value after "=", because varray[1] is read;
		// anything after a second "=" is dropped. An empty string adds no pairs.
		if( !postDataF.equals("") ){
			String[] sarray = postDataF.split("&");
	        for(i=0;i<sarray.length;i++){
        		String[] varray = sarray[i].split("=");
				NameValuePair pair = new BasicNameValuePair(varray[0], varray[1]);
				LogD("downloadURLWithFile postdata name:"+varray[0]+" var:"+varray[1]);
				_postData.add(pair);
	        }
		}

		List<NameValuePair> _postFiles = new ArrayList<NameValuePair>();
		
		// Same "name=value&..." format as the fields above, applied to the file part list that
		// HttpMultipartRequest receives.
		if( !postFileDataF.equals("") ){
			String[] sarray = postFileDataF.split("&");
	        for(i=0;i<sarray.length;i++){
        		String[] varray = sarray[i].split("=");
				NameValuePair pair = new BasicNameValuePair(varray[0], varray[1]);
				LogD("downloadURLWithFile postfiles name:"+varray[0]+" var:"+varray[1]);
				_postFiles.add(pair);
	        }
		}

		HttpMultipartRequest r = new HttpMultipartRequest(urlStrF,savefilepath,_postData,_postFiles);
		if( r.send() == true ){
			// Same colon-separated result format as downloadURLGet.
			ret = "1:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}else{
			ret = "0:"+Integer.toString(r.getResponseCode())+":"+r.getMimeType()+":"+Integer.toString(r.getCharencode())+":"+Integer.toString(r.getContentLength());
		}

		return ret;
	}


    public static void trackView(String trackerName) {
		// With no tracker, the screen view is skipped silently.
		if(DeviceBridgeActivity.getTracker()!=null){
	        DeviceBridgeActivity.getTracker().setScreenName(trackerName);
	        // The screen name is set on the tracker itself, so it also stays in effect for later
	        // hits sent through it.
	        DeviceBridgeActivity.getTracker().send(new HitBuilders.AppViewBuilder().build());
	    }
    }

    public static void trackEvent(
        String categoryStr,
        String actionStr,
        String labelStr,
        int value
    ) {
		// With no tracker, the event is skipped silently.
		if(DeviceBridgeActivity.getTracker()!=null){
	        DeviceBridgeActivity.getTracker().send(new HitBuilders.EventBuilder()
	            .setCategory(categoryStr)
	            .setAction(actionStr)
	            .setLabel(labelStr)
	            .setValue(value).build()
	        );
	    }
    }

	/**
	 * -1 means not read yet; Display.getRotation only returns 0 to 3, so after the first read the
	 * cache is never -1 again.
	 */
	private static int defrotation = -1;

	public static int getNaturalOrientation(){
		// The rotation seen on the first call is cached for the life of the process, so later
		// calls return it even after the device turns.
		if(defrotation==-1){
			Display display = ((WindowManager) DeviceBridgeActivity.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			defrotation = display.getRotation();
		}
		
		return defrotation;
	}


	public static boolean checkNetworkConnect() {
  	    ConnectivityManager connectivityManager = (ConnectivityManager)
  	        DeviceBridgeActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
  	    // A null active network means no default network at all, which is reported as not
  	    // connected.
  	    if (connectivityManager.getActiveNetworkInfo() != null) {
  	        return connectivityManager.getActiveNetworkInfo().isConnected();
  	    }
		return false;
	}

    public static boolean isExternalMediaMounted() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the only state accepted; a read-only mount (MEDIA_MOUNTED_READ_ONLY)
        // returns false.
        if ( state.equals(Environment.MEDIA_MOUNTED) ) {
            // SDカードをリード/ライトできる
            return true;
        }
        return false;
    }

	/**
	 * These path and file-name getters are native, so the values come from the native side.
	 */
	public native static String getDocumentDirectoryPath();
	public native static String getCachesDirectoryPath();
	public native static String getTemporaryDirectoryPath();
	public native static String getPreferencePanesDirectoryPath();
	public native static String getDownloadCacheFileNameWithoutExt();
	public native static String getDownloadCacheFileName();
	public native static String getDownloadCacheDirPath();

	public static String mkdir(String path) {
		return FileUtil.mkdir(path);
	}

	/**
	 * The boolean says whether the form was accepted, and id is the one given to
	 * viewInputFormText.
	 */
	public native static void viewInputFormTextCallback(
	    boolean ok,
	    int id,
	    String returnText
	);

	/**
	 * Declared native; the date is passed as separate year, month and day strings.
	 */
	public native static void viewInputFormDateYmdCallback(
        boolean ok,
		int returnValue,
		String year,
		String month,
		String day
	);

    /**
     * Declared native; these callbacks carry no data except viewMediaFolderCallback, which passes
     * a path.
     */
    public native static void viewInnerWebViewCallback();
    public native static void viewInnerMovieViewCallback();
    public native static void viewInnerMailViewCallback();
    public native static void viewMediaFolderCallback(String path);
}
