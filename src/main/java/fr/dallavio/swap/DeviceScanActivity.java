package fr.dallavio.swap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth LE devices (name and address) found by a scan that runs while the screen is
 * shown.
 */
public class DeviceScanActivity extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devicesAdapter;
    // Addresses already listed: a device is reported again at each advertisement.
    private final List<String> addresses = new ArrayList<>();

    // startLeScan (API 18) rather than BluetoothLeScanner (API 21): the app runs from API 19.
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Called on a Bluetooth thread; the list is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // Coming back from the background restarts the splash screen, as in the other activities.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            this.startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();

        // startLeScan answers false when Bluetooth is off.
        if (bluetoothAdapter == null || !bluetoothAdapter.startLeScan(leScanCallback)) {
            Toast.makeText(getApplicationContext(), R.string.ble_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvDevices = (ListView) findViewById(R.id.device_list);
        lvDevices.setAdapter(devicesAdapter);

        // Null when the phone has no Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (!addresses.contains(address)) {
            addresses.add(address);
            String name = device.getName();
            if (name == null || name.isEmpty()) {
                name = getString(R.string.ble_unknown_device);
            }
            devicesAdapter.add(name + "\n" + address);
        }
    }
}
