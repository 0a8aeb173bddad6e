/*
 * Captures 16-bit mono microphone audio on its own thread and reports loudness transitions to a
 * NoiseHandler. When isWriteFile is set, it also saves the samples as a WAV file. run blocks until
 * setRecording(true), then reads blocks from AudioRecord and sums the absolute sample values into
 * a boosted average. It compares that average, and the previous one, with limit to choose the
 * start, continue or end callback. Raw bytes go to a temporary recording.pcm; after the loop ends,
 * addWavHeader prefixes a header built by createHeader and intToBytes and writes the file under
 * NoiseManager's recordfilename. stop() ends the loop, and the caller joins the thread.
 */
package com.prirolia.waochi.lib.devicebridge.sound;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.prirolia.waochi.lib.devicebridge.DeviceBridge;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Recorder implements Runnable {

    private static final String TAG = Recorder.class.getSimpleName();

    /**
     * Guards isRecording and isPaused, and is the monitor run waits on before starting and while
     * paused.
     */
    private final Object mutex = new Object();
    private volatile boolean isRecording;
    private volatile boolean isPaused;
    private int frequency;
    private int channelConfiguration;
    /**
     * Level a block's average must exceed to count as noise; it is checked against both the
     * current and the previous average.
     */
    private float limit;
    /**
     * -1 lies below any non-negative limit, so the first loud block is reported as a start rather
     * than as continuing noise.
     */
    private float beforeAvg = -1;
    private NoiseHandler handler;
    private float boostLevel = 1;
    /**
     * Static, so it is shared by all instances; NoiseManager.setRecordFileName sets it, and run
     * checks it when opening the file, for each sample and when finishing.
     */
    public static boolean isWriteFile = false;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    FileOutputStream os;
    DataOutputStream dos;
    File recFile;

    public Recorder(float _limit, NoiseHandler handler) {
        limit = _limit;
        this.handler = handler;
        // The sample rate is read from the NoiseManager singleton at construction, so later rate
        // changes apply only to new instances.
        this.setFrequency((int) NoiseManager.sharedEngine().recordsoundrate);
        this.setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);
        setPaused(false);

        // 録音一時ファイルディレクトリ(Library/Caches)を先に完成させておく
        String dirPath = DeviceBridge.getExternalFilesDir() + "/Library/Caches";
        // Creating Library/Caches here lets run and addWavHeader open their files without failing
        // on a missing directory.
        if (!DeviceBridge.isFileExists(dirPath)) {
            Log.d(TAG, "*********[Documents] dir is not exist. but Recorder.java needs it. so make it!");
            File dir = new File(dirPath);
            dir.mkdirs();
        }
    }

    @Override
    public void run() {
        // Wait until we can start (someone calls
        // setRecording(true))
        synchronized (mutex) {
            // Rechecked in a loop because wait can return without a notify; only
            // setRecording(true) notifies this mutex.
            while (!this.isRecording) {
                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Wait() interrupted!", e);
                }
            }
        }

        int audioBufSize;
        // Set our thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Get the minimum buffer size and configure our data structures
        audioBufSize = AudioRecord.getMinBufferSize(this.getFrequency(),
                this.getChannelConfiguration(), this.getAudioEncoding())
                * 2;

        AudioRecord audioRecord;

        // Create an instance with the minimum buffer size we determined
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.getFrequency()
                    , this.getChannelConfiguration(), this.getAudioEncoding(), audioBufSize);
        } catch (IllegalArgumentException e) {
            // Invalid parameters end the thread, after posting a toast to the UI thread.
            final Activity act = (Activity) Cocos2dxActivity.getContext();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Cocos2dxActivity.getContext(), "マイクの初期化に失敗しました。", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // If the device did not initialize, it is released and the thread ends without any
        // callbacks.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.release();
            return;
        }

        // audioBufSize counts bytes, so half that number of shorts fills the same number of bytes
        // on each read.
        int bufferReadSize = audioBufSize / 2;
        short[] audioBuffer = new short[bufferReadSize];

        File docdir = new File(DeviceBridge.getExternalFilesDir() + "/Library/Caches");
        if (!docdir.exists()) {
            docdir.mkdirs();
        }

        // Create file, file stream, data stream
        if (isWriteFile) {
            // The old temporary PCM and any old WAV with the target name are deleted, so both
            // files are written fresh.
            recFile = new File(DeviceBridge.getExternalFilesDir() + "/Library/Caches/recording.pcm");
            if (recFile.exists()) {
                recFile.delete();
            }

            File wavFile = new File(DeviceBridge.getExternalFilesDir() + "/Library/Caches/"
                    + NoiseManager.sharedEngine().recordfilename);
            if (wavFile.exists()) {
                wavFile.delete();
            }

            try {
                recFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                os = new FileOutputStream(recFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Buffered, so bytes are not written to the file one at a time; dos must be closed
            // after the loop to flush them.
            BufferedOutputStream bos = new BufferedOutputStream(os);
            dos = new DataOutputStream(bos);
        }

        audioRecord.startRecording();
        while (this.isRecording) {
            synchronized (mutex) {
                // While paused, no samples are read or written. The 250 ms timed wait lets the
                // loop notice stop(), which clears isRecording without notifying.
                if (this.isPaused) {
                    try {
                        mutex.wait(250);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("Wait() interrupted!", e);
                    }
                    continue;
                }
            }

            // Read from the audioRecord
            int readSize = audioRecord.read(audioBuffer, 0, bufferReadSize);
            // Breaking here leads into the normal shutdown below, so capture is stopped, any file
            // is finished and the device is released.
            if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
                final Activity act = (Activity) Cocos2dxActivity.getContext();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Cocos2dxActivity.getContext(), "マイクの初期化に問題があるため録音できません。", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            } else if (readSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
            }

            long v = 0;

            // Analyze Sound.
            for (int i = 0; i < readSize; i++) {
                // Absolute amplitudes drive the level. Each sample is also written low byte first,
                // the little-endian order that WAV PCM uses.
                v += Math.abs(audioBuffer[i]);
                if (isWriteFile) {
                    try {
                        int b0 = audioBuffer[i] & 0xff;
                        int b1 = (audioBuffer[i] >> 8) & 0xff;
                        dos.writeByte(b0);
                        dos.writeByte(b1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Calculate the average volume
            float avg = v / audioBufSize * boostLevel;

            // Process.
            if (beforeAvg > limit) {
                if (avg > limit) {
                    // Noising...
                    handler.onNoising(avg);
                } else {
                    // Ended...
                    handler.onEndNoise(avg);
                }
            } else {
                if (avg > limit) {
                    // Started...
                    handler.onStartNoise(avg);
                }
            }

            // Record before avg.
            beforeAvg = avg;
        }

        audioRecord.stop();

        if (isWriteFile) {
            // Write wav chunk
            Log.d(TAG, "write voice sound");
            try {
                // Closing flushes the buffered bytes into recording.pcm, whose full length
                // addWavHeader uses to size the header.
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dos = null;

            try {
                addWavHeader();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Release resources.
        audioRecord.release();
        Log.d(TAG, "Recoder thread end");
    }

    /**
     * Only true notifies; run sees false at its next loop check or after its pause wait.
     */
    public void setRecording(boolean isRecording) {
        synchronized (mutex) {
            this.isRecording = isRecording;
            if (this.isRecording) {
                mutex.notify();
            }
        }
    }

    public boolean isRecording() {
        synchronized (mutex) {
            return isRecording;
        }
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setChannelConfiguration(int channelConfiguration) {
        this.channelConfiguration = channelConfiguration;
    }

    public int getChannelConfiguration() {
        return channelConfiguration;
    }

    public int getAudioEncoding() {
        return audioEncoding;
    }

    public void setPaused(boolean paused) {
        synchronized (mutex) {
            this.isPaused = paused;
        }
    }

    public boolean isPaused() {
        synchronized (mutex) {
            return this.isPaused;
        }
    }
    
    /**
     * Sets paused before clearing recording, so a loop in its timed wait wakes within 250 ms and
     * exits.
     */
    public void stop() {
        setPaused(true);
        setRecording(false);
    }
    
    public float getLimit() {
        return limit;
    }

    /**
     * A new limit applies from the next block's comparison onward.
     */
    public void setLimit(float limit) {
        this.limit = limit;
    }

    public float getBoostLevel() {
        return boostLevel;
    }

    public void setBoostLevel(float boostLevel) {
        this.boostLevel = boostLevel;
    }

    /**
     * 録音したPCMファイルにWaveのヘッダー情報を付けて保存し、PCMファイルを削除する
     * 
     * @throws IOException
     */
    public void addWavHeader() throws IOException {

        // These paths must match the ones used in run: the same cache directory, the same
        // temporary name and the same NoiseManager file name.
        final String recfilepath = DeviceBridge.getExternalFilesDir() + "/Library/Caches/recording.pcm";
        final String wavfilepath = DeviceBridge.getExternalFilesDir() + "/Library/Caches/"
                + NoiseManager.sharedEngine().recordfilename;
        final File inFile = new File(recfilepath);
        final File outFile = new File(wavfilepath);

        FileInputStream fis = new FileInputStream(inFile);
        FileOutputStream fos = new FileOutputStream(outFile);

        byte[] header = createHeader(this.getFrequency(), (int) inFile.length());
        fos.write(header);

        // The whole PCM file is loaded into memory. read is repeated because one call may return
        // fewer bytes than asked for, and the loop stops at end of stream.
        byte wavSoundData[] = new byte[(int) inFile.length()];

        int bytesRead = 0;
        while (bytesRead < wavSoundData.length) {
            int count = fis.read(wavSoundData, bytesRead, wavSoundData.length - bytesRead);
            if (count < 0) {
                break;
            }
            bytesRead += count;
        }

        fos.write(wavSoundData);

        fis.close();
        fos.close();

        // Delete recording.pcm
        inFile.delete();
    }

    public static byte[] createHeader(int sampleRate, int byteLength) {
        // The header is 44 bytes. The RIFF size is 36 + data length, which is the file length
        // minus the 8 bytes of "RIFF" and this field. For 8000 Hz and 16000 data bytes, the RIFF
        // size is 16036 and the byte rate is 8000 * 2 = 16000, one second of audio.
        byte[] ALLBYTEINFILE = intToBytes(36 + byteLength);
        byte[] PCM = intToBytes(16);
        byte[] SAMPLING_HERTZ = intToBytes(sampleRate);
        byte[] BYTEPERSEC = intToBytes(sampleRate * 2);
        byte[] BYTESIZE = intToBytes(byteLength);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(new byte[] { 'R', 'I', 'F', 'F' });// 4
            bos.write(ALLBYTEINFILE);// 4
            bos.write(new byte[] { 'W', 'A', 'V', 'E' });// 4
            bos.write(new byte[] { 'f', 'm', 't', ' ' });// 4
            bos.write(PCM);// 4
            // Format 1 (PCM) with 1 channel, matching the mono capture.
            bos.write(new byte[] { 1, 0, 1, 0 });// format ID 2, channel count 2
            bos.write(SAMPLING_HERTZ);// 4
            bos.write(BYTEPERSEC);// 4
            // 2-byte frames of 16-bit samples, matching mono ENCODING_PCM_16BIT; the byte rate
            // above assumes the same.
            bos.write(new byte[] { 2, 0, 16, 0 });// block size 2, bits per sample 2
            bos.write(new byte[] { 'd', 'a', 't', 'a' });// 4
            bos.write(BYTESIZE);// 4
        } catch (IOException e) {
            return bos.toByteArray();
        }
        return bos.toByteArray();
    }

    // リトルエンディアンの4バイトに変換
    public static byte[] intToBytes(final int i) {
        // Lowest byte first: 16036 = 0x3EA4 gives A4 3E 00 00.
        return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
    }
}
