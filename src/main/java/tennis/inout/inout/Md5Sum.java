package tennis.inout.inout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 of the downloaded firmware, as lowercase hex, against the md5sum the server gives.
 */
public class Md5Sum {
    /** False when md5 is empty or the file is missing or unreadable. */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.isEmpty()) {
            return false;
        }
        return md5.equals(calculateMD5(file));
    }

    /** Null when the file cannot be read. */
    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }
}
