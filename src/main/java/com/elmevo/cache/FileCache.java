/*
 * Caches response text as AES-encrypted files in a folder under the app's external cache
 * directory, and keeps string maps as serialized files. Every path starts from getCacheDirectory.
 * writeToCache and findCachedFile build the same layout: a folder named after the URL's last
 * segment, one nested folder per URL-encoded key_value pair, then a file named after that segment
 * again. A separate pushStack/Stack file holds one map, which pushToStack creates first and then
 * merges into.
 */
package com.elmevo.cache;

import android.content.Context;
import android.util.Log;

import com.elmevo.crypto.AesCrypto;
import com.elmevo.servicelibrary.AppController;
import com.elmevo.utils.SystemUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * <h1>FileCache</h1>
 * <p/>
 * The FileCache class is used to handle the secured file caching into local storage.
 */
@SuppressWarnings("unused")
public class FileCache {

    private static FileCache instance;
    private Context context;

    public static FileCache getInstance() {
        if (instance == null)
            instance = new FileCache();
        // init runs on every call, not only on creation, so the context is refreshed each time and
        // the blazecache folder is made if it is missing.
        instance.init(AppController.getInstance().getApplicationContext());
        return instance;
    }

    private void init(Context context) {
        this.context = context;
        getCacheDirectory();
    }


    public String getCacheDirectory() {
        // Returns null when there is no external cache dir or createDirectory returns null.
        if (context.getExternalCacheDir() != null) {
            File parent = context.getExternalCacheDir();
            File f = SystemUtils.getInstance().createDirectory(parent.getAbsolutePath(), "blazecache");
            if (f != null) {
                return f.getAbsolutePath();
            } else return null;
        } else
            // External storage is not available
            return null;
    }


    /**
     * Encoding makes each key and value fit in one path segment, e.g. "a/b" becomes "a%2Fb"; the
     * raw string is the fallback.
     */
    private String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    private HashMap<String, String> encodeMap(HashMap<String, String> map) {
        HashMap<String, String> modified = new HashMap<>();
        for (String key : map.keySet()) {
            modified.put(urlEncode(key), urlEncode(map.get(key)));
        }

        return modified;
    }

    public String writeToCache(String url, HashMap<String, String> params, String data) {
        String directoryToSave = resolvePath(url);
        directoryToSave = ensureDirectory(directoryToSave);
        HashMap<String, String> encodedParams = encodeMap(params);
        // With no params the file goes straight into the url's directory.
        String builtPath = null;
        // Each pair adds one folder level, e.g. url "x/items" with {page=2} gives
        // <cache>/items/page_2/items; with several pairs the nesting follows the HashMap's
        // iteration order.
        for (String key : encodedParams.keySet()) {
            Log.v("kyes", "Key: " + key + ", Value: " + encodedParams.get(key));

            if (builtPath == null)
                builtPath = ensureDirectory(directoryToSave + File.separator + key + '_' + encodedParams.get(key));
            else
                builtPath = ensureDirectory(builtPath + File.separator + key + '_' + encodedParams.get(key));
        }

        return writeEncrypted((builtPath == null ? directoryToSave : builtPath) + File.separator + url.substring(url.lastIndexOf('/') + 1), data);
    }

    /**
     * mkdir makes only the last level, so the parent must already exist; that is why writeToCache
     * creates each param level in turn. The absolute path is returned whether or not mkdir
     * succeeded.
     */
    private String ensureDirectory(String directoryToSave) {
        File dir = new File(directoryToSave);
        if (!dir.exists()) {
            boolean success = dir.mkdir();
            return success ? dir.getAbsolutePath() : dir.getAbsolutePath();
        } else return dir.getAbsolutePath();
    }

    /**
     * Overwrites any existing file; returns the path, or null on an I/O or encoding error.
     */
    private String writeEncrypted(String filePath, String data) {
        try {
            byte[] bytes = data.getBytes("UTF-8");
            bytes = AesCrypto.getInstance().encrypt(bytes);
            File file = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
            outputStream.close();
            return filePath;
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

    }

    public String readDecrypted(String filePath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // available() gives the bytes left in the file, and readFully fills the whole buffer
            // before decryption.
            byte data[] = new byte[fis.available()];
            DataInputStream dis = new DataInputStream(fis);
            dis.readFully(data);
            dis.close();
            byte[] decryptedData = AesCrypto.getInstance().decrypt(data);
            return new String(decryptedData, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }


    public String findCachedFile(String url, HashMap<String, String> params) {
        String baseDirectory = resolvePath(url);
        HashMap<String, String> encodedParams = encodeMap(params);
        // With no params the file is looked up straight in the url's directory, as writeToCache puts it.
        StringBuilder fullDirectoryPath = null;
        for (String key : encodedParams.keySet()) {
            if (null == fullDirectoryPath)
                fullDirectoryPath = new StringBuilder(baseDirectory + File.separator + key + '_' + encodedParams.get(key));
            else
                fullDirectoryPath.append(File.separator + key + '_' + encodedParams.get(key));
        }

        if (fullDirectoryPath == null)
            fullDirectoryPath = new StringBuilder(baseDirectory);
        File fileCheck = new File(fullDirectoryPath + File.separator + url.substring(url.lastIndexOf('/') + 1));
        // Only a regular file counts as a hit; a missing file or a folder of that name gives null.
        // Nothing is created on disk here.
        return fileCheck.exists() && !fileCheck.isDirectory() ? fullDirectoryPath + File.separator + url.substring(url.lastIndexOf('/') + 1) : null;
    }

    public String resolvePath(String url) {
        return getCacheDirectory() + File.separator + fileName(url);
    }

    /**
     * The text after the last '/', or the whole string if there is none: "a/b/items" gives
     * "items".
     */
    public String fileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);

    }

    /**
     * Writes to the same <cache>/items/items path that writeToCache uses for empty params, so each
     * replaces the other's file.
     */
    public String storeMap(String url, HashMap<String, String> params) {

        String directoryToSave = resolvePath(url);
        directoryToSave = ensureDirectory(directoryToSave);
        writeMap(directoryToSave + File.separator + fileName(url), params);

        return directoryToSave + File.separator + fileName(url);

    }

    /**
     * Java-serializes the map; any exception is caught and dropped, so the call gives no sign of
     * success.
     */
    public void writeMap(String path, HashMap<String, String> map) {
        try {

            FileOutputStream fileOut = new
                    FileOutputStream(new File(path));
            ObjectOutputStream out = new
                    ObjectOutputStream(fileOut);
            out.writeObject(map);
            out.flush();
            out.close();
            fileOut.close();
        } catch (Exception e) {

        }
    }

    /**
     * Returns null on any failure, including a missing file or content that isn't a serialized
     * object.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> readMap(String path) {
        try {
            File input = new File(path);
            FileInputStream fileIn = new FileInputStream(input);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            HashMap<String, String> map = (HashMap<String, String>) in.readObject();
            in.close();
            fileIn.close();
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first push makes the pushStack folder and writes params as the stack; later pushes merge
     * through saveStack. The result is always the empty string.
     */
    public String pushToStack(HashMap<String, String> params) {
        try {
            if (getStackPath() != null)
                saveStack(params, true);
            else {
                String stackFolder = getCacheDirectory() + File.separator + "pushStack";
                new File(stackFolder).mkdirs();
                writeMap(stackFolder + File.separator + "Stack", params);
            }


            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    public String getStackPath() {

        String stackFolder = FileCache.getInstance().getCacheDirectory() + File.separator + "pushStack";
        String stackpath = stackFolder + File.separator + "Stack";

        if (SystemUtils.getInstance().fileExists(stackpath))
            return stackpath;
        else return null;


    }

    /**
     * With shouldReplace, putAll lays the stored stack over currentStack, so stored entries win on
     * matching keys, and currentStack itself is changed. Nothing is written when no stack file
     * exists; the return is always null.
     */
    public String saveStack(HashMap<String, String> currentStack, boolean shouldReplace) {
        if (getStackPath() != null) {
            if (shouldReplace)
                currentStack.putAll(readMap(getStackPath()));

            writeMap(getStackPath(), currentStack);
        }
        return null;
    }


}
