/*
 * Plays a video over the game screen. The source is a file path or, when no file exists at that
 * path, an asset of that name copied to a temporary file. show records the path and the focused
 * view in _s_Bean and posts startUI to the UI thread, which lays the player view over the content,
 * resolves _videoPath and starts playback with a MediaController. Completion, an error or the
 * Return button each lead to _endUI, which does its work once: it restores focus, removes the
 * view, deletes any copy and reports back through runOnGLThread, where _s_Bean is cleared so that
 * the next show can proceed.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prirolia.waochi.R;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// ゲーム内動画再生
public class Movie extends DeviceBridgeSubViewAbstract implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Chunk size in bytes for each read while an asset is copied.
     */
    private static int BUFFSIZE = 16384;

    // ビューウィジェット
    private Button _btnReturn;
    private VideoView _movie;
    private MediaController _mc;

    // ビューから発動するパラメータ
    private String _videoPath = "";

    // 起動パラメータ
    private static class DataBean {
        public String path = "";
        public View currentview = null;

        DataBean() {
            // Taken when show runs, before the player view exists, so _endUI can hand focus back
            // to that view.
            currentview = DeviceBridgeActivity.getActivity().getCurrentFocus();
        }
    };
    /**
     * Non-null from show until the callback posted by _endUI has run; show returns -1 while it is
     * set.
     */
    static private DataBean _s_Bean = null;

    ///////////////////////////////////////////////////////////////////////////
    //メソッド
    ///////////////////////////////////////////////////////////////////////////
    public Movie() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java ゲーム内動画再生起動
    public static int show( final String path )
    {
        if( _s_Bean != null ) {
            return -1;
        }
        _s_Bean = new DataBean();
        _s_Bean.path = path;

        // show returns 0 once this is posted, not when playback starts.
        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Movie movie = new Movie();
                movie.startUI();
            }
        });

        return 0;   //正常終了
    }

    ///////////////////////////////////////////////////////////////////////////
    // 呼び出しにより起動するメソッドを列記
    ///////////////////////////////////////////////////////////////////////////
    public void startUI() {
        // 面的な部品の配置
        _view = _activity.getLayoutInflater().inflate(R.layout.game_movie_layout, null );
        // Fills the whole content area on top of the existing views.
        _activity.addContentView(_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // ボタン
        _btnReturn = (Button)_activity.findViewById(R.id.game_movie_layout_btn_return);
        _btnReturn.setOnClickListener(this);

        // A path that is not an existing file is treated as an asset name and copied out, because
        // VideoView is given a file path here.
        if( !DeviceBridge.isFileExists(_s_Bean.path) ) {
            // assetsから読み込む場合は、コピーしてファイルパスを取得
            int periodIndex = _s_Bean.path.lastIndexOf(".");
            // With no dot in the path, periodIndex is -1, so substring(0) makes the whole path the
            // extension.
            String ext = _s_Bean.path.substring(periodIndex + 1);
            // For example, the asset "movies/op.mp4" becomes tmp_movie.mp4 in the temporary
            // directory, so every copied video uses this one file name.
            _videoPath = DeviceBridge.getTemporaryDirectoryPath() + "/" + "tmp_movie" + "." + ext;
            // The copy runs on this thread and finishes before setVideoPath below reads
            // _videoPath.
            copyAssetsFile( _s_Bean.path, _videoPath );
        }else{
            // ファイルから読み込んでいる場合は、ファイルパスそのものを使う
            _videoPath = _s_Bean.path;
        }
        LogD("_videoPath:" + _videoPath);

        _movie = (VideoView)_activity.findViewById(R.id.game_movie_layout_movie);
        _movie.setVideoPath(_videoPath);
        _movie.setZOrderOnTop(true);    //z_orderをトップに設定(SurfaceViewの表示対応)
        _mc = new MediaController( _activity );
        _mc.setMediaPlayer(_movie);
        _mc.requestFocus();
        _movie.setMediaController(_mc);
        // Both listeners end the view through _endUI, so a finished or failed video closes the
        // player without a button press.
        _movie.setOnCompletionListener(this);
        _movie.setOnErrorListener(this);
        _movie.start();
    }

    // 動画プレイ用に一度assetsファイルをコピーするためのメソッド
    public boolean copyAssetsFile(String asset, String savepath) {
        FileOutputStream os = null;
        try {
            File f = new File(savepath);
            File dir = f.getParentFile();
            if (dir != null) {
                if (dir.canWrite()) {
                    dir.mkdirs();
                }
            }
            // If the output cannot be opened, false is returned before any asset is read.
            os = new FileOutputStream(f);
        } catch (IOException ioex) {
            LogD("copyAssetsFile() savepath could not open:" + ioex.getMessage() + ",file=" + savepath);
            return false;
        }
        AssetManager am;
        am = _activity.getResources().getAssets();
        InputStream is = null;
        try {
            int readsize;
            byte[] buff = new byte[BUFFSIZE];
            is = am.open(asset);
            for (;;) {
                // Copies in BUFFSIZE chunks until read reports end of stream with -1, or returns
                // 0.
                readsize = is.read(buff, 0, BUFFSIZE);
                if (readsize <= 0) {
                    break;
                }
                os.write(buff, 0, readsize);
            }
            os.close();
        } catch (IOException ioex) {
            LogD(ioex.getMessage());
            return false;
        } finally {
            try {
                if (is != null) is.close();
                os.close();
            } catch (IOException ioex) {
            }
        }
        return true;            //一応TRUE
    }

    // 一度コピーした動画プレイ用のassetsを削除
    public boolean deleteCopiedAssetsFile() {
        // Deletes only when the original path is not an existing file, that is, when startUI made
        // a copy; the caller's own file is never deleted here. Returns the result of delete, or
        // true when there was nothing to remove.
        if( !DeviceBridge.isFileExists(_s_Bean.path) ) {
            File f = new File(_videoPath);
            return f.delete();
        }
        return true;
    }

    // 動画プレイ完了
    public void onCompletion(MediaPlayer mp) {
        //閲覧終了
        _endUI();
    }

    public void onClick( View v ){
        if(v instanceof Button){
            if( v == _btnReturn ) {
                //閲覧終了
                _endUI();
            }
        }
    }

    // エラー
    public boolean onError(MediaPlayer mp, int what, int extra){
        //閲覧終了
        _endUI();
        // _endUI has already closed the view; false reports the error as not handled by this
        // listener.
        return false;
    }

    // 閲覧終了
    protected void _endUI() {
        // Completion, error and Return can each reach here; only the first call tears the view
        // down.
        if( _isEnd == true ) {
            return;
        }
        _isEnd = true;
        // フォーカス戻し
        if( _s_Bean.currentview != null ) {
            _s_Bean.currentview.requestFocus();
        }

        // viewの消去
        FrameLayout p = (FrameLayout)_view.getParent();
        p.removeView(_view);

        // Runs after the view is removed, while _s_Bean still holds the path that decides whether
        // a copy exists.
        deleteCopiedAssetsFile();

        // 呼び出し側へコールバック
        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                DeviceBridge.viewInnerMovieViewCallback();
                // Cleared after the native callback, so show keeps returning -1 until then.
                _s_Bean = null;
            }
        });
    }

}
