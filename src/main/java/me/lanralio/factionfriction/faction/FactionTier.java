/*
 * Faction tiers; new factions start at TEAM.
 */
package me.lanralio.factionfriction.faction;

public enum FactionTier {
    TEAM, COLONY, COUNTRY
}
