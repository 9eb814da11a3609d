package com.ew.mmad.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import telvino.tool.InstallPackage;

/**
 * Offers a new version with its readme. "Install" downloads and installs the apk through
 * InstallPackage; "later" is offered only when the update is not forced, and stops the automatic
 * check from asking again.
 */
public class UpgradeUI {

	private final Context context;
	private final String apkUrl;
	private final String readme;
	private final boolean forced;

	public UpgradeUI(Context context, String apkUrl, String readme, boolean forced) {
		this.context = context;
		this.apkUrl = apkUrl;
		this.readme = readme;
		this.forced = forced;
	}

	public void doUpgrade() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("发现新版本");
		builder.setMessage(readme);
		// When forced, neither back nor an outside tap closes it and there is no "later" button,
		// so installing is the only way out.
		builder.setCancelable(!forced);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new InstallPackage(context).install(apkUrl, null, readme, null, null);
			}
		});
		if (!forced) {
			builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set on the shared UpgradeManager; this flag keeps the automatic check from
					// asking again.
					UpgradeManager.getInstance().setTouchedUpgradeAfterBtn(true);
					dialog.dismiss();
				}
			});
		}
		// context must be an Activity; showing from an application context throws.
		builder.show();
	}
}
