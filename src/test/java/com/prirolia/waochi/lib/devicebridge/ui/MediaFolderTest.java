/*
 * Tests DeviceBridge.viewMediaFolder, which starts a picker on the external images collection and
 * reports the choice as "viewMediaFolderCallback <path>" in TestApp.natives(). A content URI from
 * the media store ends as a path to a file holding the picked bytes. A file URI gives its own
 * path, and a cancel gives an empty path.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.wbits.wbits;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaFolderTest {
    private static Intent pick(ShadowActivity activity) {
        assertEquals(0, DeviceBridge.viewMediaFolder());
        // Idling runs the work the call posts; only after that has the picker intent been started.
        TestApp.idle();
        return activity.getNextStartedActivity();
    }

    @Test
    public void pickedPictureSendsItsFilePath() throws Exception {
        wbits activity = TestApp.start();
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "cat.jpg");
        Uri row = activity.getContentResolver().insert(EXTERNAL_CONTENT_URI, picture);
        try (OutputStream out = activity.getContentResolver().openOutputStream(row)) { out.write(42); }

        Intent intent = pick(shadowOf(activity));
        assertEquals(Intent.ACTION_PICK, intent.getAction());
        assertEquals(EXTERNAL_CONTENT_URI, intent.getData());
        // While a pick is pending, a further call is refused with -1.
        assertEquals(-1, DeviceBridge.viewMediaFolder());
        shadowOf(activity).receiveResult(intent, RESULT_OK, new Intent().setData(row));
        TestApp.idle();
        String call = TestApp.natives().get(0);
        assertTrue(call, call.matches("viewMediaFolderCallback /.*\\.jpg"));
        // 24 is the length of "viewMediaFolderCallback " with its trailing space, so this opens
        // the reported path and expects the byte written into the row.
        try (InputStream in = new FileInputStream(call.substring(24))) { assertEquals(42, in.read()); }
    }

    @Test
    public void cancelSendsEmptyPathAndFileUriItsPath() {
        ShadowActivity activity = shadowOf(TestApp.start());
        activity.receiveResult(pick(activity), RESULT_CANCELED, null);
        TestApp.idle();
        // pick() asserts 0 here, so the cancel above ended the pending pick and freed the picker
        // for the next one.
        activity.receiveResult(pick(activity), RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/p.png")));
        TestApp.idle();
        assertEquals(Arrays.asList("viewMediaFolderCallback ", "viewMediaFolderCallback /sdcard/p.png"), TestApp.natives());
    }
}
