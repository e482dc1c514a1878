/*
 * Checks Md5Sum.checkMD5 against the served firmware: the true hash matches, while a hash
 * differing in one digit, an empty hash and a missing file each give false.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class Md5SumTest {
    private final File firmware = new File("stubs/device/www/firmware/firmware.bin");

    @Test
    public void checksTheFileAgainstTheMd5() {
        assertTrue(Md5Sum.checkMD5("131a1436b75af692f89d5acc00bc7cd9", firmware));
        assertFalse(Md5Sum.checkMD5("131a1436b75af692f89d5acc00bc7cd8", firmware));
        assertFalse(Md5Sum.checkMD5("", firmware));
        assertFalse(Md5Sum.checkMD5("131a1436b75af692f89d5acc00bc7cd9", new File("missing.bin")));
    }
}
