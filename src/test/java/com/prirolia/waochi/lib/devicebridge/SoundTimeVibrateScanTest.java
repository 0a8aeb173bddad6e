/*
 * Checks DeviceBridge's sound length, vibration and media scan calls against Robolectric's shadows
 * of MediaPlayer, Vibrator and MediaScannerConnection. The first test gives a real file a known
 * duration and checks each call succeeds. The second makes opening fail and checks that each
 * player made for a lookup is released, and that paths that are not existing files are never
 * handed to the scanner.
 */
package com.prirolia.waochi.lib.devicebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.wbits.wbits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTimeVibrateScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void soundLengthVibrationAndMediaScan() throws Exception {
        wbits activity = TestApp.start();
        String path = tmp.newFile("voice.wav").getPath();
        // Registers a 1234 ms duration for this path, so the player opened by getSoundTime reports
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1234, 0));
        assertEquals(1234, DeviceBridge.getSoundTime(path));

        DeviceBridge.shortVibrate();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // shortVibrate asks for 500 ms.
        assertEquals(500, vibrator.getMilliseconds());

        DeviceBridge.callMediaScan(path, "audio/wav");
        // Both the path and its MIME type must reach the scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/wav"));
    }

    @Test
    public void unopenableSoundIsMinusOneReleasesItsPlayerAndMissingFilesAreNotScanned() {
        TestApp.start();
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String missing = new File(tmp.getRoot(), "none.wav").getPath();
        // Opening this path throws IOException, which getSoundTime turns into -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no file"));
        assertEquals(-1, DeviceBridge.getSoundTime(missing));
        // A bare name that is no registered source fails the same way.
        assertEquals(-1, DeviceBridge.getSoundTime("no_such_asset.wav"));
        // Two failed lookups made two players, and each must have been released, which leaves it
        // in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        DeviceBridge.callMediaScan(missing, "audio/wav");
        // Neither a missing file nor a directory is passed on to the scanner.
        DeviceBridge.callMediaScan(tmp.getRoot().getPath(), "audio/wav");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
