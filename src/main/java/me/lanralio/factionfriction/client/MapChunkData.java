/*
 * Mutable holder for one map cell: its relX and relZ position, an isYours flag, and the owning
 * faction's name and colour.
 */
package me.lanralio.factionfriction.client;

public class MapChunkData {
    public int relX, relZ;
    public boolean isYours;
    public String factionName;
    public int factionColor;

    public MapChunkData(int relX, int relZ, boolean isYours, String factionName, int factionColor) {
        this.relX = relX;
        this.relZ = relZ;
        this.isYours = isYours;
        this.factionName = factionName;
        this.factionColor = factionColor;
    }
}
