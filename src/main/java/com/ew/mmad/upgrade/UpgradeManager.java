/*
 * Checks the server for a newer app version and, when one is offered, hands its download URL,
 * readme and forced flag to UpgradeUI. doUpgradeCheck builds a JSON request with the method name
 * and the current version code and sends it through SafeHttpUtil.doSafeGet. On success the
 * listener parses the reply: status 1 with url "no" means the app is current, status 1 with any
 * other url starts the upgrade, and any other status toasts the server's msg. One shared instance
 * keeps the last parsed model, the last context and the flag that lets automatic checks be
 * skipped.
 */
package com.ew.mmad.upgrade;

import android.content.Context;
import android.util.Log;

import com.ew.mmad.BaseApplication;
import com.ew.mmad.debug.EWLog;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
	/**
	 * Replaced on each status-1 reply by the data object parsed with Gson.
	 */
	UpgradeMsgModel mUpgradeMsgModel;

	private static UpgradeManager mInstance = null;

	/**
	 * The callback reads this field when the reply arrives, so it holds the context of the most
	 * recent call.
	 */
	private Context mContext;

	/**
	 * is user touch upgrade afterbtn
	 * */
	private boolean isTouchedUpgradeAfterBtn = false;

	public boolean isTouchedUpgradeAfterBtn() {
		return isTouchedUpgradeAfterBtn;
	}

	public void setTouchedUpgradeAfterBtn(boolean isTouchedUpgradeAfterBtn) {
		this.isTouchedUpgradeAfterBtn = isTouchedUpgradeAfterBtn;
	}

	/**
	 * Synchronized, so two threads making the first call cannot create two instances.
	 */
	public synchronized static UpgradeManager getInstance() {
		if (mInstance == null) {
			mInstance = new UpgradeManager();
		}
		return mInstance;
	}

	public void doUpgradeCheck(Context argContext, boolean argIsManClicked) {
		// Once the flag is set, only checks with argIsManClicked true go through; an automatic
		// check (false) returns here before any request is sent.
		if (!argIsManClicked && isTouchedUpgradeAfterBtn) {
			return;
		}
		EWLog.toastLongRelease("当前版本:" + BaseApplication.getCurrentVersion());
		mContext = argContext;
		JSONObject apkUpgradeCheck = new JSONObject();
		try {
			apkUpgradeCheck.put("methodName", "updateApk");
			apkUpgradeCheck.put("apkVersion", BaseApplication.getAppVersionCode());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		SafeHttpUtil.doSafeGet(apkUpgradeCheck.toString(), new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					Log.i("rocapk", "responseInfo.result=" + responseInfo.result);
					JSONObject responseBack = new JSONObject(responseInfo.result);
					// A missing status, data or msg key makes getInt or getJSONObject throw
					// JSONException, which the catch below only prints.
					if (1 == responseBack.getInt("status")) {
						// upgrade
						Gson gson = new Gson();
						mUpgradeMsgModel = gson.fromJson(responseBack.getJSONObject("data")
								.toString(), UpgradeMsgModel.class);
						Log.i("rocapk", "url=" + mUpgradeMsgModel.getUrl());
						Log.i("rocapk", "forced=" + mUpgradeMsgModel.isForced());
						Log.i("rocapk", "readme=" + mUpgradeMsgModel.getReadme());
						// no upgrade
						if ("no".equalsIgnoreCase(mUpgradeMsgModel.getUrl())) {
							EWLog.toastLongRelease("此版本是目前最新版本");
						} else {
							// start apk upgrade
							String apkUrl = mUpgradeMsgModel.getUrl();
							boolean forced = mUpgradeMsgModel.isForced();
							String readme = mUpgradeMsgModel.getReadme();
							UpgradeUI upgradeUI = new UpgradeUI(mContext, apkUrl, readme, forced);
							upgradeUI.doUpgrade();
						}
					} else {
						String msg = responseBack.getString("msg");
						EWLog.toastLongRelease(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				EWLog.toastNetError();
			}
		});
	}
}
