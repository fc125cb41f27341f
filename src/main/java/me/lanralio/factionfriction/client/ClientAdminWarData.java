/*
 * Client-side static cache of war entries, each holding an attacker id plus attacker, defender and
 * reason text; setEntries replaces the whole list with a copy.
 */
package me.lanralio.factionfriction.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ClientAdminWarData {
    public record Entry(UUID attackerId, String attacker, String defender, String reason) {}

    private static List<Entry> entries = List.of();

    private ClientAdminWarData() {}

    public static List<Entry> getEntries() { return entries; }

    public static void setEntries(List<Entry> values) { entries = new ArrayList<>(values); }
}
