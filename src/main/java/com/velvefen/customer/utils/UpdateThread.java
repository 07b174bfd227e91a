/*
 * Downloads one file on a background thread and reports to a UI Handler: PROGRESSUPDATE messages
 * with a percent in arg1, then a final 100, then DOWNLOADUPDATESUCCESS with the saved path or
 * DOWNLOADUPDATEFAIL. When the server gives a length larger than free storage, it sends only
 * NOTENOUGHSTORAGESPACE and stops.
 */
package com.velvefen.customer.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateThread extends Thread {
	
	private Handler uiHandler;
	private String downloadUrl;
	private String downloadSavePathSegment;
	
	public UpdateThread(Handler handler,String url,
			String savePathSegment) {
		uiHandler = handler;
		downloadUrl = url;
		downloadSavePathSegment = savePathSegment;
	}
	
	@Override 
	public void run() {
		downloadUpdate();
	}
	private void downloadUpdate() {
		boolean down =true;
		String filepath;
		URL url;	
		String downFileFullPath = null;
		try {
			url = new URL(downloadUrl);
			URLConnection con = url.openConnection();
			int contentLength = con.getContentLength();
			// -1 means the server sent no length, so both the space check and percent progress are
			// skipped.
			if (contentLength != -1) {
				Log.d("down file size:"+contentLength);
				if (FileUtils.getSDFreeSize() < contentLength) {
					// not enough free space
					uiHandler.sendEmptyMessage(Global.NOTENOUGHSTORAGESPACE);
					return;
				}
			}
			float downloadBytes = 0;
			filepath = con.getURL().getFile();
			// The file name is the last path segment, URL-decoded: "/files/my%20app.apk" becomes
			// "my app.apk".
			String fileName = filepath.substring(filepath.lastIndexOf("/") + 1);
			fileName = Uri.decode(fileName); 
			Log.d("real url:"+con.getURL());
			Log.d("download file name:"+fileName);
			
			downFileFullPath =FileUtils.getSaveFileFullPath(downloadSavePathSegment, fileName);
			Log.d("download fiel full path:"+downFileFullPath);
			byte[] bs = new byte[1024];
			int len;
			try (InputStream is = con.getInputStream();
					OutputStream os = new FileOutputStream(downFileFullPath)) {
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
					downloadBytes += len;
					if (contentLength != -1) {
						// Float division keeps the fraction: 512 of 2048 bytes gives 25. Values
						// under 1 percent are not sent.
						int percent = (int)(downloadBytes/contentLength*100f);
						if (percent > 0) {
							// progress update
							Message msg = Message.obtain();
							msg.what = Global.PROGRESSUPDATE;
							msg.arg1 = percent;
							uiHandler.sendMessage(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			down =false;
			Log.d("download exception:"+e.toString());
		}
		Log.d("downLoadResource:"+down);
		// 100 is sent on both success and failure, before the outcome message.
		Message msg = Message.obtain();
		msg.what = Global.PROGRESSUPDATE;
		msg.arg1 = 100;
		uiHandler.sendMessage(msg);
		if (down) {
			msg = Message.obtain();
			msg.what = Global.DOWNLOADUPDATESUCCESS;
			msg.obj = downFileFullPath;
			uiHandler.sendMessage(msg);
			Log.d("download update success");
		}else {
			uiHandler.sendEmptyMessage(Global.DOWNLOADUPDATEFAIL);
			Log.d("download update fail");
		}
	}
	
	
}
