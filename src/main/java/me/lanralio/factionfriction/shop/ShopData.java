/*
 * Persists player shops as saved world data, stored with the overworld under one name and keyed by
 * dimension and sign position. New shops go through create, which also hooks the earnings
 * container so that any change there marks the data dirty. load rebuilds each shop through create
 * and then restores its settings and earnings, and save writes the same fields back. Other code
 * reads and edits the public shops map and each Shop's fields directly, so it must call setDirty
 * to get those changes written.
 */
package me.lanralio.factionfriction.shop;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class ShopData extends SavedData {
    /**
     * Maps key(dimension, sign) to a shop, one per sign position, so a second create at the same
     * sign replaces the earlier shop.
     */
    public final Map<String, Shop> shops = new HashMap<>();

    /**
     * Joins the dimension id and the packed sign position, so the same coordinates in two
     * dimensions give two different keys.
     */
    public static String key(String dimension, BlockPos sign) { return dimension + ":" + sign.asLong(); }

    /**
     * Returns the one instance held by the overworld's data storage, loading or creating it on
     * first use whichever level the caller is in.
     */
    public static ShopData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(ShopData::new, ShopData::load, null), "factionfriction_shops");
    }

    public Shop create(String dimension, BlockPos sign, UUID owner, UUID faction) {
        Shop shop = new Shop(dimension, sign, owner, faction);
        // Deposits and withdrawals in the earnings container mark the data dirty, so they are
        // saved without the caller doing it.
        shop.earnings.addListener(container -> setDirty());
        shops.put(key(dimension, sign), shop);
        setDirty();
        return shop;
    }

    public static ShopData load(CompoundTag tag, HolderLookup.Provider registries) {
        ShopData data = new ShopData();
        ListTag list = tag.getList("Shops", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Shop shop = data.create(entry.getString("Dimension"), BlockPos.of(entry.getLong("Sign")), entry.getUUID("Owner"), entry.getUUID("Faction"));
            shop.sale = entry.getString("Sale");
            shop.price = entry.getString("Price");
            // Counts are clamped to 1..64: a missing tag reads as 0 and becomes 1, and a stored
            // 100 becomes 64.
            shop.saleCount = Math.max(1, Math.min(64, entry.getInt("SaleCount")));
            shop.priceCount = Math.max(1, Math.min(64, entry.getInt("PriceCount")));
            shop.configured = entry.getBoolean("Configured");
            ListTag earnings = entry.getList("Earnings", Tag.TAG_COMPOUND);
            for (int j = 0; j < earnings.size(); j++) {
                CompoundTag slot = earnings.getCompound(j);
                int index = slot.getInt("Slot");
                // Indexes outside the 54-slot earnings container are ignored.
                if (index >= 0 && index < 54) shop.earnings.setItem(index, ItemStack.parseOptional(registries, slot.getCompound("Stack")));
            }
        }
        return data;
    }

    /**
     * Uses the tag names load reads; displayed is not written, so after a restart it starts empty
     * and the next sign update rewrites the sign.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Shop shop : shops.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dimension", shop.dimension);
            entry.putLong("Sign", shop.sign.asLong());
            entry.putUUID("Owner", shop.owner);
            entry.putUUID("Faction", shop.faction);
            entry.putString("Sale", shop.sale);
            entry.putString("Price", shop.price);
            entry.putInt("SaleCount", shop.saleCount);
            entry.putInt("PriceCount", shop.priceCount);
            entry.putBoolean("Configured", shop.configured);
            ListTag earnings = new ListTag();
            // Only non-empty slots are stored, each with its index, so load puts every stack back
            // in the same slot.
            for (int i = 0; i < 54; i++) {
                ItemStack stack = shop.earnings.getItem(i);
                if (!stack.isEmpty()) {
                    CompoundTag slot = new CompoundTag();
                    slot.putInt("Slot", i);
                    slot.put("Stack", stack.save(registries));
                    earnings.add(slot);
                }
            }
            entry.put("Earnings", earnings);
            list.add(entry);
        }
        tag.put("Shops", list);
        return tag;
    }

    /**
     * A sign with the chest below it, its owner and faction, what it sells and for what price,
     * plus a 54-slot earnings store.
     */
    public static final class Shop {
        public final String dimension;
        public final BlockPos sign;
        public final UUID owner;
        public final UUID faction;
        public final SimpleContainer earnings = new SimpleContainer(54);
        public String sale = "minecraft:dirt", price = "minecraft:emerald";
        public int saleCount = 1, priceCount = 1;
        public boolean configured;
        /**
         * The text last written to the sign, compared by updateSign to skip rewrites when nothing
         * changed.
         */
        public String displayed = "";

        public Shop(String dimension, BlockPos sign, UUID owner, UUID faction) {
            this.dimension = dimension;
            // Keeping an immutable copy means a mutable position the caller changes later cannot
            // move the shop away from its key.
            this.sign = sign.immutable();
            this.owner = owner;
            this.faction = faction;
        }
    }
}
