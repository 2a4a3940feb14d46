/*
 * Runs the single screen: a WebView shows the bundled page and exposes AppUpdater and this
 * activity to its script as "AppUpdater" and "Controller". A controller update starts on the UI
 * thread, which checks permissions and resets the progress fields, then moves to a
 * "firmware-update" thread. That thread reads the firmware package, scans for the controller,
 * connects, and starts a reader thread that queues reply lines; the queue and the output stream
 * then go to either the Bluetooth or the Wi-Fi transfer. Each progress change goes through show,
 * which snapshots the volatile fields and posts a render to the UI thread. firmwareRunning is
 * shared with AppUpdater through a supplier.
 */
package ru.valviza.pellet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valviza.update.AppUpdater;

/**
 * The one screen: the page from the app's assets, the app updater joined to it, and the
 * controller's firmware update by Bluetooth or through the controller's Wi-Fi.
 */
public final class MainActivity extends Activity {
    private WebView webView;
    private AppUpdater updater;
    /**
     * Set only on the UI thread in startFirmware and cleared in runFirmware's finally block.
     * AppUpdater reads it through the supplier given in onCreate; the tests show that a check made
     * during a controller update answers "controller".
     */
    private volatile boolean firmwareRunning;
    /**
     * Holds the open connection only while a transfer runs, so onDestroy can close it and end a
     * transfer that is blocked on the link.
     */
    private volatile PanelConnection panel;
    /**
     * Keeps the Bluetooth-or-Wi-Fi choice across the permission dialog, so
     * onRequestPermissionsResult can start the same job again.
     */
    private boolean pendingWifi;
    /**
     * What the controller part shows. Written by the firmware thread, or on the UI thread before
     * that thread starts.
     */
    private volatile boolean connected;
    /**
     * The last trace line from the connection, sent with every render.
     */
    private volatile String traceLine = "";
    private volatile String step = "";
    /**
     * Bytes sent so far and the package size. Both are rendered as "done" and "total", and both
     * are zeroed when a new job starts.
     */
    private volatile int done;
    private volatile int total;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The lambda reads the volatile field each time it is called, so the updater sees the
        // current state and not the value at construction.
        updater = new AppUpdater(this, webView, () -> firmwareRunning);
        webView.addJavascriptInterface(updater, "AppUpdater");
        // Only the @JavascriptInterface method updateFirmware can be called from the page through
        // this name.
        webView.addJavascriptInterface(this, "Controller");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.resumed();
    }

    @Override
    protected void onDestroy() {
        // Reads the field once into a local, because the firmware thread may null it at the same
        // moment.
        updater.close();
        PanelConnection open = panel;
        if (open != null) {
            try {
                // Closing the connection makes a transfer that is blocked on it fail with an
                // IOException. runFirmware then clears its state in its finally block.
                open.close();
            } catch (IOException ignored) {
            }
        }
        super.onDestroy();
    }

    @JavascriptInterface
    public void updateFirmware(boolean wifi) {
        // JavaScript interface calls arrive on a WebView thread. Moving to the UI thread means
        // only one thread tests and sets firmwareRunning, and permission requests are made from
        // that thread.
        runOnUiThread(() -> startFirmware(wifi));
    }

    private void startFirmware(boolean wifi) {
        // A second tap while a job runs does nothing. The isDestroyed check covers a post or
        // permission result that arrives after teardown.
        if (firmwareRunning || isDestroyed()) return;
        // Android 12 and later ask for BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions need
        // fine location for a BLE scan.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                pendingWifi = wifi;
                // All the needed permissions are asked for together, even if only one is missing.
                // Request code 1 is not checked when the answer comes back.
                requestPermissions(needed, 1);
                return;
            }
        }
        // These fields are reset before the thread starts, so the first render below shows a clean
        // job. After this point only the firmware thread writes them.
        firmwareRunning = true;
        connected = false;
        traceLine = "";
        done = 0;
        total = 0;
        step = "Поиск контроллера по Bluetooth";
        show(true, false, "");
        new Thread(() -> runFirmware(wifi), "firmware-update").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // One denial is enough to fail. An empty results array, from a cancelled request, skips
        // the loop, and the length check below then starts nothing.
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                show(false, true, "Без разрешения Bluetooth контроллер не найти.");
                return;
            }
        }
        // Goes through startFirmware again, so the permissions are checked again before the job
        // runs.
        if (results.length > 0) startFirmware(pendingWifi);
    }

    private void runFirmware(boolean wifi) {
        boolean failed = false;
        String outcome = "Прошивка контроллера обновлена.";
        // read returns null for a damaged package. The next line turns that into an IOException,
        // so its message reaches the page as the outcome.
        FirmwarePackage firmware = FirmwarePackage.read(getAssets());
        try {
            if (firmware == null) throw new IOException("Повреждён пакет прошивки в приложении.");
            total = firmware.size;
            // findPanel blocks for up to 20 s before the connection exists. Each trace line is
            // stored and rendered at once, from whatever thread the connection calls it on. The
            // try-with-resources block closes the connection before finally clears panel.
            try (PanelConnection connection = new BlePanelConnection(this, findPanel(), line -> {
                traceLine = line;
                show(true, false, "");
            })) {
                panel = connection;
                step("Подключение по Bluetooth", 0);
                connection.connect();
                // Set only after connect returns, so a failed connect never renders as connected.
                connected = true;
                BlockingQueue<String> replies = new LinkedBlockingQueue<>();
                // The reader thread starts before any command is written, and both transfers take
                // every reply from this unbounded queue.
                readLines(connection, replies);
                OutputStream out = connection.getOutputStream();
                if (wifi) {
                    step("Запуск сети контроллера", 0);
                    // The transfer reports its own step text and byte count through step(String,
                    // int).
                    new WifiFirmwareTransfer().install(this, firmware, out, replies, this::step);
                } else {
                    step("Передача по Bluetooth", 0);
                    // The total comes from the package size set above, so the callback's size
                    // argument is not used.
                    firmware.install(out, replies, (bytes, size) -> step("Передача по Bluetooth", bytes));
                }
            }
        } catch (IOException e) {
            failed = true;
            // Both transfers throw IOExceptions whose messages are texts ready for the user, so
            // the message is shown as it is.
            outcome = e.getMessage();
        } catch (InterruptedException e) {
            failed = true;
            outcome = "Обновление прервано.";
        } finally {
            // State is cleared before the final render, so the page and AppUpdater both see that
            // the job is over.
            panel = null;
            connected = false;
            firmwareRunning = false;
        }
        show(false, failed, outcome);
    }

    @SuppressLint("MissingPermission")
    private BluetoothDevice findPanel() throws IOException, InterruptedException {
        // A missing adapter, or a scanner that is null because Bluetooth is off, both become the
        // same user message.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) throw new IOException("Включите Bluetooth на телефоне.");
        // Capacity 1 with offer keeps only the first result. Later results are dropped without
        // blocking the scan callback.
        BlockingQueue<BluetoothDevice> found = new ArrayBlockingQueue<>(1);
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.offer(result.getDevice());
            }
        };
        scanner.startScan(
                List.of(new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(BlePanelConnection.SERVICE)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback);
        try {
            // Waits 20 s for an advertiser of BlePanelConnection.SERVICE. A timeout gives null and
            // becomes a user message.
            BluetoothDevice device = found.poll(20, TimeUnit.SECONDS);
            if (device == null) {
                throw new IOException("Контроллер не найден. Включите Bluetooth на панели и подойдите ближе.");
            }
            return device;
        } finally {
            // Runs on every exit, including an interrupt during the poll, so the scan never keeps
            // running.
            scanner.stopScan(callback);
        }
    }

    /** Queues the controller's lines, then DISCONNECTED when the stream ends or fails. */
    private static void readLines(PanelConnection connection, BlockingQueue<String> replies)
            throws IOException {
        // Lines are decoded as US-ASCII. The reader is never closed here; the thread ends when the
        // stream ends or fails, for example when the connection is closed.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
        new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) replies.add(line);
            } catch (IOException ignored) {
            }
            // Always queued after the loop ends, so a transfer waiting on the queue sees the link
            // end instead of blocking forever.
            replies.add("DISCONNECTED");
        }, "panel-reader").start();
    }

    private void step(String text, int bytes) {
        step = text;
        done = bytes;
        show(true, false, "");
    }

    /**
     * done and total go into a JSON now, and the other fields are passed as values. One render
     * therefore shows the state at this call, even if the firmware thread changes the fields
     * before the UI thread runs it.
     */
    private void show(boolean busy, boolean failed, String outcome) {
        JSONObject json = new JSONObject();
        try {
            json.put("done", done).put("total", total);
        } catch (JSONException ignored) {
        }
        runOnUiThread(new MainActivityTask(this, json, connected, traceLine, busy, step, failed, outcome));
    }

    /** Renders one change of the controller part in the page. */
    void applyResult(JSONObject json, boolean connected, String trace, boolean busy, String step,
                     boolean failed, String outcome) {
        // A posted render can arrive after onDestroy; it is dropped then.
        if (isDestroyed()) return;
        try {
            json.put("connected", connected).put("trace", trace).put("busy", busy)
                    .put("step", step).put("failed", failed).put("outcome", outcome);
        } catch (JSONException ignored) {
        }
        // The guard drops the render if the page has not yet defined ValvizaController. The JSON's
        // string form is a valid JavaScript object literal.
        webView.evaluateJavascript("if(window.ValvizaController){window.ValvizaController.render("
                + json + ");}", null);
    }
}
