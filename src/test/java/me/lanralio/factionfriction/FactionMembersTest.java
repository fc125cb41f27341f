/*
 * Drives the faction mod end to end against a TestHost server and the shared client: players run
 * commands, the client's player sends packets or presses screen buttons, and each test then checks
 * faction state, notifications, scoreboard teams and ClientFactionData. The player made by
 * joinWithClient is the one the client acts for until mc.login switches it, so
 * FFNetwork.sendToServer, openScreen, press and type all act as that player. Widgets are found by
 * their translated text, so press and type only work after openScreen or a press has put the
 * matching screen up. withConfig changes a config value for one block and restores it afterwards.
 */
package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketAcceptInvite;
import me.lanralio.factionfriction.network.PacketAnnounce;
import me.lanralio.factionfriction.network.PacketClaimChunk;
import me.lanralio.factionfriction.network.PacketCreateFaction;
import me.lanralio.factionfriction.network.PacketDisbandFaction;
import me.lanralio.factionfriction.network.PacketInvitePlayer;
import me.lanralio.factionfriction.network.PacketLeaveFaction;
import me.lanralio.factionfriction.network.PacketManageMember;
import me.lanralio.factionfriction.network.PacketSyncFaction;
import me.lanralio.factionfriction.network.PacketTierUp;
import me.lanralio.factionfriction.registry.ModBlocks;
import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** Factions and members: each job run from its start, as players press buttons and type commands. */
class FactionMembersTest {
    /**
     * The single client instance: screen lookups read its current screen, and mc.login changes
     * which server player its packets and screens act for.
     */
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void createFactionByCommandAndScreenKeepsTheRules() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer op = host.join("Op");
        // Op is raised to level 3 and gets a reply for each of its four commands below; Carol,
        // raised only to level 2, gets no faction from a valid command.
        op.setPermissionLevel(3);

        // A null source runs the command as the console; the quoted name keeps its space, the
        // lowercase acronym "nor" is stored as "NOR", and "3366ff" is parsed as hex into 0x3366ff.
        host.command(null, "/ffadmin createfaction \"North Wind\" nor 3366ff Bob");
        Faction north = faction(host, bob);
        assertEquals(List.of("North Wind", "NOR", 0x3366ff), List.of(north.getName(), north.getSlug(), north.getColor()));
        assertEquals(FactionRank.CREATOR, north.getMembers().get(bob.getUUID()));
        assertTrue(TestHost.notifications(bob).contains(TestHost.text("msg.factionfriction.create_faction.success", "North Wind", "NOR")));

        // Four refusals, answered to op in this order: "NOR" is already taken, "11GG33" is not
        // hex, "TOOLONG" has seven letters and breaks the length rule, and Bob already belongs to
        // North.
        host.command(op, "/ffadmin createfaction \"South\" NOR 112233 Carol");
        host.command(op, "/ffadmin createfaction \"South\" SOU 11GG33 Carol");
        host.command(op, "/ffadmin createfaction \"south\" TOOLONG 112233 Carol");
        host.command(op, "/ffadmin createfaction \"Other\" OTH 112233 Bob");
        assertEquals(List.of(TestHost.text("msg.factionfriction.customize.acronym_taken", "NOR"),
                TestHost.text("cmd.factionfriction.create_faction.invalid_color"),
                TestHost.text("msg.factionfriction.customize.acronym_length"),
                TestHost.text("cmd.factionfriction.create_faction.creator_in_faction", "Bob")), texts(op.getReceivedMessages()));
        carol.setPermissionLevel(2);
        host.command(carol, "/ffadmin createfaction \"South\" SOU 112233 Carol");
        assertNull(faction(host, carol));

        // Each withConfig attempt runs under one changed setting and restores it, so the
        // admin-only rule and the limit of 1 (already met by North) affect only their own attempt.
        withConfig(FFConfig.ADMIN_ONLY_FACTION_CREATION, true, () -> createOnScreen("Iron Wolves", "", "FF9900"));
        withConfig(FFConfig.FACTION_LIMIT, 1, () -> createOnScreen("Iron Wolves", "", "FF9900"));
        // "north wind" differs from "North Wind" only in case and is still refused as a taken
        // name.
        createOnScreen("north wind", "", "FF9900");
        // A leading '#' in the colour is accepted, and the empty acronym is filled in as "IWO", as
        // the success message shows.
        createOnScreen("Iron Wolves", "", "#FF9900");
        assertEquals(List.of(TestHost.text("msg.factionfriction.create_faction.admin_only"),
                TestHost.text("msg.factionfriction.create_faction.limit_reached", 1),
                TestHost.text("msg.factionfriction.customize.name_taken"),
                TestHost.text("msg.factionfriction.create_faction.success", "Iron Wolves", "IWO")), TestHost.notifications(alice));
        assertEquals(0xFF9900, faction(host, alice).getColor());
        // The client's cached faction name follows the server after creation, without a separate
        // request from the test.
        assertEquals("Iron Wolves", ClientFactionData.getFactionName());
    }

    @Test
    void ownerCustomisesTheFactionFromTheScreen() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU 112233 Carol");
        // Bob joins before the rename so his scoreboard prefix and sync packets can be checked;
        // clearing his payloads leaves only those the rename sends.
        join(host, bob);
        bob.getReceivedPayloads().clear();

        // "south" matches Carol's South regardless of case, so the name is refused before the
        // acronym is checked.
        customise("south", "NEW", "445566");
        // "sou" is compared after uppercasing and collides with SOU, while the trailing space in
        // the name is trimmed by the time it is saved.
        customise("Iron Pact ", "sou", "445566");
        customise("Iron Pact ", "ip", "#445566");
        // Only the last three notifications belong to the three attempts; earlier ones come from
        // creating the faction and inviting Bob.
        List<String> sent = TestHost.notifications(alice);
        assertEquals(List.of(TestHost.text("msg.factionfriction.customize.name_taken"),
                TestHost.text("msg.factionfriction.customize.acronym_taken", "SOU"),
                TestHost.text("msg.factionfriction.customize.updated")), sent.subList(sent.size() - 3, sent.size()));
        Faction north = faction(host, alice);
        assertEquals(List.of("Iron Pact", "IP", 0x445566), List.of(north.getName(), north.getSlug(), north.getColor()));
        assertEquals("Iron Pact", ClientFactionData.getFactionName());
        // Bob's chat prefix is rebuilt with the new acronym and his rank, so renaming also updates
        // members' scoreboard teams.
        assertEquals("[IP | MEMBER] ", host.server.getScoreboard().getPlayersTeam("Bob").getPlayerPrefix().getString());
        assertTrue(bob.getReceivedPayloads().stream().anyMatch(p -> p instanceof PacketSyncFaction));

        // The old name and acronym are free again.
        ServerPlayer dave = host.join("Dave");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Dave");
        assertEquals("North", faction(host, dave).getName());
    }

    @Test
    void inviteIsShownOnTheInviteesScreenAndAcceptedByButtonOrCommand() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer dave = host.join("Dave");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");

        // Each pass reopens the screen because sending an invite leaves the invite form; "Nobody"
        // is not online and gets not_online instead of an invite.
        for (String name : List.of("Bob", "Nobody")) {
            openScreen();
            press("gui.factionfriction.button.invite_player");
            type("gui.factionfriction.label.name", name);
            press("gui.factionfriction.button.send_invite");
        }
        assertTrue(TestHost.notifications(alice).containsAll(List.of(TestHost.text("msg.factionfriction.invite.sent", "Bob"),
                TestHost.text("msg.factionfriction.invite.not_online", "Nobody"))));
        assertTrue(TestHost.notifications(bob).contains(TestHost.text("msg.factionfriction.invite.received", "North")));

        // From here the client acts as Bob, whose screen offers an accept button labelled with the
        // inviting faction's name.
        mc.login(bob);
        openScreen();
        press("gui.factionfriction.button.accept_invite_from", "North");
        assertEquals(FactionRank.MEMBER, faction(host, alice).getMembers().get(bob.getUUID()));
        assertTrue(ClientFactionData.hasFaction());
        assertFalse(ClientFactionData.hasInvite());
        assertTrue(TestHost.notifications(alice).contains(TestHost.text("msg.factionfriction.accept_invite.member_joined_notify", "Bob")));

        mc.login(alice);
        // With a cap of 3, Alice, Bob and Carol fill North; inviting Dave is refused with
        // faction_full, naming North and the cap 3.
        withConfig(FFConfig.MAX_TEAM_MEMBERS, 3, () -> {
            join(host, carol);
            join(host, dave);
        });
        assertEquals(3, faction(host, alice).getMembers().size());
        assertTrue(TestHost.notifications(alice).contains(TestHost.text("msg.factionfriction.invite.faction_full", "North", 3)));
        // Carol's second notification is the join confirmation.
        assertEquals(List.of(TestHost.text("msg.factionfriction.accept_invite.joined", "North")), TestHost.notifications(carol).subList(1, 2));
        // Dave's first notification is no_invites, so the refused invite was never recorded for
        // him.
        assertEquals(TestHost.text("msg.factionfriction.accept_invite.no_invites"), TestHost.notifications(dave).get(0));
    }

    @Test
    void memberListFollowsPromoteDemoteAndKickFromTheScreen() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        openScreen();
        press("gui.factionfriction.button.create_faction");
        type("gui.factionfriction.label.name", "Iron Hand");
        ((Button) TestHost.widget(mc.screen, "Government: Hierarchical (permanent)")).onPress();
        press("gui.factionfriction.button.create");
        join(host, bob);
        join(host, carol);

        openScreen();
        press("gui.factionfriction.button.manage_members");
        assertTrue(shownText().containsAll(List.of("Alice (CREATOR)", "Bob (CIVILIAN)")), shownText()::toString);
        // Typing a name in the search box picks the member the promote, demote and kick buttons
        // act on.
        type("gui.factionfriction.label.search", "Bob");
        press("gui.factionfriction.button.promote");
        assertEquals(FactionRank.MILITARY, faction(host, bob).getMembers().get(bob.getUUID()));
        assertTrue(shownText().contains("Bob (MILITARY)"), shownText()::toString);
        // The extra promote and the demote together leave Bob at MILITARY.
        press("gui.factionfriction.button.promote");
        press("gui.factionfriction.button.demote");
        assertTrue(shownText().contains("Bob (MILITARY)"), shownText()::toString);
        type("gui.factionfriction.label.search", "Carol");
        press("gui.factionfriction.button.kick");
        assertNull(faction(host, carol));
        // Clearing the search shows the full list again, so Carol's missing row proves the kick
        // removed her.
        type("gui.factionfriction.label.search", "");
        assertFalse(shownText().stream().anyMatch(line -> line.startsWith("Carol (")), shownText()::toString);
        assertTrue(TestHost.notifications(carol).contains(TestHost.text("msg.factionfriction.manage_member.kicked_notify_target", "Iron Hand")));
    }

    @Test
    void rankRulesFollowGovernmentTierAndRank() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        join(host, bob);
        join(host, carol);
        // This first request comes before the tier-up, while the faction is still at its first
        // tier; the message list below shows a team_ranks_disabled refusal.
        FFNetwork.sendToServer(new PacketManageMember(bob.getUUID(), 0));
        // With zero minutes required and three members, the tier-up succeeds at once, and rank
        // changes are allowed from then on.
        withConfig(FFConfig.TIER_UP_MINUTES_REQUIRED, 0, () -> FFNetwork.sendToServer(new PacketTierUp()));
        // Four more requests take Bob from MEMBER to CO_LEADER; the extra one at the next line can
        // go no higher and brings already_highest_rank.
        for (int i = 0; i < 4; i++) FFNetwork.sendToServer(new PacketManageMember(bob.getUUID(), 0));
        FFNetwork.sendToServer(new PacketManageMember(bob.getUUID(), 0));
        FFNetwork.sendToServer(new PacketManageMember(carol.getUUID(), 0));
        // Three requests bring Carol to COMMANDER; a fourth would make a second CO_LEADER, and
        // rank_cap_reached reports the cap of 1 for CO_LEADER.
        for (int i = 0; i < 3; i++) FFNetwork.sendToServer(new PacketManageMember(carol.getUUID(), 0));
        Faction north = faction(host, alice);
        assertEquals(List.of(FactionRank.CO_LEADER, FactionRank.COMMANDER), List.of(north.getMembers().get(bob.getUUID()), north.getMembers().get(carol.getUUID())));
        List<String> sent = TestHost.notifications(alice);
        assertTrue(sent.containsAll(List.of(TestHost.text("msg.factionfriction.manage_member.team_ranks_disabled"),
                TestHost.text("msg.factionfriction.manage_member.already_highest_rank"),
                TestHost.text("msg.factionfriction.manage_member.rank_cap_reached", "CO_LEADER", 1))), sent::toString);

        mc.login(bob);
        // Bob, a CO_LEADER, targets the creator and is refused with cannot_manage_creator.
        FFNetwork.sendToServer(new PacketManageMember(alice.getUUID(), 2));
        mc.login(carol);
        // Carol, a COMMANDER, targets Bob and is refused with no_permission; the member count of 3
        // confirms nobody was removed.
        FFNetwork.sendToServer(new PacketManageMember(bob.getUUID(), 2));
        assertEquals(3, north.getMembers().size());
        assertTrue(TestHost.notifications(bob).contains(TestHost.text("msg.factionfriction.manage_member.cannot_manage_creator")));
        assertTrue(TestHost.notifications(carol).contains(TestHost.text("msg.factionfriction.manage_member.no_permission")));

        // A co-leader cannot kick a leader.
        north.getMembers().put(carol.getUUID(), FactionRank.LEADER);
        mc.login(bob);
        FFNetwork.sendToServer(new PacketManageMember(carol.getUUID(), 2));
        assertEquals(FactionRank.LEADER, north.getMembers().get(carol.getUUID()));
        assertTrue(TestHost.notifications(bob).contains(TestHost.text("msg.factionfriction.manage_member.cannot_manage_higher_rank")));
    }

    @Test
    void membersLeaveAndFactionsAreDisbandedFromTheScreenAndByCommand() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer dave = host.join("Dave");
        dave.setPermissionLevel(2);
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU 112233 Dave");
        join(host, bob);
        join(host, carol);

        mc.login(bob);
        openScreen();
        // Leaving removes Bob from North, clears his client data and deletes his scoreboard team
        // in the same step.
        press("gui.factionfriction.button.leave_faction");
        assertNull(faction(host, bob));
        assertFalse(ClientFactionData.hasFaction());
        assertNull(host.server.getScoreboard().getPlayersTeam("Bob"));
        assertTrue(TestHost.notifications(bob).contains(TestHost.text("msg.factionfriction.leave.success", "North")));

        mc.login(carol);
        // Carol is an ordinary member, so her disband request is refused; the refusal is the first
        // of her two notifications checked below.
        FFNetwork.sendToServer(new PacketDisbandFaction());
        mc.login(alice);
        openScreen();
        // For the creator the leave button does not leave: North still has 2 members (Alice and
        // Carol), and a confirm_disband button is shown instead.
        press("gui.factionfriction.button.leave_faction");
        assertEquals(2, faction(host, alice).getMembers().size());
        press("gui.factionfriction.button.confirm_disband");
        // Disbanding drops every member, removes the faction from name lookups and deletes the
        // remaining members' scoreboard teams.
        assertNull(faction(host, carol));
        assertNull(FactionManager.get(host.server).getFactionByName("North"));
        assertNull(host.server.getScoreboard().getPlayersTeam("Carol"));
        assertEquals(List.of(TestHost.text("msg.factionfriction.disband.no_permission"), TestHost.text("msg.factionfriction.disband.notify")),
                TestHost.notifications(carol).subList(2, 4));

        // A creator's leave request disbands too; an operator disbands by name.
        host.command(null, "/ffadmin createfaction \"East\" EAS 445566 Bob");
        mc.login(bob);
        // A leave request packet from the creator disbands the faction directly, with no
        // confirmation step.
        FFNetwork.sendToServer(new PacketLeaveFaction());
        assertNull(FactionManager.get(host.server).getFactionByName("East"));
        // The client acts as Dave so the last check shows his client data cleared by the command
        // disband.
        mc.login(dave);
        // An unknown name gets faction_not_found; the next command disbands South by name.
        host.command(dave, "/ffadmin disband \"Nowhere\"");
        host.command(dave, "/ffadmin disband \"South\"");
        assertNull(faction(host, dave));
        assertFalse(ClientFactionData.hasFaction());
        assertEquals(List.of(TestHost.text("cmd.factionfriction.faction_not_found"), TestHost.text("cmd.factionfriction.disbanded", "South")),
                texts(dave.getReceivedMessages()));
    }

    @Test
    void tierUpNeedsAgeFromTheServerTickAndMembers() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        join(host, host.join("Bob"));
        // One minute of age is required; the first press fails with too_young, reporting 1
        // required and 0 reached.
        withConfig(FFConfig.TIER_UP_MINUTES_REQUIRED, 1, () -> {
            openScreen();
            Component colony = Component.translatable("gui.factionfriction.tier.colony");
            press("gui.factionfriction.button.tier_up", colony);
            // 1200 server ticks at 20 ticks a second are 60 seconds, which raises the faction's
            // age to 1 minute.
            host.tick(1200);
            assertEquals(1, faction(host, alice).getAgeMinutes());
            // Old enough now, but with only Alice and Bob the colony needs 3 members; after Carol
            // joins, the next press succeeds.
            press("gui.factionfriction.button.tier_up", colony);
            join(host, host.join("Carol"));
            press("gui.factionfriction.button.tier_up", colony);
            // The country step needs 10 members, so the faction stays a colony.
            press("gui.factionfriction.button.tier_up", Component.translatable("gui.factionfriction.tier.country"));
        });
        assertEquals(FactionTier.COLONY, faction(host, alice).getTier());
        assertEquals(FactionTier.COLONY, ClientFactionData.getFactionTier());
        List<String> expected = List.of(TestHost.text("msg.factionfriction.tier_up.too_young", 1, 0),
                TestHost.text("msg.factionfriction.tier_up.need_members_colony", 3),
                TestHost.text("msg.factionfriction.tier_up.success_colony"),
                TestHost.text("msg.factionfriction.tier_up.need_members_country", 10));
        // Filtering keeps the notifications in arrival order, so this also checks that the four
        // messages came in this sequence.
        assertEquals(expected, TestHost.notifications(alice).stream().filter(expected::contains).toList());
    }

    @Test
    void factionListTabAndInfoTabShowTheFactions() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer dave = host.join("Dave");
        host.command(null, "/ffadmin createfaction \"beta\" BET 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"Alpha\" ALP 112233 Dave");
        join(host, bob);

        openScreen();
        press("gui.factionfriction.sidebar.info");
        // The info tab shows the government of the faction created by command and its acronym.
        assertTrue(shownText().containsAll(List.of("Government: Hierarchical", "Acronym: BET")), shownText()::toString);

        // Carol, with no faction, views the faction list.
        mc.login(host.join("Carol"));
        openScreen();
        press("gui.factionfriction.sidebar.factions_list");
        List<String> shown = shownText();
        int alpha = shown.indexOf("Alpha");
        assertTrue(alpha >= 0 && shown.indexOf("beta") > alpha, shown::toString);
        // Each row draws four strings after the name, so beta's cells sit four after Alpha's: the
        // 1 and 2 at offsets 2 and 6 match Alpha's single member and beta's two.
        assertEquals(List.of("1", "0", "2", "0"), List.of(shown.get(alpha + 2), shown.get(alpha + 3), shown.get(alpha + 6), shown.get(alpha + 7)));
    }

    @Test
    void announcementsReachOnlineMembersAndEasSoundsTheRadios() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU 112233 Carol");
        join(host, bob);
        // Alice claims her chunk, and the radio is then placed at her own position inside it.
        FFNetwork.sendToServer(new PacketClaimChunk());
        BlockPos radio = alice.blockPosition();
        host.server.overworld().setBlock(radio, ModBlocks.RADIO.get().defaultBlockState(), 3);

        announce("Rally at dawn", false);
        // Whitespace-only text with the emergency flag sends nothing, which the empty sound list
        // shows.
        announce("   ", true);
        assertTrue(host.server.overworld().getPlayedSounds().isEmpty());
        announce("Take cover", true);
        // Bob's first two notifications come from his invite and join; the next two are the plain
        // and emergency broadcasts.
        assertEquals(List.of(TestHost.text("msg.factionfriction.announce.broadcast", "Alice", "Rally at dawn"),
                TestHost.text("msg.factionfriction.announce.eas", "Take cover")), TestHost.notifications(bob).subList(2, 4));
        // The sender receives the same two lines as the other members.
        assertEquals(TestHost.notifications(bob).subList(2, 4), TestHost.notifications(alice).subList(TestHost.notifications(alice).size() - 2, TestHost.notifications(alice).size()));
        // Only the emergency broadcast plays the EAS sound, once, at the radio's position.
        assertEquals(List.of(radio), host.server.overworld().getPlayedSounds().stream()
                .filter(sound -> sound.sound() == ModSounds.RADIO_EAS.get()).map(sound -> sound.pos()).toList());
        // Carol is in South, so her one notification comes from her own faction creation and no
        // announcement reaches her.
        assertEquals(1, TestHost.notifications(carol).size());

        mc.login(bob);
        FFNetwork.sendToServer(new PacketAnnounce("Me too", false));
        assertEquals(TestHost.text("msg.factionfriction.announce.no_permission"), TestHost.notifications(bob).get(4));
    }

    @Test
    void factionChatFromTheChatButtonReachesOnlineMembersOnly() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer dave = host.join("Dave");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU 112233 Carol");
        join(host, bob);

        openScreen();
        press("gui.factionfriction.button.faction_chat");
        // The chat button opens the chat screen with "/fc " already typed.
        String typed = ((EditBox) TestHost.widget(mc.screen, TestHost.text("chat.editBox"))).getValue();
        assertEquals("/fc ", typed);
        host.command(alice, typed + "hold the bridge");
        // Dave has no faction, so his faction chat message is refused instead of sent.
        host.command(dave, "/fc hello?");
        String line = TestHost.text("msg.factionfriction.chat.faction_chat_line", "Alice", "hold the bridge");
        assertEquals(List.of(line), texts(alice.getReceivedMessages()));
        assertEquals(List.of(line), texts(bob.getReceivedMessages()));
        assertEquals(List.of(), texts(carol.getReceivedMessages()));
        // This refusal is compared as a literal English sentence, not as a translation key.
        assertEquals(List.of("You must be in a faction to use faction chat."), TestHost.notifications(dave));
    }

    @Test
    void chatPrefixesFollowLoginLogoutAndTheSwitch() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        bob.setPermissionLevel(2);
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        Scoreboard scoreboard = host.server.getScoreboard();
        // Alice's prefix shows acronym and rank, and her team takes the chat colour BLUE for
        // colour 0x3366ff.
        assertEquals("[NOR | CREATOR] ", scoreboard.getPlayersTeam("Alice").getPlayerPrefix().getString());
        assertEquals(ChatFormatting.BLUE, scoreboard.getPlayersTeam("Alice").getColor());

        // Logging out removes the player's team and leaves no team behind; logging back in builds
        // it again.
        host.server.getPlayerList().remove(alice);
        assertNull(scoreboard.getPlayersTeam("Alice"));
        assertTrue(scoreboard.getPlayerTeams().isEmpty());
        host.join("Alice");
        assertEquals("[NOR | CREATOR] ", scoreboard.getPlayersTeam("Alice").getPlayerPrefix().getString());

        // With prefixes off, reloading removes Alice's team; with the name option on, the reload
        // adds the faction name as a third part.
        withConfig(FFConfig.ENABLE_CHAT_PREFIXES, false, () -> host.command(bob, "/ffadmin reloadprefixes"));
        assertNull(scoreboard.getPlayersTeam("Alice"));
        withConfig(FFConfig.SHOW_NAME_IN_CHAT_PREFIX, true, () -> host.command(bob, "/ffadmin reloadprefixes"));
        assertEquals("[NOR | CREATOR | North] ", scoreboard.getPlayersTeam("Alice").getPlayerPrefix().getString());
        // Bob has no faction, so no prefix team is made for him.
        assertNull(scoreboard.getPlayersTeam("Bob"));
        // Both replies report 2, even when prefixes are off, which matches the two online players.
        assertEquals(List.of(TestHost.text("cmd.factionfriction.reloaded_prefixes", 2), TestHost.text("cmd.factionfriction.reloaded_prefixes", 2)),
                texts(bob.getReceivedMessages()));
    }

    @Test
    void serverNotificationsShowAsToastsOnHudAndOverScreens() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        host.command(alice, "/ff accept");
        // Spaces are dropped and the drawn strings joined, so the check holds however the toast
        // splits its text.
        String toast = TestHost.text("msg.factionfriction.accept_invite.no_invites").replace(" ", "");
        List<String> hud = shownText();
        assertTrue(String.join("", hud).replace(" ", "").contains(toast), hud::toString);
        openScreen();
        List<String> overScreen = shownText();
        assertTrue(String.join("", overScreen).replace(" ", "").contains(toast), overScreen::toString);
        // Drawn once over the screen, not by the HUD as well.
        assertTrue(overScreen.stream().filter("FACTION FRICTION"::equals).count() <= hud.stream().filter("FACTION FRICTION"::equals).count());
    }

    @Test
    void factionDataIsSavedAndLoadedThroughTheSavedDataStorage() {
        new TestHost();
        // The map acts as the save storage: stopServer writes the faction data into it, and the
        // second server reads it back.
        Map<String, CompoundTag> files = new HashMap<>();
        MinecraftServer server = new MinecraftServer(files);
        ServerPlayer alice = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alice"));
        ServerPlayer bob = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Bob"));
        mc.login(alice);
        server.getPlayerList().placeNewPlayer(alice);
        server.getPlayerList().placeNewPlayer(bob);
        FFNetwork.sendToServer(new PacketCreateFaction("Iron Hand", "IH", 0x445566, FactionGovernment.DICTATORSHIP));
        FFNetwork.sendToServer(new PacketInvitePlayer("Bob"));
        // Bob accepts by calling the packet's accept directly instead of through the command.
        PacketAcceptInvite.accept(bob);
        // One rank raise, which is saved as MILITARY under the government chosen at creation.
        FFNetwork.sendToServer(new PacketManageMember(bob.getUUID(), 0));
        FFNetwork.sendToServer(new PacketClaimChunk());
        server.stopServer();

        FactionManager loaded = FactionManager.get(new MinecraftServer(files));
        Faction faction = loaded.getFactionByPlayer(bob.getUUID());
        assertEquals(List.of("Iron Hand", "IH", 0x445566, FactionGovernment.DICTATORSHIP),
                List.of(faction.getName(), faction.getSlug(), faction.getColor(), faction.getGovernment()));
        assertEquals(Map.of(alice.getUUID(), FactionRank.CREATOR, bob.getUUID(), FactionRank.MILITARY), faction.getMembers());
        // The claim made before saving is restored, so chunk lookups find the faction again.
        assertEquals(faction, loaded.getFactionByChunk(alice.chunkPosition()));
        // Name lookups ignore case: "iron hand" finds "Iron Hand".
        assertEquals(faction, loaded.getFactionByName("iron hand"));
    }

    // ---------------------------------------------------------------------------------------------

    private static Faction faction(TestHost host, ServerPlayer player) {
        // Returns null for a player without a faction, which several tests assert with assertNull.
        return FactionManager.get(host.server).getFactionByPlayer(player.getUUID());
    }

    private static List<String> texts(List<Component> components) {
        return components.stream().map(Component::getString).toList();
    }

    private List<String> shownText() {
        // Renders one frame and returns every string drawn in it, whether a screen is open or only
        // the HUD is shown.
        return mc.renderFrame(0, 0).getDrawnText();
    }

    /**
     * The first send press opens the announcement form and the second sends it; pressing the
     * eas_off toggle before sending turns on the emergency broadcast.
     */
    private void announce(String text, boolean eas) {
        openScreen();
        press("gui.factionfriction.button.send_announcement");
        type("gui.factionfriction.label.msg", text);
        if (eas) press("gui.factionfriction.announce.eas_off");
        press("gui.factionfriction.button.send_announcement");
        // Closes the screen so the next openScreen call opens the faction screen again.
        mc.setScreen(null);
    }

    /**
     * Presses the faction screen key; the client tick is what lets the client act on the press.
     */
    private void openScreen() {
        mc.pressKey(InputConstants.KEY_K);
        mc.tick();
    }

    /**
     * Finds the button whose label is the translation of key with args, for labels that include a
     * faction name or tier.
     */
    private void press(String key, Object... args) {
        ((Button) TestHost.widget(mc.screen, TestHost.text(key, args))).onPress();
    }

    /**
     * Finds the edit box by the translated text of its label and replaces its whole value.
     */
    private void type(String labelKey, String value) {
        ((EditBox) TestHost.widget(mc.screen, TestHost.text(labelKey))).setValue(value);
    }

    /**
     * Runs the create form with the given text; any refusal comes back as a notification to the
     * client's player.
     */
    private void createOnScreen(String name, String acronym, String color) {
        openScreen();
        press("gui.factionfriction.button.create_faction");
        type("gui.factionfriction.label.name", name);
        type("gui.factionfriction.label.acronym", acronym);
        type("gui.factionfriction.label.color", color);
        press("gui.factionfriction.button.create");
    }

    /**
     * Runs the customise tab as the client's player and closes the screen afterwards.
     */
    private void customise(String name, String acronym, String color) {
        openScreen();
        press("gui.factionfriction.sidebar.customize");
        type("gui.factionfriction.label.name", name);
        type("gui.factionfriction.label.acronym", acronym);
        type("gui.factionfriction.label.color", color);
        press("gui.factionfriction.button.save_changes");
        mc.setScreen(null);
    }

    /** The client's player invites the player, who accepts with /ff accept. */
    private static void join(TestHost host, ServerPlayer player) {
        // The invite is sent as whoever the client is logged in as, so the caller must be logged
        // in as a member who may invite.
        FFNetwork.sendToServer(new PacketInvitePlayer(player.getGameProfile().getName()));
        host.command(player, "/ff accept");
    }

    /**
     * Restores the earlier value in finally, so a failing assertion inside run does not carry the
     * changed setting into later steps or tests.
     */
    private static <T> void withConfig(ModConfigSpec.ConfigValue<T> value, T setting, Runnable run) {
        T before = value.get();
        value.set(setting);
        try {
            run.run();
        } finally {
            value.set(before);
        }
    }
}
