/*
 * Static HTTP helpers on Apache HttpClient: a file download, a GET returning the body text, and
 * POSTs with raw bytes, a UTF-8 string, or a multipart form that reports upload progress. Each
 * call creates its own DefaultHttpClient and shuts down its connection manager in finally, so
 * calls share no connection state. Network I/O runs synchronously on the calling thread. Failures
 * are printed and returned as false or null.
 */
package com.dradetor.api.v3.library;

import com.nordebex.wallpaper.library.ProgressMultiPartEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求辅助类
 */
public class HttpEx {

    /**
     * start receives the multipart body's content length before sending, and transferred receives
     * the counts that the entity's progress listener reports.
     */
    public interface OnPostProgress extends EventListener {
        public void start( long length );
        public boolean transferred( long transferredNumber );
    }
    /**
     * 下载一个文件
     * @param url 下载地址
     * @param dest 保存文件
     * @return true 下载成功，false 下载失败
     */
    public static boolean download(String url, File dest) {
        DefaultHttpClient client = null;
        FileOutputStream fos = null;
        InputStream source = null;
        boolean ok = false;
        try{
            HttpGet http = new HttpGet(url);
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(http);
            // Any status outside 2xx, such as 404 (404/100 = 4), returns false before dest is
            // opened, so dest is neither written nor deleted; the finally block still shuts the
            // client down.
            if ( response.getStatusLine().getStatusCode() / 100 != 2 ) {
                return false;
            }
            fos = new FileOutputStream( dest );
            source = response.getEntity().getContent();
            ok = Common.copy( source, fos );
            // Common.copy has already closed both streams on success; these closes repeat that.
            source.close();
            fos.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            // On any failure after dest was opened, both streams are closed and the partial file
            // is deleted.
            if ( !ok ) {
                if ( source != null ) {
                    try { source.close(); } catch ( IOException e ) { }
                }
                if ( fos != null ) {
                    try { fos.close(); } catch ( IOException e ) { }
                    dest.delete();
                }
            }
            if ( client != null ) {
                client.getConnectionManager().shutdown();
            }
        }
        return ok;
    }

    public static boolean download( String url, String path ) {
        return download( url, new File(path) );
    }

    /**
     * 发送GET请求
     * @param url 请求地址
     * @return 字符串
     */
    public static String get(String url){
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try{
            HttpGet http = new HttpGet(url);
            HttpResponse response = client.execute(http);
            // The body is returned whatever the status code, decoded with the entity's declared
            // charset or else the library default.
            result = EntityUtils.toString(response.getEntity());
        }catch(Exception ce){
            ce.printStackTrace();
        }finally{
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * 发送POST请求
     * @param postUrl 请求地址
     * @param data 数据字节
     * @return 字符串
     */
    public static String post( String postUrl, byte[] data ) {
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost http = new HttpPost( postUrl );
            ByteArrayEntity se = new ByteArrayEntity(data);
            http.setEntity(se);
            HttpResponse response = client.execute(http);
            result = EntityUtils.toString(response.getEntity());
        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * 发送POST请求
     * @param postUrl 请求地址
     * @param data 数据
     * @return 字符串
     */
    public static String post( String postUrl, String data ) {
        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost http = new HttpPost( postUrl );
            // The request body is encoded as UTF-8, and the content type is left to StringEntity's
            // default.
            StringEntity se = new StringEntity( data, "UTF-8" );
            http.setEntity(se);
            HttpResponse response = client.execute(http);
            result = EntityUtils.toString(response.getEntity());
        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    public static String post( String postUrl, TreeMap<String,Object> data, final OnPostProgress listener ) {
        String result;
            // The anonymous listener forwards progress counts only when a listener was given.
            ProgressMultiPartEntity entity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
                public void transferred(long num) {
                    if ( listener != null ) {
                        listener.transferred( num );
                    }
                }
            });

            HttpPost httpRequest =new HttpPost( postUrl );
            // With null data, no parts are added and the multipart entity is sent empty.
            if(data != null)
            for( Map.Entry<String,Object> entry : data.entrySet() ) {
                try {
                    Object value = entry.getValue();
                    // File values become file parts, and every other value becomes a text part
                    // from its string form.
                    if(value instanceof File){
                        entity.addPart( entry.getKey(), new FileBody((File)value) );
                    }
                    else if(value instanceof String){
                        entity.addPart( entry.getKey(), new StringBody((String)value ));
                    }
                    else {
                        entity.addPart( entry.getKey(), new StringBody(value.toString()));
                    }
                } catch( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }
            }

            if ( listener != null ) {
                listener.start( entity.getContentLength() );
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try
            {
                httpRequest.setEntity( entity );

                HttpResponse httpResponse = httpClient.execute(httpRequest);

                // Unlike the other methods, this response is always decoded as UTF-8.
                result = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
            }
            catch (Exception e)
            {
                result = null;
                e.printStackTrace();
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

        return result;
    }

}
