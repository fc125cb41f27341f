// Stand-in for the game's CompoundTag: a map of named tags.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Equality is Object's identity here, since no equals is defined, whereas the game's CompoundTag
 * compares its entries.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, Objects.requireNonNull(tag, "Null tag not allowed"));
    }

    public void putString(String key, String value) {
        putValue(key, TAG_STRING, Objects.requireNonNull(value, "Null string not allowed"));
    }

    public void putInt(String key, int value) {
        putValue(key, TAG_INT, value);
    }

    public void putLong(String key, long value) {
        putValue(key, TAG_LONG, value);
    }

    public void putBoolean(String key, boolean value) {
        putValue(key, TAG_BYTE, (byte) (value ? 1 : 0));
    }

    public void putLongArray(String key, long[] value) {
        putValue(key, TAG_LONG_ARRAY, value);
    }

    // A UUID is stored as an int array of four ints, most significant first.
    public void putUUID(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        putValue(key, TAG_INT_ARRAY, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    // TAG_ANY_NUMERIC matches every numeric type, as in the game.
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        return tag.getId() == type || type == TAG_ANY_NUMERIC && value(key) instanceof Number;
    }

    public boolean hasUUID(String key) {
        return value(key) instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        if (!(value(key) instanceof int[] ints) || ints.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag under key " + key + " to be an int array of 4");
        }
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public String getString(String key) {
        return value(key) instanceof String s ? s : "";
    }

    public int getInt(String key) {
        return value(key) instanceof Number n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        return value(key) instanceof Number n ? n.longValue() : 0L;
    }

    public boolean getBoolean(String key) {
        return value(key) instanceof Number n && n.byteValue() != 0;
    }

    public long[] getLongArray(String key) {
        return value(key) instanceof long[] longs ? longs : new long[0];
    }

    // Missing or of another type: a new empty tag that is not stored.
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    // The stored list when it is empty or holds elements of the given type; otherwise a new empty list.
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.size() == 0 || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    private void putValue(String key, int type, Object value) {
        tags.put(key, new ValueTag((byte) type, value));
    }

    private Object value(String key) {
        return tags.get(key) instanceof ValueTag v ? v.value() : null;
    }
}
