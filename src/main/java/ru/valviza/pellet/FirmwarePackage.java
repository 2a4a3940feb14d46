/*
 * Reads a one-line firmware manifest from the app's assets and streams the matching image to a
 * controller over a line-based command protocol. read checks the manifest and returns a package
 * holding the build, the size and the whole manifest line, or null. install then sends FW BEGIN
 * with that line, the image as Base64 FW DATA chunks, and FW END. Each command goes through
 * exchange, which takes one reply from a caller-supplied queue and needs it to match the expected
 * acknowledgement.
 */
package ru.valviza.pellet;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

final class FirmwarePackage {
    interface Progress {
        void onBytes(int done, int total);
    }
    private static final String ASSET_DIR = "firmware/";
    private final AssetManager assets; final int build; final int size; final String metadata;
    private FirmwarePackage(AssetManager assets,int build,int size,String metadata){this.assets=assets;this.build=build;this.size=size;this.metadata=metadata;}
    static FirmwarePackage read(AssetManager assets){
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(assets.open(ASSET_DIR+"manifest.txt"), StandardCharsets.US_ASCII))){
            // The manifest must be exactly one line of four space-separated fields: build, size,
            // 64 lowercase hex characters and a Base64 field. Any other shape, or a second line,
            // yields null instead of a package.
            String line=reader.readLine(); if(line==null||!line.matches("[1-9][0-9]{0,8} [1-9][0-9]{0,8} [a-f0-9]{64} [A-Za-z0-9+/]{84,100}={0,2}")||reader.readLine()!=null)return null;
            String[] parts=line.split(" ");
            // The nine-digit limit keeps both numbers below 1,000,000,000, inside int range, so
            // parseInt succeeds. metadata keeps the full line for FW BEGIN.
            return new FirmwarePackage(assets,Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),line);
        }catch(IOException | NumberFormatException ignored){return null;}
    }
    InputStream openImage() throws IOException{return assets.open(ASSET_DIR+"valviza-esp32.bin");}
    void install(OutputStream out,BlockingQueue<String> replies,Progress progress)throws IOException,InterruptedException{
        try(InputStream image=openImage()){
            exchange(out,replies,"FW BEGIN "+metadata,"0");
            byte[] buffer=new byte[288];int total=0,reported=0;
            // Each chunk is capped at 288 bytes and at the bytes still owed, and each
            // acknowledgement must equal the running total as a decimal string. Progress fires on
            // the last chunk or after at least 1% of size. For size 10000 the step is 100 bytes,
            // so it reports at 288, 576 and so on up to 10000.
            while(total<size){int read=image.read(buffer,0,Math.min(buffer.length,size-total));if(read<=0)throw new IOException("Повреждён пакет прошивки в приложении.");total+=read;exchange(out,replies,"FW DATA "+Base64.encodeToString(buffer,0,read,Base64.NO_WRAP),Integer.toString(total));if(total==size||total-reported>=Math.max(1,size/100)){progress.onBytes(total,size);reported=total;}}
            // An image longer than the manifest size is rejected here, before FW END is sent.
            if(image.read()!=-1)throw new IOException("Размер пакета прошивки не совпадает.");
            exchange(out,replies,"FW END","DONE");
        }
    }
    // Sends one command line and waits up to 12 s for the expected acknowledgement.
    private static void exchange(OutputStream out,BlockingQueue<String> replies,String command,String expected)throws IOException,InterruptedException{out.write((command+"\n").getBytes(StandardCharsets.US_ASCII));String reply=replies.poll(12,TimeUnit.SECONDS);if(expected.equals(reply))return;if("WAIT".equals(reply))throw new IOException("0".equals(expected)?"ESP32 приостановила запуск обновления. Проверьте условия ожидания.":"ESP32 остановила запись. Проверьте условия ожидания и состояние контроллера.");if("TIMEOUT".equals(reply)||"DISCONNECTED".equals(reply))throw new IOException("Передача прошивки прервалась. Проверьте связь Bluetooth и повторите обновление.");if("REJECT".equals(reply))throw new IOException("Контроллер отклонил подпись, версию или размер прошивки.");if("FAIL".equals(reply))throw new IOException("Контроллер отклонил полученный образ прошивки.");throw new IOException("Подтверждение от контроллера потеряно.");}
}
