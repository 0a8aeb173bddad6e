/*
 * Drives the screens DeviceBridge lays over the activity: an in-app browser, a movie player, a
 * button alert and a queue of popups. Each test clicks their buttons or calls their listeners
 * directly, then checks the strings TestApp.natives() collects and that each screen's views have
 * left the layout. Each open call is followed by TestApp.idle(), since the screens are built in
 * posted work. dialog() reads the newest alert, and press() idles after each click so the callback
 * is recorded before the next check.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.prirolia.waochi.R;
import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.wbits.wbits;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        TestApp.idle();
    }

    @Test
    public void browserLoadsUrlButtonsFollowLoadingReturnCloses() {
        wbits a = TestApp.start();
        assertEquals(0, DeviceBridge.viewInnerWebView("https://example.com/"));
        TestApp.idle();
        WebView web = a.findViewById(R.id.game_browser_layout_webview);
        ShadowWebView sw = shadowOf(web);
        View reload = a.findViewById(R.id.game_browser_layout_btn_reload);
        View stop = a.findViewById(R.id.game_browser_layout_btn_stop);
        View back = a.findViewById(R.id.game_browser_layout_btn_back);
        assertEquals("https://example.com/", sw.getLastLoadedUrl());
        // While a page loads only stop is enabled; reload and back wait for the page to finish.
        assertFalse(reload.isEnabled() || back.isEnabled() || !stop.isEnabled());
        assertEquals(-1, DeviceBridge.viewInnerWebView("https://example.org/"));

        // Back is enabled only when the web view can go back, so the shadow is told it can before
        // the page finishes.
        sw.setCanGoBack(true);
        sw.getWebViewClient().onPageFinished(web, "https://example.com/");
        assertTrue(reload.isEnabled() && back.isEnabled() && !stop.isEnabled());
        back.performClick();
        reload.performClick();
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals(1, sw.getReloadInvocations());
        // Reloading puts the buttons back into the loading state.
        assertTrue(stop.isEnabled() && !reload.isEnabled());

        a.findViewById(R.id.game_browser_layout_btn_return).performClick();
        TestApp.idle();
        assertEquals("[viewInnerWebViewCallback]", TestApp.natives().toString());
        // A null lookup shows the browser layout was removed, not just hidden.
        assertNull(a.findViewById(R.id.game_browser_layout_webview));
    }

    @Test
    public void browserOpenedWithoutFocusClosesAndMailLinkWithoutMailAppIsHandled() {
        wbits a = TestApp.start();
        shadowOf(a).setCurrentFocus(null);
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, as a mailto link does on a device without a mail app.
        shadowOf(a.getApplication()).checkActivities(true);
        DeviceBridge.viewInnerWebView("https://example.com/");
        TestApp.idle();
        WebView web = a.findViewById(R.id.game_browser_layout_webview);
        // True means the web view does not load the mailto link itself, and the call returns
        // without throwing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@example.com"));
        a.findViewById(R.id.game_browser_layout_btn_return).performClick();
        TestApp.idle();
        assertEquals("[viewInnerWebViewCallback]", TestApp.natives().toString());
        assertNull(a.findViewById(R.id.game_browser_layout_webview));
    }

    @Test
    public void movieFilePlaysAndReturnClosesKeepingTheFile() throws Exception {
        wbits a = TestApp.start();
        shadowOf(a).setCurrentFocus(null); // no view has focus when the movie starts
        File f = File.createTempFile("movie", ".mp4");
        f.deleteOnExit();
        assertEquals(0, DeviceBridge.viewInnerMovieView(f.getPath()));
        // The refusal comes before any idle, so the screen counts as open as soon as the first
        // call returns.
        assertEquals(-1, DeviceBridge.viewInnerMovieView(f.getPath()));
        TestApp.idle();
        ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.game_movie_layout_movie));
        assertEquals(f.getPath(), v.getVideoPath());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        a.findViewById(R.id.game_movie_layout_btn_return).performClick();
        TestApp.idle();
        assertEquals("[viewInnerMovieViewCallback]", TestApp.natives().toString());
        assertNull(a.findViewById(R.id.game_movie_layout_movie));
        // A movie given by file path is played in place and is not deleted on close.
        assertTrue(f.exists());
    }

    @Test
    public void movieAssetIsCopiedThenErrorEndsOnceAndDeletesCopy() {
        wbits a = TestApp.start();
        // An asset of the framework's resource package (the app package has none).
        DeviceBridge.viewInnerMovieView("images/clock_font.png");
        TestApp.idle();
        ShadowVideoView v = shadowOf((VideoView) a.findViewById(R.id.game_movie_layout_movie));
        // A path that is not a file is read as an asset and copied to a file, and the player gets
        // the copy.
        File copy = new File(v.getVideoPath());
        assertTrue(copy.length() > 0);
        // Returning false from onError makes Android's player go on to call onCompletion, which is
        // then called by hand as the player would.
        assertFalse(v.getOnErrorListener().onError(null, 1, 0));
        v.getOnCompletionListener().onCompletion(null);
        TestApp.idle();
        assertFalse(copy.exists());
        assertNull(a.findViewById(R.id.game_movie_layout_movie));
        // Error and completion together send one callback.
        assertEquals("[getTemporaryDirectoryPath, viewInnerMovieViewCallback]",
                TestApp.natives().toString());
        // The copy keeps the asset's extension under a fixed name in the temporary directory. This
        // path check runs after the list check, so any entry it records cannot change the list
        // compared above.
        assertEquals(DeviceBridge.getTemporaryDirectoryPath() + "/tmp_movie.png", copy.getPath());
    }

    @Test
    public void alertShowsThreeButtonsAndSendsPressedIndex() {
        TestApp.start();
        assertEquals(0, DeviceBridge.showDialogWithTitle("Title", "Msg", "A", "B", "C"));
        TestApp.idle();
        assertEquals("Title", shadowOf(dialog()).getTitle());
        assertEquals("Msg", shadowOf(dialog()).getMessage());
        // The third label goes on the negative button.
        assertEquals("C", dialog().getButton(BUTTON_NEGATIVE).getText());
        assertEquals(-1, DeviceBridge.showDialogWithTitle("t", "m", "A", "", ""));
        press(BUTTON_NEUTRAL);
        assertFalse(dialog().isShowing());
        // The sent number is the pressed label's position: the second label, on the neutral
        // button, sends 1.
        assertEquals("[showDialogWithTitleCallback 1]", TestApp.natives().toString());
    }

    @Test
    public void alertButtonCountFollowsLabels() {
        TestApp.start();
        DeviceBridge.showDialogWithTitle("t", "m", "A", "B", "");
        TestApp.idle();
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
        // With an empty third label the neutral button is hidden and the second label moves to the
        // negative button.
        assertEquals("B", dialog().getButton(BUTTON_NEGATIVE).getText());
        press(BUTTON_NEGATIVE);
        DeviceBridge.showDialogWithTitle("t", "m", "A", "", "C");
        TestApp.idle();
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());
        dialog().onBackPressed();
        // Back does not dismiss the alert; only a button closes it.
        assertTrue(dialog().isShowing());
        press(BUTTON_POSITIVE);
        // The first entry comes from pressing B (second label, 1), the second from pressing A
        // (first label, 0).
        assertEquals("[showDialogWithTitleCallback 1, showDialogWithTitleCallback 0]",
                TestApp.natives().toString());
    }

    @Test
    public void queuedPopupsShowOneAfterAnother() {
        TestApp.start();
        DeviceBridge.showDialogRenzoku("A", "a");
        // Popups asked for while one shows wait their turn: A and B are queued before the first
        // idle, and C is queued while B waits.
        DeviceBridge.showDialogRenzoku("B", "b");
        TestApp.idle();
        assertEquals("a", shadowOf(dialog()).getMessage());
        press(BUTTON_POSITIVE);
        DeviceBridge.showDialogRenzoku("C", "c");
        TestApp.idle();
        assertEquals("B", shadowOf(dialog()).getTitle());
        // Back dismisses a popup, unlike the alert, and brings up the next one.
        dialog().onBackPressed();
        TestApp.idle();
        assertEquals("C", shadowOf(dialog()).getTitle());
        press(BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        // Once the queue is empty, a new popup shows as soon as its work runs.
        DeviceBridge.showDialogRenzoku("D", "d");
        TestApp.idle();
        assertEquals("D", shadowOf(dialog()).getTitle());
        press(BUTTON_POSITIVE);
    }
}
