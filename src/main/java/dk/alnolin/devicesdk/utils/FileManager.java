/*
 * Reads, writes, checks and deletes UTF-8 text files inside the app-private directory that
 * Context.getDir returns for a given subdirectory name. Each call fetches the application context
 * from the LegoDeviceManagerImpl singleton. When that context is null the call does nothing and
 * returns a neutral result: no write, an empty string or false. The holder class creates one
 * shared instance lazily on the first getInstance call.
 */
package dk.alnolin.devicesdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileManager {
    @NonNull
    public static FileManager getInstance() { return FileManager.Holder.INSTANCE; }

    private FileManager() {

    }

    /**
     * Writes only when the file does not exist yet, so an existing file stays unchanged and no
     * error is reported.
     */
    public void writeFile(@NonNull String subDir, @NonNull String filename, @NonNull String data) throws IOException {
        LegoDeviceManager deviceManager = LegoDeviceManagerImpl.getInstance();
        if(deviceManager.getApplicationContext() != null) {
            // getDir creates the directory if it is missing.
            File subDirFile = deviceManager.getApplicationContext().getDir(subDir, Context.MODE_PRIVATE);
            File newFile = new File(subDirFile, filename);
            if(newFile.exists() == false) {
                FileOutputStream outputStream = new FileOutputStream(newFile);
                try {
                    outputStream.write(data.getBytes(StandardCharsets.UTF_8));
                    LDSDKLogger.d("Writing file: " + newFile.getAbsolutePath());
                } finally {
                    // Closes the stream even when write throws, and the exception still reaches
                    // the caller.
                    outputStream.close();
                }
            }
        }
    }

    @NonNull
    public String readFile(@NonNull String subDir, @NonNull String filename) throws IOException {
        // Returned as is when there is no context or no file, so an empty file and a missing one
        // look the same to callers.
        String content = "";
        LegoDeviceManager deviceManager = LegoDeviceManagerImpl.getInstance();
        if(deviceManager.getApplicationContext() != null) {
            File subDirFile = deviceManager.getApplicationContext().getDir(subDir, Context.MODE_PRIVATE);
            File newFile = new File(subDirFile, filename);
            if(newFile.exists()) {
                FileInputStream inputStream = new FileInputStream(newFile);
                try {
                    content = convertStreamToString(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        }

        return content;
    }

    /**
     * Rebuilds the text line by line, so every line ends with "\n" whatever its original
     * terminator was; "a\r\nb" becomes "a\nb\n", and a file without a final newline gains one.
     */
    private String convertStreamToString(@NonNull InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Removes the subdirectory itself along with everything in it, and the result reflects only
     * whether that top directory was deleted.
     */
    public boolean delete(String subDir)
    {
        boolean success = false;
        LegoDeviceManager deviceManager = LegoDeviceManagerImpl.getInstance();
        if(deviceManager.getApplicationContext() != null) {
            File subDirFile = deviceManager.getApplicationContext().getDir(subDir, Context.MODE_PRIVATE);
            success = deleteRecursive(subDirFile);
        }

        return success;
    }

    private boolean deleteRecursive(@NonNull File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory, and
            // their own results are ignored.
            for (File child : fileOrDirectory.listFiles()) {
                LDSDKLogger.d("Deleting file or directory: " + child.getAbsolutePath());
                deleteRecursive(child);
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * False while the device manager has no application context.
     */
    public boolean fileExists(@NonNull String subDir, @NonNull String filename) {
        LegoDeviceManager deviceManager = LegoDeviceManagerImpl.getInstance();
        if(deviceManager.getApplicationContext() == null) {
            return false;
        }
        File subDirFile = deviceManager.getApplicationContext().getDir(subDir, Context.MODE_PRIVATE);
        File newFile = new File(subDirFile, filename);
        return newFile.exists();
    }

    /**
     * The JVM initializes this class on first access to INSTANCE, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class Holder {
        static final FileManager INSTANCE = new FileManager();
    }
}
