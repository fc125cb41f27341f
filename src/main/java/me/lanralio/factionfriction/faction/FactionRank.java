/*
 * Member ranks, stored in saves by constant name.
 */
package me.lanralio.factionfriction.faction;

public enum FactionRank {
    CREATOR,
    LEADER,
    CO_LEADER,
    COMMANDER,
    MILITARY,
    LANDLORD,
    MEMBER
}
