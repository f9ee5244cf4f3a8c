package com.elmevo.common.util.format;

import com.zalvinia.inweigh.common.CommonUtils;

/**
 * Human-readable byte counts for the file list, e.g. "1.5 KB".
 */
public class SizeFormatter {

    public static String formatSize(long bytes) {
        return CommonUtils.getInstance().formatFileSize(bytes);
    }
}
