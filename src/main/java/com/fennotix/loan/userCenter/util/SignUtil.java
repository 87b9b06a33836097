package com.fennotix.loan.userCenter.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtil {

    /**
     * Seconds since the epoch, sent as timeStr and signed last.
     */
    public static String timeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * Lower-case hex MD5 of the parts joined in the caller's order; a null part counts as "".
     */
    public static String sign(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part == null ? "" : part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
