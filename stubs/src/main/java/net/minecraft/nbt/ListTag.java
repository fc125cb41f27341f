// Stand-in for the game's ListTag: an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();
    private byte elementType;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    byte getElementType() {
        return elementType;
    }

    public boolean add(Tag tag) {
        if (!tags.isEmpty() && tag.getId() != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        elementType = tag.getId();
        return tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }
}
