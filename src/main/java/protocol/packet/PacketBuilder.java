/*
 * Serializes one frame of the packet format that PacketParser decodes. A frame is start marker
 * 0xAA, a version byte, a four-byte big-endian length, the message data, and end marker 0x55. The
 * caller, or PacketParser.encode, fills the public fields before toBytes. The parser also reuses
 * an instance as its decode target through reset.
 */
package protocol.packet;

import android.util.Log;

import java.nio.ByteBuffer;

public class PacketBuilder {

    public byte startMarker = (byte) 0xAA;
    public byte version = 1;

    public PacketParser.MessageType messageType;
    public PacketParser.CommandType commandType;
    public char imageWidth;
    public char imageHeight;

    public byte imageFormat;
    public byte[] payload;
    public byte endMarker = (byte) 0x55;

    /**
     * Clears only the per-message fields; messageType, the markers and the version are left as
     * they are.
     */
    public void reset(){
        imageWidth = 0;
        imageHeight = 0;
        imageFormat = 0;
        payload = null;
        commandType = null;
    }

    /**
     * The length field counts every byte after itself, end marker included, and the added 6 covers
     * the start marker, version and length field. Example: a CMD with a 2-byte payload gives data
     * length 3 + 2 = 5 and 11 bytes: AA 01 00 00 00 05 01, the command byte, two payload bytes,
     * 55.
     */
    public byte[] toBytes() {
        int len = 0;
        int data_len = 0;
        switch (this.messageType){
            case CMD:
            case CMD_REPLY:
                data_len += 3;
                if(this.payload != null){
                    data_len += this.payload.length;
                }
                len = 6 + data_len;
                break;
            // IMAGE_REPLY needs a non-null payload. The 7 covers the type byte, two 2-byte
            // dimensions, the format byte and the end marker.
            case IMAGE_REPLY:
                data_len = 7 + this.payload.length;
                len = 6 + data_len;
                break;
        }

        // MODBUS and MODBUS_REPLY match no case, so len stays 0. The first put then overflows, and
        // the catch turns that into a null return.
        byte[] bytes = new byte[len];
        try {

            ByteBuffer bb = ByteBuffer.wrap(bytes);
            bb.put(this.startMarker);
            bb.put(this.version);
            byte [] data_pkt_len = ByteBuffer.allocate(4).putInt(data_len).array();
            bb.put(data_pkt_len);

            switch (this.messageType){
                case CMD:
                    bb.put((byte) 0x01);
                    break;
                case CMD_REPLY:
                    bb.put((byte) 0x02);
                    break;
                case IMAGE_REPLY:
                    bb.put((byte) 0x05);
                    break;
            }
            switch (this.messageType){
                case CMD:
                case CMD_REPLY:

                    // A null commandType, or one with no code in toCommandCode, is sent as 0.
                    byte command = 0;
                    if(commandType != null){
                        command = PacketParser.toCommandCode(commandType);
                    }
                    bb.put(command);
                    if(this.payload != null){
                        bb.put(this.payload);
                    }
                    break;
                case IMAGE_REPLY:
                    byte [] w = ByteBuffer.allocate(2).putChar(imageWidth).array();
                    bb.put(w);
                    byte [] h = ByteBuffer.allocate(2).putChar(imageHeight).array();
                    bb.put(h);
                    bb.put(this.imageFormat);
                    bb.put(this.payload);
                    break;
            }

            bb.put(this.endMarker);

            return bb.array();
        }catch (Exception ex) {
            Log.e("TAG", ex.getMessage());
        }

        return null;
    }

}
