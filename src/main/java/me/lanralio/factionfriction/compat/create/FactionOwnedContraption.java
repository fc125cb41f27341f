/*
 * Lets a contraption entity store and return the faction id that owns it.
 */
package me.lanralio.factionfriction.compat.create;

import java.util.UUID;

public interface FactionOwnedContraption {
	UUID factionfriction$getContraptionFactionOwner();

	void factionfriction$setContraptionFactionOwner(UUID owner);
}
