package me.lanralio.factionfriction.faction;

/**
 * How a faction organizes its ranks and land governance.
 *
 * HIERARCHICAL — all ranks are permitted; landlords may manage land.
 * DICTATORSHIP — the commander and landlord ranks are not permitted;
 *                only leadership may manage land.
 */
public enum FactionGovernment {
    HIERARCHICAL("Hierarchical"),
    DICTATORSHIP("Dictatorship");

    private final String label;
    FactionGovernment(String label) { this.label = label; }
    public String label() { return label; }

    /** Unknown values fall back to HIERARCHICAL. */
    public static FactionGovernment parse(String raw) {
        // valueOf throws on an unknown name, and that is caught here; a null raw throws
        // NullPointerException instead, which is not caught.
        try { return valueOf(raw); } catch (IllegalArgumentException e) { return HIERARCHICAL; }
    }
}
