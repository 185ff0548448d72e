/*
 * Lists Bluetooth devices, either the paired ones or those found by discovery, and opens
 * ControlActivity for the entry the user taps. Each entry is the device name and address joined by
 * a newline, and ControlActivity splits on that newline and connects to the second part. The
 * receiver flag pairs the calls: searchDevices registers the discovery receiver, while
 * showPairedDevices, off and onDestroy unregister it only while it is registered. Both listing
 * methods build a fresh list, and found devices are appended to the newest one.
 */
package com.draretia.micek.EV3Client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity {
    public static final String EXTRA_MESSAGE = "com.draretia.micek.EV3Client.BTSOCKET";
    private BluetoothAdapter btAdapter;
    ListView deviceList;
    TextView header;
    ArrayList list;
    /**
     * True only between the register call in searchDevices and the next unregister, so
     * unregisterReceiver is never called on a receiver that is not registered, which would throw
     * IllegalArgumentException.
     */
    boolean receiver = false;
    IntentFilter deviceFoundIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Discovery has found a device. Get the BluetoothDevice
            // object and its info from the Intent.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Each ACTION_FOUND broadcast appends an entry with no duplicate check, so a
                // device reported twice is listed twice. The adapter is rebuilt every time so the
                // view shows the grown list.
                list.add(device.getName() + "\n" + device.getAddress());
                deviceList.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, list));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Get Bluetooth adapter and prepare activity widgets
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        header = findViewById(R.id.header);
        deviceList = findViewById(R.id.deviceListView);
        // With Bluetooth off at start, the list stays empty until the user enables it and asks for
        // a list.
        if (btAdapter.isEnabled())
            showPairedDevices(null);

        // Open the control activity for the selected device
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the whole "name\naddress" string, passed on unchanged as the intent
                // extra.
                String selectedFromList = (String) deviceList.getItemAtPosition(position);
                SendDevice(selectedFromList);
            }
        });
    }

    // Unregister the receiver when the activity goes away
    @Override
    protected void onDestroy() {
        if (receiver)
            unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    // Enable Bluetooth
    public void on(View v) {
        if (!btAdapter.isEnabled()) {
            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnOn, 0);
            Toast.makeText(getApplicationContext(), "Zapnuto", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Už je zapnuto", Toast.LENGTH_LONG).show();
        }
    }

    // Disable Bluetooth and unregister the receiver
    public void off(View v) {
        if (receiver) {
            unregisterReceiver(mReceiver);
            receiver = false;
        }

        if (btAdapter.isEnabled()) {
            // Clearing the adapter removes entries that would refer to a disabled adapter; the
            // list object itself is kept until the next listing replaces it.
            btAdapter.disable();
            Toast.makeText(getApplicationContext(), "Vypnuto", Toast.LENGTH_LONG).show();
            deviceList.setAdapter(null);
        }
        else {
            Toast.makeText(getApplicationContext(), "Už je vypnuto", Toast.LENGTH_LONG).show();
        }
    }

    // Start discovery and register the receiver for found devices
    public void searchDevices(View v) {
        if (!btAdapter.isEnabled()) {
            Toast.makeText(getApplicationContext(), "Pro zobrazení seznamu musíte zapnout Bluetooth", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Zobrazuji dostupná zařízení", Toast.LENGTH_SHORT).show();
            header.setText("Nalezená zařízení");
            deviceList.setAdapter(null);

            // Search for all devices
            btAdapter.startDiscovery();
            // The receiver's onReceive runs on the main thread, which is busy in this method, so
            // the new list is in place before any found device can be added to it, even though
            // discovery has already started.
            list = new ArrayList();

            // Register receiver
            registerReceiver(mReceiver, deviceFoundIntent);
            receiver = true;
        }
    }

    // Show paired devices, unregister the receiver and cancel discovery
    public void showPairedDevices(View v) {
        if (receiver) {
            unregisterReceiver(mReceiver);
            receiver = false;
        }

        if (!btAdapter.isEnabled()) {
            Toast.makeText(getApplicationContext(), "Pro zobrazení seznamu musíte zapnout Bluetooth", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Zobrazuji spárovaná zařízení", Toast.LENGTH_SHORT).show();
            header.setText("Spárovaná zařízení");
            deviceList.setAdapter(null);

            // Stop search for all devices
            btAdapter.cancelDiscovery();
            // A new list is used, so entries from an earlier search are dropped and a late
            // ACTION_FOUND cannot reach it since the receiver is unregistered above.
            list = new ArrayList();

            // With no bonded devices the set is empty and the view shows an empty list.
            for (BluetoothDevice bt : btAdapter.getBondedDevices())
                list.add(bt.getName() + "\n" + bt.getAddress());
            deviceList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        }
    }

    // Starts the control activity with given device details
    public void SendDevice (String device) {
        Intent intent = new Intent (this, ControlActivity.class);
        intent.putExtra(EXTRA_MESSAGE, device);
        startActivity(intent);
    }

}
