/*
 * Robolectric tests for the DeviceBridge static calls that the game makes, each against an
 * activity started by TestApp. Toast, indicator and status bar changes are posted, so each test
 * runs TestApp.idle() before reading what they did. Other tests cover opening URLs and other apps,
 * device facts, file helpers, string helpers, image resizing and analytics hits.
 */
package com.prirolia.waochi.lib.devicebridge;

import static com.prirolia.waochi.lib.devicebridge.DeviceBridge.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.WindowManager;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.wbits.wbits;

import java.io.*;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {
    @Test
    public void toastIndicatorAndStatusBar() {
        wbits a = TestApp.start();
        // Both calls only queue work; nothing shows until the idle below runs the main looper.
        showMessage("hello");
        enableIndicator();
        TestApp.idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        disableIndicator();
        showStatusBar();
        TestApp.idle();
        // disableIndicator dismisses the same progress dialog that enableIndicator showed.
        assertFalse(d.isShowing());
        int full = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // With the status bar shown the fullscreen flag is clear; hideStatusBar sets it again.
        assertEquals(0, a.getWindow().getAttributes().flags & full);
        hideStatusBar();
        TestApp.idle();
        assertEquals(full, a.getWindow().getAttributes().flags & full);
    }

    @Test
    public void urlAndUri() {
        ShadowActivity s = shadowOf(TestApp.start());
        openURL("https://example.com/a");
        Intent i = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a", i.getDataString());
        // p.q is not installed yet, so both the check and the launch give false, and no activity
        // is started even after idling.
        assertFalse(canOpenURI(".Main", "p.q"));
        assertFalse(openURI(".Main", "p.q", "v", false));
        TestApp.idle();
        assertNull(s.getNextStartedActivity());
        PackageInfo p = new PackageInfo();
        p.packageName = "p.q";
        // Installing a package named p.q in the shadow package manager is enough for both calls to
        // succeed.
        shadowOf(DeviceBridgeActivity.getActivity().getPackageManager()).installPackage(p);
        assertTrue(canOpenURI(".Main", "p.q"));
        assertTrue(openURI(".Main", "p.q", "v", true));
        TestApp.idle();
        i = s.getNextStartedActivity();
        // The class name is the package joined with the dotted name, "p.q" + ".Main", and the
        // third argument arrives as the "param" extra.
        assertEquals("p.q.Main", i.getComponent().getClassName());
        assertEquals("v", i.getStringExtra("param"));
    }

    @Test
    public void facts() {
        // Build values are set before the activity starts, so the getters below read them.
        ShadowBuild.setModel("SH-01");
        ShadowBuild.setManufacturer("Big Maker&Co");
        wbits a = TestApp.start();
        assertEquals("1.40", getVersionName());
        assertEquals("1.40", a.getClientVersion());
        // Each call makes a new UUID; 36 is the length of the hyphenated text form.
        assertNotEquals(getUUID(), getUUID());
        assertEquals(36, getUUID().length());
        assertEquals(android.os.Build.VERSION.RELEASE, getOSVer());
        assertEquals("SH-01", getDeviceName());
        // The manufacturer comes back with its space dropped and & percent-encoded as %26.
        assertEquals("BigMaker%26Co", getPlatform());
        assertEquals("com.prirolia.waochi.wbits", getAppPackageName());
        assertEquals(0, getNaturalOrientation());
        assertTrue(checkNetworkConnect());
        // With no active network checkNetworkConnect reports false.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(checkNetworkConnect());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(isExternalMediaMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(isExternalMediaMounted());
    }

    @Test
    public void files() throws IOException {
        wbits a = TestApp.start();
        String dir = a.getFilesDir().getPath();
        assertEquals(dir, DeviceBridge.getFilesDir());
        assertEquals(a.getExternalFilesDir(null).getPath(), getExternalFilesDir());
        // mkdir returns its argument and creates both missing levels, so the file below can be
        // made inside them.
        assertEquals(dir + "/x/y", mkdir(dir + "/x/y"));
        assertTrue(new File(dir + "/x/y/f").createNewFile());
        assertTrue(isFileExists(dir + "/x/y/f"));
        // Deleting the parent removes the tree with the file in it; deleting the now missing path
        // again gives false.
        assertTrue(deleteDirectoryOrFile(dir + "/x"));
        assertFalse(isFileExists(dir + "/x"));
        assertFalse(deleteDirectoryOrFile(dir + "/x"));
    }

    @Test
    public void text() {
        TestApp.start();
        assertTrue(regexCheck("[0-9]+", "123"));
        assertFalse(regexCheck("[0-9]+", "123a"));
        // Lengths and offsets count characters, not bytes: five characters give 5, and start 2
        // with length 2 gives the third and fourth.
        assertEquals(5, mbStrLen("こんにちは"));
        assertEquals("にち", mbSubStr("こんにちは", 2, 2));
    }

    @Test
    public void imageResizeCentresInBox() throws IOException {
        File dir = TestApp.start().getCacheDir();
        // A missing source gives false.
        assertFalse(imageResize(dir + "/none.png", dir + "/d.png", 40, 40));
        // An 80x60 opaque red image is saved once as PNG and once as JPEG; each must come out as a
        // 40x40 file of the same type.
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (String ext : new String[] {"png", "jpg"}) {
            boolean png = ext.equals("png");
            File src = new File(dir, "s." + ext);
            try (OutputStream o = new FileOutputStream(src)) {
                b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, o);
            }
            String dst = dir + "/d." + ext;
            assertTrue(imageResize(src.getPath(), dst, 40, 40));
            BitmapFactory.Options op = new BitmapFactory.Options();
            Bitmap r = BitmapFactory.decodeFile(dst, op);
            assertEquals(png ? "image/png" : "image/jpeg", op.outMimeType);
            assertEquals(40, r.getWidth());
            assertEquals(40, r.getHeight());
            // Scaling 80x60 to fit 40 wide gives 40x30, centred in the 40-pixel height with 5
            // empty rows above and below, so rows 5 to 34 are red and rows 4 and 35 transparent.
            // Only the PNG is checked, since JPEG keeps no transparency and is lossy.
            if (png) {
                assertEquals(Color.RED, r.getPixel(20, 5));
                assertEquals(Color.RED, r.getPixel(20, 34));
                assertEquals(0, r.getPixel(20, 4));
                assertEquals(0, r.getPixel(20, 35));
            }
        }
    }

    @Test
    public void analytics() {
        TestApp.start();
        // Made while analytics is off, so it must not add a hit; the two counted below come after
        // the flag is set.
        trackView("off");
        // Built with create only, so start and resume run after GOOGLE_ANALYTICS_ENABLED is set.
        ActivityController<wbits> c = Robolectric.buildActivity(wbits.class).create();
        DeviceBridgeActivity.GOOGLE_ANALYTICS_ENABLED = true;
        try {
            c.start().resume();
            trackView("home");
            trackEvent("cat", "act", "lab", 7);
            List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
            assertEquals(2, hits.size());
            assertTrue(hits.get(0).msg.contains("screen=home"));
            for (String f : new String[] {"category=cat", "action=act", "label=lab", "value=7"})
                assertTrue(hits.get(1).msg.contains(f));
            c.pause().stop();
        } finally {
            DeviceBridgeActivity.GOOGLE_ANALYTICS_ENABLED = false;
        }
    }
}
