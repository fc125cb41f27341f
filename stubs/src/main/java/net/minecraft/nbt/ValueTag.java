// Stand-in for the game's single-value tags (byte, int, long, string, int array, long array).
package net.minecraft.nbt;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }
}
