/*
 * Drives PacketParser with byte chunks the way notifications arrive and checks which chunks
 * complete a frame. Frames are built with encode or PacketBuilder.toBytes, then cut, corrupted or
 * joined, and fed through boxBytes and feed. A null from feed means no frame is complete yet. The
 * tests check that bad frames are dropped without blocking the next good one, and that leftover
 * bytes carry into the next frame.
 */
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
    /**
     * The 0xFF byte is negative as a Java byte, so the round trip also checks that the payload
     * keeps its high bit.
     */
    private final byte[] data = {0x48, 0x65, 0x6C, (byte) 0xFF};

    /**
     * The parser keeps partial input between calls, so calls within one test build on each other.
     */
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
        // Eight bytes cover the start of the frame but not all of it, so the first feed must
        // return null.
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
        // Byte 5 holds the frame's length field. Setting it to 2 makes the length too short for
        // the frame, so the parser must reject this frame and then resync on the good frame that
        // follows.
        badLength[5] = 2;
        assertNull(feed(badLength));
        PacketBuilder got = feed(good);
        assertNotNull(got);
        assertArrayEquals(data, got.payload);
    }

    @Test
    public void badEndMarkerUnknownTypeOrNoStartMarkerAreDroppedAndTheNextFrameDecodes() {
        byte[] good = parser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.CIAO);
        byte[] badEnd = good.clone();
        // The last byte is the end marker, so zeroing it must cause the frame to be rejected.
        badEnd[badEnd.length - 1] = 0;
        assertNull(feed(badEnd));
        assertArrayEquals(data, feed(good).payload);
        byte[] unknownType = good.clone();
        // Byte 6 holds the message type, and 0x09 is not a known type.
        unknownType[6] = 0x09;
        assertNull(feed(unknownType));
        assertArrayEquals(data, feed(good).payload);
        byte[] noise = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70};
        assertNull(feed(noise));
        // Noise followed by a good frame in one chunk checks that the parser skips bytes until it
        // finds a start marker.
        byte[] noiseThenGood = Arrays.copyOf(noise, noise.length + good.length);
        System.arraycopy(good, 0, noiseThenGood, noise.length, good.length);
        assertArrayEquals(data, feed(noiseThenGood).payload);
    }

    @Test
    public void bytesAfterACompleteFrameStartTheNextFrame() {
        byte[] first = parser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.CIAO);
        byte[] second = parser.encode(new byte[]{0x31, 0x32}, PacketParser.MessageType.CMD, PacketParser.CommandType.CIAO);
        // One read holds the whole first frame plus the first 4 bytes of the second. The first
        // frame is returned, the 4 extra bytes are kept, and the rest of the second frame then
        // completes it.
        byte[] read = Arrays.copyOf(first, first.length + 4);
        System.arraycopy(second, 0, read, first.length, 4);
        assertArrayEquals(data, feed(read).payload);
        assertArrayEquals(new byte[]{0x31, 0x32}, feed(Arrays.copyOfRange(second, 4, second.length)).payload);
    }

    @Test
    public void commandWithoutTypeIsFramedAndDecodesWithNoStaleType() {
        // A CIAO frame is decoded first, so a command type left over from it would show up as a
        // non-null type below.
        assertEquals(PacketParser.CommandType.CIAO,
                feed(parser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.CIAO)).commandType);
        byte[] frame = parser.encode(data, PacketParser.MessageType.CMD, null);
        assertNotNull(frame);
        PacketBuilder got = feed(frame);
        assertNull(got.commandType);
        assertArrayEquals(data, got.payload);
    }
}
