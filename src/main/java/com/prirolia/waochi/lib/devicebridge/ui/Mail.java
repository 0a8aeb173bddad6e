/*
 * Builds a mail intent from native arguments and opens it through a chooser. With a non-empty path
 * it sends ACTION_SEND with the address, subject, body and the file as a stream, picking a MIME
 * type from the file extension. Without a path it sends ACTION_SENDTO to a mailto URI. _s_Bean
 * holds the arguments only while show runs and is cleared before the chooser starts, so it does
 * not hold back later calls.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;

import java.io.File;

// メーラー起動
public class Mail {
    /**
     * Writes to logcat only when DeviceBridgeActivity.DEBUG_LOG is true.
     */
    protected static void LogD(String msg) {
        if( DeviceBridgeActivity.DEBUG_LOG == true ) {
            Log.d("AndroidJavaLog", msg);
        }
    }
    // 起動パラメータ
    private static class DataBean {
        public String to = "";
        public String subject = "";
        public String body = "";
        public String path = "";

        DataBean() {
        }
    };
    static private DataBean _s_Bean = null;

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java メーラー起動
    public static int show( final String to, final String subject, final String body, final String path )
    {
        // Set and cleared within one call, so this is only non-null while another show is still
        // building its intent.
        if( _s_Bean != null ) {
            return -1;
        }
        _s_Bean = new DataBean();
        _s_Bean.to = to;
        _s_Bean.subject = subject;
        _s_Bean.body = body;
        _s_Bean.path = path;

        // インテントの作成
        Intent intent = new Intent();
        // An empty path means no attachment; path must not be null, or length() throws here.
        if( _s_Bean.path.length() > 0 ) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{_s_Bean.to});    // 宛先
            intent.putExtra(Intent.EXTRA_SUBJECT, _s_Bean.subject);   // 件名
            intent.putExtra(Intent.EXTRA_TEXT, _s_Bean.body);         // 本文
            // 添付ファイルを指定
            // バージョン判別
            Uri uri;
            File f = new File(_s_Bean.path);
            // From API 24 (N) a file: URI may not be handed to other apps, so the file is shared
            // through the FileProvider registered under the package name plus ".fileprovider".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                LogD("SDK>=24");
                uri =  FileProvider.getUriForFile(DeviceBridgeActivity.getActivity(), DeviceBridge.getAppPackageName() + ".fileprovider", f);
            }else{
                LogD("SDK<24");
                uri =  Uri.fromFile(f);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The type comes from the text after the last dot: "clip.mp3" gives "mp3" and so
            // audio/mpeg. An extension other than the four listed leaves the type unset.
            int periodIndex = _s_Bean.path.lastIndexOf(".");
            if( periodIndex != -1 ) {
                String ext = _s_Bean.path.substring(periodIndex + 1);
                if( ext.equals("mp3") == true ) {
                    intent.setType("audio/mpeg");
                } else if( ext.equals("wav") == true ) {
                    intent.setType("audio/x-wav");
                } else if( ext.equals("png") == true ) {
                    intent.setType("image/png");
                } else if( ext.equals("jpg") == true || ext.equals("jpeg") == true ) {
                intent.setType("image/jpeg");
                }
            } else {
                // A path with no dot at all is sent as image/png.
                intent.setType("image/png");
            }
        }else{
            LogD("Mail 添付ファイルなし");
            intent.setAction(Intent.ACTION_SENDTO);
            // Here the recipient goes into the mailto URI, not into EXTRA_EMAIL as in the
            // attachment case.
            intent.setData(Uri.parse("mailto:" + _s_Bean.to));
            intent.putExtra(Intent.EXTRA_SUBJECT, _s_Bean.subject);
            intent.putExtra(Intent.EXTRA_TEXT, _s_Bean.body);
        }
        _s_Bean = null;

        // インテントの発行
        DeviceBridgeActivity.getActivity().startActivity(Intent.createChooser(intent, null));

        return 0;   //正常終了

    }

}
