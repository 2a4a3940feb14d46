/*
 * Sends a firmware image to the controller over a temporary Wi-Fi link that is negotiated through
 * an existing text channel. install writes a request on that channel, waits for the network name,
 * passphrase and session token to arrive in the inbox, asks Android for that network, then hands
 * over to upload. upload opens TCP connections on whichever network the callback last reported and
 * resumes from the offset the controller says it holds. It sends fixed-size blocks that must each
 * be acknowledged with the exact new offset. The callback fields are shared between the system
 * callback thread and the uploading thread.
 */
package ru.valviza.pellet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

final class WifiFirmwareTransfer {
  // The controller's own address on its network; the valviza.panel.address property replaces it.
  private static final String ADDRESS = System.getProperty("valviza.panel.address", "192.168.4.1");
  /**
   * Block size in bytes; each DATA command carries at most this much, so a 10000-byte image goes
   * as 4096, 4096 and 1808.
   */
  private static final int BLOCK = 4096;

  /**
   * Set and cleared by the network callback and read by upload on its own thread, hence volatile;
   * null means no usable network yet, or that it was lost.
   */
  private volatile Network network;
  /**
   * Set when the request times out or cannot be met, and never reset afterwards.
   */
  private volatile boolean unavailable;

  /**
   * Blocks the caller for the whole transfer; out is the text channel, and upload keeps polling
   * the same inbox for controller messages.
   */
  void install(Context context, FirmwarePackage firmware, OutputStream out,
               BlockingQueue<String> inbox, Listener listener)
      throws IOException, InterruptedException {
    out.write(("FW WIFI " + firmware.metadata + "\n").getBytes(StandardCharsets.US_ASCII));
    // Waits up to 28 s for the reply; null means no reply arrived, which selects the first message
    // below.
    String ready = inbox.poll(28, TimeUnit.SECONDS);
    boolean wifiSession =
        ready != null && ready.matches("WIFI VALVIZA-UPDATE-[0-9A-F]{6} [0-9a-f]{24} [0-9a-f]{32}");
    if (!wifiSession) {
      throw new IOException(ready == null ? "ESP32 не подтвердила создание сети по Bluetooth."
          : reason(ready));
    }
    // Fields: [1] network name, [2] WPA2 passphrase, [3] the 32-hex-digit token sent with OPEN.
    String[] wifi = ready.split(" ");
    WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
        .setSsid(wifi[1]).setWpa2Passphrase(wifi[2]).build();
    // Dropping the internet capability lets a network with no internet access satisfy the request.
    NetworkRequest request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .setNetworkSpecifier(specifier).build();
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network candidate) { network = candidate; }
      @Override public void onLost(Network lost) {
        if (lost.equals(network)) network = null;
      }
      @Override public void onUnavailable() { unavailable = true; }
    };
    listener.update("Подтвердите подключение к сети " + wifi[1] + " в окне Android.", 0);
    // If nothing is available within 60 s, onUnavailable fires and upload stops on the unavailable
    // flag.
    connectivity.requestNetwork(request, callback, 60_000);
    try {
      upload(firmware, wifi[3], inbox, listener);
    } finally {
      // Unregistering releases the requested network; an IllegalArgumentException here is
      // swallowed so it cannot replace the upload's own exception.
      try {
        connectivity.unregisterNetworkCallback(callback);
      } catch (IllegalArgumentException ignored) {
      }
    }
  }

  private void upload(FirmwarePackage firmware, String token, BlockingQueue<String> inbox,
                      Listener listener) throws IOException, InterruptedException {
    // The time of the last acknowledged block: the loop gives up after 80 s without progress and
    // is reset at each acknowledgement.
    long lastProgress = SystemClock.elapsedRealtime();
    // Bytes the controller has confirmed; it only grows, because a lower OPEN offset ends the
    // session.
    int committed = 0;
    byte[] chunk = new byte[BLOCK];
    String lastReason = "Сеть контроллера недоступна.";
    int lastReported = -1;
    // Each pass checks control messages and network state, then tries one connection; an I/O
    // failure sleeps 800 ms and loops, reconnecting and resuming from the controller's offset.
    while (SystemClock.elapsedRealtime() - lastProgress < 80_000) {
      if (Thread.interrupted()) throw new InterruptedException();
      // DISCONNECTED notices are drained; any other controller message ends the session.
      String control = inbox.poll();
      while (control != null) {
        if (!control.equals("DISCONNECTED")) {
          throw new Refused(reason(control));
        }
        control = inbox.poll();
      }
      if (unavailable && committed > 0) throw new TransferLost(committed);
      if (unavailable) throw new IOException(
          "Android не подключился к сети ESP32. Повторите обновление и подтвердите выбор сети.");
      // Read once so the socket uses one network even if the callback changes the field; with no
      // network yet, the loop polls every 200 ms.
      Network current = network;
      if (current == null) {
        Thread.sleep(200);
        continue;
      }
      try (Socket socket = current.getSocketFactory().createSocket()) {
        // The 3.5 s connect timeout and 10 s read timeout stop a dead link from blocking well past
        // the 80 s budget.
        socket.connect(new InetSocketAddress(InetAddress.getByName(ADDRESS), 49777), 3500);
        socket.setSoTimeout(10_000);
        socket.setTcpNoDelay(true);
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        writeLine(out, "OPEN " + token);
        // The controller answers OPEN with "AT n", the offset it already holds, e.g. AT 8192 after
        // a drop during the third block.
        int opened = offset(readLine(in), firmware.size);
        if (opened < committed) throw new Refused(
            "ESP32 потеряла сеанс записи. Начните обновление заново.");
        committed = opened;
        listener.update("Передача по Wi-Fi", committed);
        int sent = committed;
        try (InputStream image = firmware.openImage()) {
          // Skip the part of the image the controller already holds.
          int remaining = sent;
          // skip may return fewer bytes or none; on a zero skip, one read tells end of file apart
          // from a stream that only advances byte by byte.
          while (remaining > 0) {
            long skipped = image.skip(remaining);
            if (skipped == 0) {
              if (image.read() < 0) throw new Refused("Файл прошивки неполный.");
              skipped = 1;
            }
            remaining -= skipped;
          }
          DataInputStream data = new DataInputStream(image);
          while (sent < firmware.size && !Thread.interrupted()) {
            int length = Math.min(BLOCK, firmware.size - sent);
            data.readFully(chunk, 0, length);
            writeLine(out, "DATA " + sent + " " + length);
            out.write(chunk, 0, length);
            // Each block must be acknowledged as exactly sent + length: after DATA 4096 4096, the
            // reply must be AT 8192.
            committed = offset(readLine(in), firmware.size);
            if (committed != sent + length) throw new Refused(
                "ESP32 подтвердила другое смещение записи.");
            sent = committed;
            lastProgress = SystemClock.elapsedRealtime();
            // Reports roughly every 1% of the image plus the final count; for a 10000-byte image
            // the threshold is 100 bytes, so every block is reported.
            if (sent == firmware.size || sent - lastReported >= firmware.size / 100) {
              listener.update("Передача по Wi-Fi", sent);
              lastReported = sent;
            }
          }
          // The loop ends early only when the interrupt flag was set, which Thread.interrupted
          // clears, so the interruption is raised here instead.
          if (sent < firmware.size) throw new InterruptedException();
        }
        writeLine(out, "END");
        String result;
        try {
          result = readLine(in);
        } catch (IOException commitLost) {
          // A reply lost after END is taken as a finished transfer.
          return;
        }
        if (!"DONE".equals(result)) throw new Refused(reason(result));
        return;
      } catch (Refused fatal) {
        throw fatal;
      } catch (IOException lost) {
        lastReason = "Потеряно соединение по Wi-Fi.";
        listener.update("Восстанавливаем Wi-Fi, записано " + committed + " байт.", committed);
        Thread.sleep(800);
      }
    }
    // After 80 s without an acknowledged block, TransferLost reports the confirmed progress;
    // otherwise nothing was written.
    if (committed > 0) throw new TransferLost(committed);
    throw new IOException(lastReason + " ESP32 не подтвердила запись первого блока.");
  }

  /**
   * Accepts only "AT " followed by one to nine digits, so the value always fits in an int; any
   * other line becomes a refusal via reason, and an offset beyond the image is refused too.
   */
  private static int offset(String line, int size) throws IOException {
    if (!line.matches("AT [0-9]{1,9}")) throw new Refused(reason(line));
    int value = Integer.parseInt(line.substring(3));
    if (value > size) throw new Refused("ESP32 сообщила неверный размер записи.");
    return value;
  }

  /**
   * Maps a controller status line to a user message; unknown lines, including "AT" replies, fall
   * to the default.
   */
  private static String reason(String code) {
    switch (code) {
      case "FLASH": case "FAIL":
        return "ESP32 отклонила запись или проверку образа.";
      case "REJECT":
        return "ESP32 отклонила пакет или не смогла открыть точку доступа.";
      case "TIMEOUT":
        return "Истекло время сеанса Wi-Fi на ESP32.";
      case "WAIT":
      case "WAIT OUTPUT":
        return "ESP32 вышла из безопасного ожидания. Проверьте состояние на главном экране.";
      case "WAIT FLAME":
        return "Датчик обнаружил сигнал пламени.";
      case "WAIT FLUE":
        return "Установленная прошивка контроллера ожидает охлаждения дымовых газов.";
      case "WAIT WATER_TEMP":
        return "Температура теплоносителя вышла за предел обновления.";
      case "WAIT WATER_SENSOR":
        return "Пропало показание датчика теплоносителя.";
      case "WAIT PUMP":
        return "Состояние насосов вышло за пределы безопасного ожидания.";
      default:
        return "Сеанс обновления не подтверждён контроллером.";
    }
  }

  private static void writeLine(OutputStream out, String line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Reads one byte at a time, so nothing after the newline is consumed; a line longer than 64
   * characters is rejected.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder result = new StringBuilder();
    while (result.length() < 64) {
      int value = in.read();
      if (value == '\n') return result.toString();
      // End of stream (-1), carriage returns and other non-printable bytes all raise an
      // IOException, which upload treats as a lost connection.
      if (value < 0x20 || value > 0x7e) throw new IOException("Ответ ESP32 прерван.");
      result.append((char) value);
    }
    throw new IOException("Некорректный ответ ESP32.");
  }

  /**
   * Thrown when the session is given up after some bytes were confirmed; confirmed carries that
   * count for the caller.
   */
  static final class TransferLost extends IOException {
    final int confirmed;

    TransferLost(int confirmed) {
      super("Последнее подтверждение ESP32 — " + confirmed + " байт.");
      this.confirmed = confirmed;
    }
  }

  /**
   * Marks failures that are not retried: controller refusals, offset mismatches and a short image
   * file.
   */
  private static class Refused extends IOException {
    Refused(String message) { super(message); }
  }

  /**
   * Receives a status text and the byte count confirmed so far.
   */
  interface Listener {
    void update(String text, int bytes);
  }
}
