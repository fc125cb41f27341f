/*
 * Runs the shop logic on the server. It finds which shop owns a position, checks that a shop still
 * sits above a chest in its faction's land, creates and removes shops, saves settings, handles
 * purchases, opens the stock and earnings menus and keeps sign text current. All shop state lives
 * in ShopData.get(server); a shop is keyed by its sign, and its stock is the chest directly below.
 * Management passes through authorized, and trades pass through active and stock before
 * ShopTransaction.purchase moves the items. updateSign runs after each change and from tick.
 */
package me.lanralio.factionfriction.shop;

import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.mixin.ShopCompoundContainerAccess;
import me.lanralio.factionfriction.network.NotificationUtil;
import me.lanralio.factionfriction.network.PacketOpenShop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShopService {
    /**
     * A block entity counts as protected when its position belongs to a shop; a two-part container
     * seen through ShopCompoundContainerAccess is protected if either half is.
     */
    public static boolean protectedContainer(Container container) {
        if (container instanceof BlockEntity block && block.getLevel() instanceof ServerLevel level) return at(level, block.getBlockPos()) != null;
        if (container instanceof ShopCompoundContainerAccess pair) return protectedContainer(pair.factionfriction$first()) || protectedContainer(pair.factionfriction$second());
        return false;
    }

    /**
     * A position belongs to a shop if it is the sign, the chest directly below a sign, or the
     * other half of that chest.
     */
    public static ShopData.Shop at(ServerLevel level, BlockPos pos) {
        ShopData data = ShopData.get(level.getServer());
        String dimension = level.dimension().location().toString();
        ShopData.Shop direct = data.shops.get(ShopData.key(dimension, pos));
        if (direct != null) return direct;
        // This match means pos is the chest directly under a shop sign.
        direct = data.shops.get(ShopData.key(dimension, pos.above()));
        if (direct != null) return direct;
        // The two key lookups above work even in unloaded chunks; reading the block state needs
        // the chunk to be loaded.
        if (!level.hasChunkAt(pos)) return null;
        // The other half of a double chest belongs to the shop whose sign sits above its partner
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return null;
        BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
        return data.shops.get(ShopData.key(dimension, partner.above()));
    }

    /**
     * Returns the chest below the sign, joined with its partner for a double chest. It returns
     * null if the chest is gone or either half is in an unloaded chunk.
     */
    public static Container stock(ServerLevel level, ShopData.Shop shop) {
        BlockPos pos = shop.sign.below();
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock chest)) return null;
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE && !level.hasChunkAt(pos.relative(ChestBlock.getConnectedDirection(state)))) return null;
        // The true flag ignores ChestBlock's blocked checks, such as a solid block or a sitting
        // cat above the chest.
        return ChestBlock.getContainer(chest, state, level, pos, true);
    }

    /**
     * A shop trades only while its sign block entity exists, the sign's chunk is claimed by the
     * shop's faction and a chest is below it. For a double chest, the partner's chunk must also
     * belong to that faction, so a chest that crosses a border into other land pauses the shop.
     */
    public static boolean active(ServerLevel level, ShopData.Shop shop) {
        if (!level.hasChunkAt(shop.sign) || !(level.getBlockEntity(shop.sign) instanceof SignBlockEntity)) return false;
        Faction faction = FactionManager.get(level.getServer()).getFactionByChunk(level, new ChunkPos(shop.sign));
        if (faction == null || !faction.getId().equals(shop.faction)) return false;
        // The chest below is in the same chunk column as the sign, so the load check above also
        // covers this read.
        BlockState state = level.getBlockState(shop.sign.below());
        if (!(state.getBlock() instanceof ChestBlock)) return false;
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos partner = shop.sign.below().relative(ChestBlock.getConnectedDirection(state));
            if (!level.hasChunkAt(partner)) return false;
            Faction other = FactionManager.get(level.getServer()).getFactionByChunk(level, new ChunkPos(partner));
            if (other == null || !other.getId().equals(shop.faction)) return false;
        }
        return true;
    }

    public static boolean authorized(ServerPlayer player, ShopData.Shop shop) {
        // Requires the owner's SwitchyIdentity id, the shop's dimension and a distance within 8
        // blocks of the sign's centre; 64 is the squared distance, so standing 8 blocks away on
        // one axis still passes.
        return shop != null && shop.owner.equals(SwitchyIdentity.id(player)) && shop.dimension.equals(player.level().dimension().location().toString()) && player.distanceToSqr(shop.sign.getX() + .5, shop.sign.getY() + .5, shop.sign.getZ() + .5) <= 64;
    }

    /**
     * Turns the sign the player looks at, within 5 blocks and ignoring fluids, into a shop and
     * returns 1. Every failure returns 0, since tell returns 0. If the target already belongs to a
     * shop, the owner gets its menu instead.
     */
    public static int create(ServerPlayer player) {
        HitResult hit = player.pick(5, 0, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return tell(player, "Look at a sign directly above a chest.");
        ServerLevel level = player.serverLevel();
        BlockPos pos = block.getBlockPos();
        ShopData.Shop existing = at(level, pos);
        if (existing != null) {
            if (authorized(player, existing)) open(player, existing);
            else tell(player, "Only the shop owner can manage this shop.");
            return 0;
        }
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity)) return tell(player, "Look at a sign directly above a chest.");
        Faction faction = FactionManager.get(level.getServer()).getFactionByChunk(level, new ChunkPos(pos));
        // The sign's chunk must be claimed by a faction the player belongs to.
        if (faction == null || !faction.getMembers().containsKey(SwitchyIdentity.id(player))) return tell(player, "Create shops only in your faction's claimed land.");
        if (!plotAllowed(player, faction, new ChunkPos(pos))) return tell(player, "You do not have permission to build on this plot.");
        ShopData.Shop candidate = new ShopData.Shop(level.dimension().location().toString(), pos, SwitchyIdentity.id(player), faction.getId());
        // The candidate is not stored; it only lets stock and active check the chest and the
        // claims before anything is saved.
        if (stock(level, candidate) == null || !active(level, candidate)) return tell(player, "Place the sign directly above a chest in claimed land.");
        // stock succeeded, so the block below is a chest and reading its TYPE is safe.
        BlockState state = level.getBlockState(pos.below());
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos partner = pos.below().relative(ChestBlock.getConnectedDirection(state));
            // The partner half must not already belong to a shop, and the player must be allowed
            // to build in its chunk.
            if (at(level, partner) != null || !plotAllowed(player, faction, new ChunkPos(partner))) return tell(player, "The other chest half is unavailable.");
        }
        ShopData.Shop shop = ShopData.get(level.getServer()).create(candidate.dimension, pos, candidate.owner, candidate.faction);
        // Kick out anyone still looking into the chest that just became protected
        for (ServerPlayer viewer : level.players()) if (viewer.containerMenu instanceof ChestMenu menu && protectedContainer(menu.getContainer())) viewer.closeContainer();
        updateSign(level, shop);
        open(player, shop);
        return 1;
    }

    /**
     * A chunk with no plot owner is open to any caller. Otherwise the plot owner, a member ranked
     * LANDLORD, LEADER, CO_LEADER or CREATOR, or a player listed in that chunk's plot permissions
     * may build there.
     */
    public static boolean plotAllowed(ServerPlayer player, Faction faction, ChunkPos chunk) {
        UUID owner = faction.getChunkPlots().get(chunk.toLong());
        FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
        return owner == null || owner.equals(SwitchyIdentity.id(player)) || rank == FactionRank.LANDLORD || rank == FactionRank.LEADER || rank == FactionRank.CO_LEADER || rank == FactionRank.CREATOR || faction.getPlotPermissions().getOrDefault(chunk.toLong(), Set.of()).contains(SwitchyIdentity.id(player));
    }

    public static void open(ServerPlayer player, ShopData.Shop shop) {
        if (!authorized(player, shop)) return;
        // Sends the current settings to the client's management screen; the client's replies come
        // back through action.
        PacketDistributor.sendToPlayer(player, new PacketOpenShop(shop.sign, shop.sale, shop.saleCount, shop.price, shop.priceCount));
    }

    /**
     * The shop is looked up by its exact sign key, so pos must be the sign. Action 1 opens
     * earnings, 2 removes the shop and 0 saves settings; any other code stops after the
     * authorization check.
     */
    public static void action(ServerPlayer player, BlockPos pos, int action, String sale, int saleCount, String price, int priceCount) {
        ShopData data = ShopData.get(player.getServer());
        ShopData.Shop shop = data.shops.get(ShopData.key(player.level().dimension().location().toString(), pos));
        if (!authorized(player, shop)) { tell(player, "You cannot manage this shop from here."); return; }
        if (action == 1) { earnings(player, shop); return; }
        if (action == 2) {
            // Removal is refused while any earnings remain, since they exist only in the shop
            // record.
            if (!shop.earnings.isEmpty()) { tell(player, "Withdraw all earnings before removing this shop."); return; }
            data.shops.remove(ShopData.key(shop.dimension, shop.sign));
            data.setDirty();
            if (player.serverLevel().getBlockEntity(pos) instanceof SignBlockEntity sign) {
                // The sign is unwaxed and both faces cleared, so it can again be edited like a
                // normal sign.
                sign.setWaxed(false);
                sign.setText(new SignText(), true);
                sign.setText(new SignText(), false);
                sign.setChanged();
                player.serverLevel().sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
            }
            tell(player, "Shop removed. You can now break the chest and sign.");
            return;
        }
        if (action != 0) return;
        // These bounds match the clamp applied when loading.
        if (saleCount < 1 || saleCount > 64 || priceCount < 1 || priceCount > 64 || !validItem(sale) || !validItem(price)) { tell(player, "Use valid item IDs and quantities from 1 to 64."); return; }
        // Stores the parsed form of the id, so "stone" is saved as "minecraft:stone"; validItem
        // has already ruled out a null parse.
        shop.sale = ResourceLocation.tryParse(sale).toString();
        shop.price = ResourceLocation.tryParse(price).toString();
        shop.saleCount = saleCount;
        shop.priceCount = priceCount;
        shop.configured = true;
        data.setDirty();
        updateSign(player.serverLevel(), shop);
        tell(player, "Shop settings saved.");
    }

    private static boolean validItem(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // Rejects ids that fail to parse, ids missing from the item registry, and air.
        return key != null && BuiltInRegistries.ITEM.containsKey(key) && BuiltInRegistries.ITEM.get(key) != Items.AIR;
    }

    public static void buy(ServerPlayer player, ShopData.Shop shop) {
        ServerLevel level = player.serverLevel();
        // Checks run in this order, so a paused shop reports being paused even if it is
        // unconfigured or its chest is gone.
        if (!active(level, shop)) { tell(player, "Trading is paused: this shop must remain in its faction's claimed land."); return; }
        if (!shop.configured) { tell(player, "This shop has not been configured."); return; }
        Container stock = stock(level, shop);
        if (stock == null) { tell(player, "The shop chest is unavailable."); return; }
        // purchase returns null on success, or else a message for the buyer.
        String error = ShopTransaction.purchase(shop, stock, player.getInventory());
        if (error != null) tell(player, error);
        else { ShopData.get(player.getServer()).setDirty(); player.containerMenu.broadcastChanges(); tell(player, "Purchase complete."); }
        // The sign is refreshed after success and after failure, so its stock status stays
        // current.
        updateSign(level, shop);
    }

    public static void chest(ServerPlayer player, ShopData.Shop shop) {
        if (!authorized(player, shop)) { tell(player, "Only the shop owner can open this chest."); return; }
        Container container = stock(player.serverLevel(), shop);
        if (container == null) return;
        // A single chest has 27 slots, giving 3 rows; a double chest has 54, giving 6.
        int rows = container.getContainerSize() / 9;
        player.openMenu(new SimpleMenuProvider((id, inventory, user) -> new ChestMenu(rows == 6 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3, id, inventory, container, rows) {
            // The menu closes once the player is no longer authorized or the sign's shop is no
            // longer this one, for example after removal.
            @Override
            public boolean stillValid(Player p) { return ShopService.authorized(player, shop) && ShopService.at(player.serverLevel(), shop.sign) == shop && super.stillValid(p); }
        }, Component.literal("Shop Stock")));
    }

    private static void earnings(ServerPlayer player, ShopData.Shop shop) {
        player.openMenu(new SimpleMenuProvider((id, inventory, user) -> {
            // Backed by the shop's own earnings container, so items taken here leave the shop
            // record, and its listener marks the data dirty.
            ChestMenu menu = new ChestMenu(MenuType.GENERIC_9x6, id, inventory, shop.earnings, 6) {
                @Override
                public boolean stillValid(Player p) { return ShopService.authorized(player, shop) && ShopService.at(player.serverLevel(), shop.sign) == shop; }
            };
            // Earnings slots are withdraw-only
            for (int i = 0; i < 54; i++) {
                Slot old = menu.slots.get(i);
                Slot replacement = new Slot(shop.earnings, i, old.x, old.y) {
                    public boolean mayPlace(ItemStack stack) { return false; }
                };
                // Each replacement keeps the menu index of the slot it replaces, so clicks still
                // reach the right slot.
                replacement.index = i;
                menu.slots.set(i, replacement);
            }
            return menu;
        }, Component.literal("Shop Earnings")));
    }

    /**
     * Refreshes the sign of each shop whose sign chunk is loaded in its dimension; updateSign's
     * cache stops unchanged signs from being rewritten each tick.
     */
    public static void tick(MinecraftServer server) {
        for (ShopData.Shop shop : ShopData.get(server).shops.values()) for (ServerLevel level : server.getAllLevels()) if (level.dimension().location().toString().equals(shop.dimension) && level.hasChunkAt(shop.sign)) updateSign(level, shop);
    }

    private static void updateSign(ServerLevel level, ShopData.Shop shop) {
        if (!(level.getBlockEntity(shop.sign) instanceof SignBlockEntity sign)) return;
        // Waxing stops players from editing the shop text by hand.
        sign.setWaxed(true);
        Container stock = stock(level, shop);
        int available = 0;
        if (stock != null) for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack stack = stock.getItem(i);
            // Adds up every stack of the sale item in the chest: three stacks of 20 give 60, which
            // is out of stock for a saleCount of 64.
            if (ShopTransaction.id(stack).equals(shop.sale)) available += stack.getCount();
        }
        boolean ready = shop.configured && active(level, shop) && available >= shop.saleCount;
        // Not configured wins over paused, and paused wins over the stock state.
        String status = !shop.configured ? "Set up shop" : !active(level, shop) ? "Trading paused" : ready ? "In stock" : "Out of stock";
        // Skip rewriting the sign when nothing shown on it has changed
        String display = shop.sale + shop.saleCount + shop.price + shop.priceCount + status;
        if (display.equals(shop.displayed)) return;
        shop.displayed = display;
        SignText text = new SignText().setColor(ready ? DyeColor.LIME : DyeColor.RED)
            .setMessage(0, Component.literal("[SHOP]"))
            .setMessage(1, Component.literal(shop.saleCount + " x ").append(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(shop.sale)).getDescription()))
            .setMessage(2, Component.literal(shop.priceCount + " x ").append(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(shop.price)).getDescription()))
            .setMessage(3, Component.literal(status));
        // The same text goes on both faces of the sign.
        sign.setText(text, true);
        sign.setText(text, false);
        sign.setChanged();
        // Sends the new sign text to clients.
        level.sendBlockUpdated(shop.sign, sign.getBlockState(), sign.getBlockState(), 3);
    }
    /**
     * Notifies the player and returns 0, so callers can return it directly as a failure result.
     */
    public static int tell(ServerPlayer player, String message) { NotificationUtil.send(player, Component.literal(message)); return 0; }
}
