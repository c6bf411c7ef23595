// Small working replacement for the vendor print SDK's Utils, which no registry serves: keeps the
// printer connection info as a properties file in the app's files folder.
package com.android.print.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Utils {
    private static File file(Context context) {
        return new File(context.getFilesDir(), "btConnInfo.properties");
    }

    public static Properties getBtConnInfo(Context context) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file(context))) {
            properties.load(in);
        }
        return properties;
    }

    public static void saveBtConnInfo(Context context, String mac) {
        Properties properties = new Properties();
        properties.setProperty("mac", mac);
        try (OutputStream out = new FileOutputStream(file(context))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
