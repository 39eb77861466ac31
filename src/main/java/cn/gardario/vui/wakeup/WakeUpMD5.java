/*
 * Checks a file's contents against an expected MD5 hex string by streaming the file through
 * MessageDigest.
 */
package cn.gardario.vui.wakeup;

import cn.gardario.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class WakeUpMD5 {

    private static final String TAG = "WakeUpMD5";

    /**
     * True when the file's MD5, in hex, equals md5.
     */
    public static boolean checkMD5(String md5, File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 10 KB at a time, so a large model file never sits in memory whole.
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and the 16-byte digest
                // always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            // Case is ignored, so an upper-case expected value also matches; a null md5 gives
            // false.
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            LogUtil.e(TAG, "checkMD5 error: " + e.getMessage());
            return false;
        }
    }
}
