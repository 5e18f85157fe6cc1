/*
 * Maps command and message types to wire codes, encodes frames through a shared PacketBuilder, and
 * reassembles incoming frames from byte chunks of any size. feed appends each chunk to buffer,
 * resynchronises on the start marker and reads the length once into expectedLength, keeping it
 * across calls until the whole frame has arrived. Each decoded frame is written into one reused
 * decoder object, whose fields the next frame overwrites. At most one frame is returned per call;
 * a later frame stays buffered for the next call, which may pass an empty array.
 */
package protocol.packet;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketParser {
    private final String tag = PacketParser.class.getSimpleName();

    public enum CommandType {
        CIAO,
        TERMINAL,
        SINGLE_SNAP,
        START_GRAB,
        STOP_GRAB,
        SET_FOCUS,
        GET_FOCUS_STATUS,
        SET_FLASH,
        GET_FLASH_STATUS,
    };

    public enum MessageType {
        CMD,
        CMD_REPLY,
        IMAGE_REPLY,
        MODBUS,
        MODBUS_REPLY
    };

    /**
     * TERMINAL has no case here and encodes as 0, which feed does not map back, so it arrives with
     * commandType null.
     */
    public static byte toCommandCode(CommandType t){
        byte code = 0;
        switch (t){
            case CIAO:
                code = (byte) 0x01;
                break;
            case SINGLE_SNAP:
                code = (byte) 0x10;
                break;
            case START_GRAB:
                code = (byte) 0x11;
                break;
            case STOP_GRAB:
                code = (byte) 0x12;
                break;
            case SET_FLASH:
                code = (byte) 0x20;
                break;
            case GET_FLASH_STATUS:
                code = (byte) 0x25;
                break;
            case SET_FOCUS:
                code = (byte) 0x30;
                break;
            case GET_FOCUS_STATUS:
                code = (byte) 0x35;
                break;

        }

        return code;
    }

    PacketBuilder encoder = null;
    PacketBuilder decoder = null;

    /**
     * Holds received bytes not yet consumed by a complete frame. expectedLength is the parsed
     * length of the frame at the head of buffer, or 0 when none has been parsed yet.
     */
    List<Byte> buffer = new ArrayList<>();
    int expectedLength = 0;


    public PacketParser(){
        encoder = new PacketBuilder();
        decoder = new PacketBuilder();
    }

    /**
     * The encoder is shared, so each call overwrites the type, command and payload set by the
     * previous call.
     */
    public byte[] encode(byte[] data, PacketParser.MessageType messageType, PacketParser.CommandType commandType){

        this.encoder.messageType =  messageType;
        this.encoder.commandType  = commandType;
        this.encoder.payload = data;

        return this.encoder.toBytes();
    }

    public PacketBuilder feed(Byte [] dataRec){

        Log.d("PktOverTcp", "len data rec: " + dataRec.length);
        buffer.addAll(Arrays.asList(dataRec));
        Byte[] combined = new Byte[buffer.size()];
        combined = buffer.toArray(combined);
        Log.d("PktOverTcp", "len combined rec: " + combined.length);

        // A header needs at least seven bytes, the 0xAA marker and version 1. Any other start goes
        // to the resync path below.
        if(combined.length > 6 && combined[0] == (byte) 0xAA && combined[1] == 0x01){

            if(expectedLength == 0){
                // Reads bytes 2 to 5 big-endian, so 00 00 00 05 gives 5. Values with the top bit
                // set come out negative and fail the lower bound, and the upper bound keeps 6 +
                // expectedLength from overflowing.
                expectedLength = ((combined[2] & 0xFF) << 24) |
                        ((combined[3] & 0xFF) << 16) |
                        ((combined[4] & 0xFF) << 8)  |
                        (combined[5] & 0xFF);
                if(expectedLength < 3 || expectedLength > Integer.MAX_VALUE - 6){
                    buffer = new ArrayList<>();
                    expectedLength = 0;
                    return null;
                }
            }

            // Incomplete packet: the data stays buffered until more arrives
            if(combined.length < 6 + expectedLength){
                return null;
            }
            // A packet without its end marker is dropped
            if(combined[6 + expectedLength - 1] != 0x55){
                // Clears everything buffered, including bytes after the rejected frame.
                buffer = new ArrayList<>();
                expectedLength = 0;
                return null;
            }

            // Clears fields left from the previous frame, so an unknown command code leaves
            // commandType null.
            decoder.reset();

            int fullDataLength = expectedLength;
            // Only 0x01, 0x02 and 0x05 are decoded. MODBUS types have no code, and any other byte
            // drops the whole buffer.
            switch (combined[6]){

                case 0x01:
                    decoder.messageType = MessageType.CMD;
                    break;
                case 0x02:
                    decoder.messageType = MessageType.CMD_REPLY;
                    break;
                case 0x05:
                    decoder.messageType = MessageType.IMAGE_REPLY;
                    break;
                default:
                    buffer = new ArrayList<>();
                    expectedLength = 0;
                    return null;
            }

            switch (decoder.messageType){
                case CMD:
                case CMD_REPLY:
                    // Subtracts the type byte, command byte and end marker, and the payload starts
                    // at index 8. With length 3 there is no payload and payload stays null.
                    int payloadLength = fullDataLength - 3;

                    switch (combined[7]){
                        case 0x01:
                            decoder.commandType = CommandType.CIAO;
                            break;
                        case 0x10:
                            decoder.commandType = CommandType.SINGLE_SNAP;
                            break;
                        case 0x11:
                            decoder.commandType = CommandType.START_GRAB;
                            break;
                        case 0x12:
                            decoder.commandType = CommandType.STOP_GRAB;
                            break;
                        case 0x20:
                            decoder.commandType = CommandType.SET_FLASH;
                            break;
                        case 0x25:
                            decoder.commandType = CommandType.GET_FLASH_STATUS;
                            break;
                        case 0x30:
                            decoder.commandType = CommandType.SET_FOCUS;
                            break;
                        case 0x35:
                            decoder.commandType = CommandType.GET_FOCUS_STATUS;
                            break;
                    }

                    decoder.payload = null;
                    if(payloadLength > 0){
                        decoder.payload = new byte[payloadLength];
                        System.arraycopy(this.unboxBytes(combined), 8, decoder.payload, 0, payloadLength);
                    }

                    break;
                case IMAGE_REPLY:
                    // Below 7 the image header would run past the frame, so the frame is dropped.
                    // At exactly 7 the payload is an empty array, not null.
                    if(fullDataLength < 7){
                        buffer = new ArrayList<>();
                        expectedLength = 0;
                        return null;
                    }
                    int dataLength = fullDataLength - 7;

                    // Width and height are two big-endian bytes each, so 01 40 gives 320.
                    decoder.imageWidth = (char) (((combined[7]& 0xFF) << 8) | (combined[8]& 0xFF));
                    decoder.imageHeight = (char) (((combined[9]& 0xFF) << 8) | (combined[10]& 0xFF));
                    decoder.imageFormat = (byte) (combined[11] & 0xFF);

                    try {
                        decoder.payload = new byte[dataLength];
                        System.arraycopy(this.unboxBytes(combined), 12, decoder.payload, 0, dataLength);
                    }catch (Exception ex) {
                        Log.e("TAG", ex.getMessage());
                    }

                    break;
            }

            // Bytes after this packet belong to the next one and stay buffered
            buffer = new ArrayList<>(buffer.subList(6 + fullDataLength, buffer.size()));
            expectedLength = 0;

            return decoder;
        }
        if(combined.length > 6){
            // No packet start: the bytes before the next start marker are dropped
            int next = buffer.subList(1, buffer.size()).indexOf((byte) 0xAA);
            buffer = next < 0 ? new ArrayList<Byte>() : new ArrayList<>(buffer.subList(next + 1, buffer.size()));
            return feed(new Byte[0]);
        }
        return null;
    }



    /**
     * Produces the Byte[] form that feed accepts, from a raw byte array.
     */
    public Byte[] boxBytes(byte[] a){
        Byte [] tu = new Byte[a.length];

        int i = 0;
        for(byte b : a){
            tu[i++]=b;
        }

        return tu;
    }

    /**
     * Applied to the whole combined array, so the copy offsets 8 and 12 index the frame directly.
     */
    public byte[] unboxBytes(Byte[] a){
        byte [] v = new byte[a.length];

        for (int i = 0; i < a.length; i++ ) {
            v[i] = a[i];
        }

        return v;
    }
}
