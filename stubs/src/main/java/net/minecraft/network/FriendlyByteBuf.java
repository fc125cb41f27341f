// Stand-in for the game's FriendlyByteBuf: a growable big-endian byte buffer with separate write and read positions.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        return put(value, 1);
    }

    public byte readByte() {
        return (byte) take(1);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return put(value ? 1 : 0, 1);
    }

    public boolean readBoolean() {
        return take(1) != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        return put(value, 4);
    }

    public int readInt() {
        return (int) take(4);
    }

    public FriendlyByteBuf writeLong(long value) {
        return put(value, 8);
    }

    public long readLong() {
        return take(8);
    }

    public FriendlyByteBuf writeDouble(double value) {
        return put(Double.doubleToRawLongBits(value), 8);
    }

    public double readDouble() {
        return Double.longBitsToDouble(take(8));
    }

    // Seven bits per byte, low groups first; the high bit marks that another byte follows.
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put(value & 0x7F | 0x80, 1);
            value >>>= 7;
        }
        return put(value, 1);
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // This stub throws IllegalStateException, where the game's varint reader throws a plain
        // RuntimeException with the same message.
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, DEFAULT_MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Over-long strings throw IllegalArgumentException here; the game's buffer throws
            // Netty's EncoderException, so code catching that type misses this stub's failures.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            // The game throws Netty's DecoderException for these read checks; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        require(length);
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        return writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    private FriendlyByteBuf put(long value, int bytes) {
        ensure(bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            data[writerIndex++] = (byte) (value >>> i * 8);
        }
        return this;
    }

    private long take(int bytes) {
        require(bytes);
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | data[readerIndex++] & 0xFF;
        }
        // Sign-extend values narrower than a long, so negative ints and bytes read back as written.
        int shift = 64 - bytes * 8;
        return value << shift >> shift;
    }

    private void ensure(int bytes) {
        if (writerIndex + bytes > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes));
        }
    }

    private void require(int bytes) {
        if (bytes > readableBytes()) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + bytes
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }
}
