/*
 * Starts each download on a thread of its own and lets the game poll its byte counts by uuid.
 * download fills a DownloadBean with the request parameters and puts it in the shared map before
 * starting the thread, so a poll made right after the call already finds it. The end of each
 * download is reported through returnCompletedCpp or returnErrorCpp.
 */
package com.prirolia.waochi.lib.devicebridge.http;

import java.util.HashMap;

/**
 * Starts background downloads for native code and answers its polling of their progress. Each
 * download is kept under its uuid; its result goes back through the native callbacks.
 */
public class DownloadBridge {
    /**
     * Guarded by its own monitor because download and the polls may run on different threads.
     * Entries are never removed here, so a reused uuid replaces the earlier bean.
     */
    private static final HashMap<String, DownloadBean> _beans = new HashMap<String, DownloadBean>();

    public static void download(String uuidstr, String downloadurl, String downloadfilepath, String poststr, String postfiles, float timeoutinterval){
        DownloadBean bean = new DownloadBean();
        bean.uuidstr = uuidstr;
        bean.downloadurl = downloadurl;
        bean.downloadfilepath = downloadfilepath;
        bean.poststr = poststr;
        bean.postfiles = postfiles;
        bean.timeoutinterval = timeoutinterval;
        synchronized (_beans) {
            _beans.put(uuidstr, bean);
        }
        // The bean itself is the Runnable; it is started only after it is in the map.
        new Thread(bean).start();
    }

    /**
     * An unknown uuid gives 0, the same as a download that has read nothing yet.
     */
    public static float getCurrentByte(String uuidstr){
        DownloadBean bean = getBean(uuidstr);
        return bean == null ? 0 : bean.getCurrentByte();
    }

    public static float getTotalByte(String uuidstr){
        DownloadBean bean = getBean(uuidstr);
        return bean == null ? 0 : bean.getTotalByte();
    }

    private static DownloadBean getBean(String uuidstr){
        synchronized (_beans) {
            return _beans.get(uuidstr);
        }
    }

    public static native void returnCompletedCpp(String uuidstr);
    public static native void returnErrorCpp(String uuidstr);
}
