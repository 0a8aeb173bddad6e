/*
 * Checks what DeviceBridge.viewInnerMailView starts: the helper makes the call and unwraps the
 * chooser, and each test then checks the mail intent inside it. With an empty path the intent
 * addresses the recipient through a mailto URI. With a file path it becomes a send that attaches
 * the file through the app's FileProvider and is typed from the file's extension. The test then
 * reads the attachment back through the content resolver.
 */
package com.prirolia.waochi.lib.devicebridge.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.wbits.wbits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private static Intent mail(wbits activity, String path) {
        // 0 is the value the bridge returns when it starts the mail screen.
        assertEquals(0, DeviceBridge.viewInnerMailView("Hi", "Body", "a@example.com", path));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The started activity is the chooser; the mail intent itself travels in its EXTRA_INTENT.
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
        return intent;
    }

    @Test
    public void composesMailToTheAddress() {
        Intent intent = mail(TestApp.start(), "");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:a@example.com", intent.getDataString());
    }

    @Test
    public void attachesFileThroughFileProviderTypedByExtension() throws Exception {
        wbits activity = TestApp.start();
        // Columns: directory, file name, expected MIME type, and the provider path segment that
        // directory maps to.
        String[][] cases = {
            {activity.getFilesDir().getPath(), "rec.wav", "audio/x-wav", "files"},
            {activity.getExternalFilesDir(null).getPath(), "shot.png", "image/png", "external_files"}};
        for (String[] c : cases) {
            File file = new File(c[0], c[1]);
            // A single byte of 42 lets the read-back through the URI prove that the URI reaches
            // this same file.
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(42); }
            Intent intent = mail(activity, file.getPath());
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(c[2], intent.getType());
            assertArrayEquals(new String[] {"a@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.prirolia.waochi.wbits.fileprovider/" + c[3] + "/" + c[1], uri.toString());
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) { assertEquals(42, in.read()); }
        }
    }
}
