/*
 * Tests NoiseManager's level detection and WAV recording, and the Recorder under it, with a fake
 * microphone. Each read of the shadowed AudioRecord blocks until the test hands over one level
 * through a SynchronousQueue, then fills the whole buffer with it, so the test decides what each
 * read sees and when. The first test records to a file and pauses the activity midway; the second
 * runs a Recorder on its own thread against a limit; the third checks the 44-byte header field by
 * field.
 */
package com.prirolia.waochi.lib.devicebridge.sound;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.wbits.wbits;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NoiseManagerTest {
    // The microphone: each read fills the buffer with the next level the test hands over.
    private final SynchronousQueue<Short> mic = new SynchronousQueue<Short>();
    /**
     * Set before stopping so a read that finds no level returns silence instead of waiting again,
     * letting the recorder thread finish.
     */
    private volatile boolean stopping;

    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                Short v = null;
                try {
                    while (v == null && !stopping) v = mic.poll(50, MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // A missing level, seen only while stopping, fills the buffer with 0; size is
                // returned as the count read.
                Arrays.fill(buf, off, off + size, v == null ? 0 : v);
                return size;
            }
        });
    }

    // Returns once the recorder has taken every level, so all but the last are handled.
    private void feed(int... levels) throws InterruptedException {
        // Each level waits up to 5 seconds to be taken, so a recorder that stops reading fails the
        // test.
        for (int v : levels) assertTrue(mic.offer((short) v, 5000, MILLISECONDS));
    }

    private static String ascii(byte[] b, int off) {
        return new String(b, off, 4, US_ASCII);
    }

    @Test
    public void loudVoiceIsDetectedAndRecordedToWav() throws Exception {
        wbits activity = TestApp.start();
        NoiseManager.setRecordFileName("rec.wav");
        NoiseManager.recordStart();
        // Two silent reads, then loud ones; by the time feed returns the first loud level has been
        // handled.
        feed(0, 0, 10000, 10000);
        assertTrue(NoiseManager.isStart());
        assertTrue(NoiseManager.isTalking());
        assertTrue(NoiseManager.getRecordLevel() > 0);

        // While paused the recorder must stop reading: one level may still be taken, but after
        // that none is taken within 300 ms.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        mic.offer((short) 0, 1000, MILLISECONDS);
        assertFalse(mic.offer((short) 0, 300, MILLISECONDS));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // After resume the recorder takes levels again.
        feed(0);

        // Set first so any read still waiting returns, letting recordStop finish.
        stopping = true;
        NoiseManager.recordStop();
        // The recording is written under Library/Caches in the external files dir with the name
        // set above.
        File wav = new File(DeviceBridge.getExternalFilesDir() + "/Library/Caches/rec.wav");
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", ascii(b, 0));
        assertEquals("WAVE", ascii(b, 8));
        assertEquals(1, h.getShort(22));
        // One channel, 8000 samples a second, 16 bits each.
        assertEquals(8000, h.getInt(24));
        assertEquals(16, h.getShort(34));
        // The header's data size matches the bytes after the 44-byte header.
        assertEquals(b.length - 44, h.getInt(40));
        // More than 4 * 8000 bytes is more than two seconds of 16-bit samples at 8000 a second.
        assertTrue(b.length > 44 + 4 * 8000);
        // Sample 8000 sits at byte 44 + 2 * 8000; with reads of 4000 samples the two silent reads
        // fill samples 0 to 7999, so this is the first loud sample.
        assertEquals(10000, h.getShort(44 + 2 * 8000));
        // No recording.pcm may be left beside the WAV.
        assertFalse(new File(wav.getParent(), "recording.pcm").exists());
    }

    @Test
    public void noiseStartsContinuesAndEndsAgainstTheLimit() throws Exception {
        TestApp.start();
        // With an empty name nothing is recorded, which the empty Caches folder below checks.
        NoiseManager.setRecordFileName("");
        final List<String> events = new ArrayList<String>();
        // avg is the mean level / 2 here (buffer of 4000 samples over 8000 bytes, no boost)
        Recorder rec = new Recorder(1000, new NoiseHandler() {
            public void onStartNoise(float avg) { events.add("start " + avg); }
            public void onNoising(float avg) { events.add("noising " + avg); }
            public void onEndNoise(float avg) { events.add("end " + avg); }
        });
        Thread t = new Thread(rec);
        t.start();
        rec.setRecording(true);
        // Averages per read are 0, 1000, 2000, 2000, 1000, 0, 0: 1000 does not pass the limit, the
        // first 2000 starts noise, the second is noising, and the fall to 1000 ends it, giving the
        // three events below.
        feed(0, 2000, 4000, 4000, 2000, 0, 0);
        stopping = true;
        rec.stop();
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(Arrays.asList("start 2000.0", "noising 2000.0", "end 1000.0"), events);
        // No file was written while the name was empty.
        assertEquals(0, new File(DeviceBridge.getExternalFilesDir() + "/Library/Caches").list().length);

        NoiseManager nm = NoiseManager.sharedEngine();
        // One onStartNoise starts noise without talking; a second one makes it talking, and
        // onEndNoise clears talking.
        nm.onStartNoise(3000);
        assertTrue(NoiseManager.isStart());
        assertFalse(NoiseManager.isTalking());
        nm.onStartNoise(3100);
        assertTrue(NoiseManager.isTalking());
        nm.onEndNoise(0);
        assertFalse(NoiseManager.isTalking());
    }

    @Test
    public void headerHoldsEveryWaveField() {
        // The data size has a distinct byte in each position, so a wrong byte order would show.
        byte[] b = Recorder.createHeader(44100, 0x01020304);
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, b.length);
        assertEquals("RIFF", ascii(b, 0));
        // The RIFF size is the data size plus 36, the rest of the header after its first 8 bytes.
        assertEquals(36 + 0x01020304, h.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8, US_ASCII));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        // A byte rate of 88200 is 44100 samples times 2 bytes, and the block align of 2 is one
        // 16-bit mono sample.
        assertEquals(88200, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", ascii(b, 36));
        assertEquals(0x01020304, h.getInt(40));
    }
}
