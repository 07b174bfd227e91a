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
		msg.what = Globaltwo.CHECKNOTHASNEWSVERSION;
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
							Integer.parseInt(curVersion.replace(".", "")) < Integer.parseInt(updateVersion.replace(".", ""))) {
						msg.what = Globaltwo.CHECKHASNEWSVERSION;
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
}
