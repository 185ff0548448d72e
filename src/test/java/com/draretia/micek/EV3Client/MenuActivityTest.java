package com.draretia.micek.EV3Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    static final String TURN_ON = "Pro zobrazení seznamu musíte zapnout Bluetooth";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    MenuActivity open(boolean enabled) {
        shadowOf(adapter).setEnabled(enabled);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
    }

    @Before
    public void pairRobot() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("EV3", "00:11:22:33:AA:01"))));
    }

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    static List<Object> shown(MenuActivity activity) {
        List<Object> items = new ArrayList<>();
        ListAdapter list = ((ListView) activity.findViewById(R.id.deviceListView)).getAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) items.add(list.getItem(i));
        return items;
    }

    static String header(MenuActivity activity) {
        return ((TextView) activity.findViewById(R.id.header)).getText().toString();
    }

    static void click(MenuActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void launcherOpensMenuWithPairedDevices() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("EV3", "00:11:22:33:AA:01"), device("Druhý", "00:11:22:33:AA:02"))));
        MenuActivity activity = open(true);

        assertTrue(activity.getSupportActionBar().isShowing());
        for (int id : new int[] {R.id.onBtn, R.id.offBtn, R.id.searchBtn, R.id.pairedBtn})
            assertNotNull(activity.findViewById(id));
        assertEquals("Spárovaná zařízení", header(activity));
        assertEquals(new HashSet<>(Arrays.asList("EV3\n00:11:22:33:AA:01", "Druhý\n00:11:22:33:AA:02")),
                new HashSet<>(shown(activity)));
    }

    @Test
    public void onRequestsEnableOnlyWhenOff() {
        MenuActivity activity = open(false);
        assertEquals("Zařízení", header(activity));
        assertTrue(shown(activity).isEmpty());

        click(activity, R.id.onBtn);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("Zapnuto", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        click(activity, R.id.onBtn);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Už je zapnuto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offDisablesClearsAndStopsListening() {
        MenuActivity activity = open(true);
        click(activity, R.id.searchBtn);

        click(activity, R.id.offBtn);
        assertFalse(adapter.isEnabled());
        assertTrue(shown(activity).isEmpty());
        assertEquals("Vypnuto", ShadowToast.getTextOfLatestToast());
        found(device("Cizí", "00:11:22:33:AA:09"));
        assertTrue(shown(activity).isEmpty());

        click(activity, R.id.offBtn);
        assertEquals("Už je vypnuto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsEachFoundDevice() {
        MenuActivity activity = open(false);
        click(activity, R.id.searchBtn);
        assertEquals(TURN_ON, ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        click(activity, R.id.searchBtn);
        assertTrue(adapter.isDiscovering());
        assertEquals("Nalezená zařízení", header(activity));
        found(device("Robot", "00:11:22:33:AA:07"));
        found(device("Telefon", "00:11:22:33:AA:08"));
        assertEquals(Arrays.asList("Robot\n00:11:22:33:AA:07", "Telefon\n00:11:22:33:AA:08"), shown(activity));
    }

    @Test
    public void pairedCancelsSearchAndListsBondedOnly() {
        MenuActivity activity = open(true);
        click(activity, R.id.searchBtn);
        found(device("Robot", "00:11:22:33:AA:07"));

        click(activity, R.id.pairedBtn);
        assertFalse(adapter.isDiscovering());
        assertEquals("Spárovaná zařízení", header(activity));
        found(device("Telefon", "00:11:22:33:AA:08"));
        assertEquals(Arrays.asList("EV3\n00:11:22:33:AA:01"), shown(activity));

        shadowOf(adapter).setEnabled(false);
        click(activity, R.id.pairedBtn);
        assertEquals(TURN_ON, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingDeviceOpensControl() {
        MenuActivity activity = open(true);
        ListView list = activity.findViewById(R.id.deviceListView);
        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("EV3\n00:11:22:33:AA:01", started.getStringExtra(MenuActivity.EXTRA_MESSAGE));
    }
}
