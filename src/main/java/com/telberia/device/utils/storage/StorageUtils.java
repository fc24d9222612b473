/*
 * Resolves file paths on external storage and appends raw bytes to files.
 */
package com.telberia.device.utils.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class to interact with device storage
 */
public class StorageUtils {

    private static final boolean DEBUG = false;
    private static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * Creates any missing parent directories first. mkdirs returns false if they already exist,
     * and that result is ignored.
     */
    public static File getFile(String filePath){
        File sdCard = Environment.getExternalStorageDirectory();
        File file = new File(sdCard, filePath);
        file.getParentFile().mkdirs();

        return file;
    }


	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void writeBytes(File file, byte[] data) {
		try (FileOutputStream os = new FileOutputStream(file, true)) {
			os.write(data);
		} catch (FileNotFoundException e1) {
			Log.e(TAG,"error when opening file",e1);
		} catch (IOException e1) {
			Log.e(TAG,"error while writing data",e1);
		}
	}
}
