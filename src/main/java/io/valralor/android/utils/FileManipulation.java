/*
 * Copies an input stream into a file through a 1 KB buffer.
 */
package io.valralor.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManipulation {

    public static void copyInputStreamToFile(InputStream content, File file) {
        // Listing the existing content variable as a resource closes the caller's stream as well;
        // any exception is printed and swallowed.
        try (content; OutputStream output = new FileOutputStream(file)) {
            byte data[] = new byte[1024];

            int count;

            while ((count = content.read(data)) > 0) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
