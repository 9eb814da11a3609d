package com.ew.mmad.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ew.mmad.R;

/**
 * Lists the paired devices and those a scan finds; the one tapped goes back to the caller with
 * its address and name.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> paired;
	private ArrayAdapter<String> found;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					found.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				if (found.getCount() == 0) {
					found.add(getString(R.string.none_found));
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener pick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String[] item = ((String) parent.getItemAtPosition(position)).split("\n");
			if (item.length < 2) {
				return;
			}
			adapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_NAME, item[0]);
			intent.putExtra(EXTRA_DEVICE_ADDRESS, item[1]);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetooth_device_list);
		setResult(Activity.RESULT_CANCELED);
		adapter = BluetoothAdapter.getDefaultAdapter();
		paired = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		found = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(paired);
		pairedList.setOnItemClickListener(pick);
		ListView foundList = (ListView) findViewById(R.id.new_devices);
		foundList.setAdapter(found);
		foundList.setOnItemClickListener(pick);
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				setTitle(R.string.scanning);
				found.clear();
				adapter.startDiscovery();
			}
		});
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			paired.add(device.getName() + "\n" + device.getAddress());
		}
		if (paired.getCount() == 0) {
			paired.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		unregisterReceiver(receiver);
	}
}
