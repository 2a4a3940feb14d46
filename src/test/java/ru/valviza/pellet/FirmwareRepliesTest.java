/*
 * Feeds scripted controller replies to each transfer and checks the message of the IOException it
 * throws. Every reply is queued up front and the written bytes go to a throwaway buffer, so each
 * transfer reads the replies in order as if the controller sent them.
 */
package ru.valviza.pellet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Controller replies that the two transfers turn into the messages the page shows. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRepliesTest {
    /**
     * Runs the Bluetooth install on the bundled package and ignores progress.
     */
    private static String bluetoothFailure(List<String> replies) {
        FirmwarePackage firmware = FirmwarePackage.read(RuntimeEnvironment.getApplication().getAssets());
        return assertThrows(IOException.class, () -> firmware.install(new ByteArrayOutputStream(),
                new LinkedBlockingQueue<>(replies), (done, total) -> { })).getMessage();
    }

    @Test
    public void bluetoothRepliesBecomeMessages() {
        // A WAIT answer to the first command stops the update before any data is sent.
        assertEquals("ESP32 приостановила запуск обновления. Проверьте условия ожидания.",
                bluetoothFailure(List.of("WAIT")));
        assertEquals("ESP32 остановила запись. Проверьте условия ожидания и состояние контроллера.",
                bluetoothFailure(List.of("0", "WAIT")));
        assertEquals("Передача прошивки прервалась. Проверьте связь Bluetooth и повторите обновление.",
                bluetoothFailure(List.of("0", "DISCONNECTED")));
        // After "0", the only valid acknowledgement is 288, so 289 is treated as a lost
        // confirmation.
        assertEquals("Подтверждение от контроллера потеряно.", bluetoothFailure(List.of("0", "289")));
        List<String> acks = new ArrayList<>(List.of("0"));
        // The image is sent in 288-byte blocks: 288, 576, … 6048, then 6144 for the last 96-byte
        // block, which makes 22 acknowledgements. The FAIL that follows answers the final command.
        for (int total = 288; total < 6144 + 288; total += 288) acks.add(Integer.toString(Math.min(total, 6144)));
        acks.add("FAIL");
        assertEquals("Контроллер отклонил полученный образ прошивки.", bluetoothFailure(acks));
    }

    private static String wifiFailure(String... replies) {
        FirmwarePackage firmware = FirmwarePackage.read(RuntimeEnvironment.getApplication().getAssets());
        return assertThrows(IOException.class, () -> new WifiFirmwareTransfer().install(
                RuntimeEnvironment.getApplication(), firmware, new ByteArrayOutputStream(),
                new LinkedBlockingQueue<>(List.of(replies)), (text, bytes) -> { })).getMessage();
    }

    @Test
    public void wifiRepliesBecomeMessages() {
        // A WAIT reason in the first reply is turned into its own message before any network is
        // used.
        assertEquals("Установленная прошивка контроллера ожидает охлаждения дымовых газов.",
                wifiFailure("WAIT FLUE"));
        // A WIFI reply whose fields do not have the expected form, here "short" and "00", is
        // refused as unconfirmed.
        assertEquals("Сеанс обновления не подтверждён контроллером.",
                wifiFailure("WIFI VALVIZA-UPDATE-ABCDEF short 00"));
        // Once the session is open, DISCONNECTED notices are passed over and any other line ends it.
        assertEquals("Датчик обнаружил сигнал пламени.", wifiFailure(
                "WIFI VALVIZA-UPDATE-ABCDEF 0123456789abcdef01234567 0123456789abcdef0123456789abcdef",
                "DISCONNECTED", "WAIT FLAME"));
        // After any of these failures, no network callback is still registered, so the transfer
        // released the network request it made.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().isEmpty());
    }
}
