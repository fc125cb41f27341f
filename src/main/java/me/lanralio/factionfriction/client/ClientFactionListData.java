/*
 * Static holder for the faction list shown on the client; setEntries keeps the given list as
 * passed, without copying it.
 */
package me.lanralio.factionfriction.client;

import java.util.ArrayList;
import java.util.List;

public class ClientFactionListData {
    private static List<FactionListEntry> entries = new ArrayList<>();

    public static void setEntries(List<FactionListEntry> newEntries) {
        entries = newEntries;
    }

    public static List<FactionListEntry> getEntries() {
        return entries;
    }
}
