/*
 * Checks for a newer app version on a background thread and reports the result to the UI through a
 * Handler. It fetches checkUrl, parses the JSON, reads the version block from the top level or
 * from "data" depending on the is_oem resource, and compares its versionName with the current
 * version. If the server version is higher, the message carries the download URL in obj and the
 * description under "des". Exactly one message is sent per run, defaulting to "no new version"
 * when the response is empty or parsing fails.
 */
package com.velvefen.customer.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

import org.json.JSONObject;

public class CheckUpdateThread extends Thread {
	private Handler uiHandler;
	private String curVersion,checkUrl;

	public CheckUpdateThread(Handler uiHandler, String curVersion, String checkUrl) {
		super();
		this.uiHandler = uiHandler;
		this.curVersion = curVersion;
		this.checkUrl=checkUrl;
	}

	@Override
	public void run() {
		checkUpdate();

	}

	private void checkUpdate() {
		String returnData = HttpGetUtils.getRequest(checkUrl);
		Message msg=Message.obtain();
		msg.what = Global.CHECKNOTHASNEWSVERSION;
		// An empty response skips parsing, and the default message is still sent.
		if(!returnData.equals("")){
			try {
				JSONObject jsonObject = new JSONObject(returnData);
				JSONObject jsonObjectGet=null;
				// OEM builds return the version info at the top level, others wrap it in "data"
				if(MyApplication.getInstance().getResources().getInteger(R.integer.is_oem)==1){
					jsonObjectGet=jsonObject;
				}else{
					jsonObjectGet =  jsonObject.getJSONObject("data");
				}

				if(jsonObjectGet!=null) {
					String updateVersion = (String) jsonObjectGet.get("versionName");
					if (updateVersion != null &&
							compareVersion(curVersion, updateVersion) < 0) {
						msg.what = Global.CHECKHASNEWSVERSION;
						msg.obj = jsonObjectGet.getString("downUrl");
						Bundle bundle = new Bundle();
						bundle.putString("des", jsonObjectGet.getString("description"));
						msg.setData(bundle);
						System.out.println("version ok");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		uiHandler.sendMessage(msg);
	}

	// 逐段比较版本号，缺少的段按0计
	private static int compareVersion(String a, String b) {
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int diff = Integer.compare(i < as.length ? Integer.parseInt(as[i]) : 0, i < bs.length ? Integer.parseInt(bs[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
}
