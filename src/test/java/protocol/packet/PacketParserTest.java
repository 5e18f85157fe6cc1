package protocol.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    private final PacketParser parser = new PacketParser();
    private final byte[] data = {0x48, 0x65, 0x6C, (byte) 0xFF};

    private PacketBuilder feed(byte[] bytes) {
        return parser.feed(parser.boxBytes(bytes));
    }

    /** The CMD frame round trip runs through the screen in TerminalLinkTest; this is the image branch. */
    @Test
    public void imageReplyFrameRoundTripsWithItsSizeFormatAndPayload() {
        PacketBuilder image = new PacketBuilder();
        image.messageType = PacketParser.MessageType.IMAGE_REPLY;
        image.imageWidth = 320;
        image.imageHeight = 240;
        image.imageFormat = 3;
        image.payload = data;
        PacketBuilder got = feed(image.toBytes());
        assertNotNull(got);
        assertEquals(PacketParser.MessageType.IMAGE_REPLY, got.messageType);
        assertEquals(320, got.imageWidth);
        assertEquals(240, got.imageHeight);
        assertEquals(3, got.imageFormat);
        assertArrayEquals(data, got.payload);
    }

    @Test
    public void frameSplitOverTwoNotificationsCompletesOnce() {
        byte[] frame = parser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.TERMINAL);
        byte[] head = Arrays.copyOfRange(frame, 0, 8);
        assertNull(feed(head));
        PacketBuilder got = feed(Arrays.copyOfRange(frame, 8, frame.length));
        assertNotNull(got);
        assertArrayEquals(data, got.payload);
        // the completed frame is not handed out again when the next one starts
        assertNull(feed(head));
    }

    @Test
    public void frameWithTooShortLengthIsDroppedAndNextGoodFrameDecodes() {
        byte[] good = parser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.CIAO);
        byte[] badLength = good.clone();
        badLength[5] = 2;
        assertNull(feed(badLength));
        PacketBuilder got = feed(good);
        assertNotNull(got);
        assertArrayEquals(data, got.payload);
    }
}
