package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading HTTP header text.
 */
public class HttpUtils {

    /**
     * Reads one line, byte by byte so that nothing after it is consumed, and returns it without
     * its CR/LF ending. Returns null at end of stream when nothing was read.
     */
    public static String readCanonicalLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0)
            return null;
        return sb.toString();
    }

    /**
     * Upper-cases the first letter of each dash-separated word and lower-cases the rest:
     * "content-type" gives "Content-Type".
     */
    public static String toTitleCase(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = (c == '-');
        }
        return sb.toString();
    }
}
