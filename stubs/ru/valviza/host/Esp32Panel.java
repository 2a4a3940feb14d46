// Stand-in for the controller's ESP32 panel (a device). It advertises the update service, serves
// its GATT characteristic through Robolectric's BLE shadows and speaks the FW line protocol; for
// FW WIFI it opens a network, plays the phone joining it and serves the image transfer over TCP on
// the valviza.panel.address setting, port 49777. It checks each image's size and SHA-256 against
// the manifest line and keeps the build it last installed; it has no key to check the signature.
package ru.valviza.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

public final class Esp32Panel {
    static final UUID SERVICE = UUID.fromString("a32c44b0-e763-45e0-b301-a49f62bac110");
    static final UUID DATA = UUID.fromString("a32c44b0-e763-45e0-b301-a49f62bac111");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String ADDRESS = "24:6F:28:5A:11:0C";

    private final SecureRandom random = new SecureRandom();
    private volatile int installedBuild;
    private Transfer bluetooth;

    /** Starts advertising; the scan the app starts later finds it. */
    public Esp32Panel(Context context, int installedBuild) {
        this.installedBuild = installedBuild;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // Flags, then the complete list of 128-bit service UUIDs, least significant byte first.
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits())
                .putLong(SERVICE.getLeastSignificantBits());
        byte[] record = new byte[21];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 17;
        record[4] = 0x07;
        for (int i = 0; i < 16; i++) record[5 + i] = uuid.get(15 - i);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -48, System.nanoTime()));
    }

    public int installedBuild() {
        return installedBuild;
    }

    /** Runs inside connectGatt: offers the service, then connects from the radio's thread. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        radio.addDiscoverableService(service);
        radio.allowCharacteristicNotification(data);
        BluetoothGattCallback app = radio.getGattCallback();
        StringBuilder line = new StringBuilder();
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                for (byte value : c.getValue()) {
                    if (value != '\n') {
                        line.append((char) value);
                        continue;
                    }
                    String reply = answer(line.toString());
                    line.setLength(0);
                    app.onCharacteristicChanged(g, c, (reply + "\n").getBytes(StandardCharsets.US_ASCII));
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
        new Thread(() -> radio.notifyConnection(ADDRESS), "esp32-radio").start();
    }

    private synchronized String answer(String command) {
        String reply;
        if (command.startsWith("FW BEGIN ")) {
            bluetooth = Transfer.of(command.substring(9), installedBuild);
            reply = bluetooth == null ? "REJECT" : "0";
        } else if (command.startsWith("FW DATA ") && bluetooth != null) {
            bluetooth.image.writeBytes(Base64.decode(command.substring(8), Base64.DEFAULT));
            reply = bluetooth.image.size() > bluetooth.size ? "FAIL" : Integer.toString(bluetooth.image.size());
        } else if (command.equals("FW END") && bluetooth != null) {
            reply = finish(bluetooth);
            bluetooth = null;
        } else if (command.startsWith("FW WIFI ")) {
            Transfer transfer = Transfer.of(command.substring(8), installedBuild);
            reply = transfer == null ? "REJECT" : openWifi(transfer);
        } else {
            reply = "FAIL";
        }
        Phone.say("ESP32 ← " + shorten(command) + " → " + reply);
        return reply;
    }

    private synchronized String finish(Transfer transfer) {
        if (!transfer.matches()) return "FAIL";
        installedBuild = transfer.build;
        return "DONE";
    }

    private String openWifi(Transfer transfer) {
        HexFormat hex = HexFormat.of();
        String ssid = "VALVIZA-UPDATE-" + hex.withUpperCase().formatHex(bytes(3));
        String token = hex.formatHex(bytes(16));
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(
                    InetAddress.getByName(System.getProperty("valviza.panel.address")), 49777));
            server.setSoTimeout(60_000);
        } catch (IOException e) {
            return "REJECT";
        }
        new Thread(() -> serveWifi(server, ssid, token, transfer), "esp32-wifi").start();
        return "WIFI " + ssid + " " + hex.formatHex(bytes(12)) + " " + token;
    }

    private void serveWifi(ServerSocket server, String ssid, String token, Transfer transfer) {
        try (server) {
            joined(ssid);
            for (boolean ended = false; !ended; ) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    for (String command; !ended && (command = readLine(in)) != null; ) {
                        String reply;
                        String[] words = command.split(" ");
                        if (command.equals("OPEN " + token)) {
                            reply = "AT " + transfer.image.size();
                        } else if (words.length == 3 && words[0].equals("DATA")
                                && Integer.parseInt(words[1]) == transfer.image.size()) {
                            byte[] block = new byte[Integer.parseInt(words[2])];
                            in.readFully(block);
                            transfer.image.writeBytes(block);
                            reply = transfer.image.size() > transfer.size ? "FAIL" : "AT " + transfer.image.size();
                        } else if (command.equals("END")) {
                            reply = finish(transfer);
                            ended = true;
                        } else {
                            reply = "FAIL";
                        }
                        Phone.say("ESP32 Wi-Fi ← " + command + " → " + reply);
                        out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Phone.say("ESP32 Wi-Fi session ended: " + e);
        }
    }

    /** Plays the phone joining the panel's network: the network the app requested appears. */
    private static void joined(String ssid) throws IOException {
        ShadowConnectivityManager connectivity = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        for (int wait = 0; wait < 200; wait++) {
            List<ConnectivityManager.NetworkCallback> requested;
            try {
                requested = new ArrayList<>(connectivity.getNetworkCallbacks());
            } catch (RuntimeException changing) {
                requested = List.of();
            }
            if (!requested.isEmpty()) {
                Phone.say("Wi-Fi: the phone joins " + ssid);
                for (ConnectivityManager.NetworkCallback callback : requested) {
                    callback.onAvailable(ShadowNetwork.newInstance(49777));
                }
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("no network was requested");
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = in.read()) != '\n'; ) {
            if (value < 0) return null;
            line.append((char) value);
        }
        return line.toString();
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String shorten(String command) {
        return command.length() <= 60 ? command
                : command.substring(0, 40) + "… (" + command.length() + " characters)";
    }

    /** One image on its way in, checked against its manifest line "build size sha256 signature". */
    private static final class Transfer {
        final int build;
        final int size;
        final String sha256;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();

        private Transfer(int build, int size, String sha256) {
            this.build = build;
            this.size = size;
            this.sha256 = sha256;
        }

        /** Null for a malformed line or a build that is not newer than the installed one. */
        static Transfer of(String manifest, int installedBuild) {
            String[] fields = manifest.split(" ");
            if (fields.length != 4 || !fields[0].matches("[0-9]{1,9}") || !fields[1].matches("[0-9]{1,9}")
                    || Integer.parseInt(fields[0]) <= installedBuild) {
                return null;
            }
            return new Transfer(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), fields[2]);
        }

        boolean matches() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(image.toByteArray());
                return image.size() == size && HexFormat.of().formatHex(digest).equals(sha256);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
