/*
 * Declares the mod's whole configuration schema with NeoForge's ModConfigSpec and exposes each
 * setting as a public static handle. A single static block walks one shared Builder through named
 * sections (push, then the defines, then pop), assigning every handle as it goes, and finally
 * builds SPEC from everything defined. Numeric settings are bounded with defineInRange, lists get
 * a per-element check, and plain booleans and strings use define. The order of work inside the
 * block is load-bearing: BUILDER must already exist, every push needs its pop, and build must come
 * last.
 */
package me.lanralio.factionfriction.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Every member is static, so settings are reached as FFConfig.NAME and read through the returned
 * handle rather than through an instance.
 */
public class FFConfig {

    /**
     * These finals have no initializer, so Java's definite-assignment rule makes the static block
     * assign each one exactly once; a new field added here without a matching define below will
     * not compile.
     */
    public static final ModConfigSpec.IntValue CAPITAL_CHUNK_COUNT;
    public static final ModConfigSpec.BooleanValue PROTECT_CAPITALS_FROM_ATTACKS;
    /**
     * Assigned last in the static block, after every define, so the built spec includes all the
     * handles above; a define placed after that build call would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Defaults are 5, 20 and 50, with upper bounds 100, 200 and 500; a value outside its bounds is
     * corrected by the spec rather than used.
     */
    public static final ModConfigSpec.IntValue MAX_TEAM_MEMBERS;
    public static final ModConfigSpec.IntValue MAX_COLONY_MEMBERS;
    public static final ModConfigSpec.IntValue MAX_COUNTRY_MEMBERS;

    /**
     * Both integers default to 0, which is the bottom of their 0..Integer.MAX_VALUE range, so zero
     * is a legal setting; what zero means is decided wherever these values are read.
     */
    public static final ModConfigSpec.IntValue FACTION_LIMIT;
    public static final ModConfigSpec.IntValue MAX_CLAIMED_SHIPS_PER_FACTION;
    public static final ModConfigSpec.BooleanValue ADMIN_ONLY_FACTION_CREATION;

    /**
     * Defaults 16, 64 and 256 all share the range 1..10000, so no faction tier can be configured
     * to zero claims.
     */
    public static final ModConfigSpec.IntValue MAX_CLAIMS_TEAM;
    public static final ModConfigSpec.IntValue MAX_CLAIMS_COLONY;
    public static final ModConfigSpec.IntValue MAX_CLAIMS_COUNTRY;
    public static final ModConfigSpec.BooleanValue REQUIRE_ADJACENT_CLAIMS;
    public static final ModConfigSpec.IntValue MAX_CLAIM_DISTANCE_BLOCKS;

    /**
     * Range starts at 0, so the faction-minute age requirement can be switched off entirely, while
     * the default is 60.
     */
    public static final ModConfigSpec.IntValue TIER_UP_MINUTES_REQUIRED;

    /**
     * Its range is 1..1, so whatever number is written in the config file, the value read back is
     * 1.
     */
    public static final ModConfigSpec.IntValue MAX_CO_LEADERS;
    public static final ModConfigSpec.IntValue MAX_COMMANDERS;
    public static final ModConfigSpec.IntValue MAX_MILITARY;
    public static final ModConfigSpec.IntValue MAX_LANDLORDS;
    public static final ModConfigSpec.IntValue TIER_UP_MEMBERS_COLONY;
    public static final ModConfigSpec.IntValue TIER_UP_MEMBERS_COUNTRY;

    /**
     * The wall and top block settings further down take any string; this spec does not check that
     * the text names a real block.
     */
    public static final ModConfigSpec.BooleanValue AUTO_BORDER_ENABLED;
    public static final ModConfigSpec.IntValue AUTO_BORDER_THICKNESS;
    public static final ModConfigSpec.IntValue AUTO_BORDER_HEIGHT;
    public static final ModConfigSpec.IntValue AUTO_BORDER_BLOCKS_PER_DIAMOND;
    public static final ModConfigSpec.ConfigValue<String> AUTO_BORDER_WALL_BLOCK;
    public static final ModConfigSpec.ConfigValue<String> AUTO_BORDER_TOP_BLOCK;
    public static final ModConfigSpec.IntValue AUTO_BORDER_COOLDOWN_HOURS;
    /**
     * The flat fee is bounded 0..64 and defaults to 1.
     */
    public static final ModConfigSpec.IntValue AUTO_BORDER_UNLOADED_FLAT_FEE;

    public static final ModConfigSpec.IntValue WAR_JUSTIFY_MINUTES;
    public static final ModConfigSpec.IntValue RAID_DURATION_MINUTES;
    /**
     * Default is 15 * 60 = 900 seconds, with an upper bound of 86400 seconds (24 hours).
     */
    public static final ModConfigSpec.IntValue TEAM_RAID_PREP_TIME_SECONDS;
    public static final ModConfigSpec.IntValue TEAM_RAID_COOLDOWN_HOURS;
    public static final ModConfigSpec.IntValue COLONY_OPERATION_MAX_TARGETS;
    public static final ModConfigSpec.IntValue COUNTRY_OPERATION_MAX_TARGETS;
    public static final ModConfigSpec.IntValue OPERATION_COOLDOWN_HOURS;
    public static final ModConfigSpec.IntValue OPERATION_ABORT_SECONDS;
    public static final ModConfigSpec.BooleanValue ADMIN_APPROVED_JUSTIFICATIONS;
    /**
     * This is the only list whose validator also rejects blank strings; the other lists only
     * require each element to be a String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_JUSTIFICATION_REASONS;
    public static final ModConfigSpec.IntValue RALLY_MAX_DURATION_MINUTES;
    public static final ModConfigSpec.BooleanValue ALLOW_ENTITY_RIDING_IN_CLAIMS;
    /**
     * The defaults here are bare ids without a colon, unlike the full item id used as the default
     * for the blocked placement list.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROTECTED_VEHICLE_ENTITY_IDS;
    public static final ModConfigSpec.BooleanValue WHITELIST_GOETY_ENTITIES;
    public static final ModConfigSpec.BooleanValue PROTECT_VEHICLES_FROM_DAMAGE_IN_CLAIMS;
    public static final ModConfigSpec.BooleanValue ALLOW_DROPPED_ITEM_ENVIRONMENTAL_DAMAGE_IN_CLAIMS;
    // Whether fire is extinguished immediately when it spreads into claimed territory
    // from outside the owning faction.
    public static final ModConfigSpec.BooleanValue DISABLE_FIRE_SPREAD_IN_CLAIMS;

    public static final ModConfigSpec.BooleanValue NOTIFY_JUSTIFY_WAR;
    public static final ModConfigSpec.BooleanValue NOTIFY_RAID_START;
    public static final ModConfigSpec.BooleanValue NOTIFY_SURRENDER;

    /**
     * A percentage bounded 0..100 with default 50; 0 is allowed.
     */
    public static final ModConfigSpec.IntValue ATTACK_REQUIRED_ONLINE_PERCENT;
    public static final ModConfigSpec.IntValue ATTACK_PREP_TIME_SECONDS;
    public static final ModConfigSpec.IntValue ATTACK_BLOCKS_REQUIRED;
    public static final ModConfigSpec.BooleanValue EXPLOSIONS_COUNT_TOWARD_ATTACK_PROGRESS;
    // Cap on block breaks by one player per game tick inside the chunk currently being
    // attacked; bursts above it are treated as vein-mining.
    public static final ModConfigSpec.IntValue ATTACK_CHUNK_MAX_BREAKS_PER_TICK;
    // Off by default - kicking is heavier-handed than just denying the extra break and
    // carries a small false-positive risk for laggy players.
    public static final ModConfigSpec.BooleanValue KICK_ON_ATTACK_CHUNK_VEIN_MINE;
    /**
     * Capture and defense windows both have a floor of 10 seconds, so neither can be set below
     * that even though their defaults are 60 and 120.
     */
    public static final ModConfigSpec.IntValue ATTACK_CAPTURE_TIME_SECONDS;
    public static final ModConfigSpec.IntValue ATTACK_DEFENSE_TIME_SECONDS;
    public static final ModConfigSpec.IntValue SURRENDER_DELAY_SECONDS;

    public static final ModConfigSpec.IntValue ALLIANCE_BREAK_COOLDOWN_HOURS;

    public static final ModConfigSpec.BooleanValue ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION;

    public static final ModConfigSpec.BooleanValue ENABLE_FACTION_LIST_UI;
    public static final ModConfigSpec.BooleanValue ENABLE_CHAT_PREFIXES;

    public static final ModConfigSpec.BooleanValue SHOW_TAG_IN_CHAT_PREFIX;
    public static final ModConfigSpec.BooleanValue SHOW_ROLE_IN_CHAT_PREFIX;
    public static final ModConfigSpec.BooleanValue SHOW_NAME_IN_CHAT_PREFIX;

    public static final ModConfigSpec.BooleanValue SHOW_CLAIMS_ON_XAERO_MAP;
    /**
     * Three map sections each define a key named claim_fill_opacity_percent and another named
     * claim_border_opacity_percent; they stay separate only because each is defined under its own
     * pushed section.
     */
    public static final ModConfigSpec.IntValue XAERO_CLAIM_FILL_OPACITY_PERCENT;
    public static final ModConfigSpec.IntValue XAERO_CLAIM_BORDER_OPACITY_PERCENT;
    public static final ModConfigSpec.BooleanValue SHOW_TEAMMATES_ON_MAPS;

    public static final ModConfigSpec.BooleanValue SHOW_CLAIMS_ON_JOURNEYMAP;
    public static final ModConfigSpec.IntValue JOURNEYMAP_CLAIM_FILL_OPACITY_PERCENT;
    public static final ModConfigSpec.IntValue JOURNEYMAP_CLAIM_BORDER_OPACITY_PERCENT;

    public static final ModConfigSpec.BooleanValue SHOW_CLAIMS_ON_BLUEMAP;
    public static final ModConfigSpec.IntValue BLUEMAP_CLAIM_FILL_OPACITY_PERCENT;
    public static final ModConfigSpec.IntValue BLUEMAP_CLAIM_BORDER_OPACITY_PERCENT;
    /**
     * Although it is declared among the map fields, this handle is defined while the general
     * section is pushed, so it lives there; section membership follows the push in effect at the
     * define call, not the position of the declaration.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_PLACEMENT_ITEM_IDS;

    /**
     * Both lists only check that each element is a String, so a misspelled dimension id is
     * accepted without complaint.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_ALLOW_LIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_DISALLOW_LIST;

    public static final ModConfigSpec.BooleanValue ENABLE_ATTACK_GLOW;
    /**
     * Bounded 20..200 ticks with default 40.
     */
    public static final ModConfigSpec.IntValue ATTACK_GLOW_DURATION_TICKS;

    /**
     * Static initializers run in textual order, so this line sits before the static block and
     * BUILDER is non-null when the block runs; moving it below the block would make the first push
     * throw a NullPointerException.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    static {
        // Opens the general section, which stays open until the pop after the fire-spread define,
        // so every key defined in between is stored under general.
        BUILDER.push("general");
        CAPITAL_CHUNK_COUNT = BUILDER.defineInRange("capital_chunk_count", 4, 1, 256);
        PROTECT_CAPITALS_FROM_ATTACKS = BUILDER.define("protect_capitals_from_attacks", false);
        MAX_TEAM_MEMBERS = BUILDER.defineInRange("max_team_members", 5, 1, 100);
        MAX_COLONY_MEMBERS = BUILDER.defineInRange("max_colony_members", 20, 1, 200);
        MAX_COUNTRY_MEMBERS = BUILDER.defineInRange("max_country_members", 50, 1, 500);
        // Values outside the stated range are corrected by the spec on load instead of being
        // passed through.
        FACTION_LIMIT = BUILDER.defineInRange("faction_limit", 0, 0, Integer.MAX_VALUE);
        MAX_CLAIMED_SHIPS_PER_FACTION = BUILDER.defineInRange("max_claimed_ships_per_faction", 0, 0, Integer.MAX_VALUE);
        ADMIN_ONLY_FACTION_CREATION = BUILDER.define("admin_only_faction_creation", false);
        MAX_CLAIMS_TEAM = BUILDER.defineInRange("max_claims_team", 16, 1, 10000);
        MAX_CLAIMS_COLONY = BUILDER.defineInRange("max_claims_colony", 64, 1, 10000);
        MAX_CLAIMS_COUNTRY = BUILDER.defineInRange("max_claims_country", 256, 1, 10000);
        REQUIRE_ADJACENT_CLAIMS = BUILDER.define("require_adjacent_claims", false);
        MAX_CLAIM_DISTANCE_BLOCKS = BUILDER.defineInRange("max_claim_distance_blocks", 256, 0, 60_000_000);

        // Builder.comment attaches its text to the next value defined, which here is the blocked
        // placement list.
        BUILDER.comment("Item IDs that place/deploy something (like Superb Warfare's vehicle " +
                "Container, which deploys via a custom item use rather than normal block " +
                "placement) and should be blocked from use in claims the player doesn't have " +
                "access to, same as vanilla boats/minecarts already are. Each entry can be a " +
                "full item ID like \"superbwarfare:container\" or a bare mod id to match every " +
                "item from that mod.");
        // The default list holds one full namespaced item id; the validator only checks the
        // element type, so an entry written either as a full id or as a bare mod id passes.
        BLOCKED_PLACEMENT_ITEM_IDS = BUILDER.defineList("blocked_placement_item_ids",
                List.of("superbwarfare:container"),
                obj -> obj instanceof String);

        // Riding is denied in claims by default, while both protection toggles defined just after
        // it default to true.
        ALLOW_ENTITY_RIDING_IN_CLAIMS = BUILDER.define("allow_entity_riding_in_claims", false);
        // The validator only checks type, so entries of any form pass.
        PROTECTED_VEHICLE_ENTITY_IDS = BUILDER.defineList("protected_vehicle_entity_ids",
                List.of("superbwarfare", "ywzj_vehicle"),
                obj -> obj instanceof String);
        PROTECT_VEHICLES_FROM_DAMAGE_IN_CLAIMS = BUILDER.define("protect_vehicles_from_damage_in_claims", true);
        ALLOW_DROPPED_ITEM_ENVIRONMENTAL_DAMAGE_IN_CLAIMS = BUILDER.define("allow_dropped_item_environmental_damage_in_claims", true);
        WHITELIST_GOETY_ENTITIES = BUILDER.define("whitelist_goety_entities", false);
        // This builder comment lands in the config file above the fire-spread key, alongside the
        // Java comment on the field.
        BUILDER.comment("Whether fire is extinguished the instant it spreads into claimed " +
                "territory from outside the owning faction (unclaimed land or an enemy claim). " +
                "Fire lit by the owning faction is left alone.");
        DISABLE_FIRE_SPREAD_IN_CLAIMS = BUILDER.define("disable_fire_spread_in_claims", true);
        BUILDER.pop();

        // Opens the section for one of the map integrations; its fill and border defaults (40 and
        // 80 percent) match those of the other two map sections.
        BUILDER.push("xaero_map_integration");
        BUILDER.comment("Whether faction claims are shown as colored chunks on Xaero's Minimap and " +
                "World Map (if the player has those mods installed). Purely visual - does not use or " +
                "require Open Parties and Claims.");
        SHOW_CLAIMS_ON_XAERO_MAP = BUILDER.define("show_claims_on_xaero_map", true);
        // This key name is reused in the journeymap and bluemap sections, so removing a push or
        // pop around these three sections would cause key collisions.
        XAERO_CLAIM_FILL_OPACITY_PERCENT = BUILDER.defineInRange("claim_fill_opacity_percent", 40, 0, 100);
        XAERO_CLAIM_BORDER_OPACITY_PERCENT = BUILDER.defineInRange("claim_border_opacity_percent", 80, 0, 100);
        BUILDER.pop();

        // This section holds a single toggle that is not tied to any one map integration.
        BUILDER.push("map_integration");
        SHOW_TEAMMATES_ON_MAPS = BUILDER.define("show_teammates_on_maps", true);
        BUILDER.pop();

        BUILDER.push("journeymap_integration");
        SHOW_CLAIMS_ON_JOURNEYMAP = BUILDER.define("show_claims_on_journeymap", true);
        JOURNEYMAP_CLAIM_FILL_OPACITY_PERCENT = BUILDER.defineInRange("claim_fill_opacity_percent", 40, 0, 100);
        JOURNEYMAP_CLAIM_BORDER_OPACITY_PERCENT = BUILDER.defineInRange("claim_border_opacity_percent", 80, 0, 100);
        BUILDER.pop();

        BUILDER.push("bluemap_integration");
        SHOW_CLAIMS_ON_BLUEMAP = BUILDER.define("show_claims_on_bluemap", true);
        BLUEMAP_CLAIM_FILL_OPACITY_PERCENT = BUILDER.defineInRange("claim_fill_opacity_percent", 40, 0, 100);
        BLUEMAP_CLAIM_BORDER_OPACITY_PERCENT = BUILDER.defineInRange("claim_border_opacity_percent", 80, 0, 100);
        BUILDER.pop();

        BUILDER.push("tier_up");
        BUILDER.comment("Faction age required to tier up, measured in internal faction-minutes (an " +
                "internal server-tick counter, not real-world time or the Minecraft day/night cycle). " +
                "This means sleeping through the night and server downtime do not affect it - only time " +
                "spent actually playing on a running server with the faction alive counts.");
        // Allowing 0 lets tier-up happen with no faction-age wait at all.
        TIER_UP_MINUTES_REQUIRED = BUILDER.defineInRange("minutes_required", 60, 0, 100000);
        // Colony defaults to 3 members and country to 10, and both are capped at 100; each range
        // is checked on its own, so the spec does not stop the country threshold from being set
        // below the colony one.
        TIER_UP_MEMBERS_COLONY = BUILDER.defineInRange("members_for_colony", 3, 1, 100);
        TIER_UP_MEMBERS_COUNTRY = BUILDER.defineInRange("members_for_country", 10, 1, 100);
        BUILDER.pop();

        BUILDER.push("rank_limits");
        // The text says Co-Leader is capped at 1, which matches the 1..1 range on the next line.
        BUILDER.comment("Leader and Co-Leader are always capped at 1 each. Citizens (Members) are " +
                "always unlimited. Set any value here to control how many players can simultaneously " +
                "hold that rank in a single faction.");
        // With min and max both 1, editing this value has no effect.
        MAX_CO_LEADERS = BUILDER.defineInRange("max_co_leaders", 1, 1, 1);
        MAX_COMMANDERS = BUILDER.defineInRange("max_commanders", 3, 1, 1000);
        MAX_MILITARY = BUILDER.defineInRange("max_military", 10, 1, 1000);
        MAX_LANDLORDS = BUILDER.defineInRange("max_landlords", 5, 1, 1000);
        BUILDER.pop();

        BUILDER.push("auto_borders");
        AUTO_BORDER_ENABLED = BUILDER.define("enabled", true);
        // Thickness is limited to 1..3 and height to 1..10.
        AUTO_BORDER_THICKNESS = BUILDER.defineInRange("thickness", 1, 1, 3);
        AUTO_BORDER_HEIGHT = BUILDER.defineInRange("height", 3, 1, 10);
        // The minimum is 1, so the divisor-like setting can never be 0.
        AUTO_BORDER_BLOCKS_PER_DIAMOND = BUILDER.defineInRange("blocks_per_diamond", 20, 1, 10000);
        AUTO_BORDER_WALL_BLOCK = BUILDER.define("wall_block", "minecraft:stone_bricks");
        AUTO_BORDER_TOP_BLOCK = BUILDER.define("top_block", "minecraft:iron_bars");
        // 720 hours is 30 days, which is the longest cooldown this spec accepts.
        AUTO_BORDER_COOLDOWN_HOURS = BUILDER.defineInRange("cooldown_hours", 24, 0, 720);
        AUTO_BORDER_UNLOADED_FLAT_FEE = BUILDER.defineInRange("unloaded_flat_fee", 1, 0, 64);
        BUILDER.pop();

        BUILDER.push("war_and_raids");
        // Allowing 0 removes the justification wait; the default is 120 minutes.
        WAR_JUSTIFY_MINUTES = BUILDER.defineInRange("war_justify_minutes", 120, 0, 100000);
        ADMIN_APPROVED_JUSTIFICATIONS = BUILDER.define("admin_approved_justifications", false);
        // A blank entry or a non-String element fails this validator, so such lists are not
        // accepted as written.
        WAR_JUSTIFICATION_REASONS = BUILDER.defineList("war_justification_reasons",
                List.of("Border Dispute", "Retaliation", "Treaty Violation", "Territorial Claim", "Liberation", "Political Conflict"),
                value -> value instanceof String && !((String) value).isBlank());
        RAID_DURATION_MINUTES = BUILDER.defineInRange("raid_duration_minutes", 10, 1, 1440);
        // 15 * 60 gives a default of 900 seconds; the maximum of 86400 is one day.
        TEAM_RAID_PREP_TIME_SECONDS = BUILDER.defineInRange("team_raid_prep_time_seconds", 15 * 60, 0, 86400);
        TEAM_RAID_COOLDOWN_HOURS = BUILDER.defineInRange("team_raid_cooldown_hours", 6, 0, 720);
        COLONY_OPERATION_MAX_TARGETS = BUILDER.defineInRange("colony_operation_max_targets", 3, 1, 64);
        COUNTRY_OPERATION_MAX_TARGETS = BUILDER.defineInRange("country_operation_max_targets", 6, 1, 64);
        OPERATION_COOLDOWN_HOURS = BUILDER.defineInRange("operation_cooldown_hours", 24, 0, 720);
        OPERATION_ABORT_SECONDS = BUILDER.defineInRange("operation_abort_seconds", 60, 1, 3600);
        RALLY_MAX_DURATION_MINUTES = BUILDER.defineInRange("rally_max_duration_minutes", 60, 1, 1440);
        // At the default of 50, half of a faction's members would be the figure this percentage
        // describes.
        ATTACK_REQUIRED_ONLINE_PERCENT = BUILDER.defineInRange("attack_required_online_percent", 50, 0, 100);
        ATTACK_PREP_TIME_SECONDS = BUILDER.defineInRange("attack_prep_time_seconds", 600, 0, 3600);
        ATTACK_BLOCKS_REQUIRED = BUILDER.defineInRange("attack_blocks_required", 50, 1, 10000);
        // This comment describes the key defined next, the boolean for counting explosions.
        BUILDER.comment("Whether blocks destroyed by explosions (TNT, creepers, etc.) in an active "
                + "attack chunk count toward the blocks-required siege goal, same as manually mined "
                + "blocks.");
        EXPLOSIONS_COUNT_TOWARD_ATTACK_PROGRESS = BUILDER.define("explosions_count_toward_attack_progress", true);
        BUILDER.comment("Max blocks a single player can break per game tick inside the chunk currently "
                + "being attacked. Vein-mining/auto-mining mods break their whole connected set in the "
                + "same tick, so leaving this at 1 blocks vein-mining there without touching normal "
                + "manual mining. Only applies to the active attack chunk - vein mining anywhere else "
                + "is untouched.");
        // The floor of 1 means this check cannot be turned off by setting 0; the most it can be
        // loosened is 64 breaks per tick.
        ATTACK_CHUNK_MAX_BREAKS_PER_TICK = BUILDER.defineInRange("attack_chunk_max_breaks_per_tick", 1, 1, 64);
        BUILDER.comment("If true, a player who trips the above limit gets kicked instead of just having "
                + "the extra breaks denied. Off by default - a denial + chat message is usually enough, "
                + "and kicking carries a small false-positive risk for laggy players.");
        KICK_ON_ATTACK_CHUNK_VEIN_MINE = BUILDER.define("kick_on_attack_chunk_vein_mine", false);
        // Both windows are bounded 10..3600 seconds, and the surrender delay on the line after
        // them may go down to 0.
        ATTACK_CAPTURE_TIME_SECONDS = BUILDER.defineInRange("attack_capture_time_seconds", 60, 10, 3600);
        ATTACK_DEFENSE_TIME_SECONDS = BUILDER.defineInRange("attack_defense_time_seconds", 120, 10, 3600);
        SURRENDER_DELAY_SECONDS = BUILDER.defineInRange("surrender_delay_seconds", 60, 0, 3600);
        // Bounded 0..720 hours, so a 0 setting allows an immediate justification.
        BUILDER.comment("Cooldown in hours before a faction can justify a war after breaking an alliance.");
        ALLIANCE_BREAK_COOLDOWN_HOURS = BUILDER.defineInRange("alliance_break_cooldown_hours", 24, 0, 720);
        BUILDER.pop();

        // This section has a single toggle; the comment above it is written into the file beside
        // that toggle.
        BUILDER.push("modded_explosion_protection");
        BUILDER.comment("Some mods (e.g. vehicle/weapon mods with missiles, bombs, rockets) manage "
                + "their own block destruction instead of going through vanilla's explosion pipeline, "
                + "which means the normal TNT/creeper claim protection above never sees them. This "
                + "section covers those explosions generically via a mixin that intercepts every "
                + "individual block they destroy: blocks outside claims (or inside a claim the "
                + "shooter's faction is actively at war with) are destroyed completely normally, while "
                + "blocks inside a claim that isn't a valid war target are individually skipped. This "
                + "works automatically for any mod built this way, not just one specific mod, and "
                + "requires no dependency on that mod being installed.");
        ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION = BUILDER.define("enable_self_managed_explosion_protection", true);
        BUILDER.pop();

        // All three notification toggles default to true.
        BUILDER.push("notifications");
        NOTIFY_JUSTIFY_WAR = BUILDER.define("notify_justify_war", true);
        NOTIFY_RAID_START = BUILDER.define("notify_raid_start", true);
        NOTIFY_SURRENDER = BUILDER.define("notify_surrender", true);
        BUILDER.pop();

        BUILDER.push("ui");
        // The UI toggle defaults to on.
        BUILDER.comment("Whether the in-game Factions List browser (shows all factions on the server) is available from the main menu.");
        ENABLE_FACTION_LIST_UI = BUILDER.define("enable_faction_list_ui", true);
        BUILDER.pop();

        BUILDER.push("dimension_limits");
        // The policy in this text for dimensions found in neither list is applied wherever the
        // lists are read; the spec itself only stores two string lists.
        BUILDER.comment("Which dimensions Faction Friction (claiming, protection, sieges, everything) " +
                "is active in. A dimension in the allow list works normally. A dimension in the " +
                "disallow list is fully vanilla - no claims, no protection, nothing. A dimension in " +
                "neither list defaults to disallowed, so the mod is overworld-only unless you " +
                "explicitly add a dimension id here. Use full dimension ids like " +
                "\"minecraft:the_nether\" or a modded dimension's id.");
        // The defaults put the overworld in the allow list and the nether and end in the disallow
        // list.
        DIMENSION_ALLOW_LIST = BUILDER.defineList("dimension_allow_list",
                List.of("minecraft:overworld"),
                obj -> obj instanceof String);
        DIMENSION_DISALLOW_LIST = BUILDER.defineList("dimension_disallow_list",
                List.of("minecraft:the_nether", "minecraft:the_end"),
                obj -> obj instanceof String);
        BUILDER.pop();

        BUILDER.push("attack_glow");
        // This comment attaches to the on/off toggle; the duration below has its own comment.
        BUILDER.comment("Whether every member of both factions involved in an active attack gets the " +
                "Glowing effect for the duration of the attack, making it easier to spot teammates in " +
                "the fight.");
        ENABLE_ATTACK_GLOW = BUILDER.define("enable_attack_glow", true);
        BUILDER.comment("How long each glow application lasts, in ticks. This is refreshed once a " +
                "second while the attack stays active, so this just needs to comfortably bridge that " +
                "gap - it's not the total attack duration.");
        // At Minecraft's 20 ticks per second, the default of 40 ticks lasts 2 seconds, and the
        // 20-tick minimum equals the one-second refresh gap described above.
        ATTACK_GLOW_DURATION_TICKS = BUILDER.defineInRange("attack_glow_duration_ticks", 40, 20, 200);
        BUILDER.pop();

        BUILDER.push("chat");
        // comment returns the Builder, so it can be chained straight into define; note that the
        // file key is enable_faction_prefixes, which differs from the field name.
        ENABLE_CHAT_PREFIXES = BUILDER.comment("When false, FactionFriction does not create or modify scoreboard teams or player prefixes, allowing vanilla or other mods' prefixes to remain untouched.").define("enable_faction_prefixes", true);
        
        // Each string argument becomes its own comment line, and the whole comment attaches only
        // to the next define (show_tag_in_chat_prefix), not to all three keys.
        BUILDER.comment(
                "Controls which parts of a player's faction chat prefix are shown, independently. " +
                "The prefix is built in tag -> role -> name order from whichever of these are " +
                "enabled, joined with \" | \" and wrapped in brackets, e.g. \"[TAG | ROLE | Faction Name] \". " +
                "If all three are false, no prefix is shown at all.",
                "tag = the faction's short slug/acronym (e.g. \"TAG\"). " +
                "role = the player's faction rank (e.g. \"LEADER\"). " +
                "name = the faction's full display name."
        );
        SHOW_TAG_IN_CHAT_PREFIX = BUILDER.define("show_tag_in_chat_prefix", true);
        SHOW_ROLE_IN_CHAT_PREFIX = BUILDER.define("show_role_in_chat_prefix", true);
        // With the defaults of tag true, role true and name false, the format described above
        // gives a prefix of the form "[TAG | ROLE] ".
        SHOW_NAME_IN_CHAT_PREFIX = BUILDER.define("show_name_in_chat_prefix", false);
        BUILDER.pop();

        // All sections are popped by this point, so build runs with the builder back at the top
        // level and freezes every value defined above into SPEC.
        SPEC = BUILDER.build();
    }

}
