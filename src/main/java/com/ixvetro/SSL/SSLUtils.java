package com.ixvetro.SSL;

import com.ixvetro.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Helpers for the HTTP text exchanged with a proxy.
 */
final class SSLUtils {

    /**
     * Reads "Key: value" header lines up to the blank line (or end of stream). The Title-Case keys
     * go into props with their values, and into keys in the order read.
     */
    static void parseHeaderStream(InputStream in, Properties props, Vector keys) throws IOException {
        String line;
        while ((line = HttpUtils.readCanonicalLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String key = HttpUtils.toTitleCase(line.substring(0, colon).trim());
            props.put(key, line.substring(colon + 1).trim());
            keys.addElement(key);
        }
    }
}
