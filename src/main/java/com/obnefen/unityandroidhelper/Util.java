/*
 * Offers a lazily created shared instance that holds an Application reference and lists the
 * contents of zip archives as JSON strings. listFilesInZip normalizes a directory prefix and
 * returns only the immediate children beneath it, while listAllFilesInZip returns every entry name
 * unchanged. Both close the archive in a finally block. On an I/O or JSON error they log it and
 * return the JSON object without a "files" field.
 */
package com.obnefen.unityandroidhelper;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
    private static Util instance;
    
    private Application application;

    /**
     * Creates the instance on the first call and returns that same object afterwards; its
     * application field stays null until setApplication is called.
     */
    static public Util getInstance()
    {
        if (instance == null)
        {
            instance = new Util();
        }
        return instance;
    }
    
    public Application getApplication()
    {
        return application;
    }
    
    public void setApplication(Application application)
    {
        this.application = application;
    }

    /**
     * Returns a JSON object whose "files" array holds the names directly under internalPath, with
     * directories keeping their trailing slash. For example, "/assets" becomes the prefix
     * "assets/"; the entry "assets/img/a.png" then yields "img/" and "assets/b.txt" yields
     * "b.txt". An empty internalPath lists the archive's top level.
     */
    public String listFilesInZip(String zipfile, String internalPath)
    {
        // Strip leading slashes
        while (internalPath.startsWith("/"))
        {
            internalPath = internalPath.substring(1);
        }
        JSONObject jsonObj = new JSONObject();
        // The length check keeps an empty path empty, so every entry matches it instead of only
        // names starting with "/".
        if (!internalPath.endsWith("/") && internalPath.length() > 0)
        {
            internalPath += "/";
        }
        try
        {
            ZipFile zf = new ZipFile(zipfile);
            try
            {
                ArrayList<String> fileList = new ArrayList<String>();
                Enumeration<? extends ZipEntry> zipEntries = zf.entries();
                String lastItem = null;
                int dirLength = internalPath.length();
                // Counts every entry, matched or not, only for the log line below.
                int rawcnt = 0;
                while (zipEntries.hasMoreElements())
                {
                    ++rawcnt;
                    final String fileName = zipEntries.nextElement().getName();
                    if (fileName.startsWith(internalPath))
                    {
                        String item;
                        // Only get the part until the first time we see a slash
                        final int sepPos = fileName.indexOf('/', dirLength);
                        // An entry equal to the prefix itself, such as "assets/", produces an
                        // empty item.
                        item = fileName.substring(dirLength, sepPos >= 0 ? sepPos + 1 : fileName.length());  // include any slash if found
                        // Only a repeat of the immediately preceding item is dropped, so this
                        // relies on the entries under one subdirectory appearing together. A
                        // subdirectory whose entries are interleaved with other entries is listed
                        // more than once.
                        if (lastItem != null && lastItem.equals(item))
                        {
                            // Skip an item identical to the previous one
                            continue;
                        }
                        fileList.add(item);
                        lastItem = item;
                    }
                }
                Log.i("Util", "listFilesInZip: entry count: " + rawcnt + "; matches: " + fileList.size());
                jsonObj.put("files", new JSONArray(fileList.toArray(new String[fileList.size()])));
            }
            finally
            {
                zf.close();
            }
        }
        catch (IOException e)
        {
            Log.e("Util", "Failed to list files in zip file", e);
        }
        catch (JSONException e)
        {
            Log.e("Util", "Failed to serialize zip file list as JSON", e);
        }
        return jsonObj.toString();
    }

    // List all files in a zip archive and return the result as a JSON string.
    //
    // The list of files will be stored in a 'files' field in the JSON object.
    public String listAllFilesInZip(String zipfile)
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            ZipFile zf = new ZipFile(zipfile);
            try
            {
                ArrayList<String> fileList = new ArrayList<String>();
                Enumeration<? extends ZipEntry> zipEntries = zf.entries();
                while (zipEntries.hasMoreElements())
                {
                    final String fileName = zipEntries.nextElement().getName();
                    fileList.add(fileName);
                }
                Log.i("Util", "listAllFilesInZip: entry count: " + fileList.size());
                jsonObj.put("files", new JSONArray(fileList.toArray(new String[fileList.size()])));
            }
            finally
            {
                zf.close();
            }
        }
        catch (IOException e)
        {
            Log.e("Util", "Failed to list files in zip file", e);
        }
        catch (JSONException e)
        {
            Log.e("Util", "Failed to serialize zip file list as JSON", e);
        }
        return jsonObj.toString();
    }
}
