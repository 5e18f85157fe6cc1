/*
 * Converts between byte arrays or characters and space-separated two-digit hex text.
 */
package util.hex;

public class HexUtil {
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(2 * data.length);
        int i = 0;
        for (byte b : data) {
            // Adds a space before every byte except the first, so {0x0A, 0xFF} gives "0A FF".
            if (i != 0 && i != data.length) {
                sb.append(" ");
            }
            sb.append(String.format("%02X", b));
            i++;
        }
        return sb.toString();
    }

    public static byte[] parseHexBytes(String [] hexBytes) {
        byte[] bytes = new byte[hexBytes.length];
        try {
            for (int i=0; i<hexBytes.length; i++) {
                // Only a lower-case 0x prefix is removed. Any token that fails to parse makes the
                // whole result null, and the mask keeps the low byte, so "1FF" gives 0xFF.
                if (hexBytes[i] .contains("0x"))
                    bytes[i] = (byte) (0xff & Integer.parseInt(hexBytes[i].replace("0x", ""), 16));
                else
                    bytes[i] = (byte) (0xff & Integer.parseInt(hexBytes[i], 16));
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static String charsToHex(String inp){

        StringBuilder sb = new StringBuilder(200);

        for (char c : inp.toCharArray()) {
            if (sb.length() > 0) sb.append(' ');
            // Prints the char code, so codes above 0xFF give more than two digits; U+0100 gives
            // "100".
            sb.append(String.format("%02X", (int) c));
        }
        return sb.toString();
    }
}
