/*
 * Abstracts a closeable two-way byte-stream link with an explicit connect step and a
 * connected-state query.
 */
package ru.valviza.pellet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

interface PanelConnection extends Closeable {
    void connect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    boolean isConnected();
}
