/*
 * Runs one HTTP transfer described by its public fields and reports the outcome, keyed by uuidstr,
 * to DownloadBridge as completed or error. The caller fills downloadurl, downloadfilepath and
 * uuidstr, and optionally poststr, postfiles and timeoutinterval, then invokes run. run picks a
 * plain GET, a urlencoded POST or a multipart upload, and registers the bean as the request's
 * progress listener, so currentByte and totalByte follow the transfer and can be polled through
 * the getters.
 */
package com.prirolia.waochi.lib.devicebridge.http;

import android.util.Log;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadBean implements Runnable, DownloadProgressInterface{
    /**
     * Holds the request built by the latest run, the multipart one included.
     */
    HttpRequest httprequest;
    public String downloadurl;
    public String downloadfilepath;
    public String uuidstr;
    public Boolean result = false;
    public String poststr = "";
    /**
     * Ampersand-separated name=path pairs for files to upload, such as image=/data/x.png; any
     * non-empty value selects the multipart branch.
     */
    public String postfiles = "";
    /**
     * In seconds; each branch multiplies it by 1000 for the millisecond timeouts, so the default
     * 30.0 gives 30000.
     */
    public float timeoutinterval = 30.0f;
    public float currentByte = 0.0f;
    public float totalByte = 0.0f;

    protected static void LogD(String str){
        if(DeviceBridgeActivity.DEBUG_LOG == false)return;
        Log.d("DownloadBean", str);
    }

    /**
     * Package-private, so beans are created only from within this package.
     */
    DownloadBean(){

    }

    @Override
    public void setProgressParam(float currentByte, float totalByte) {
        this.currentByte = currentByte;
        this.totalByte = totalByte;
    }

    public float getCurrentByte(){
        return currentByte;
    }

    public float getTotalByte(){
        return totalByte;
    }

    public void run(){
        // The request shape comes from which strings are non-empty: neither gives a GET, only
        // poststr gives a urlencoded POST, and postfiles gives a multipart POST.
        if(poststr.length() == 0 && postfiles.length() == 0){
            httprequest = new HttpRequest(downloadurl, downloadfilepath);
            httprequest.setMethod("GET");
            httprequest.setReadTimeout(timeoutinterval * 1000);
            httprequest.setConnectTimeout(timeoutinterval * 1000);
            httprequest.setDownloadProgressInterface(this);
            if(httprequest.send()){
                DownloadBridge.returnCompletedCpp(uuidstr);
            }else{
                DownloadBridge.returnErrorCpp(uuidstr);
            }
        }else if(poststr.length() > 0 && postfiles.length() == 0){
            httprequest = new HttpRequest(downloadurl, downloadfilepath);
            httprequest.setMethod("POST");
            httprequest.setPostData(poststr);
            httprequest.setReadTimeout(timeoutinterval * 1000);
            httprequest.setConnectTimeout(timeoutinterval * 1000);
            httprequest.setDownloadProgressInterface(this);
            if(httprequest.send()){
                DownloadBridge.returnCompletedCpp(uuidstr);
            }else{
                DownloadBridge.returnErrorCpp(uuidstr);
            }
        }else if(postfiles.length() > 0){
            // Splits poststr on '&' and then '=', so a=1&b=2 becomes (a,1) and (b,2); each piece
            // needs a name=value form, since a piece without '=' throws on str2[1], and any text
            // after a second '=' is dropped.
            List<NameValuePair> postDataList = new ArrayList<NameValuePair>();
            if(!poststr.equals("")){
                String[] strlist = poststr.split("&");
                for(int i =0;i<strlist.length;i++){
                    String[] str2 = strlist[i].split("=");
                    NameValuePair pair = new BasicNameValuePair(str2[0],str2[1]);
                    LogD("downloadURLWithFile postdata name:"+str2[0]+" var:"+str2[1]);
                    postDataList.add(pair);
                }
            }

            // postfiles is parsed the same way; each value is a file path that
            // HttpMultipartRequest reads and uploads.
            List<NameValuePair> postFilesList = new ArrayList<NameValuePair>();
            if(!postfiles.equals("")){
                String[] strlist2 = postfiles.split("&");
                for(int i =0;i<strlist2.length;i++){
                    String[] str2 = strlist2[i].split("=");
                    NameValuePair pair = new BasicNameValuePair(str2[0],str2[1]);
                    LogD("downloadURLWithFile postfiles name:"+str2[0]+" var:"+str2[1]);
                    postFilesList.add(pair);
                }
            }

            HttpMultipartRequest multipartrequest = new HttpMultipartRequest(downloadurl, downloadfilepath, postDataList, postFilesList);
            multipartrequest.setReadTimeout(timeoutinterval * 1000);
            multipartrequest.setConnectTimeout(timeoutinterval * 1000);
            multipartrequest.setDownloadProgressInterface(this);
            // Stored in httprequest as well, so in every branch that field refers to the request
            // of the last run.
            httprequest = multipartrequest;
            if(multipartrequest.send()){
                DownloadBridge.returnCompletedCpp(uuidstr);
            }else{
                DownloadBridge.returnErrorCpp(uuidstr);
            }
        }
    }
}
