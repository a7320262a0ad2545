/*
 * Appends comma-separated rows to a file that is opened once in append mode, so rows from earlier
 * runs are kept.
 */
package com.elnonex.motioncommon.android;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SDCardCSV {

    /**
     * A CSV file that the metrics append their values to, one line a call.
     */
    public static class StorageCard {
        public enum StMode { APPEND }

        private final PrintWriter out;

        public StorageCard(File file) throws IOException {
            out = new PrintWriter(new FileWriter(file, true));
        }

        /**
         * Appends the key's first word, the mode and the values, e.g. "Metr8,APPEND,1.5,2.0".
         */
        public void writeKey(String key, StMode mode, double[] values) {
            // Only the text before the first whitespace names the row, so "Metr8 window" and
            // "Metr8" give the same first field.
            StringBuilder line = new StringBuilder(key.trim().split("\\s+")[0]).append(',').append(mode);
            for (double v : values)
                line.append(',').append(v);
            out.println(line);
            // Flushed after every line, so each row is in the file by the time writeKey returns.
            out.flush();
        }
    }
}
