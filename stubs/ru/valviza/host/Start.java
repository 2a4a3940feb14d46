// The start: MainActivity under Robolectric with the stand-ins, then the page's taps named by the
// taps property, in order. The updates property names the folder the update service serves
// (empty: no service, so the phone is offline).
package ru.valviza.host;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Phone.print = true;
        String updates = System.getProperty("updates", "");
        try (Phone phone = new Phone(updates.isEmpty() ? null : Path.of(updates))) {
            for (String tap : System.getProperty("taps", "").trim().split("[\\s,]+")) {
                if (!tap.isEmpty()) phone.tap(tap);
            }
        }
    }
}
