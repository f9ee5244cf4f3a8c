package com.android.volley.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

/**
 * Utility Class for crafting a Volley request queue
 */
public class j {

    /**
     * Creates a default request queue and starts it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack The stack to use for the network, or null for default.
     * @param maxDiskCacheBytes the maximum size of the disk cache, Default (-1)
     * @return A started request queue.
     */
    public static com.android.volley.j a(Context context, f stack, int maxDiskCacheBytes) {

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

            // Only the branch for API levels below 9 uses the user agent. From API 9 on, g is used
            // and the user agent is not passed.
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new g();
            } else {
                stack = new d(AndroidHttpClient.newInstance(userAgent));
            }

        }

        a network = new a(stack);

        com.android.volley.j queue;

        // Any value of -1 or below means no size limit.
        if (maxDiskCacheBytes <= -1) {
            // No maximum size specified
            queue = new com.android.volley.j(new c(cacheDir), network);
        } else {
            // Disk cache size specified
            queue = new com.android.volley.j(new c(cacheDir, maxDiskCacheBytes), network);
        }

        queue.a();

        return queue;
    }

    /**
     * Creates a default request queue with no disk cache size limit and starts it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack   The stack to use for the network, or null for default.
     * @return A started request queue.
     */
    public static com.android.volley.j a(Context context, f stack) {
        // Passing -1 selects the cache with no size limit.
        return a(context, stack, -1);
    }

}
