/*
 * Runs one shared recording session and turns its level callbacks into flags that callers poll.
 * Every static method acts on the single instance that sharedEngine creates on first use.
 * recordStart stops any session still attached, derives the threshold and gain from soundLevel and
 * noiseSensitivity, and starts a Recorder on a new thread, which setRecording(true) then releases.
 * That thread calls onStartNoise, onNoising and onEndNoise, which update nowlevel, startflg and
 * talkflg. recordStop, and recordEnd through it, blocks until the thread finishes, so any WAV file
 * is complete when it returns.
 */
package com.prirolia.waochi.lib.devicebridge.sound;

import android.util.Log;

public class NoiseManager implements NoiseHandler {

    private static final String TAG = NoiseManager.class.getSimpleName();
    
    public static NoiseManager mainnoise = null;
    
    public float soundLevel = 300; //デフォルト値
    /**
     * Used twice in recordStart: it scales the threshold, and divided by 100 it becomes the
     * recorder's gain.
     */
    private int noiseSensitivity = 1000;
    private float noiseSensitivityRatio = 1;
    
    private Recorder recorderInstance;
    private Thread recorderThread;
    
    public boolean recordflg = false; //録音中
    public volatile boolean startflg = false; //録音開始
    public volatile boolean talkflg = false; //会話中
    public String recordfilename = ""; //録音ファイル名　空文字列でファイル保存をしない
    public float recordsoundrate = 8000;
    
    private volatile float nowlevel;
    /**
     * Talking threshold: onStartNoise compares avg/100 with it, and onNoising compares totallevel
     * with it.
     */
    public static final int STEP = 30;

    NoiseManager() {
        this.recordflg = true;
        this.startflg = false;
        this.talkflg = false;
        this.nowlevel = 0;
        this.recordsoundrate = 8000;
    }
    
    /**
     * Creates the instance on the first call, so every static method here shares one state.
     */
    public static NoiseManager sharedEngine() {
        if(null == mainnoise) {
            mainnoise = new NoiseManager();
        }
        
        return mainnoise;
    }
    
    public static void setSoundLevel(int sl){
        sharedEngine().soundLevel = sl;
    }

    public static void recordStart(){
        sharedEngine().recordflg = true;
        sharedEngine().startflg = false;
        sharedEngine().talkflg = false;
        sharedEngine().nowlevel = 0;
        // A session still attached is stopped and joined first, so the old thread has finished
        // before these fields are replaced.
        if(sharedEngine().recorderThread != null ||
                sharedEngine().recorderInstance != null) {
            Log.d(TAG, "recorder alive");
            recordStop();
        }
        // With the defaults (soundLevel 300, sensitivity 1000), limit is 300*1000/50 = 6000 and
        // the gain set just below is 1000/100 = 10.
        float limit = sharedEngine().soundLevel * sharedEngine().noiseSensitivity / 50f;
        sharedEngine().recorderInstance = new Recorder(limit, sharedEngine());
        sharedEngine().noiseSensitivityRatio = sharedEngine().noiseSensitivity / 100f;
        sharedEngine().recorderInstance.setBoostLevel(sharedEngine().noiseSensitivityRatio);
        sharedEngine().recorderThread = new Thread(sharedEngine().recorderInstance);
        // The thread starts before setRecording(true), but Recorder.run waits on its mutex until
        // that call wakes it.
        sharedEngine().recorderThread.start();
        sharedEngine().recorderInstance.setRecording(true);
        Log.d(TAG, "record start!");
    }
    
    /**
     * Pausing also sets recording to true, so a thread still waiting to begin is released and then
     * idles in its pause loop; resuming only clears the pause flag.
     */
    public static void recordPause(boolean p){
        if(sharedEngine().recorderInstance != null){
            if(p == true){
                sharedEngine().recorderInstance.setRecording(p);
            }
            sharedEngine().recorderInstance.setPaused(p);
        }
    }
    
    public static void recordStop(){
        if(sharedEngine().recorderInstance != null){
            sharedEngine().recorderInstance.stop();
        }
        try {
            if(sharedEngine().recorderThread != null){
                // join waits for run, including addWavHeader, to return. If the join is
                // interrupted, both fields stay set and the next recordStart stops them again.
                sharedEngine().recorderThread.join();
            }
            sharedEngine().recorderThread = null;
            sharedEngine().recorderInstance = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "record stop!");
    }
    
    public static void setRecordFileName(String fn){
        // isWriteFile is static, so an empty name turns file writing off for the recorder thread
        // as well.
        Recorder.isWriteFile = fn.equals("")?false:true;
        sharedEngine().recordfilename = fn;
        Log.d(TAG, "recording filename setting");
    }
    
    public static void setRecordSoundRate(float rate){
        // Takes effect only at the next recordStart, because the Recorder constructor reads this
        // value and casts it to an int sample rate.
        sharedEngine().recordsoundrate = rate;
        Log.d(TAG, "recording sound rate setting");
    }
    
    public static void recordEnd(){
        recordStop();
    }
    
    public static boolean isTalking(){
        return sharedEngine().talkflg;
    }
    
    public static boolean isStart(){
        return sharedEngine().startflg;
    }
    
    public static boolean isRecord(){
        return sharedEngine().recordflg;
    }
    
    public static float getRecordLevel(){
        return sharedEngine().nowlevel;
    }


    @Override
    public void onStartNoise(float avg) {
        startflg = true;
        nowlevel = avg;
        // Talking means avg above 3000: for avg 10000, 10000/100 = 100 > 30 sets talkflg.
        if (avg / 100 > NoiseManager.STEP) {
            talkflg = true;
        } else {
            talkflg = false;
        }
    }

    @Override
    public void onNoising(float avg) {
        // The result depends on the settings, not on avg. With the defaults, 300 + (100 - 1000)/50
        // = 282 > 30, so talkflg stays true while the noise lasts.
        float totallevel = soundLevel + ((100f - noiseSensitivity) / 50);
        nowlevel = avg;
        if (totallevel > NoiseManager.STEP) {
            talkflg = true;
        } else {
            talkflg = false;
        }
    }

    @Override
    public void onEndNoise(float avg) {
        // nowlevel keeps the last loud value; only talkflg is cleared.
        talkflg = false;        
    }
}
