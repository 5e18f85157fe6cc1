package util.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilTest {

    /** MainFragment splits hex input on commas; "Hex Format Invalid" is shown when null comes back. */
    @Test
    public void parsesCommaSeparatedHexWithOrWithoutPrefixAndRejectsInvalid() {
        assertArrayEquals(new byte[]{0x48, 0x65, 0x6C, (byte) 0xFF},
                HexUtil.parseHexBytes("48,0x65,6c,FF".split(",")));
        assertNull(HexUtil.parseHexBytes("48,zz".split(",")));
    }

    /** HEX display mode shows received bytes as upper-case pairs separated by single spaces. */
    @Test
    public void formatsBytesAsSpacedUpperCasePairs() {
        assertEquals("48 0A FF", HexUtil.toHexString(new byte[]{0x48, 0x0A, (byte) 0xFF}));
    }
}
