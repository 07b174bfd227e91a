/*
 * Maps a TagAliasBean's action code onto JPush tag calls. Code 2 sets the device's tags to
 * bean.tags, 4 clears them, and any other code is only logged. getInstance hands out one shared
 * instance, created lazily.
 */
package com.velvefen.customer.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * 处理极光推送的tag操作
 */
public class TagAliasOperatorHelper {
	private static final String TAG = "JIGUANG-TagAliasHelper";
	private static final int ACTION_SET = 2;
	private static final int ACTION_CLEAN = 4;
	private static TagAliasOperatorHelper mInstance;

	public static synchronized TagAliasOperatorHelper getInstance() {
		if (mInstance == null) {
			mInstance = new TagAliasOperatorHelper();
		}
		return mInstance;
	}

	public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
		// The log text names only the bean, but a null context also returns here.
		if (context == null || tagAliasBean == null) {
			Logger.w(TAG, "tagAliasBean was null");
			return;
		}
		switch (tagAliasBean.action) {
			case ACTION_SET:
				JPushInterface.setTags(context, sequence, tagAliasBean.tags);
				break;
			case ACTION_CLEAN:
				JPushInterface.cleanTags(context, sequence);
				break;
			default:
				Logger.w(TAG, "unsupport tag action type " + tagAliasBean.action);
				break;
		}
	}

	/**
	 * Plain holder filled by callers. action must be 2 or 4 to have an effect, and tags is read
	 * only for 2.
	 */
	public static class TagAliasBean {
		public int action;
		public Set<String> tags;
		public boolean isAliasAction;
	}
}
