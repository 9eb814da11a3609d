package com.ew.rochttp.util;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * SafeHttpUtil.request forwards the xUtils callbacks to this listener unchanged.
 */
public interface ISafeHttpUIListener {
	/**
	 * @param total
	 *            数据总数
	 * @param current
	 *            传输进度回调
	 * @param isUploading
	 *            上传在为true ，下载为false;
	 */
	public void onLoading(long total, long current, boolean isUploading);

	/**
	 * @param responseInfo
	 */
	public void onSuccess(ResponseInfo<String> responseInfo);

	/**
	 * 请求开始
	 */
	public void onStart();

	/**
	 * 请求失败
	 */
	public void onFailure(HttpException error, String msg);

}
