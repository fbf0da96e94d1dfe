package com.dorvovan.a;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Short names for the file helpers.
 */
public class e {

    /** Path of the file behind a picked Uri; null when it cannot be resolved. */
    public static String a(Context context, Uri uri) {
        return com.dorvovan.utils.FileUtils.getPath(context, uri);
    }

    /** Size of the file in bytes; throws when it is not a readable file. */
    public static long a(File file) throws IOException {
        return com.dorvovan.common.FileUtils.getFileLength(file);
    }
}
