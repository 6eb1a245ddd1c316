/*
 * Computes each size by asking StatFs for a block count and multiplying it by the block size. The
 * four public methods pick a directory and hand it to one of two private helpers. The external
 * ones check the mount state first and stop there when it fails.
 */
package com.zalmemex.airptt.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free and total size, in bytes, of the internal data partition and of the primary external
 * storage. The external sizes are -1 while that storage is not mounted.
 */
public class MemoryStatus {

    /**
     * Declared as int and widened to the long -1 when returned.
     */
    private static final int ERROR = -1;

    private static boolean externalMemoryAvailable() {
        // Only the plain mounted state passes, so read-only mounted storage also yields -1.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        return getAvailableSize(Environment.getDataDirectory());
    }

    public static long getTotalInternalMemorySize() {
        return getTotalSize(Environment.getDataDirectory());
    }

    public static long getAvailableExternalMemorySize() {
        if (!externalMemoryAvailable()) {
            return ERROR;
        }
        return getAvailableSize(Environment.getExternalStorageDirectory());
    }

    public static long getTotalExternalMemorySize() {
        if (!externalMemoryAvailable()) {
            return ERROR;
        }
        return getTotalSize(Environment.getExternalStorageDirectory());
    }

    private static long getAvailableSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // The cast makes the multiplication long. For example, 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, which would overflow an int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    private static long getTotalSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }
}
