/*
 * Adds Claim and Unclaim entries to the Xaero world map's right-click menu for a selected
 * rectangle of chunks. addOptions() checks faction membership and land permission. It classifies
 * each selected chunk against ClientGlobalClaimData and adds only the options that apply. Each
 * ClaimOption captures the dimension, chunk set, identity and faction at creation and checks them
 * again before sending one PacketBatchClaims to the server.
 */
package me.lanralio.factionfriction.compat.xaero;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketBatchClaims;
import me.lanralio.factionfriction.util.ChunkRectangleSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.MapTileSelection;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class XaeroClaimSelection {
    private XaeroClaimSelection() {}

    public static void addOptions(GuiMap map, ArrayList<RightClickOption> options, MapTileSelection selection) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || selection == null || !ClientFactionData.hasFaction() || !ClientFactionData.canManageLand())
            return;

        MapProcessor processor = map.getMapProcessor();
        // Map worlds on a custom dimension are skipped, because the dimension string below comes
        // from the player's level rather than from the map.
        if (processor == null || processor.getMapWorld() == null || processor.getMapWorld().isUsingCustomDimension())
            return;

        String dimension = player.level().dimension().location().toString();
        Set<Long> chunks = ChunkRectangleSelection.chunks(selection.getLeft(), selection.getTop(),
                selection.getRight(), selection.getBottom());
        // An empty chunk set gets a single inactive entry under the selection-limit label, so the
        // menu explains why nothing can be done.
        if (chunks.isEmpty()) {
            options.add(new ClaimOption(options.size(), map, dimension, chunks, true,
                    "gui.factionfriction.xaero.selection_limit").setActive(false));
            return;
        }

        boolean canClaim = false;
        boolean canUnclaim = false;
        // A chunk with no claim enables Claim, and a chunk owned by a faction with the player's
        // faction name enables Unclaim. Chunks owned by other factions enable neither. A mixed
        // selection can therefore offer both entries.
        for (long chunk : chunks) {
            ChunkPos pos = new ChunkPos(chunk);
            ClientGlobalClaimData.ClaimInfo claim = ClientGlobalClaimData.get(dimension, pos.x, pos.z);
            if (claim == null) {
                canClaim = true;
            } else if (claim.factionName.equals(ClientFactionData.getFactionName())) {
                canUnclaim = true;
            }
        }

        if (canClaim)
            options.add(new ClaimOption(options.size(), map, dimension, chunks, true,
                    "gui.factionfriction.xaero.claim"));
        if (canUnclaim)
            options.add(new ClaimOption(options.size(), map, dimension, chunks, false,
                    "gui.factionfriction.xaero.unclaim"));
    }

    private static final class ClaimOption extends RightClickOption {
        private final String dimension;
        private final Set<Long> chunks;
        private final boolean claim;
        private final UUID identity;
        private final String faction;

        /**
         * The identity and faction name are captured here so that isActive() can detect a profile
         * switch or faction change made while the menu is open.
         */
        private ClaimOption(int index, GuiMap map, String dimension, Set<Long> chunks, boolean claim,
                String translationKey) {
            super(translationKey, index, map);
            this.dimension = dimension;
            // Set.copyOf makes an immutable copy, so later changes to the caller's set do not
            // alter what is sent.
            this.chunks = Set.copyOf(chunks);
            this.claim = claim;
            this.identity = SwitchyIdentity.id(Minecraft.getInstance().player);
            this.faction = ClientFactionData.getFactionName();
        }

        @Override
        public boolean isActive() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Every condition is checked again at the time of use. A menu opened before a faction
            // change, loss of land permission, a Switchy profile switch or a dimension change
            // becomes inactive.
            return super.isActive() && player != null && !chunks.isEmpty() && ClientFactionData.hasFaction()
                    && ClientFactionData.canManageLand() && faction.equals(ClientFactionData.getFactionName())
                    && identity.equals(SwitchyIdentity.id(player))
                    && dimension.equals(player.level().dimension().location().toString());
        }

        @Override
        public void onAction(Screen screen) {
            // Checked again here because the action can be triggered independently of how the
            // entry is displayed. The whole captured chunk set is sent in one packet, and the
            // claim flag selects claim or unclaim.
            if (!isActive()) return;
            FFNetwork.sendToServer(new PacketBatchClaims(dimension, chunks, claim));
        }
    }
}
