/*
 * Static network helpers: a connectivity check through ConnectivityManager, and a blocking GET
 * that returns the response body as one string. getRequest asks for JSON with gzip and unwraps the
 * body only when the server marks it as gzip. It turns every failure into an empty string, so
 * callers cannot tell a failed request from an empty body. It runs on the calling thread.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpGetUtils {

	/**
	 * True only when an active network exists and reports itself available; a null manager or any
	 * exception gives false.
	 */
	public static boolean isOpenNetwork(Context context) { 
        boolean bRet = false; 
        try { 
            ConnectivityManager connManager = (ConnectivityManager) 
                                    context.getSystemService(Context.CONNECTIVITY_SERVICE); 
            if (null != connManager) { 
            	if (null != connManager.getActiveNetworkInfo()
            			&&connManager.getActiveNetworkInfo().isAvailable()
            			) 
                    bRet = true;
            } 
        } catch (Exception e) {} 
            	
        return bRet;
    }
	
	/**
	 * Returns the body of a 200 response, or the empty string for any other status, timeout or
	 * exception.
	 */
	public static String getRequest(String urlstr){
		URL url;
		HttpURLConnection httpURLConnection = null;
		InputStream is;
		String result = "";
		try{
			url = new URL(urlstr);
			//打开远程连接
			httpURLConnection = (HttpURLConnection) url.openConnection();
			if (httpURLConnection == null) {
				Log.d("httpURLConnection is null");
				return result;
			}
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setReadTimeout(5000);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Accept-Encoding", "gzip"); // 返回压缩
			httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
			// 建立连接
			httpURLConnection.connect();
			is = httpURLConnection.getInputStream();
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				// 解析返回参数
				String contentEncodeType = new String("utf-8");
				InputStreamReader isr = null;
				BufferedReader br = null;
				String Str;
				String contentEncoding = httpURLConnection.getContentEncoding();
				Log.d("content encoding:"+contentEncoding);
				//是压缩流
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) { 
					GZIPInputStream gzipInput = new GZIPInputStream(is); 
					isr = new InputStreamReader(gzipInput,contentEncodeType);
			    } else { 
					isr = new InputStreamReader(is,contentEncodeType);
			    }
				br = new BufferedReader(isr);
				StringBuffer buffer = new StringBuffer();
				// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
				while ((Str = br.readLine()) != null) {
					buffer.append(Str);
					Log.d("readLine:"+Str);
				}
				result = buffer.toString();
				Log.d("get version result:"+result);
			}
			is.close();
		}catch (SocketTimeoutException ste) {
			Log.d("get version connection outtime");
		}catch(Exception e){
			Log.d("get version exception:"+e.toString());
		}finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();// 出错时也释放连接
			}
		}
		return result;
	}
}
