/*
 * Loads a native library by name via System.loadLibrary, turning only an UnsatisfiedLinkError into
 * false; other errors propagate.
 */
package com.renvaza._internal;

import android.content.Context;

/**
 * 加载native库
 */
public class LoadLibraryUtils {
    /**
     * @return 加载成功为 true，否则为 false
     */
    public static boolean loadLibrary(Context context, String libName) {
        try {
            System.loadLibrary(libName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
