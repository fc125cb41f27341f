/*
 * Immutable row for the client faction list, holding display name, slug, tier, colour, and the
 * member and claim counts; ClientFactionListData holds a list of these.
 */
package me.lanralio.factionfriction.client;

import me.lanralio.factionfriction.faction.FactionTier;

public class FactionListEntry {
    public final String name;
    public final String slug;
    public final FactionTier tier;
    public final int color;
    public final int memberCount;
    public final int claimCount;

    public FactionListEntry(String name, String slug, FactionTier tier, int color, int memberCount, int claimCount) {
        this.name = name;
        this.slug = slug;
        this.tier = tier;
        this.color = color;
        this.memberCount = memberCount;
        this.claimCount = claimCount;
    }
}
