// Stand-in for the phone and its user (Robolectric is the Android host): it grants what the user
// grants, knows the installed app's signer, starts the ESP32 panel and update service stand-ins,
// creates MainActivity, performs the page's taps and waits after each until the work settles.
// With print on it prints every render the page receives and every activity the app starts.
package ru.valviza.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import ru.valviza.pellet.MainActivity;
import ru.valviza.update.AppUpdater;

public final class Phone implements AutoCloseable {
    static volatile boolean print;

    public final ActivityController<MainActivity> screen;
    public final MainActivity activity;
    public final Esp32Panel panel;
    /** The last render of each part of the page, and the activities the app started. */
    public JSONObject update = new JSONObject();
    public JSONObject controller = new JSONObject();
    public final List<Intent> started = new ArrayList<>();

    private final UpdateService service;
    private final PageShadow page;
    private int rendered;

    public static void say(String line) {
        if (print) System.out.println(line);
    }

    /** updates: the folder the update service serves; null leaves the service unreachable. */
    public Phone(Path updates) throws IOException, GeneralSecurityException, JSONException, InterruptedException {
        service = updates == null ? null : new UpdateService(updates);
        try {
            screen = Robolectric.buildActivity(MainActivity.class);
            activity = screen.get();
            // Both Bluetooth permissions are granted up front with no dialog, unlike a real
            // device, where Android asks the user at run time.
            shadowOf(activity.getApplication()).grantPermissions(
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .signatures = new Signature[]{new Signature(Files.readAllBytes(Path.of("stubs/app-signer.der")))};
            screen.setup().windowFocusChanged(true);
            panel = new Esp32Panel(activity, 800);
            page = Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            say("page loaded: " + page.getLastLoadedUrl());
            // The page's load event calls start(): one render at once, one more when the check that
            // it schedules ends.
            updater().start();
            settle(2);
        } catch (IOException | RuntimeException e) {
            // The service's port is freed for the next phone.
            if (service != null) service.close();
            throw e;
        }
    }

    public void tap(String name) throws IOException, JSONException, InterruptedException {
        perform(name);
        settle(0);
    }

    /** The tap alone, without waiting for its work. */
    public void perform(String name) {
        say("tap: " + name);
        switch (name) {
            case "check": updater().check(); break;
            case "notes": updater().notes(); break;
            case "download": updater().download(); break;
            case "install": updater().install(); break;
            case "grant":
                // The user allows installs from this app in Settings and comes back.
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                screen.pause().resume();
                break;
            case "bluetooth": controllerPart().updateFirmware(false); break;
            case "wifi": controllerPart().updateFirmware(true); break;
            default: throw new IllegalArgumentException("no such tap: " + name);
        }
    }

    private AppUpdater updater() {
        return (AppUpdater) page.getJavascriptInterface("AppUpdater");
    }

    private MainActivity controllerPart() {
        return (MainActivity) page.getJavascriptInterface("Controller");
    }

    /** Runs the UI thread until no part is busy and nothing was rendered for 300 ms. */
    public void settle(int renders) throws IOException, JSONException, InterruptedException {
        int wanted = rendered + renders;
        long deadline = System.currentTimeMillis() + 120_000;
        long quiet = System.currentTimeMillis();
        while (true) {
            // The main looper runs only when idle() is called, unlike a real phone, whose UI
            // thread runs on its own.
            shadowOf(Looper.getMainLooper()).idle();
            for (; rendered < page.scripts.size(); rendered++) {
                String script = page.scripts.get(rendered);
                JSONObject state = new JSONObject(
                        script.substring(script.indexOf(".render(") + 8, script.lastIndexOf(");}")));
                boolean app = script.contains("ValvizaAppUpdate");
                if (app) update = state; else controller = state;
                say("page ← " + (app ? "ValvizaAppUpdate" : "ValvizaController") + ".render " + state);
                quiet = System.currentTimeMillis();
            }
            boolean busy = rendered < wanted || update.optBoolean("busy") || controller.optBoolean("busy")
                    || "loading".equals(update.optString("notesState"));
            if (!busy && System.currentTimeMillis() - quiet >= 300) break;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the app did not settle");
            Thread.sleep(20);
        }
        // Started activities are only recorded here and never launched, unlike a real phone, where
        // each intent opens its activity.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent);
            say("activity started: " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
            if (print && "content".equals(intent.getScheme())) say("  its URI opens " + describe(intent.getData()));
        }
    }

    /** What an installer holding the read grant gets from the URI. */
    private String describe(Uri uri) throws IOException {
        // The app's own resolver reads the URI, unlike a real phone, where a separate installer
        // app opens it through the read grant.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] bytes = in.readAllBytes();
            return bytes.length + " bytes, SHA-256 "
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        screen.pause().stop().destroy();
        if (service != null) service.close();
    }
}
