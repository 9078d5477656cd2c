/*
 * Links to a bonded serial device over an RFCOMM socket on the SPP UUID, with one link thread at a
 * time. Results reach the main thread through a Handler, and anything posted by a link that is no
 * longer worker is dropped. Unlike the library, it never accepts incoming links and has no
 * connection listener, only state codes.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth serial-port (SPP) helper library the app was written against, which
 * cannot be had here. It links the app to the chronograph's serial module (HC-05 / JDY-31-SPP)
 * through Android's own Bluetooth API: an RFCOMM socket on the SPP UUID to the bonded device whose
 * name contains the filter given to autoConnect(), text lines ending in CR/LF in both directions.
 *
 * State codes: -1 no service, 0 none, 1 listening (not connected), 2 connecting, 3 connected.
 * Call it from the main thread; the listeners are called on the main thread too.
 */
public class BluetoothSPP {

    /** One received line: its bytes and the same line as text. */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    /** Auto-connect started, and the device it is trying now. */
    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);
    }

    /** Every change of the state code. */
    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    private static final String TAG = "BluetoothSPP";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // wait between two auto-connect attempts, in ms
    private static final int RETRY_DELAY = 3000;

    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener dataListener;
    private AutoConnectionListener autoConnectionListener;
    private BluetoothStateListener stateListener;

    private boolean serviceReady = false;
    private int state = 0;
    // name filter of the running auto-connect, null when auto-connect is off
    private String autoConnectName;
    // thread of the current link (connecting or connected), null when there is none
    private Thread worker;
    // the open socket while connected
    private BluetoothSocket socket;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (autoConnectName != null && state == 1) {
                connectDevice();
            }
        }
    };

    public BluetoothSPP(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the adapter to switch on (it does so later). */
    public void enable() {
        if (adapter == null) return;
        try {
            adapter.enable();
        } catch (SecurityException e) {
            Log.i(TAG, "enable: " + e.getMessage());
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isServiceAvailable() {
        return serviceReady;
    }

    /** Creates the service, state 0 (no callback). */
    public void setupService() {
        serviceReady = true;
        state = 0;
    }

    /** Starts the service: state 1, waiting for a link. The app always passes false (not another Android device). */
    public void startService(boolean isAndroid) {
        // isAndroid is ignored and no server socket is opened, so state 1 only waits for
        // autoConnect(); the library picks its UUID by isAndroid and accepts incoming links while
        // listening.
        if (serviceReady) {
            setState(1);
        }
    }

    /**
     * Auto-connect: links to the bonded device whose name contains nameFilter and, until stopAutoConnect() or
     * stopService(), links again whenever that link fails or is lost. Ignored while auto-connect is on or
     * the service is not listening.
     */
    public void autoConnect(String nameFilter) {
        if (!serviceReady || state != 1 || autoConnectName != null) return;
        autoConnectName = nameFilter;
        if (autoConnectionListener != null) autoConnectionListener.onAutoConnectionStarted();
        connectDevice();
    }

    public int getServiceState() {
        return serviceReady ? state : -1;
    }

    /** Closes the link and goes back to listening (state 1). */
    public void disconnect() {
        dropLink();
        if (serviceReady) {
            setState(1);
            retryLater();
        }
    }

    /** Stops auto-connect. */
    public void stopAutoConnect() {
        autoConnectName = null;
        mainHandler.removeCallbacks(retry);
    }

    /** Stops everything: no auto-connect, no link, no service (state 0). */
    public void stopService() {
        stopAutoConnect();
        dropLink();
        setState(0);
        serviceReady = false;
    }

    /** Writes data (and CR LF when crlf is true) to the device; nothing happens unless connected. */
    public void send(String data, boolean crlf) {
        if (state != 3 || socket == null) return;
        try {
            socket.getOutputStream().write((crlf ? data + "\r\n" : data).getBytes());
        } catch (IOException e) {
            Log.i(TAG, "send: " + e.getMessage());
        }
    }

    public void setOnDataReceivedListener(OnDataReceivedListener l) {
        dataListener = l;
    }

    public void setAutoConnectionListener(AutoConnectionListener l) {
        autoConnectionListener = l;
    }

    public void setBluetoothStateListener(BluetoothStateListener l) {
        stateListener = l;
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        if (stateListener != null) stateListener.onServiceStateChanged(newState);
    }

    private void retryLater() {
        if (autoConnectName != null) {
            mainHandler.postDelayed(retry, RETRY_DELAY);
        }
    }

    // the current link's thread is forgotten (it ends on its own) and its socket closed
    private void dropLink() {
        worker = null;
        close(socket);
        socket = null;
    }

    private BluetoothDevice findBonded(String nameFilter) {
        if (adapter == null) return null;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.contains(nameFilter)) {
                    return device;
                }
            }
        } catch (SecurityException e) {
            Log.i(TAG, "bonded devices: " + e.getMessage());
        }
        return null;
    }

    // starts a link to the auto-connect device on its own thread; with no such device auto-connect ends
    private void connectDevice() {
        // Only the first bonded match is tried, each time, and no match ends auto-connect at once;
        // the library cycles through every bonded device whose name contains the filter.
        final BluetoothDevice device = findBonded(autoConnectName);
        if (device == null) {
            autoConnectName = null;
            return;
        }
        try {
            if (autoConnectionListener != null) {
                autoConnectionListener.onNewConnection(device.getName(), device.getAddress());
            }
        } catch (SecurityException e) {
            Log.i(TAG, "device name: " + e.getMessage());
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                link(device);
            }
        }, TAG);
        worker.setDaemon(true);
        setState(2);
        worker.start();
    }

    // link thread: opens the socket, then reads lines until the link ends; the state is changed on
    // the main thread, and only while this thread is still the current link
    private void link(BluetoothDevice device) {
        final Thread me = Thread.currentThread();
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            final BluetoothSocket opened = s;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (worker == me) {
                        socket = opened;
                        setState(3);
                    } else {
                        close(opened);
                    }
                }
            });
            readLines(s.getInputStream(), me);
        } catch (IOException | SecurityException e) {
            Log.i(TAG, "link: " + e.getMessage());
        }
        close(s);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (worker == me) {
                    // failed or lost: back to listening, and try again while auto-connect is on
                    worker = null;
                    socket = null;
                    setState(1);
                    retryLater();
                }
            }
        });
    }

    // splits the input into lines on CR or LF and hands each non-empty line to the data listener
    // while this link is still the current one
    private void readLines(InputStream in, final Thread me) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\r' && b != '\n') {
                line.write(b);
            } else if (line.size() > 0) {
                final byte[] data = line.toByteArray();
                line.reset();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (worker == me && dataListener != null) dataListener.onDataReceived(data, new String(data));
                    }
                });
            }
        }
    }

    private static void close(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            Log.i(TAG, "close: " + e.getMessage());
        }
    }
}
