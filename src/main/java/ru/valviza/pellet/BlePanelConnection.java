/*
 * Carries a byte stream to a panel over a Bluetooth LE GATT link and exposes it through
 * PanelConnection's input and output streams. connect() opens the GATT client and blocks while a
 * callback chain runs: connection, service discovery, checking one data characteristic, an MTU
 * request, then turning on indications through its configuration descriptor. Confirmation of that
 * descriptor write releases the waiting caller. Incoming indications are queued as fragments that
 * the input stream drains, while the output stream splits writes into MTU-sized chunks and waits
 * for each chunk's acknowledgement. Errors are recorded once and turn into close(), which wakes
 * blocked readers, writers and connect() and releases the GATT object at most once.
 */
package ru.valviza.pellet;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class BlePanelConnection implements PanelConnection {

    /**
     * Service that must expose the data characteristic; unlike the other UUIDs it is
     * package-visible.
     */
    static final UUID SERVICE =
            UUID.fromString("a32c44b0-e763-45e0-b301-a49f62bac110");
    private static final UUID DATA =
            UUID.fromString("a32c44b0-e763-45e0-b301-a49f62bac111");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing the indication value to it
     * turns on indications for the data characteristic.
     */
    private static final UUID CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * MTU requested after discovery; after the 3-byte ATT header, at most 244 bytes of payload fit
     * in each write.
     */
    private static final int LOCAL_MTU = 247;
    /**
     * How long each chunk write waits for its onCharacteristicWrite status before the connection
     * is failed.
     */
    private static final int WRITE_TIMEOUT_SECONDS = 6;
    /**
     * Delay after disconnect() before the GATT object is closed anyway, in case no disconnected
     * callback arrives to release it first.
     */
    private static final int CLOSE_TIMEOUT_MS = 1_200;
    /**
     * Main-looper handler used only to schedule that delayed release.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Empty marker queued to signal end of stream to readers.
    private static final byte[] CLOSED = new byte[0];

    private final Context context;
    private final BluetoothDevice device;
    private final Consumer<String> trace;
    /**
     * Released once the indication subscription is confirmed, or by close(), so connect() never
     * waits past either event.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Incoming fragments in arrival order; if 32 are pending when another arrives, the connection
     * fails instead of dropping data.
     */
    private final ArrayBlockingQueue<byte[]> received =
            new ArrayBlockingQueue<>(32);
    /**
     * Holds the status of the one outstanding characteristic write; close() puts a failure status
     * here to wake a blocked writer.
     */
    private final ArrayBlockingQueue<Integer> writes =
            new ArrayBlockingQueue<>(1);

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic data;
    private volatile boolean closed;
    private volatile boolean subscribed;
    private volatile IOException failure;
    /**
     * Largest chunk the output stream sends per write; 20 matches the default MTU of 23 minus the
     * 3-byte header until onMtuChanged raises it.
     */
    private volatile int payloadSize = 20;
    /**
     * Both flags are read and written only under this object's monitor.
     */
    private boolean subscriptionStarted;
    private boolean gattReleased;

    private final BluetoothGattCallback callback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(
                        BluetoothGatt gatt,
                        int status,
                        int state
                ) {
                    // After close() only cleanup matters: a disconnect lets the GATT object be
                    // released now rather than after the delayed release.
                    if (closed) {
                        if (state == BluetoothGatt.STATE_DISCONNECTED) {
                            releaseGatt(gatt);
                        }
                        return;
                    }

                    // A non-success status or a drop at any stage fails the connection; the
                    // failure is recorded before release, so waiters see the cause.
                    if (status != BluetoothGatt.GATT_SUCCESS
                            || state == BluetoothGatt.STATE_DISCONNECTED) {
                        fail("Соединение BLE закрыто (код GATT "
                                + status
                                + ").");
                        if (state == BluetoothGatt.STATE_DISCONNECTED) {
                            releaseGatt(gatt);
                        }
                        return;
                    }

                    if (state == BluetoothGatt.STATE_CONNECTED) {
                        trace.accept(
                                "Соединение BLE открыто, ищу сервис"
                                        + " «NORDVALE»"
                        );
                        // discoverServices only starts the search; onServicesDiscovered continues
                        // the setup.
                        if (!gatt.discoverServices()) {
                            fail("Android не начал поиск сервисов BLE.");
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(
                        BluetoothGatt gatt,
                        int status
                ) {
                    if (closed) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail("Не удалось прочитать сервисы BLE (код GATT "
                                + status
                                + ").");
                        return;
                    }

                    BluetoothGattService service =
                            gatt.getService(SERVICE);
                    data = service == null
                            ? null
                            : service.getCharacteristic(DATA);
                    // The characteristic must support both write and indicate and carry the
                    // configuration descriptor, since output is written to it and input arrives as
                    // its indications.
                    if (data == null
                            || (data.getProperties()
                            & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE))
                            != (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)
                            || data.getDescriptor(CONFIG) == null) {
                        fail(
                                "Сервис BLE «NORDVALE» отсутствует. "
                                        + "Для BLE нужна сборка ESP32 756"
                                        + " или новее."
                        );
                        return;
                    }
                    trace.accept("Сервис BLE «NORDVALE» найден");

                    // If Android refuses the MTU request, no onMtuChanged follows, so subscription
                    // starts directly with the 20-byte payload.
                    if (!gatt.requestMtu(LOCAL_MTU)) {
                        subscribe(gatt);
                    }
                }

                @Override
                public void onMtuChanged(
                        BluetoothGatt gatt,
                        int mtu,
                        int status
                ) {
                    if (closed) {
                        return;
                    }
                    // Example: mtu 517 is capped to 247, giving 244; mtu 23 gives 20, and the
                    // floor keeps payloadSize at 20 or more. A failed negotiation keeps the
                    // previous size but still subscribes.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        payloadSize = Math.max(
                                20,
                                Math.min(mtu, LOCAL_MTU) - 3
                        );
                    }
                    subscribe(gatt);
                }

                @Override
                public void onDescriptorWrite(
                        BluetoothGatt gatt,
                        BluetoothGattDescriptor descriptor,
                        int status
                ) {
                    // Only a write to the configuration descriptor completes setup; other
                    // descriptor writes are ignored.
                    if (closed || !CONFIG.equals(descriptor.getUuid())) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail("ESP32 отклонила подписку BLE"
                                + " (код GATT "
                                + status
                                + ").");
                        return;
                    }
                    trace.accept(
                            "Подписка BLE подтверждена,"
                                    + " данные защищены"
                    );
                    // subscribed is set before the latch opens, so connect() sees isConnected() as
                    // true when it wakes.
                    subscribed = true;
                    ready.countDown();
                }

                @Override
                public void onCharacteristicWrite(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic,
                        int status
                ) {
                    if (closed || !DATA.equals(characteristic.getUuid())) {
                        return;
                    }
                    // offer never blocks; with capacity one, a status that arrives while another
                    // is still queued is dropped, and the writer clears the queue before each
                    // write.
                    writes.offer(status);
                }

                // Both overloads feed the same path: this one receives the value directly, while
                // the deprecated one reads it from the characteristic on older Android versions.
                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic,
                        byte[] value
                ) {
                    acceptFragment(characteristic, value);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic
                ) {
                    acceptFragment(
                            characteristic,
                            characteristic.getValue()
                    );
                }
    };

    private final InputStream input = new InputStream() {
        // Starts as the end marker with position 0, so the first read takes a fragment from the
        // queue.
        private byte[] fragment = CLOSED;
        private int position;

        // Returns true while bytes remain in the current fragment, and blocks for the next
        // fragment only once the current one is used up.
        private boolean nextFragment() throws IOException {
            if (position < fragment.length) {
                return true;
            }
            try {
                fragment = received.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Чтение BLE прервано.", e);
            }
            position = 0;
            // The marker is compared by identity and put back, so every later read, including one
            // on another thread, also ends; a recorded failure is thrown instead of returning end
            // of stream.
            if (fragment == CLOSED) {
                received.offer(CLOSED);
                if (failure != null) {
                    throw failure;
                }
                return false;
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            return nextFragment()
                    ? fragment[position++] & 0xff
                    : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length)
                throws IOException {
            if (length == 0) {
                return 0;
            }
            if (!nextFragment()) {
                return -1;
            }
            // Returns at most the rest of one fragment: with a 10-byte fragment and length 4, this
            // call gives 4 and the next gives up to 6.
            int count = Math.min(length, fragment.length - position);
            System.arraycopy(
                    fragment,
                    position,
                    buffer,
                    offset,
                    count
            );
            position += count;
            return count;
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int value) throws IOException {
            write(new byte[]{(byte) value}, 0, 1);
        }

        // Synchronized so that chunks from concurrent write calls never interleave and only one
        // GATT write is in flight.
        @Override
        public synchronized void write(
                byte[] buffer,
                int offset,
                int length
        ) throws IOException {
            int end = offset + length;
            // Example: 50 bytes with payloadSize 20 go out as chunks of 20, 20 and 10, and each is
            // acknowledged before the next starts.
            while (offset < end) {
                // Checked for each chunk, so a close during a long write stops it with the
                // recorded cause.
                if (!isConnected()) {
                    throw closedError();
                }
                int next = Math.min(offset + payloadSize, end);
                byte[] fragment = Arrays.copyOfRange(
                        buffer,
                        offset,
                        next
                );
                // Drops any leftover status so that the poll below sees only this chunk's result.
                writes.clear();

                boolean started;
                // From Android 13 the value is passed with the call and an int status is returned;
                // older versions send the value stored on the characteristic and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeCharacteristic(
                            data,
                            fragment,
                            BluetoothGattCharacteristic
                                    .WRITE_TYPE_DEFAULT
                    ) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    data.setWriteType(
                            BluetoothGattCharacteristic
                                    .WRITE_TYPE_DEFAULT
                    );
                    data.setValue(fragment);
                    started = gatt.writeCharacteristic(data);
                }
                if (!started) {
                    throw writeFailed(
                            "Android не начал запись BLE."
                    );
                }

                Integer result;
                try {
                    result = writes.poll(
                            WRITE_TIMEOUT_SECONDS,
                            TimeUnit.SECONDS
                    );
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw writeFailed("Запись BLE прервана.");
                }
                // null means no acknowledgement arrived within the timeout; writeFailed then
                // closes the whole connection.
                if (result == null) {
                    throw writeFailed(
                            "ESP32 не подтвердила запись BLE."
                    );
                }
                // The GATT_FAILURE queued by close() also lands here, so a writer woken by close
                // throws.
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    throw writeFailed(
                            "Ошибка записи BLE (код GATT "
                                    + result
                                    + ")."
                    );
                }
                offset = next;
            }
        }
    };

    BlePanelConnection(
            Context context,
            BluetoothDevice device,
            Consumer<String> trace
    ) {
        this.context = context;
        this.device = device;
        this.trace = trace;
    }

    /**
     * Runs at most once per connection, whether it is reached from onMtuChanged or after a refused
     * MTU request; the guard is set before any Android call, so a failure cannot retry.
     */
    private synchronized void subscribe(BluetoothGatt gatt) {
        if (closed || data == null || subscriptionStarted) {
            return;
        }
        subscriptionStarted = true;
        // Enables local delivery of changes; the descriptor write below asks the device itself to
        // send indications, and its result arrives in onDescriptorWrite.
        if (!gatt.setCharacteristicNotification(data, true)) {
            fail("Android не включил приём данных BLE.");
            return;
        }

        BluetoothGattDescriptor descriptor =
                data.getDescriptor(CONFIG);
        byte[] value = BluetoothGattDescriptor
                .ENABLE_INDICATION_VALUE;
        trace.accept("Подписываюсь по защищённому BLE");

        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeDescriptor(descriptor, value)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            descriptor.setValue(value);
            started = gatt.writeDescriptor(descriptor);
        }
        if (!started) {
            fail("Android не начал защищённую подписку BLE.");
        }
    }

    /**
     * Queues a copy of each non-empty data fragment; skipping empty values keeps every fragment
     * the input stream takes at one byte or more.
     */
    private void acceptFragment(
            BluetoothGattCharacteristic characteristic,
            byte[] value
    ) {
        if (!closed
                && DATA.equals(characteristic.getUuid())
                && value != null
                && value.length > 0
                && !received.offer(value.clone())) {
            fail("Переполнена очередь приёма BLE.");
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect() throws IOException {
        // Creating the GATT client under the lock means a close() that races with connect() either
        // cancels it first or sees the new gatt and disconnects it.
        synchronized (this) {
            if (closed) {
                throw new IOException("Подключение отменено.");
            }
            gatt = device.connectGatt(
                    context,
                    false,
                    callback,
                    BluetoothDevice.TRANSPORT_LE
            );
            if (gatt == null) {
                throw new IOException(
                        "Android не создал соединение BLE."
                );
            }
        }

        try {
            // Wakes on subscription, on close, or after 48 seconds; a timeout is turned into a
            // failure that closes the connection.
            if (!ready.await(
                    48,
                    TimeUnit.SECONDS
            )) {
                fail(
                        "Истекло время подключения"
                                + " или сопряжения BLE."
                );
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Подключение BLE прервано.", e);
        }
        // Tells a real subscription apart from a wake-up by close(), and throws the recorded cause
        // in the second case.
        if (!isConnected()) {
            throw closedError();
        }
        gatt.requestConnectionPriority(
                BluetoothGatt.CONNECTION_PRIORITY_HIGH
        );
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public boolean isConnected() {
        // True only between a confirmed subscription and close.
        return subscribed && !closed;
    }

    private IOException closedError() {
        return failure != null
                ? failure
                : new IOException("Соединение BLE закрыто.");
    }

    /**
     * Records the message only if nothing failed earlier, so the returned exception may carry an
     * earlier cause.
     */
    private IOException writeFailed(String message) {
        fail(message);
        return closedError();
    }

    /**
     * Only the first failure is kept, and none once closed, so an ordinary close() is not reported
     * as an error; it is stored before close() so that woken readers and writers can throw it.
     */
    private void fail(String message) {
        synchronized (this) {
            if (!closed && failure == null) {
                failure = new IOException(message);
            }
        }
        close();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void close() {
        BluetoothGatt closing;
        synchronized (this) {
            // Only the first call performs the shutdown, with gatt captured under the lock.
            if (closed) {
                return;
            }
            closed = true;
            closing = gatt;
        }
        // Clearing first leaves room so the marker always fits; unread fragments are discarded.
        received.clear();
        received.offer(CLOSED);
        writes.clear();
        writes.offer(BluetoothGatt.GATT_FAILURE);
        // The marker, the failure status and the latch wake a blocked reader, writer and connect()
        // respectively.
        ready.countDown();
        if (closing != null) {
            try {
                // Release normally follows the disconnected callback; the delayed post closes the
                // object anyway if that callback never comes, and a SecurityException from
                // disconnect releases it at once.
                closing.disconnect();
                MAIN.postDelayed(
                        () -> releaseGatt(closing),
                        CLOSE_TIMEOUT_MS
                );
            } catch (SecurityException ignored) {
                releaseGatt(closing);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private synchronized void releaseGatt(BluetoothGatt closing) {
        // Prevents a second close() of the GATT object, since both the callback and the delayed
        // post can reach here.
        if (gattReleased) {
            return;
        }
        gattReleased = true;
        try {
            closing.close();
        } catch (SecurityException ignored) {
        }
    }
}
