// Stand-in for the ship mod Sable's entry class: holds the helper that finds sub-levels (ships).
package dev.ryanhcode.sable;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
