/*
 * Sends a multipart/form-data POST built from field pairs and file pairs, and saves the response
 * body to _returnPath. send opens the connection and lets writeToDataForOutputStream write each
 * field, then each file read whole into memory with a MIME type found from its extension, and then
 * reads the status. On HTTP 200 it copies the body to the file in chunks of up to 1 MiB and
 * reports each chunk through _addLoadedByte. URL, path, timeouts and the response fields come from
 * the HttpRequest base class, and exceptions are caught and turned into a false result.
 */
package com.prirolia.waochi.lib.devicebridge.http;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpMultipartRequest extends HttpRequest {
    /**
     * The boundary must not occur in any field value or file content.
     */
    protected static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    /**
     * Each pair is a form field name and its text value.
     */
    protected List<NameValuePair> _postDataList;
    /**
     * Each pair is a form field name and the local path of the file sent under it.
     */
    protected List<NameValuePair> _postFilesList;

    protected static void LogD(String str){
        if(DeviceBridgeActivity.DEBUG_LOG == false)return;
        Log.d("TextInputFilter", str);
    }

    /**
     * Both lists must be non-null, since writeToDataForOutputStream iterates them; empty lists are
     * fine.
     */
    public HttpMultipartRequest(String url, String returnpath, List<NameValuePair> postDataList, List<NameValuePair> postFilesList){
        _url = url;
        _returnPath = returnpath;
        _postDataList = postDataList;
        _postFilesList = postFilesList;
    }

    /**
     * On a 200 response, returns true only when the whole body reaches the file and both streams
     * close without error.
     */
    public boolean send(){

        InputStream httpStream = null;
        try {
            URL url       = new URL(_url);
            URLConnection connection = url.openConnection();

            // The boundary here must match the delimiters written into the body, or the server
            // cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            ((HttpURLConnection)connection).setRequestMethod("POST");
            ((HttpURLConnection)connection).setConnectTimeout(_connectTimeout);
            ((HttpURLConnection)connection).setReadTimeout(_readTimeout);
            // Required before getOutputStream so the connection accepts a request body.
            connection.setDoOutput(true);

            connection.connect();

            //Create OutputStream-----------------------------------------
            OutputStream outputStream = connection.getOutputStream();
            // The body is written in full and closed before the status is read, since
            // getResponseCode waits for the server's reply to the complete request.
            writeToDataForOutputStream(outputStream);
            outputStream.close();
            //-------------------------------------------------------------

            _responseCode = ((HttpURLConnection)connection).getResponseCode();
            LogD("HttpMultipartRequest responseCode:" + _responseCode);
            if (_responseCode != HttpURLConnection.HTTP_OK) {
                _errorMessage = ((HttpURLConnection)connection).getResponseMessage();
                _contentSet(connection);
                return _errorMessage.equals("");
            }
            // An empty _errorMessage marks success and is checked again after the copy.
            _errorMessage = "";
            _contentSet(connection);
            httpStream = connection.getInputStream();


            File file = new File(_returnPath);

            BufferedInputStream  bis = new BufferedInputStream(httpStream, 1024*1024);
            BufferedOutputStream bos = null;
            boolean closeFailed = false;
            try {
                // Passing false opens the file for overwrite, so an existing file at _returnPath
                // is replaced.
                bos = new BufferedOutputStream(new FileOutputStream(file, false), 1024*1024);
                final byte[] buf = new byte[1024*1024];
                int len = 0;
                // Each read returns at most 1 MiB, so a 2.5 MiB body arrives in three or more
                // chunks, each added to the loaded count.
                while ((len = bis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                    _addLoadedByte(len);
                }
                bos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally{
                try {
                    bis.close();
                    if (bos != null) bos.close();
                } catch (IOException e) {
                    // A close failure is not thrown; it turns an otherwise complete copy into a
                    // false result at the check below.
                    closeFailed = true;
                }
            }
            if (closeFailed) {
                return false;
            }
            if(_errorMessage.equals("")){
                return true;
            }else{
                return false;
            }
        } catch(Exception ex) {
            // Reached on a malformed URL, a connection or write failure, or a ClassCastException
            // when the URL's connection is not HTTP, as with a file: URL.
            LogD("HttpMultipartRequest  error:" + ex.getMessage());
            return false;
        }finally{
            try {
                if (httpStream != null) httpStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the request body: each field, then each file, after its delimiter, then the closing
     * delimiter.
     */
    protected void writeToDataForOutputStream(OutputStream outputStream) throws IOException{
        // Fields go into one buffer written in a single call; the field (id, 42) becomes
        // --BOUNDARY, CRLF, Content-Disposition: form-data; name="id", a blank line, then 42 and
        // CRLF.
        StringBuffer info = new StringBuffer();

        /**
         * 通常のPost変数群の処理
         */
        for( NameValuePair data : _postDataList) {
            info.append("--");
            info.append( BOUNDARY );
            info.append( "\r\n" );
            info.append( "Content-Disposition: form-data; name=\"" );
            info.append( data.getName() );
            info.append( "\"\r\n" );
            info.append( "\r\n" );
            info.append( data.getValue() );
            info.append( "\r\n" );
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        outputStream.write( info.toString().getBytes() );

        /**
         * ファイル変数群の処理
         */
        for(NameValuePair post : _postFilesList) {
            // Each file part gets its own header buffer, written before the file bytes.
            info = new StringBuffer();
            info.append( "--" );
            info.append( BOUNDARY );
            info.append( "\r\n" );

            String key = post.getName();		// ファイル変数のキー
            String filename = post.getValue();	// アップロードするファイルのパス
            File f = new File(filename);
            String fileName = f.getName();// ファイルの名前
            // The extension is the text after the last dot: photo.jpg gives jpg, archive.tar.gz
            // gives gz, and a name with no dot is used whole.
            String[] extensionTmp = fileName.split("\\.");
            String extension = extensionTmp[extensionTmp.length - 1];
            String type = getMimeTypeByExt(extension);// ファイルの拡張子から、MIMEをかくにんする

            //ファイルポスト用の変数を構築
            info.append( "Content-Disposition: form-data; name=\"" );
            info.append( key );
            info.append( "\"; " );
            info.append( "filename=\"" );
            info.append( fileName );
            info.append( "\"\r\n" );
            info.append( "Content-Type: " );
            info.append( type );
            info.append( "\r\n" );
            info.append( "\r\n" );
            outputStream.write( info.toString().getBytes() );

            // The whole file is held in memory before it is written; the CRLF written after it
            // separates it from the next delimiter.
            outputStream.write(getFileBytes(f));// ファイルデータを送信。
            outputStream.write( "\r\n".getBytes() );// 各ファイル毎につづけて送信する
        }

        // The trailing -- marks the last part, so nothing may follow it.
        outputStream.write( ("--" + BOUNDARY + "--\r\n").getBytes() );
    }

    /**
     * 拡張子からMimeTypeを得る
     * @param extension 拡張子
     * @return MIME文字列
     */
    protected String getMimeTypeByExt(String extension) {
        // Takes the extension without its dot, for example png, and looks it up in Android's
        // MimeTypeMap.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }

    /**
     * Reads the file whole into memory; if it cannot be opened or a read fails, the bytes read so
     * far are returned, an empty array when none were.
     */
    protected byte[] getFileBytes(File file) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        FileInputStream fis = null;

        try {
            byte[] buff = new byte[10];
            baos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);

            int len;
            while((len = fis.read(buff)) > 0){
                baos.write(buff, 0, len);
            }
        } catch (FileNotFoundException e) {
            LogD("HttpMultipartRequest:" + e.getMessage());
        } catch (IOException e) {
            LogD("HttpMultipartRequest:" + e.getMessage());
        } finally {
            if(baos != null){
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }

            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            // Built in finally so a caught exception still yields an array; closing a
            // ByteArrayOutputStream has no effect, so its contents are still there.
            result = baos.toByteArray();
        }

        return result;
    }

}
