package com.android.volley.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;

/**
 * Utility Class for crafting a Volley request queue
 */
public class Volley {

    /**
     * Creates a default request queue and starts it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack The stack to use for the network, or null for default.
     * @param maxDiskCacheBytes the maximum size of the disk cache, Default (-1)
     * @return A started request queue.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes) {

        // The cache lives in a "volley" subfolder of the app cache directory.
        File cacheDir = new File(context.getCacheDir(), "volley");

        // This value is kept only if the package lookup fails. Otherwise it becomes package name,
        // slash, version code, for example "pkg/12".
        String userAgent = "volley/0";

        try {
            String packageName = context.getPackageName();

            userAgent = packageName + "/" + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {

            // Neither branch passes the user agent. From API 9 on, HurlStack is used; below it,
            // a plain DefaultHttpClient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                stack = new HttpClientStack(new DefaultHttpClient());
            }

        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue;

        // Any value of -1 or below means no size limit.
        if (maxDiskCacheBytes <= -1) {
            // No maximum size specified
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        } else {
            // Disk cache size specified
            queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
        }

        queue.start();

        return queue;
    }

    /**
     * Creates a default request queue with no disk cache size limit and starts it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack   The stack to use for the network, or null for default.
     * @return A started request queue.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        // Passing -1 selects the cache with no size limit.
        return newRequestQueue(context, stack, -1);
    }

}
