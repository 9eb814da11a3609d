/*
 * Drives a Bluetooth blood-pressure device from a measurement screen. The user connects through
 * the Bluetooth icon and starts a measurement, and results from the device are rebroadcast locally
 * for the follow-on screen. Nearly all work runs through mHandler. Connection state changes update
 * the indicator and the isBluetoothConnectedOK flag, and incoming bytes are gathered by oneCmd
 * until a frame is complete; message 11 then routes that frame to the reply parser or the command
 * parser. Outbound frames are byte arrays whose second byte gives their length, written one byte
 * at a time. Connection attempts chain through delayed runnables that post further handler
 * messages, sharing the static progress dialog, mStartDialogFlag and the mTimeCnt retry counter.
 */
package com.ew.mmad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.bluetooth.AnalyseReceiveData;
import com.ew.mmad.bluetooth.BluetoothBean;
import com.ew.mmad.bluetooth.BluetoothService;
import com.ew.mmad.bluetooth.BluetoothUtil;
import com.ew.mmad.bluetooth.DeviceListActivity;
import com.ew.mmad.bluetooth.data.Agreement;
import com.ew.mmad.bluetooth.data.OneCmdBuf;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.java.util.Util;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.measure.ActivityMeasureSecond;
import com.ew.roc.ui.RocUiAnnotation;
import com.ew.roc.ui.annotation.view.RocUi;
import com.umeng.analytics.MobclickAgent;

/**
 * 测量界面：
 *         功能：
 *         1、与蓝牙血压计连接 
 *         2、发送测量指令，并把测量结果以广播转发出去
 */
@SuppressLint("NewApi")
public class ActivityMeasure extends Activity implements OnClickListener {

	/**
	 * Log tag for the protocol trace of frames exchanged with the device; TAG covers connection
	 * and lifecycle logging.
	 */
	private static final String TAG_WXD = "bptrace";
	
	public static final int MESSAGE_FINISH = 1; 
	public static final int MESSAGE_UPDATE = 2; 
	public static final int MESSAGE_ERROR = 3;
	
	public int what_action_the_last_time = -1;

	private static final String TAG = "com.ew.mmad.bluetooth.ui.HeartActivity";

	private static final int SETTING_SENSOR_START_CMD = 0x01;

	private TextView mBlueToothState;
	private ImageView mBlueToothConnect; 

	/**
	 * Set only by the setConnectState methods; it gates both the measure button and the Bluetooth
	 * icon click, so every state-change path must keep it current.
	 */
	private boolean isBluetoothConnectedOK = false;

	private String mMessageStr;
	/**
	 * Builds the text frame sent once MESSAGE_BLUETOOTH_COMM finds the service connected.
	 */
	private AnalyseReceiveData mAnalyseReceiveData = new AnalyseReceiveData();
	// 连接时弹出的dialog
	private boolean mStartDialogFlag = false;
	// BlueteetothService对象
	private BluetoothService mConnectService = null;
	// 连接失败时，尝试连接次数计数
	private int mTimeCnt = 1;
	/**
	 * Cap on connection attempts, compared against mTimeCnt in MESSAGE_DISMISS_DIALOG_DELAY.
	 */
	private static final int CONNECT_TIME = 3;
	/**
	 * Passed to BluetoothUtil.connectDevice; nothing here changes it from false.
	 */
	private boolean mSearchDeviceFlag = false;
	// 设备MAC地址
	private String mDeviceAddress = null;
	/**
	 * Loaded once in onCreate; onActivityResult replaces only the address, not this name.
	 */
	private String mDeviceName = null;

	private BluetoothUtil mBluetoothUtil;

	private Util util = new Util();

	
	
	/*************
	 *  蓝牙读缓冲
	 */
	class BTReadBuf {
		/**
		 * onCreate resets index to 0 for both buffers.
		 */
		int index ;
		byte[] buf = new byte[100];
	}
	/**
	 * Only BT_action_buf is read, by Do_message_of_action_buf, which looks at fixed offsets 3 and
	 * 9.
	 */
	private BTReadBuf BT_read_buf = new BTReadBuf();
	private BTReadBuf BT_action_buf = new BTReadBuf();

	/************
	 *  界面控件
	 */
	@RocUi(id=R.id.img_measure, onClick="onClickBtnMeasureStart")
	private ImageView btnMeasureStart;
	/**************
	 * 	界面对应事件
	 */
	public void onClickBtnMeasureStart(View view) {
		// Gate on the flag kept by the state-change handling. The number 5 is the handler case
		// that writes the start-measure frame.
		if(isBluetoothConnectedOK == true) {
			// 蓝牙连接成功，发送开始测量命令
			Agreement.sendCmdToBT(mHandler, 5); 
			/**************
			 * 启动一个界面
			 */
			Intent intent = new Intent(ActivityMeasure.this, ActivityMeasureSecond.class);
			// This activity is not finished, so its handler keeps receiving device frames and
			// forwarding results by broadcast while the second screen is showing.
			startActivity(intent);
			Toast.makeText(getApplicationContext(),"开始测试,注意保持良好的姿态和安静下来!", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "请先点击下方的蓝牙图标，连接蓝牙，再重试", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 蓝牙命令缓冲
	 */
	OneCmdBuf oneCmd = new OneCmdBuf();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*	读缓冲初始化 */
		BT_read_buf.index = 0;
		// Both read buffers start empty before any handler message can arrive.
		BT_action_buf.index = 0;
		
		/* 获取窗口特征 无标题 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置当前布局
		setContentView(R.layout.activity_measure);
		
		/****************
		 *  进入界面逻辑  start
		 */
		//设置actionbar
		TitleView mTitle = (TitleView) this.findViewById(R.id.title_view);  
		// The left title button returns to the login group and closes this screen; the right one
		// opens the more screen on top of it.
		mTitle.getTitleBackAndMenu( this.getResources().getString( R.string.data_xtcs ),  
				titleBtnLeftListener, toMoreActivityListener );
		
		// 初始化界面控件
		initView();
		// 把界面对象绑定当前Activity界面
		RocUiAnnotation.init(ActivityMeasure.this); 
		// 获取Service对象
		mConnectService = BluetoothService.getInstance(ActivityMeasure.this,
				mHandler);
		
		mBluetoothUtil = BluetoothUtil.getInstance();

		// 取保存到存储的中蓝牙设备MAC地址
		mDeviceAddress = util.getDeviceAddress(this);
		mDeviceName = util.getDeviceName(this);
		
		// 3：已连接
		if (mConnectService.getState() == BluetoothService.STATE_CONNECTED) {
			// initView must run before this check because setConnectStateConnected writes to the
			// views it looks up. The check covers a service already connected when the screen
			// opens; otherwise the indicator keeps its layout default until a state-change message
			// arrives.
			setConnectStateConnected();
		}
		
		// 初始化与蓝牙有关的操作
		Agreement.init(mHandler);
		/****************
		 *  进入界面逻辑  end
		 */
		
	}

	/****************
	 * 自定义actionbar 右侧 跳转 更多   左侧 跳转 点击logo
	 */
	//left
	private OnClickListener titleBtnLeftListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// 开启一个intent

			Intent intent = new Intent();
			// Finishing after starting the login group removes this screen from the back stack.
			intent.setClass(ActivityMeasure.this, ActivityLoginGroup.class);
			startActivity(intent);

			// 退出当前界面
			ActivityMeasure.this.finish();
		}
	};
	//right
	private OnClickListener toMoreActivityListener = new OnClickListener() {
		// more	
		@Override
		public void onClick(View v) {

			// 开启一个intent
			Intent intent = new Intent();
			// Unlike the left button, this leaves the measure screen running underneath.
			intent.setClass(ActivityMeasure.this, ActivityMore.class);
			startActivity(intent);

		}
	};
	
	private void initView() {
		mBlueToothConnect = (ImageView) this.findViewById(R.id.img_measure_bt);
		mBlueToothState = (TextView) this.findViewById(R.id.txt_measure_bt_state);

		// Only the Bluetooth icon is wired here. The measure button is bound through the RocUi
		// annotation, whose onClick string names onClickBtnMeasureStart, so renaming that method
		// means changing the string too.
		mBlueToothConnect.setOnClickListener(this);

	}

	/**
	 * 点击事件onClickfuntion
	 */
	@Override
	public void onClick(View v) {
		// When already connected, a tap on the icon does nothing.
		if(isBluetoothConnectedOK != true) {
			// The search case opens Bluetooth and then the device list.
			Agreement.sendCmdToBT(mHandler, BluetoothUtil.MESSAGE_BLUETOOTH_SEARCH);
		}
	}
	
	/**
	 * Four device-ID bytes taken from cmd[3..6] of the device's reply with code 0. They are
	 * stamped into every acknowledgement built in do_ui_action_after_get_cmd_from_bp, so until
	 * that reply arrives, acks carry the array's initial contents.
	 */
	private byte[] BPID = new byte[4];
	
	/**
	 * Handles a device reply (cmd[2] == 0x22). cmd[7] holds the code of the app command being
	 * answered, matching byte 2 of the outgoing frames: 0x10 start, 0x11 stop, 0x13 account.
	 * cmd[8] reports success as 1 and failure as 0; any other value logs nothing.
	 */
	private void do_ui_action_after_get_responese_from_bp(byte[] cmd, int cmdLength) {
		switch(cmd[7]) {
		case 0: 
			{
			// 回复设备：已收到设备ID
			{
				// Acknowledgement sent as written. Unlike the reply in
				// do_ui_action_after_get_cmd_from_bp, its ID bytes and last byte are not filled in
				// from the frame.
				byte mesg[] = {0x69, 0x0a, 0x12, 0x01, 0x31, 0x32, 0x33, 0x22, 0x01, 0x63};
				int mesgLength = mesg[1];
				writeToBT(mesg, mesgLength );
			}
			
			Log.v(TAG_WXD, "I get the device ID = "
						+ cmd[3] + " " + cmd[4] + " " + cmd[5]
								+ " " + cmd[6]);
				// The ID is stored first, then message 4 is requested, which writes the account
				// frame, so the account step comes only after the ID is known.
				BPID[0] = cmd[3];
				BPID[1] = cmd[4];
				BPID[2] = cmd[5];
				BPID[3] = cmd[6];
				Agreement.sendCmdToBT(mHandler, 4); 
			}
		
			break;
		case 16: 
			if(cmd[8] == 0x01) {
				Log.v(TAG_WXD, "BP successful receive START_CMD , and SEND RESPONESE");
			} else if(cmd[8] == 0) {
				Log.v(TAG_WXD, "BP failed receive START_CMD , and SEND RESPONESE");
			} 
			break;
		case 17: 
			if(cmd[8] == 0x01) {
				Log.v(TAG_WXD, "BP successful receive STOP_CMD , and SEND RESPONESE");
			} else if(cmd[8] == 0) {
				Log.v(TAG_WXD, "BP failed receive STOP_CMD , and SEND RESPONESE");
			}
			break;
		case 19: 
			if(cmd[8] == 0x01) {
				Log.v(TAG_WXD, "BP successful receive ACCOUNT_CMD , and SEND RESPONESE");
			} else if(cmd[8] == 0) {
				Log.v(TAG_WXD, "BP failed receive ACCOUNT_CMD , and SEND RESPONESE");
			} 
			break;
		default:
			Log.v(TAG_WXD, "ERROR, I can't understand the message");
			break;
		}
		return;
	}
	
	/**
	 * Handles a command the device sends on its own. The acknowledgement is written before the
	 * switch, so the device gets a reply even for codes that fall to default.
	 */
	private void do_ui_action_after_get_cmd_from_bp(byte[] cmd, int cmdLength) {
		/***************************
		 * 先回复设备：已收到该命令
		 */
		{
			byte[] mesg = {0x69, 0x0a, 0x12, 0x01, 0x31, 0x32, 0x33, 0x22, 0x01, 0x63};
			int mesgLength = 10;
			mesg[3] = BPID[0];
			mesg[4] = BPID[1];
			mesg[5] = BPID[2];
			mesg[6] = BPID[3];
			// Byte 7 echoes the received command code. The last byte is then replaced with
			// Agreement.getCheckout over the finished frame, so it must come after every other
			// byte is set.
			mesg[7] = cmd[2]; 
			mesg[9] = Agreement.getCheckout(mesg, mesgLength);
			writeToBT(mesg, mesgLength );
		}
		
		switch(cmd[2]) {
		case 0x20: 
			Log.v(TAG_WXD, "I get a cmd:  BP_TO_APP_CMD_IS_START = " + cmd[2]);
			break;
		case 0x21: 
			Log.v(TAG_WXD, "I get a cmd:  BP_TO_APP_CMD_IS_STOP = " + cmd[2]);
			break;
		case 0x23: 
			{
			// Java bytes are signed, so readings above 127 would come out negative without the
			// unsigned conversion.
			int bpHight = this.getIntFromUnsignedByte(cmd[7]);
			int bpLow = this.getIntFromUnsignedByte( cmd[8] );
			int bpHeartRate = this.getIntFromUnsignedByte(cmd[9]);
			Log.v(TAG_WXD, "I get a cmd:  BP_TO_APP_CMD_IS_MEASUREMENT_RESULTS, bpHight = " + bpHight 
					+ ", bpLow = " + bpLow + ", bpHeartRate = " + bpHeartRate );
			/************************
			 * 发送广播 把数据传输出去
			 */
			sendBtBloodMeasureMsgBroadcast(bpHight, bpLow, bpHeartRate);
			}
			break;
		default:
			Log.v(TAG_WXD, "ERROR, I can't understand the message");
			break;
		}
		return;
	}

	/****************
	 *  血压测试数据，发广播
	 * @param bpHight
	 * @param bpLow
	 * @param bpHeartRate
	 */
	private void sendBtBloodMeasureMsgBroadcast(int bpHight, int bpLow, int bpHeartRate) {
		// The action string must match what the receiver registers for. Values travel as decimal
		// strings, e.g. 144 becomes "144", so the receiver has to parse them.
		// LocalBroadcastManager delivers only to receivers registered with it in this process.
		Intent mIntent = new Intent("com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver");
		mIntent.putExtra("bpHight", "" + bpHight);
		mIntent.putExtra("bpLow", "" + bpLow);
		mIntent.putExtra("bpHeartRate", "" + bpHeartRate);
		LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
	}
	
	/**
	 * Sends len bytes as len separate one-byte writes, reusing one array; buf must hold at least
	 * len bytes.
	 */
	private void writeToBT(byte[] buf, int len) {
		byte[] readOneChar = new byte[1];
		for (int i = 0; i < len; i++) {
			readOneChar[0] = buf[i];
			mConnectService.write(readOneChar);
		}
	}

	/*
	 *  2的t次方
	 */
	private int powerOfTwo(int t) {
		// Returns 1 for t = 0, -1 for any negative t, otherwise 1 doubled t times, e.g. t = 3
		// gives 8; getIntFromUnsignedByte only passes 0 to 7.
		int ret = 0;
		if (t == 0) {
			ret = 1;
		} else if (t < 0) {
			ret = -1;
		} else if (t > 0) {
			ret = 1;
			for (int i = 0; i < t; i++) {
				ret = ret * 2;
			}
		}
		return ret;
	}
	
	private int getIntFromUnsignedByte(byte b) {
		int ret = 0;
		// For each bit i, ((1 << i) & b) >> i is 0 or 1 and is multiplied by 2^i. b is
		// sign-extended to int, but only its low 8 bits are masked, so the result lies in 0 to
		// 255. Example: byte 0x90, read by Java as -112, has bits 4 and 7 set, giving 16 + 128 =
		// 144.
		for(int i = 0; i < 8; i++) {
			ret += ((( ((1 << i) & b) >> i) * powerOfTwo(i)));
		}
		return ret;
	}
	
	/*
	 * 处理刚接收到的消息
	 */
	private void Do_message_of_action_buf() {
		// Tests run in order; the first match posts message 8, 9 or 10 and returns, and a buffer
		// matching none posts nothing. The handler switch has no case for these numbers, so they
		// reach default.
		if((BT_action_buf.buf[3] == 0x30)&&(BT_action_buf.buf[9] == 0)) {
			mHandler.obtainMessage(8, 0, -1).sendToTarget();
			return;
		}
		if((BT_action_buf.buf[3] == 0x30)&&(BT_action_buf.buf[9] == 1)) {
			mHandler.obtainMessage(9, 0, -1).sendToTarget();
			return;
		}
		if((BT_action_buf.buf[3] == 0x20)) {
			mHandler.obtainMessage(10, 0, -1).sendToTarget();
			return;
		}
	}

	
	/**
	 * Builds an 11-byte frame in which bytes 2 and 9 stay 0 from array creation. The 0x7f placed
	 * in the last byte is overwritten by the checksum below.
	 */
	private void responese_the_bp_device() {
		Log.d(TAG, "I'm in responese_the_bp_device()");
		byte[] mesg = new byte[11];
		int mesgLength = 11;
		mesg[0] = 0x69;
		mesg[1] = 0x0b;
		mesg[3] = 0x10;
		mesg[4] = 0x31;
		mesg[5] = 0x32; 
		mesg[6] = 0x33;
		mesg[7] = 0x34;
		mesg[8] = 0x0f;
		mesg[10] = 0x7f; 
		
		// 异或校验
		byte tmp = mesg[0];
		// XOR checksum: starts from byte 0 and folds in bytes 1 to 9, then stores the result in
		// byte 10. The loop stops before the last byte, so the old value there takes no part.
		for(int i = 1; i < mesgLength - 1; i++) {
			tmp = (byte) (tmp ^ mesg[i]);
		}
		mesg[mesgLength - 1] = tmp;
		
		byte[] readOneChar = new byte[1];
		for (int i = 0; i < mesgLength; i++) {
			readOneChar[0] = mesg[i];
			mConnectService.write(readOneChar);
		}
	}

	/**
	 * Static, so one dialog is shared by every instance of this activity and by callers of the
	 * static dismissDialog; null means none is showing.
	 */
	private static ProgressDialog mProgressDialog;

	private void createDialog() {
		Log.v(TAG, "****createDialog mProgressDialog = "
				+ mProgressDialog);
		// The null guard keeps repeated connect messages from stacking dialogs. The dialog is
		// indeterminate and not cancelable (the final false), so only dismissDialog closes it.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.identification_start),
					getString(R.string.string_please_wait), true, false);
			Log.v(TAG, "***** createDialog dialog create ***** ");
		}
	}

	public static void dismissDialog() {
		Log.v(TAG, "****dismissDialog mProgressDialog = " + mProgressDialog);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			Log.v(TAG, "***** dismissDialog dialog dismiss ***** ");
			// Cleared so the next createDialog builds a fresh dialog.
			mProgressDialog = null;
		}
	}

	// 蓝牙连接设备方法
	private void connectDevice() {
		// Uses the current address, which onActivityResult may have replaced since onCreate.
		mBluetoothUtil.connectDevice(ActivityMeasure.this, mConnectService,
				mSearchDeviceFlag, mHandler, mDeviceAddress, mDeviceName);
	}

	public void sendMessages(String message) {
		mBluetoothUtil.sendMessages(ActivityMeasure.this, mConnectService,
				message);
	}

	private void cmdSearchBluetoothDevice() {
		mHandler.obtainMessage(BluetoothUtil.MESSAGE_BLUETOOTH_SEARCH, 0, -1).sendToTarget();
	}

	// 蓝牙消息传递机制
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "****** SettingActivity msg what =" + msg.what);

			switch (msg.what) {
			// 连接状态变化
			case BluetoothUtil.MESSAGE_STATE_CHANGE:

				// arg1 carries the BluetoothService state. STATE_LISTEN only logs; the other three
				// states drive the indicator and the dialog.
				Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {

				// 当状态为已连接，即表示连接成功
				case BluetoothService.STATE_CONNECTED:
					// 设置蓝牙连接指示灯
					setConnectStateConnected();
					
					// 连接成功后，保存MAC地址
					util.setDeviceAddress(getApplicationContext(), mDeviceAddress);
					// 连接成功后关闭dialog
					dismissDialog();
					break;

				case BluetoothService.STATE_CONNECTING:
					Log.i("devbluetooth", "BluetoothService.STATE_CONNECTING");
				
					// 蓝牙处于连接中的界面体现
					setConnectStateConnecting();
					
					break;
				case BluetoothService.STATE_LISTEN:
					Log.i("devbluetooth", "BluetoothService.STATE_LISTEN");
					break;
				case BluetoothService.STATE_NONE:
					// 没有连接设备
					//关闭dialog
					dismissDialog();
					// The dialog is closed and the flag cleared, so the measure button refuses to
					// start until a new connection succeeds.
					setConnectStateFail();
					break;
				}
				break;

			// 收到蓝牙数据
			case BluetoothUtil.MESSAGE_READ:
				{
				Log.d(TAG, "I'm in case: BluetoothUtil.MESSAGE_READ ");
				byte[] readBuf = (byte[]) msg.obj;
				
				// readMessage is given msg.arg1 bytes from readBuf and returns -1 while the
				// command is still incomplete. A complete command queues message 11 instead of
				// being parsed here, so parsing runs as its own handler step.
				if(oneCmd.readMessage(readBuf, msg.arg1) == -1) {
					// 命令尚未接收完整
				} else {
					//send cmd of command_finish
					mHandler.obtainMessage(11, 0, -1).sendToTarget();
					dismissDialog();
				}
				break;
			}
			
			// 发送账户命令
			case 4: 
			{
				byte[] mesg = {0x69, 0x15, 0x13, 0x01, 0x31, 0x32, 0x33, 0x09, 0x01, 0x02, 0x08,
						0x07, 0x05, 0x05, 0x07, 0x79, 0x01, 0x02, 0x03, 0x04, 0x21};
				// The second byte is the frame length, here 0x15 = 21, matching the array size.
				// The last byte is replaced by the checksum before writing.
				int mesgLength = mesg[1];
				
				mesg[mesgLength - 1] = Agreement.getCheckout(mesg, mesgLength); 
				writeToBT(mesg,mesgLength);
			}
			break;
			
			// 发送开始测量命令
			case 5: 
			{
				// Start-measure frame: 0x08 = 8 bytes, with command code 0x10 at byte 2, which the
				// device's reply echoes as cmd[7] = 16.
				byte[] mesg = {0x69, 0x08, 0x10, 0x01, 0x31, 0x32, 0x33, 0x40};
				int mesgLength = mesg[1];
				mesg[mesgLength - 1] = Agreement.getCheckout(mesg, mesgLength); 
				writeToBT(mesg,mesgLength);
			}
			break;
			// 发送停止测量命令
			case 6: 
			{
				// Stop frame: same layout with code 0x11, answered as cmd[7] = 17.
				byte[] mesg = {0x69, 0x08, 0x11, 0x01, 0x31, 0x32, 0x33, 0x41};
				int mesgLength = mesg[1];
				mesg[mesgLength - 1] = Agreement.getCheckout(mesg, mesgLength); 
				writeToBT(mesg,mesgLength);
			}
			break;
			
			// 一条完整命令接收完成：0x22为设备应答，其余为设备主动命令
			case 11:
			{
				byte[] cmd = oneCmd.getCmd();
				int cmdLength = oneCmd.getCmdLength();
				// Byte 2 decides the parser. setOneCmdStartNext runs only after the parser has
				// finished reading the frame returned by getCmd.
				if (cmd[2] == 0x22) {
					do_ui_action_after_get_responese_from_bp(cmd, cmdLength);
				} else {
					do_ui_action_after_get_cmd_from_bp(cmd, cmdLength);
				}
				oneCmd.setOneCmdStartNext();
			}
			break;
			
			case BluetoothUtil.MESSAGE_BLUETOOTH_CONNECT:
				Log.v(TAG, "312 xf MESSAGE_BULETOOTH_CONNECT");
				createDialog(); 
				
				Log.v(TAG, " 316 xf mStartDialogFlag = " + mStartDialogFlag);

				// On the first connect attempt a 10 s timer is started (MESSAGE_START_DIALOG_TIMER).
				// When it fires, runnable posts MESSAGE_CLOSE_DIALOG_TIMER, which clears this flag and
				// closes the dialog.
				if (mStartDialogFlag == false) {
					mHandler.obtainMessage(BluetoothUtil.MESSAGE_START_DIALOG_TIMER, 0, -1)
							.sendToTarget();
					mStartDialogFlag = true;
				} else {
					// 取消连接和无用按键
					mHandler.removeCallbacks(runnable);
				}
				// connectDevice runs on every connect message; a repeat message cancels the
				// pending close timer without starting a new one, because the flag stays true.
				connectDevice();
				break;

			case BluetoothUtil.MESSAGE_BLUETOOTH_COMM:
				Log.v(TAG, " MESSAGE_BULETOOTH_COMM mConnectService.getState() = " + mConnectService.getState());

				Log.v(TAG, "xf mTimeCnt = " + mTimeCnt);

				createDialog();
				// Unless connected, MESSAGE_BLUETOOTH_IDEN_FAIL closes the dialog after 2 s and goes
				// on to the retry logic in MESSAGE_DISMISS_DIALOG_DELAY.
				if (mConnectService.getState() == BluetoothService.STATE_CONNECTED) {
					// When connected, the frame from setReadSensorTimeFrame goes out as a string
					// through BluetoothUtil.sendMessages.
					mMessageStr = mAnalyseReceiveData.setReadSensorTimeFrame();
					sendMessages(mMessageStr);
				} else {
					Message m2 = new Message();
					m2.what = BluetoothUtil.MESSAGE_BLUETOOTH_IDEN_FAIL;
					mHandler.sendMessage(m2);
				}

				break;

			// Posts dismissRunnable after DISMISS_DIALOG_TIMER; it sends
			// MESSAGE_DISMISS_DIALOG_DELAY, which owns the retry count.
			case BluetoothUtil.MESSAGE_BLUETOOTH_IDEN_FAIL:
				// 消息提示延迟关闭
				mHandler.postDelayed(dismissRunnable,
						BluetoothUtil.DISMISS_DIALOG_TIMER);
				break;

			case BluetoothUtil.MESSAGE_BLUETOOTH_SEARCH:
				dismissDialog();
				// The device list opens only when openBluetooth returns true; the chosen device
				// comes back in onActivityResult.
				if (mBluetoothUtil.openBluetooth(mHandler)) {
					intentDeviceList();
				}
				break;

			// Reached through runnable when the connect timer fires; clearing the flag lets the
			// next connect message start a new timer.
			case BluetoothUtil.MESSAGE_CLOSE_DIALOG_TIMER:
				dismissDialog();
				// 再次启动蓝牙查找按钮
				mStartDialogFlag = false;

				Log.v(TAG,
						"****************&&&&&&&&&& xf SettingActivity MESSAGE_CLOSE_DIALOG_TIMER &&&&&&&&&&&  ********");
				mHandler.removeCallbacks(runnable);
				break;

			case BluetoothUtil.MESSAGE_START_DIALOG_TIMER:
				Log.v(TAG,
						"****************&&&&&&&&&& xf SettingActivity MESSAGE_START_DIALOG_TIMER &&&&&&&&&&&  ********");
				// The same runnable object is removed on repeat connects, on close and in
				// onDestroy.
				mHandler.postDelayed(runnable, BluetoothUtil.DIALOG_TIMER_DELAY);
				break;

			case BluetoothUtil.MESSAGE_CONNECT_DELAY:
				Log.v(TAG,
						"****************&&&&&&&&&& xf SettingActivity MESSAGE_CONNECT_DELAY &&&&&&&&&&&  ********");
				// 连接延迟
				createDialog();
				// connectRunnable later posts MESSAGE_BLUETOOTH_COMM, which either sends the
				// sensor frame or starts the failure path.
				mHandler.postDelayed(connectRunnable, BluetoothUtil.CONNECT_TIMER_DELAY);
				break;

			case BluetoothUtil.MESSAGE_DISMISS_DIALOG_DELAY:
				// Trace: mTimeCnt 1 retries and becomes 2; 2 retries and becomes 3; 3 shows the
				// error toast and resets to 1. Each failure run therefore allows two cmdConnect
				// retries.
				Log.v(TAG, "402 MESSAGE_DISMISS_DIALOG_DELAY");
				dismissDialog();
				Log.v(TAG, "405 xf mTimeCnt = " + mTimeCnt);
				// 连接失败时重试，超过次数则提示
				if (mTimeCnt < CONNECT_TIME) {
					mBluetoothUtil.cmdConnect(mHandler);
					mTimeCnt = mTimeCnt + 1;
				} else {
					Toast.makeText(ActivityMeasure.this, R.string.identification_error, Toast.LENGTH_SHORT).show();
					mTimeCnt = 1;
				}
				break;

			case BluetoothUtil.MESSAGE_OPEN_BLUETOOTH:
				Log.v(TAG,
						"****************&&&&&&&&&& SettingActivity MESSAGE_OPEN_BLUETOOTH &&&&&&&&&&&  ********");
				// The dialog is created here only while no connect timer is running.
				if (mStartDialogFlag == false) {
					createDialog();
				}
				// After OPEN_BLUETOOTH_TIMER, openBluetoothTimerRunnable posts
				// MESSAGE_BLUETOOTH_CONNECT.
				mHandler.postDelayed(openBluetoothTimerRunnable, BluetoothUtil.OPEN_BLUETOOTH_TIMER);
				break;

			default:
				break;
			}
		}
	};

	// 连接dialog超时关闭
	private Runnable runnable = new Runnable() {
		// Each of these runnables only posts a message, so the real state change happens inside
		// handleMessage.
		@Override
		public void run() {
			Log.v(TAG,
					"****************&&&&&&&&&& xf Runnable &&&&&&&&&&&  ********");
			// 取消连接和无用按键
			mHandler.obtainMessage(BluetoothUtil.MESSAGE_CLOSE_DIALOG_TIMER, 0, -1)
					.sendToTarget();
		}
	};

	// 连接延迟的线程
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			// 连接延迟
			mHandler.obtainMessage(BluetoothUtil.MESSAGE_BLUETOOTH_COMM, 0, -1)
					.sendToTarget();
			Log.v(TAG,
					"****************&&&&&&&&&& xf SettingActivity connectRunnable &&&&&&&&&&&  ********");
		}
	};

	// 连接dialog延迟关闭
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.obtainMessage(BluetoothUtil.MESSAGE_DISMISS_DIALOG_DELAY, 0, -1)
					.sendToTarget();
			Log.v(TAG,
					"****************&&&&&&&&&& xf SettingActivity connectRunnable &&&&&&&&&&&  ********");
		}
	};

	// 发送连接蓝牙设备消息线程
	private Runnable openBluetoothTimerRunnable = new Runnable() {
		@Override
		public void run() {
			// 连接延迟
			mHandler.obtainMessage(BluetoothUtil.MESSAGE_BLUETOOTH_CONNECT, 0,
					-1).sendToTarget();
			Log.v(TAG,
					"****************&&&&&&&&&& xf openBluetoothTimerRunnable &&&&&&&&&&&  ********");
		}
	};

	/*************************************
	 * 初始化传感器
	 *************************************/
	private void sendDataStartCmd() {
		mAnalyseReceiveData.SetSettingFrameCreate(SETTING_SENSOR_START_CMD);
		// 发送指令启动
		sendMessages(mMessage);
	}

	public void intentDeviceList() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		// The request code ties the result to the REQUEST_CONNECT_DEVICE_SECURE case in
		// onActivityResult.
		startActivityForResult(serverIntent, BluetoothUtil.REQUEST_CONNECT_DEVICE_SECURE);
	}

	private String mMessage;

	@Override
	protected void onDestroy() {
		// Pending timers and messages are dropped before the handler reference is cleared, so no
		// delayed runnable fires into this destroyed screen. Any exception during teardown is
		// printed, not thrown.
		try {
			super.onDestroy();

			Log.v(TAG, "&&&&&&onDestroy() start***********");
			mHandler.removeCallbacks(runnable);
			// A null token removes every pending callback and message, runnable included.
			mHandler.removeCallbacksAndMessages(null);

			mHandler = null;
			// the shared dialog goes with the window it was shown in
			dismissDialog();

			Log.v(TAG, "&&&&&&onDestroy() end ***********");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*****************
	 * 选择设备的intent跳转返回事件
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, "onActivityResult @@@@@@@@@@ requestCode = "
				+ requestCode);
		switch (requestCode) {
		case BluetoothUtil.REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Only an OK result replaces mDeviceAddress; a cancelled pick or other request
				// codes leave it unchanged.
				Log.v(TAG, "**** MainActivity onActivityResult");
				BluetoothBean mBluetoothBean = mBluetoothUtil
						.getOnActivityResult(ActivityMeasure.this,
								mConnectService, mHandler, intent);
				mDeviceAddress = mBluetoothBean.mDeviceAddress;
				Log.v("dev", "mDeviceAddress" + mDeviceAddress);
			}
			break;
		}
	}

	/***************
	 * 蓝牙连接状态设置 设置为已连接
	 */
	private void setConnectStateConnected() {
				// Only this state sets the OK icon; setConnectStateFail changes the text and
				// colour but leaves the icon as it was.
				isBluetoothConnectedOK = true;
				mBlueToothState.setText(R.string.string_measure_bluetooth_status_connected);
				mBlueToothState.setTextColor(getResources().getColor(R.color.green));
				mBlueToothConnect.setBackgroundResource(R.drawable.btn_bluetooth_ok);
	}

	/***************
	 * 蓝牙连接失败 设置 连接失败状态
	 */
	private void setConnectStateFail() {
		isBluetoothConnectedOK = false;
		mBlueToothState.setText(R.string.string_measure_bluetooth_status_fail);
		mBlueToothState.setTextColor(getResources().getColor(R.color.red));
	}
	
	/***************
	 * 蓝牙连接状态设置 正在连接
	 */
	private void setConnectStateConnecting() {
		isBluetoothConnectedOK = false;
		mBlueToothConnect.setBackgroundResource(R.drawable.btn_bluetooth_connecting);
		mBlueToothState.setText(R.string.string_measure_bluetooth_status_connecting);
		mBlueToothState.setTextColor(getResources().getColor(R.color.dark_orange));
	}
	
	
	/* --------------- 友盟统计 -------------------*/
	@Override
	protected void onResume(){
		super.onResume();
		// Analytics session tracking, paired with the matching call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){		
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
