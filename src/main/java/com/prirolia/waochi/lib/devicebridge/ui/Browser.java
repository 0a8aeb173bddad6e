/*
 * Shows an in-game web page over the current screen. Native code starts it through show, and the
 * Return button closes it. show records the URL and the focused view in the static _s_Bean, then
 * posts startUI to the UI thread, which inflates the layout, wires the toolbar buttons to onClick
 * and loads the URL. ViewClient updates the button states after each page finishes and keeps links
 * inside this view. _endUI restores focus, removes the view, destroys the WebView and reports back
 * through runOnGLThread, where _s_Bean is cleared so that a later show can succeed.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.prirolia.waochi.R;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

// ゲーム内ブラウザ
public class Browser extends DeviceBridgeSubViewAbstract {

    // ビューウィジェット
    private Button _btnReturn;
    private Button _btnReload;
    private Button _btnStop;
    private Button _btnBack;
    private Button _btnForward;
    private WebView _webview;

    // 起動パラメータ
    private static class DataBean {
        public String url = "";
        public View currentview = null;

        /**
         * Captured when show runs, before the browser view exists, so _endUI can give focus back
         * to whichever view held it before the page opened.
         */
        DataBean() {
            currentview = DeviceBridgeActivity.getActivity().getCurrentFocus();
        }
    };
    /**
     * Non-null from show until the callback posted by _endUI has run, so only one browser can be
     * pending or open at a time.
     */
    static private DataBean _s_Bean = null;

    ///////////////////////////////////////////////////////////////////////////
    //メソッド
    ///////////////////////////////////////////////////////////////////////////
    public Browser() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // クライアントから呼び出す
    ///////////////////////////////////////////////////////////////////////////
    // native->java ゲーム内ブラウザ起動
    public static int show( final String url )
    {
        // A request made while another is pending or open is refused: the caller gets -1 and
        // nothing is shown.
        if( _s_Bean != null ) {
            return -1;
        }
        _s_Bean = new DataBean();
        _s_Bean.url = url;

        // View work has to run on the UI thread, so show returns 0 as soon as this is posted,
        // before the page appears.
        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Browser browser = new Browser();
                browser.startUI();
            }
        });

        return 0;   //正常終了
    }

    ///////////////////////////////////////////////////////////////////////////
    // 呼び出しにより起動するメソッドを列記
    ///////////////////////////////////////////////////////////////////////////
    public void startUI() {
        // Inflated without a parent, then laid over the whole existing content, so the game view
        // stays underneath.
        _view = _activity.getLayoutInflater().inflate(R.layout.game_browser_layout, null );
        _activity.addContentView(_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        _webview = (WebView)_activity.findViewById(R.id.game_browser_layout_webview);

        _btnReturn = (Button)_activity.findViewById(R.id.game_browser_layout_btn_return);
        _btnReload = (Button)_activity.findViewById(R.id.game_browser_layout_btn_reload);
        _btnStop = (Button)_activity.findViewById(R.id.game_browser_layout_btn_stop);
        _btnBack = (Button)_activity.findViewById(R.id.game_browser_layout_btn_back);
        _btnForward = (Button)_activity.findViewById(R.id.game_browser_layout_btn_forward);

        _btnReturn.setOnClickListener(this);
        _btnReload.setOnClickListener(this);
        _btnStop.setOnClickListener(this);
        _btnBack.setOnClickListener(this);
        _btnForward.setOnClickListener(this);

        // Only Stop is usable while the first page loads; ViewClient.onPageFinished then enables
        // Reload and sets Back and Forward from the history.
        _btnBack.setEnabled(false);
        _btnForward.setEnabled(false);
        _btnReload.setEnabled(false);
        _btnStop.setEnabled(true);

        _webview.setWebViewClient(new WebViewClient());
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // This replaces the plain client set just above, so ViewClient is the one that receives
        // page events and link clicks.
        _webview.setWebViewClient(new ViewClient());
        _webview.requestFocus(View.FOCUS_DOWN);
        _webview.loadUrl( _s_Bean.url );

        LogD("URL読み込み:" + _s_Bean.url);
    }

    public void onClick( View v ){
        if(v instanceof Button){
            // Buttons are told apart by identity against the fields that startUI filled in.
            if( v == _btnReturn ) {
                //閲覧終了
                _endUI();
            }else if( v == _btnReload ) {
                // リロード
                _btnReload.setEnabled(false);
                // Puts the buttons back into the loading state, as on first load, until
                // onPageFinished flips them again.
                _btnStop.setEnabled(true);
                _webview.reload();
            }else if( v == _btnStop ) {
                // 読み込み中止
                _webview.stopLoading();
            }else if( v == _btnBack ) {
                // 戻る
                if( _webview.canGoBack() ) {
                    _webview.goBack();
                }
            }else if( v == _btnForward ) {
                // 進む
                if( _webview.canGoForward() ) {
                    _webview.goForward();
                }
            }
        }
    }
    // 閲覧終了
    protected void _endUI() {
        // Guards against a second run, for example a double tap on Return, which would remove the
        // view and destroy the WebView a second time.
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
        // The parent is taken to be the FrameLayout that addContentView placed the view in.
        p.removeView(_view);
        // Destroyed only after it has left the layout; the WebView must not be used after this
        // call.
        _webview.destroy();

        // 呼び出し側へコールバック
        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                DeviceBridge.viewInnerWebViewCallback();
                // Cleared only after the native callback has run, so a show that arrives before
                // then still gets -1.
                _s_Bean = null;
            }
        });
    }

    // ブラウザのイベント関連
    public final class ViewClient extends WebViewClient {
        public ViewClient() {
            super();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading is over, so Reload becomes usable and Stop does not.
            _btnReload.setEnabled(true);
            _btnStop.setEnabled(false);
            // Back and Forward follow the history after every page; for example, after one link
            // click Back is enabled and Forward is not.
            if( _webview.canGoBack() ) {
                _btnBack.setEnabled(true);
            }else{
                _btnBack.setEnabled(false);
            }
            if( _webview.canGoForward() ) {
                _btnForward.setEnabled(true);
            }else{
                _btnForward.setEnabled(false);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //URLを読み込み
            // "mailto:"はメーラーを起動する
            if (url.startsWith("mailto:")) {
                // ACTION_SENDTO with the mailto URI hands the address to a mail app; if no app can
                // take it, the exception is logged and the page stays as it was.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    _activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LogD("no mail app:" + url);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true means this client handles every URL itself. mailto: links go to a
            // mail app through ACTION_SENDTO, or do nothing when there is none, and every other
            // URL loads in this same view.
            return true;
        }
    }

}
