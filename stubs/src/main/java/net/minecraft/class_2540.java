// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer with a read and a
// write position; what is written can be read back in the same order.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    /**
     * The game's class wraps a Netty ByteBuf passed to its constructor; this one owns a byte array
     * that starts at 64 bytes and grows as needed.
     */
    public class_2540() {
    }

    private ByteBuffer reserve(int size) {
        if (writerIndex + size > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + size));
        }
        ByteBuffer view = ByteBuffer.wrap(bytes, writerIndex, size);
        writerIndex += size;
        return view;
    }

    private ByteBuffer take(int size) {
        if (readerIndex + size > writerIndex) {
            throw new IndexOutOfBoundsException("Read of " + size + " bytes past the end of the buffer");
        }
        ByteBuffer view = ByteBuffer.wrap(bytes, readerIndex, size);
        readerIndex += size;
        return view;
    }

    private class_2540 writeByte(int value) {
        reserve(1).put((byte) value);
        return this;
    }

    private byte readByte() {
        return take(1).get();
    }

    public class_2540 method_52964(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public class_2540 method_53002(int value) {
        reserve(4).putInt(value);
        return this;
    }

    public int readInt() {
        return take(4).getInt();
    }

    public class_2540 method_52941(float value) {
        reserve(4).putFloat(value);
        return this;
    }

    public float readFloat() {
        return take(4).getFloat();
    }

    public class_2540 method_52940(double value) {
        reserve(8).putDouble(value);
        return this;
    }

    public double readDouble() {
        return take(8).getDouble();
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public class_2540 method_10797(UUID uuid) {
        reserve(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        ByteBuffer view = take(16);
        return new UUID(view.getLong(), view.getLong());
    }

    public class_2540 method_10814(String text) {
        return method_10788(text, Short.MAX_VALUE);
    }

    public class_2540 method_10788(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Throws IllegalArgumentException where the game throws Netty's EncoderException; the
            // game also rejects text whose UTF-8 form is over three times maxLength bytes, which
            // is not checked here.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        method_10804(utf8.length);
        reserve(utf8.length).put(utf8);
        return this;
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        ByteBuffer view = take(length);
        String text = new String(bytes, view.position(), length, StandardCharsets.UTF_8);
        // The game checks the encoded byte count against three times maxLength before reading
        // anything and throws Netty's DecoderException; here only the decoded character count is
        // checked, after the bytes are consumed.
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        return text;
    }
}
