package com.telberia.device.utils.storage;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps a Context to read and write one app-private file through openFileInput and openFileOutput.
 */
public class StorageManager extends ContextWrapper {

    private final String fileName;
    private byte[] buffer;
    private FileInputStream fileInputStream;
    private FileOutputStream fileOutputStream;


    public StorageManager(Context base, String fileName) {
        super(base);
        this.fileName = fileName;
    }

    /**
     * Returns bytes read, or -1 at end of file; getBuffer then holds them. The buffer is new with
     * length len, so off + len may not exceed len.
     */
    public int read(int off, int len) throws IOException {
        buffer = new byte[len];
        try {
            fileInputStream = openFileInput(fileName);
            return fileInputStream.read(buffer, off, len);
        } catch (FileNotFoundException e) {
            // Rethrown without the original message.
            throw new FileNotFoundException();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

    }

    /**
     * MODE_PRIVATE replaces any existing content. The text is encoded with the platform default
     * charset.
     */
    public void write(String text) throws IOException {
        try {
            fileOutputStream = openFileOutput(fileName, MODE_PRIVATE);
            fileOutputStream.write(text.getBytes());
        } catch (FileNotFoundException e){
            throw new FileNotFoundException();
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * The buffer of the last read.
     */
    public byte[] getBuffer() {
        return buffer;
    }
}
