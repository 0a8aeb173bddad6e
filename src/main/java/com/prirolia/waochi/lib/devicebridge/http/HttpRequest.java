/*
 * Performs one blocking HTTP request to a configured URL and, on a 200 response, streams the body
 * into the file at the return path. Callers build it with a URL and a path, may set the method,
 * post data, timeouts and a progress listener, and then call send. Afterwards they read the
 * status, MIME type, length and encoding from the getters. send records the response metadata
 * through _contentSet, which also sets the total that _addLoadedByte and getLoadedBytePercent use
 * for progress.
 */
package com.prirolia.waochi.lib.devicebridge.http;

import android.util.Log;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRequest
{

    /**
     * Integer codes for character encodings; _contentSet only ever assigns ENCODE_TYPE_UTF8 or -1,
     * so the other codes are never produced here.
     */
    public final static int ENCODE_TYPE_ASCII = 0x00000001;
    public final static int ENCODE_TYPE_NEXTSTEP = 0x00000002;
    public final static int ENCODE_TYPE_JapaneseEUC = 0x00000003;
    public final static int ENCODE_TYPE_UTF8 = 0x00000004;
    public final static int ENCODE_TYPE_ISOLatin1 = 0x00000005;
    public final static int ENCODE_TYPE_Symbol = 0x00000006;
    public final static int ENCODE_TYPE_NonLossyASCII = 0x00000007;
    public final static int ENCODE_TYPE_ShiftJIS = 0x00000008;
    public final static int ENCODE_TYPE_ISOLatin2 = 0x00000009;
    public final static int ENCODE_TYPE_Unicode = 0x0000000A;
    public final static int ENCODE_TYPE_UTF16String = ENCODE_TYPE_Unicode;
    public final static int ENCODE_TYPE_WindowsCP1251 = 0x0000000B;
    public final static int ENCODE_TYPE_WindowsCP1252 = 0x0000000C;
    public final static int ENCODE_TYPE_WindowsCP1253 = 0x0000000D;
    public final static int ENCODE_TYPE_WindowsCP1254 = 0x0000000E;
    public final static int ENCODE_TYPE_WindowsCP1250 = 0x0000000F;
    public final static int ENCODE_TYPE_ISO2022JP = 21;
    public final static int ENCODE_TYPE_MacOSRoman = 30;


    public final static String METHOD_GET = "GET";
    public final static String METHOD_POST = "POST";

    protected DownloadProgressInterface _downloadprogressinterface = null;

    /**
     * _totalByte comes from the content length in _contentSet and _currentByte adds up body bytes
     * as they are read; being floats, their ratio in getLoadedBytePercent is not integer division.
     */
    protected float _totalByte = 0;
    protected float _currentByte = 0;

    /**
     * Milliseconds, passed straight to HttpURLConnection.
     */
    protected int _connectTimeout = 30000;
    protected int _readTimeout = 30000;
    protected String _url = "";
    protected String _returnPath = "";
    protected String _postData = "";
    protected String _errorMessage = "";
    /**
     * Stays -1 until send obtains a status code.
     */
    protected int _responseCode = -1;
    protected String _mimeType = "";
    /**
     * -1 means the Content-Encoding header was absent, unrecognised, or metadata could not be
     * read.
     */
    protected int _encode = -1;
    protected int _length = 0;
    /**
     * With POST, output is enabled and _postData is written as the request body; any other method
     * sends no body.
     */
    protected String _method = METHOD_POST;

    /**
     * Leaves the URL and return path empty for subclasses to fill in.
     */
    protected HttpRequest()
    {
    }

    public HttpRequest(String urlStr, String returnPath)
    {
        _url = urlStr;
        _returnPath = returnPath;
    }

    /**
     * Logs only when DeviceBridgeActivity.DEBUG_LOG is on.
     */
    protected static void LogD(String string){
        if (DeviceBridgeActivity.DEBUG_LOG) {
            Log.d("TextInputFilter", string);
        }
    }

    /**
     * Returns true only after a 200 response whose body was fully written and closed. Any
     * exception, write or close failure, or a non-200 status with a non-empty status message
     * returns false.
     */
    public boolean send()
    {

        URL url = null;
        HttpURLConnection conn = null;
        PrintStream ps = null;
        OutputStream os = null;

        InputStream in = null;

        try
        {
            url = new URL(_url);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(_method);
            conn.setUseCaches(false);
            //タイムアウトの設定
            conn.setConnectTimeout(_connectTimeout);
            conn.setReadTimeout(_readTimeout);
            //OutputStreamで送信
            conn.setDoOutput(_method.equals(METHOD_POST));
            conn.connect();

            if (_method.equals(METHOD_POST))
            {
                os = conn.getOutputStream();
                ps = new PrintStream(os);
                ps.print(_postData);
                // Closing the streams finishes the request body before getResponseCode waits for
                // the reply.
                ps.close();
                os.close();
            }

            _responseCode = conn.getResponseCode();
            LogD("HttpRequest responseCode:" + _responseCode);


            switch (_responseCode)
            {
                case HttpURLConnection.HTTP_OK:
                    _errorMessage = "";

                    // Runs before the read loop so that _totalByte is known when _addLoadedByte
                    // first reports progress.
                    _contentSet(conn);

                    File file = new File(_returnPath);
                    in = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in,8192);
                    BufferedOutputStream bos = null;
                    // a failed close also counts as a failed download
                    boolean closeFailed = false;
                    try {
                        // false truncates any existing file at the return path instead of
                        // appending.
                        bos = new BufferedOutputStream(new FileOutputStream(file, false), 8192);
                        byte[] buffer = new byte[8192];
                        int len;
                        // read returns -1 at end of stream; each chunk is written and counted, so
                        // progress grows in steps of up to 8192 bytes.
                        while ((len = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                            _addLoadedByte(len);
                        }
                        bos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        try {
                            // Closing the buffered stream also closes the connection stream; the
                            // outer finally closes it again, which is harmless.
                            bis.close();
                            if (bos != null) {
                                bos.close();
                            }
                        } catch (IOException e) {
                            closeFailed = true;
                        }
                    }
                    if (closeFailed) {
                        return false;
                    }


                    break;

                default:

                    // The body is not read on other codes, but its content metadata is still
                    // recorded.
                    _errorMessage = conn.getResponseMessage();

                    _contentSet(conn);

                    break;
            }


        }
        catch (Exception e)
        {
            // Covers a bad URL, connect or read timeouts and I/O errors; fields set before the
            // failure keep their values.
            HttpRequest.LogD("HttpRequest error:" +e.getMessage());
            return false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }


        // An empty message here means the 200 branch completed.
        if (_errorMessage.equals(""))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void _contentSet(URLConnection conn)
    {
        try
        {

            // Reads the Content-Encoding header and compares it case-insensitively with UTF-8 or
            // UTF8.
            String str = ((HttpURLConnection) conn).getContentEncoding();
            if (str != null && (str.toUpperCase().equals("UTF-8") || str.toUpperCase().equals("UTF8"))) {
                _encode = ENCODE_TYPE_UTF8;
            } else {
                _encode = -1;
            }

            LogD("encode:" + Integer.toString(_encode));


            // HttpURLConnection reports -1 when the length is unknown, which makes
            // getLoadedBytePercent return 0.
            _length = conn.getContentLength();
            LogD("length:" + Integer.toString(_length));


            // With no Content-Type header this is null, so indexOf throws and the catch fills in
            // the fallbacks. For "text/html; charset=UTF-8" the MIME type becomes "text/html".
            str = conn.getContentType();
            if (str.indexOf(";") == -1) {
                _mimeType = str;
            } else {
                _mimeType = str.split(";")[0];
            }
            LogD("mimetype:" + _mimeType);

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            LogD("error _contentSet");
            // Sentinel values: -1 for encoding and length, the string "-1" for the MIME type.
            _encode = -1;
            _length = -1;
            _mimeType = "-1";
        }
        // An unknown or failed length leaves the total at -1, so progress stays at 0.
        _totalByte = _length;
    }

    public void setMethod(String methodStr)
    {
        _method = methodStr;
    }

    public void setPostData(String dataStr)
    {
        _postData = dataStr;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    public int getCharencode()
    {
        return _encode;
    }

    public String getMimeType()
    {
        return _mimeType;
    }

    public int getContentLength()
    {
        return _length;
    }

    public String getErrorMessage()
    {
        return _errorMessage;
    }

    /**
     * For example, 4096 bytes read of 8192 gives 50, and 8000 of 8192 gives floor(97.65) = 97.
     */
    public int getLoadedBytePercent()
    {
        if (_totalByte <= 0)
        {
            return 0;
        }
        else
        {
            return (int) Math.floor(_currentByte * 100 / _totalByte);
        }
    }

    public void setConnectTimeout(float timeoutF)
    {
        // The float is truncated to whole milliseconds, so 1500.9 becomes 1500.
        _connectTimeout = (int) timeoutF;
    }

    public void setReadTimeout(float timeoutF)
    {
        _readTimeout = (int) timeoutF;
    }

    public void setDownloadProgressInterface(DownloadProgressInterface obj)
    {
        _downloadprogressinterface = obj;
    }

    /**
     * Counts len more bytes of the body read and hands the progress on, when an interface is set.
     */
    protected void _addLoadedByte(int len)
    {
        // The count accumulates across calls and is reported on whatever thread is running send.
        _currentByte += len;
        if (_downloadprogressinterface != null)
        {
            _downloadprogressinterface.setProgressParam(_currentByte, _totalByte);
        }
    }

}
