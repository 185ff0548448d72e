package com.draretia.micek.EV3Client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.UUID;

public class ControlActivity extends AppCompatActivity {
    private BluetoothAdapter btAdapter = null;
    private BluetoothConnectionThread btThread;
    /**
     * Shared two-byte buffer for every command. Control codes only overwrite byte 0, so byte 1
     * keeps the last direction sent.
     */
    final byte[] message = new byte[2];
    private InputStream btInStream = null;
    private OutputStream btOutStream = null;
    /**
     * Distance from the bot is multiplied by this, e.g. 0.5 becomes 50 cm.
     */
    final int distanceConversion = 100;     // distance in cm
    /**
     * Needle angle is |vel| * 45 + 45, so vel 0 gives 45 and vel 1 gives 90 degrees.
     */
    final int speedometerGaugeOffset = 45;  // value of speedometer gauge at rest
    final int speedometerGaugeMultiplier = 45; // multiplier for speedometer gauge
    final double velocityConversion = 0.2261952; // for velocity in cm/s
    final double rpmConversion = -26.6666666667; // for RPM

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        // Device to connect to
        String address = getIntent().getStringExtra(MenuActivity.EXTRA_MESSAGE);
        // The extra has the form "name\naddress" built by MenuActivity, so parts[1] is the device
        // address.
        String[] parts = address.split("\n");
        Toast.makeText(getApplicationContext(), "Pripojovani k " + parts[1], Toast.LENGTH_SHORT).show();
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Setting up connection
        BluetoothDevice device = btAdapter.getRemoteDevice(parts[1]);
        btThread = new BluetoothConnectionThread(device);
        // The socket could not be created and finish() was called: nothing to connect.
        if (isFinishing()) return;
        // run() is called directly, not start(), so the connect attempt finishes on this thread
        // before the streams below are fetched.
        btThread.run();

        try {
            btOutStream = btThread.btSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            btInStream = btThread.btSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Start message
        sendMessage();

        // Start receiving thread
        new ReceivingThread().start();

        // Get references to widgets
        final ImageView touchpad = findViewById(R.id.touchpad);
        final TextView coords = findViewById(R.id.coords);
        final Button exitBtn = findViewById(R.id.exitBtn);
        final Button calibrationBtn = findViewById(R.id.calibrationBtn);
        final Button straightBtn = findViewById(R.id.straightBtn);

        straightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 101 to 103 lie outside the -100 to 100 speed range, so the bot can tell
                // them apart from drive values.
                message[0] = (byte) 103;
                sendMessage();
                coords.setText("(0;0)");
            }
        });

        calibrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message[0] = (byte) 102;
                sendMessage();
            }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        // Touch listener
        touchpad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Get coordinates on screen relative to the center of touchpad - need to scale up to 100 in each direction
                int direction = (int)((event.getX() - touchpad.getMeasuredWidth() / 2) /
                        (touchpad.getMeasuredWidth() / 2) * 100f); // left right
                // Negated so that touching above the centre gives positive speed; y 0 gives 100.
                int speed = (int)(-(event.getY() - touchpad.getMeasuredHeight() / 2) /
                        (touchpad.getMeasuredHeight() / 2) * 100f); // front back

                // Cap to 100 in each direction
                if (direction > 100) direction = 100;
                if (direction < -100) direction = -100;
                if(speed > 100) speed = 100;
                if(speed < -100) speed = -100;

                // If finger is lifted, stop
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) speed = 0;

                coords.setText("(" + speed + ";" + direction + ")");

                // Send control message
                message[0] = (byte) speed;
                message[1] = (byte) direction;
                sendMessage();

                return true;
            }
        });

    }

    /**
     * Sends exit message to the bot, closes the socket (which ends the receiving thread), notifies
     * user about successfully ended connection and finishes current activity
     */
    void exit() {
        message[0] = (byte) 101;
        sendMessage();
        btThread.cancel();
        Toast.makeText(getApplicationContext(), "Spojení ukončeno", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Sends the message to the EV3 device.
     * Format: control byte first, direction second
     * First byte is speed from -100 to 100 or control code
     * Second byte is direction from -100 to 100 value
     */
    public void sendMessage() {
        try {
            btOutStream.write(message);
            btOutStream.flush();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Spojení přerušeno", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Updates the UI and rotates the gauges
     */
    public void updateUI (float dist, float vel, float dir) {
        TextView botInfo = findViewById(R.id.botInfo);
        // Rpm is vel * -26.67 and Vel is that times 0.2261952, e.g. vel 1 gives -26.67 rpm and
        // about -6.03 cm/s.
        String prep = "Dist:\t" + new DecimalFormat("#.##").format(distanceConversion * dist)
                + "\tcm" + "\n"
                + "Vel:\t" + new DecimalFormat("#.##").format((velocityConversion * vel)*rpmConversion)
                + "\tcm/s" + "\n"
                + "Rpm:\t"+ new DecimalFormat("#.##").format(vel*rpmConversion)
                + "\t" + "\n"
                +"Dir:\t" + new DecimalFormat("#.##").format(dir)
                + "\tdeg";

        botInfo.setText(prep);

        // Rotate the speedometer
        ImageView speedometer = findViewById(R.id.speedometerNeedle);
        speedometer.setRotation(Math.abs(vel) * speedometerGaugeMultiplier + speedometerGaugeOffset);

        // Rotate the compass
        ImageView compass = findViewById(R.id.compassIndicator);
        compass.setRotation(dir);
    }

    /**
     * Thread for setting up the connection
     */
    private class BluetoothConnectionThread extends Thread {
        private final BluetoothDevice btDevice;
        private final BluetoothSocket btSocket;
        public BluetoothConnectionThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            btDevice = device;

            try {
                // This is the standard Serial Port Profile UUID.
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                finish();
            }
            btSocket = tmp;
        }

        public void run () {
            // A running discovery slows the connection attempt, so it is stopped first.
            btAdapter.cancelDiscovery();

            try {
                // Blocks until connected or failed. On failure the socket is closed and control
                // still returns to onCreate.
                btSocket.connect();
            } catch (IOException connectException) {
                System.out.println("Exception: " + connectException.toString());
                try {
                    btSocket.close();
                } catch (IOException closeException) {
                    finish();
                }
            }
        }

        public void cancel() {
            try {
                btSocket.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Thread for receiving data
     */
    class ReceivingThread extends Thread {
        TextView botInfo = findViewById(R.id.botInfo);
        ImageView speedometer = findViewById(R.id.speedometerNeedle);
        ImageView compass = findViewById(R.id.compassIndicator);
        /**
         * Field initializers run on the creating thread, so btInStream must already be set.
         */
        DataInputStream dis = new DataInputStream(btInStream);
        float distance;
        float velocity;
        float direction;

        public void run() {
            while (true) {
                try {
                    // Each record is three big-endian floats, 12 bytes, in the order distance,
                    // velocity, direction. An IOException means the connection is closed or lost
                    // and ends the thread.
                    distance = dis.readFloat(); // Receive data from the bot
                    velocity = dis.readFloat(); // and parse it correctly
                    direction = dis.readFloat();
                }
                catch (IOException e) {
                    break;
                }

                // updateUI touches views, so it must run on the UI thread. It gets a copy of this
                // record, as the fields are overwritten by the next one.
                final float dist = distance, vel = velocity, dir = direction;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(dist, vel, dir);
                    }
                });
            }
        }
    }
}
