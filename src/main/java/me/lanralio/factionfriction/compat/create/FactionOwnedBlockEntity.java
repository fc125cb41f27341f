/*
 * Lets a block entity store and return its owning faction id.
 */
package me.lanralio.factionfriction.compat.create;

import java.util.UUID;

public interface FactionOwnedBlockEntity {
	UUID factionfriction$getFactionOwner();

	void factionfriction$setFactionOwner(UUID owner);
}
