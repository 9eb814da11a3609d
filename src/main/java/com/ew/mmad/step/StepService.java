/*
 * Runs as a started service that counts accelerometer steps into a Step row per user and date,
 * copies each day's count into preferences, uploads unsent step, BMI and blood-pressure rows, and
 * posts a daily measurement reminder. onCreate prepares preferences, the day number, the date
 * string, the handler and the database. Each onStart replaces the StepDetector with one carrying
 * two listeners, one that writes counts and one that calls a Refresh hook stored in Session, then
 * sends pending data and restarts the reminder loop. The fields time and update_time are shared by
 * the step listener, submit and the retry runnable, and both move to the new day on the first step
 * after local midnight. Network failures, and step uploads the server rejects, schedule
 * submit_data ten minutes later; onDestroy unregisters the detector and removes both runnables.
 */
package com.ew.mmad.step;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.ew.mmad.ActivitySplash;
import com.ew.mmad.R;
import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.Step;
import com.ew.mmad.java.util.SysTimeUtil;
import com.ew.mmad.bean.User;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.mmad.util.SptConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import telvino.tool.SharedPreferencesTool;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整宿运动，将一切的监听器放在这里
 */
public class StepService extends Service {
	/**
	 * The accelerometer listener in use; replaced on every onStart.
	 */
	StepDetector detector;
	DbUtils db;
	/**
	 * Holds the published refresh listener and supplies the app version code sent with every
	 * upload.
	 */
	Session session = Session.getSession();
	SensorManager manager;
	/**
	 * Day number for which update_time is current; every step compares it with
	 * SysTimeUtil.localDay().
	 */
	long time;
	Handler handler;
	String update_time;
	SharedPreferencesTool spt;
	private Notification notification;
	private PendingIntent contentIntent;
	private Intent intent;
	private NotificationManager notify_manager;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spt = new SharedPreferencesTool(this);
		// Local day number since the epoch. A new day is noticed when this value changes, at local
		// midnight, when the date in update_time changes too.
		time = SysTimeUtil.localDay();
		update_time = StringHandler.formatDate(null).substring(0, 10);
		notify_manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		handler = new Handler();
		db = DbUtils.create(getApplicationContext());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Kept so its sensor registration can be dropped once the new detector is in place.
		StepDetector old = detector;
		detector = new StepDetector();
		// 用于计步的监听器，每次检测到计步，更新数据库
		detector.addStepListener(new StepListener() {
			@Override
			public void onStep() {
				// 如果健康管家没有关闭计步则以下操作，否则无操作
				int st = spt.getInt(SptConfig.STEP_SWITCH, 1);
				if (st != 0) {
					long t = SysTimeUtil.localDay();
					// 如果还是这天，只管更新计步的总数
					if (t == time) {
						try {
							// Steps belong to the user with the highest "last" value (descending
							// order); with no user row, the step is not recorded.
							User user = db.findFirst(Selector.from(User.class)
									.orderBy("last", true));
							if (user != null) {
								Step step = db
										.findFirst(Selector
												.from(Step.class)
												.where(WhereBuilder
														.b("userAccount",
																"=",
																user.getAccount())
														.and("uploadDate", "=",
																update_time)));
								// One row per account and date: an existing row is incremented and
								// written back under the same key, so a row holding 120 becomes
								// 121.
								if (step != null) {
									step.setCount(step.getCount() + 1);
									db.update(
											step,
											WhereBuilder
													.b("userAccount",
															"=",
															user.getAccount())
													.and("uploadDate", "=",
															update_time));

								} else {
									step = new Step();// 创建记录
									step.setUserAccount(user.getAccount());
									step.setCount(1);
									step.setSubmit(false);
									step.setUploadDate(update_time);
									step.setComment("自动记步");
									db.save(step);// 在数据库中插入记录
								}
								// The preference key uses the day number, not the date string.
								spt.putInt("step_" + time,
										(int) step.getCount());
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {// 如果已经过了当天0点，则保留当天步数，并上传，创建新时间记录，新的起点步数
						// On the first step after midnight the date string advances and a new row
						// starts at 1; the previous day's row keeps its count and unsent flag, and
						// submit below picks it up because its date now differs from update_time.
						update_time = StringHandler.formatDate(null).substring(
								0, 10);
						try {
							User user = db.findFirst(Selector.from(User.class)
									.orderBy("last", true));// 查找最新一条用户关系记录
							if (user != null) {
								Step step = new Step();// 创建记录
								step.setUserAccount(user.getAccount());
								step.setCount(1);
								step.setSubmit(false);
								step.setUploadDate(update_time);
								step.setComment("自动记步");
								db.save(step);// 在数据库中插入记录
								// The first step of the new day goes under the new day's key.
								spt.putInt("step_" + t,
										(int) step.getCount());
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						// 上传数据
						submit(update_time);
						// 向前推进一天
						time = t;
					}

				}
			}
		});
		// 需要显示的记步数改变
		StepListener sl_refresh=new StepListener() {
			@Override
			public void onStep() {
				// Does nothing while no Refresh hook has been set on this listener.
				if (refresh!=null)
					refresh.refresh();
			}
		};
		//将状态栏的显示刷新界面注册为大监听器
		detector.addStepListener(sl_refresh);
		// Stored under "sl_refresh"; the hook it calls can be attached through setRefresh on that
		// stored object.
		session.put("sl_refresh", sl_refresh);
		// 获取传感器管理服务
		manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 获取加速度传感器
		Sensor mSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 注册监听 (a running service started again drops the previous detector, so a step counts once)
		manager.unregisterListener(old);
		// SENSOR_DELAY_FASTEST delivers readings as fast as the sensor allows.
		manager.registerListener(detector, mSensor, SensorManager.SENSOR_DELAY_FASTEST);

		// Unsent rows from earlier dates go out on every start; today's row is still growing and
		// is left out.
		submit(update_time);// 重发未发送的数据
		uploadBMI();
		uploadReports();

		// Starts the reminder loop, which keeps posting itself again until the service is stopped;
		// a loop that is already pending is replaced, so one loop runs.
		handler.removeCallbacks(notify);
		handler.post(notify);
	}

	@Override
	public void onDestroy() {
		// Stops step delivery before the service ends, so no listener writes to the database
		// afterwards.
		manager.unregisterListener(detector);
		// the reminder loop and a pending retry end with the service
		handler.removeCallbacks(notify);
		handler.removeCallbacks(submit_data);
		super.onDestroy();
	}

	// 上传未上传的步数
	public void submit(String update_time) {
		// Sends every unsent Step row whose date differs from the given one, as JSON over a GET
		// with methodName setStepData. On status 1 each sent row is flagged submitted, matched by
		// account and date; any other status or a network failure reschedules submit_data.
		List<Step> steps = null;
		try {
			steps = db.findAll(Selector
					.from(Step.class)
					.where(WhereBuilder.b("isSubmit", "=", false)
							.and("uploadDate", "<>", update_time)));
		} catch (DbException e) {
			e.printStackTrace();
		}
		final List<Step> sts = steps;
		// An empty result, or a failed query that left steps null, means no request and no retry.
		if (steps == null || steps.size() == 0) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Step step : steps) {
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("userAccount", step.getUserAccount());
			person.put("count", step.getCount());
			person.put("comment", step.getComment());
			person.put("uploadDate", step.getUploadDate());
			list.add(person);
		}

		// The version code must already be in Session; unboxing a missing entry throws a
		// NullPointerException.
		int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("methodName", "setStepData");
		data.put("version", version);
		data.put("data", list);

		SafeHttpUtil.doSafeGet(new Gson().toJson(data),
				new ISafeHttpUIListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							int status = json.getInt("status");
							if (status == 1) {
								for (Step step : sts) {
									step.setSubmit(true);
									try {
										db.update(
												step,
												WhereBuilder
														.b("userAccount",
																"=",
																step.getUserAccount())
														.and("uploadDate",
																"=",
																step.getUploadDate()));
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							} else {
								// 10min后再重试
								handler.removeCallbacks(submit_data);
								handler.postDelayed(submit_data, 10 * 60 * 1000);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						EWLog.toastNetError();
						// 10min后再重试
						handler.removeCallbacks(submit_data);
						handler.postDelayed(submit_data, 10 * 60 * 1000);

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}
				});
	}

	// 重新上传所有未提交的数据; each failure moves the one pending retry, so rows are sent once
	Runnable submit_data = new Runnable() {

		@Override
		public void run() {
			submit(update_time);
			uploadBMI();
			uploadReports();
		}
	};

	/**
	 * Polls the stored reminder time. While it is off, it checks again every 60 s. On a matching
	 * hour and minute it may notify and then waits 10 minutes, so the same minute cannot fire
	 * twice. Otherwise it rechecks every 40 s, shorter than a minute, so each minute is sampled at
	 * least once. The local time here shadows the day-number field.
	 */
	Runnable notify = new Runnable() {

		@Override
		public void run() {
			Date date=new Date();
			// 获取时间
			String time = spt.getString(SptConfig.NOTIFY , "关闭");
			if (time.equals("关闭")){
				handler.postDelayed(notify, 60*1000);
			}else {
				// 小时与分钟
				String[] times = time.split(":");
				int h = Integer.parseInt(times[0]);
				int m = Integer.parseInt(times[1]);
				if (date.getHours() == h && date.getMinutes() == m) {
					// 准时发送, while the 测量提醒 switch in More is on
					if (spt.getInt(SptConfig.TEST_PROMPT_SWITCH, 1) != 0)
						sendnotify();
					handler.postDelayed(notify, 10*60*1000);
				} else
					handler.postDelayed(notify, 40*1000);
			}
		}
	};

	public void sendnotify() {
		// Notification id 100 is reused, so a new reminder replaces an unread one; tapping opens
		// ActivitySplash and FLAG_AUTO_CANCEL removes it.
		notification = new Notification(R.drawable.icon_serialport, "血压测试通知",
				System.currentTimeMillis());
		intent = new Intent(getApplicationContext(), ActivitySplash.class);
		contentIntent = PendingIntent.getActivity(getApplicationContext(), 100,
				intent, 0);
		notification.setLatestEventInfo(getApplicationContext(), "血压测试通知",
				"尊敬用用户，您好，现在到了测血压的时间了！", contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notify_manager.notify(100, notification);

	}

	/**
	 * Posts every Bmi row whose submit flag is false as setBmiData, with weight and height sent as
	 * strings. Status 1 flags the rows submitted; another status shows the server's msg as a toast
	 * with no retry; a network failure schedules submit_data.
	 */
	public void uploadBMI() {
		List<Bmi> bmis = null;
		try {
			bmis = db.findAll(Selector.from(Bmi.class)
					.where(WhereBuilder.b("submit", "=", false)));
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		final List<Bmi> bs = bmis;
		if (bmis == null || bmis.size() == 0) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Bmi bmi : bmis) {
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("weight", "" + bmi.getWeight());
			person.put("height", "" + bmi.getHeight());
			person.put("uploadDate", bmi.getUploadDate());
			person.put("comment", bmi.getComment());
			person.put("userAccount", bmi.getUserAccount());
			list.add(person);
		}

		int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("methodName", "setBmiData");
		data.put("version", version);
		data.put("data", list);

		SafeHttpUtil.doSafePost(new Gson().toJson(data),
				new ISafeHttpUIListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							int status = json.getInt("status");
							if (status == 1) {
								for (Bmi bmi : bs) {
									bmi.setSubmit(true);
									try {
										db.update(
												bmi,
												WhereBuilder
														.b("userAccount",
																"=",
																bmi.getUserAccount())
														.and("uploadDate",
																"=",
																bmi.getUploadDate()));
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							} else {
								String msg = json.getString("msg");
								Toast.makeText(getApplicationContext(), msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 10min后再重试
						handler.removeCallbacks(submit_data);
						handler.postDelayed(submit_data, 10 * 60 * 1000);

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}
				});

	}

	/**
	 * Posts every unsent Report row as setBPData, with highVal, lowVal and heartBeat as strings.
	 * It handles the reply the way uploadBMI does: status 1 flags rows, another status shows msg,
	 * and a network failure schedules a retry.
	 */
	public void uploadReports() {
		List<Report> reports = null;
		try {
			reports = db.findAll(Selector.from(Report.class).where(
					WhereBuilder.b("submit", "=", false)));
		} catch (DbException e1) {
			e1.printStackTrace();
		}

		final List<Report> rs = reports;
		if (reports == null || reports.size() == 0) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Report report : reports) {
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("highVal", "" + report.getHighVal());
			person.put("lowVal", "" + report.getLowVal());
			person.put("heartBeat", "" + report.getHeartBeat());
			person.put("uploadDate", report.getUploadDate());
			person.put("comment", report.getComment());
			person.put("userAccount", report.getUserAccount());
			list.add(person);
		}

		int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("methodName", "setBPData");
		data.put("version", version);
		data.put("data", list);

		SafeHttpUtil.doSafePost(new Gson().toJson(data),
				new ISafeHttpUIListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							int status = json.getInt("status");
							if (status == 1) {
								for (Report report : rs) {
									report.setSubmit(true);
									try {
										db.update(
												report,
												WhereBuilder
														.b("userAccount",
																"=",
																report.getUserAccount())
														.and("uploadDate",
																"=",
																report.getUploadDate()));
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							} else {
								String msg = json.getString("msg");
								Toast.makeText(getApplicationContext(), msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 10min后再重试
						handler.removeCallbacks(submit_data);
						handler.postDelayed(submit_data, 10 * 60 * 1000);

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}
				});

	}
}
