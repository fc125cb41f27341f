/*
 * Client screen for faction management: a sidebar picks a category, and each category builder adds
 * buttons and edit boxes. Their presses either send a packet to the server or change a mode field
 * and rebuild. rebuildUI is the single entry point: it clears every widget and recreates the
 * sidebar and the current panel from the mode fields and ClientFactionData, so every state change
 * ends with a call to it. render draws the text for each panel, reusing list state and page
 * counters that the builders computed. Static IfOpen hooks let incoming data refresh the open
 * instance.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.ClientAdminWarData;
import me.lanralio.factionfriction.client.ClientFactionListData;
import me.lanralio.factionfriction.client.FactionListEntry;
import me.lanralio.factionfriction.client.KeybindHandler;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.client.ui.UIHelper;
import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketAcceptInvite;
import me.lanralio.factionfriction.network.PacketAdminWarDecision;
import me.lanralio.factionfriction.network.PacketAnnounce;
import me.lanralio.factionfriction.network.PacketAssignPlot;
import me.lanralio.factionfriction.network.PacketAutoBorder;
import me.lanralio.factionfriction.network.PacketCheckInvite;
import me.lanralio.factionfriction.network.PacketClaimChunk;
import me.lanralio.factionfriction.network.PacketCreateFaction;
import me.lanralio.factionfriction.network.PacketDiplomaticMessage;
import me.lanralio.factionfriction.network.PacketDisbandFaction;
import me.lanralio.factionfriction.network.PacketDismissMessage;
import me.lanralio.factionfriction.network.PacketInvitePlayer;
import me.lanralio.factionfriction.network.PacketJustifyWar;
import me.lanralio.factionfriction.network.PacketLaunchDraft;
import me.lanralio.factionfriction.network.PacketLeaveFaction;
import me.lanralio.factionfriction.network.PacketManageAlliance;
import me.lanralio.factionfriction.network.PacketManageMember;
import me.lanralio.factionfriction.network.PacketOperationAction;
import me.lanralio.factionfriction.network.PacketOperationSupport;
import me.lanralio.factionfriction.network.PacketProposeTreaty;
import me.lanralio.factionfriction.network.PacketRequestAdminWars;
import me.lanralio.factionfriction.network.PacketRequestDiplomacy;
import me.lanralio.factionfriction.network.PacketRequestFactionList;
import me.lanralio.factionfriction.network.PacketRequestMembers;
import me.lanralio.factionfriction.network.PacketRespondDiplomacy;
import me.lanralio.factionfriction.network.PacketSetRally;
import me.lanralio.factionfriction.network.PacketStartRaid;
import me.lanralio.factionfriction.network.PacketSurrender;
import me.lanralio.factionfriction.network.PacketTierUp;
import me.lanralio.factionfriction.network.PacketUnclaimChunk;
import me.lanralio.factionfriction.network.PacketUpdateFactionCustomization;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * panelX, panelY, panelWidth, panelHeight, uiScale, recomputeBounds and renderChrome are not
 * declared here and come from FFScreen; every position in this class is derived from those panel
 * fields.
 */
public class MainFactionScreen extends FFScreen {

    /**
     * Targets of the two link buttons on tutorial page index 6; both go through ConfirmLinkScreen,
     * so the player confirms before the link opens.
     */
    private static final String WIKI_URL = "https://wiki.example/wiki/Home";
    private static final String DISCORD_URL = "https://chat.example/invite";

    /**
     * Page the caller wants the screen to open on; the constructor maps it onto currentCategory
     * and warMode, and rebuildUI may still redirect it later.
     */
    public enum StartPage {
        OVERVIEW,
        FACTION,
        WAR,
        OPERATIONS
    }

    // --- Main navigation ---
    private enum Category { OVERVIEW, FACTION, LAND, WAR, DIPLOMACY, INFO, FACTIONS, CUSTOMIZE, TUTORIAL, ADMIN }
    /**
     * Selected sidebar category; rebuildUI can override it, moving faction members from OVERVIEW
     * to FACTION and sending WAR or CUSTOMIZE back to FACTION when the player's rank no longer
     * allows them.
     */
    private Category currentCategory = Category.OVERVIEW;

    // --- Sub-dialogs for Faction tab ---
    private enum FactionMode { MENU, INVITE, MEMBERS, ANNOUNCE, CAPITAL, DISBAND_CONFIRM }
    /**
     * Each tab keeps its own sub-mode; the Faction, Land, War and Diplomacy sidebar rows reset
     * theirs to the menu or inbox when pressed, so choosing a tab from the sidebar never resumes a
     * half-filled dialog.
     */
    private FactionMode factionMode = FactionMode.MENU;

    // --- Sub-dialogs for Land tab ---
    private enum LandMode { MENU, PLOT_ASSIGN }
    private LandMode landMode = LandMode.MENU;

    // --- Sub-dialogs for War tab ---
    private enum WarMode { MENU, JUSTIFICATION, RALLY, ALLIANCE, OPERATIONS }
    private WarMode warMode = WarMode.MENU;

    // --- Sub-dialogs for Diplomacy ---
    private enum DiploMode { INBOX, COMPOSE, VIEW_MESSAGE }
    private DiploMode diploMode = DiploMode.INBOX;

    // --- State for create faction panel (no-faction view) ---
    private boolean creatingFaction = false;

    // --- Shared dimensions ---
    private int SIDEBAR_ROW_HEIGHT() { return s(22); }
    /**
     * Layout heights are methods rather than constants, so they are recomputed through s on every
     * call; HEADER_HEIGHT is where the sidebar begins below the title bar.
     */
    private int HEADER_HEIGHT() { return s(25); }
    private int LIST_ROW_HEIGHT() { return s(22); }

    // --- Input field references ---------------------------------------------------------------
    private EditBox inviteNameBox;
    private EditBox announceMsgBox;
    /**
     * Sent with PacketAnnounce and toggled inside the announce dialog; the menu button that opens
     * the dialog resets it to false, so each announcement starts with it off.
     */
    private boolean easAnnouncement = false;
    private EditBox rallyXBox, rallyYBox, rallyZBox, rallyDurationBox, rallyReasonBox;
    private EditBox allianceTargetBox;
    private EditBox enemyBox;
    private EditBox warReasonBox;
    private EditBox supportFactionBox;
    /**
     * Index into the configured justification reasons; buildWar wraps it with floorMod so a
     * shorter config list can't leave it out of range. Example: index 5 with three reasons becomes
     * 2.
     */
    private int warReasonIndex;
    /**
     * Up to six faction entries offered under activeSuggestionBox; renderWarSuggestions recomputes
     * it on every frame the dropdown is visible, and warSuggestionClicked reads the same list to
     * map a click to a row.
     */
    private List<FactionListEntry> warSuggestions = new ArrayList<>();
    /**
     * Set after the player picks a suggestion so the dropdown hides while the box keeps focus;
     * every suggestion box's responder clears it again as soon as the text changes.
     */
    private boolean warSuggestionsSuppressed = false;
    /**
     * The one box whose dropdown is drawn. rebuildUI resets it to null and the last builder that
     * creates a suggestion box claims it, so at most one dropdown exists at a time.
     */
    private EditBox activeSuggestionBox;
    private EditBox diploTargetBox;
    private EditBox diploMsgBox;
    /**
     * Sender faction, sender player and body of the message opened with View; filled from the
     * inbox row before switching to VIEW_MESSAGE and drawn by renderFullMessage.
     */
    private String viewingMessageFaction = "";
    private String viewingMessagePlayer = "";
    private String viewingMessageText = "";

    // --- Create faction panel fields (no-faction view) ----------------------------------------
    private EditBox createNameBox;
    private EditBox createAcronymBox;
    private EditBox createColorHexBox;
    /**
     * Error line under the create form; set when the hex box fails parseHexColor and cleared when
     * a swatch is picked.
     */
    private String createColorError = "";
    /**
     * Government chosen in the create form; it lives on the screen rather than on a widget, so the
     * choice survives the rebuilds that recreate the form.
     */
    private FactionGovernment createGovernment = FactionGovernment.HIERARCHICAL;
    /** Preset color swatches – clicking one fills the hex box. */
    private static final int[] CREATE_COLORS = {
            0xFFFFFF, 0xFF0000, 0x00FF00, 0x0099FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF9900
    };
    /**
     * Labels parallel to CREATE_COLORS by index; both arrays must keep the same length and order.
     */
    private static final String[] CREATE_COLOR_NAMES = {
            "White", "Red", "Green", "Blue", "Yellow", "Magenta", "Cyan", "Orange"
    };

    // --- Faction-customization input fields ----------------------------------------------------
    private EditBox customizeNameBox;
    private EditBox customizeAcronymBox;
    private EditBox customizeColorHexBox;
    /**
     * Message pair for the customize panel; renderCustomizationPreview prints the error in red
     * when present and otherwise the status in green.
     */
    private String customizeError = "";
    private String customizeStatus = "";

    /**
     * Accepts exactly six hex digits after trimming and removing one leading '#', and returns the
     * 24-bit color or -1. The parsed value is masked to 24 bits and so is never negative, which
     * means -1 can't collide with a real color. Examples: "#ff9900" gives 0xFF9900, "FF99" gives
     * -1 for its length, and "GG9900" gives -1 through the NumberFormatException.
     */
    private static int parseHexColor(String input) {
        String s = input.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return -1;
        try {
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Formats the low 24 bits as six upper-case, zero-padded hex digits, the form parseHexColor
     * reads back. Example: 0x0099FF gives "0099FF".
     */
    private static String toHex(int color) {
        return String.format("%06X", color & 0xFFFFFF);
    }



    // --- Member management ---------------------------------------------------------------------
    private record MemberEntry(UUID uuid, String name, String rank) {}
    /**
     * Members parsed from ClientFactionData.getMemberList on each build of the members dialog;
     * filteredMembers is the search result that both buildMemberManagement and renderMemberText
     * page through, so buttons and name labels use the same indexes.
     */
    private List<MemberEntry> memberEntries = new ArrayList<>();
    private List<MemberEntry> filteredMembers = new ArrayList<>();
    private EditBox memberSearchBox;
    /**
     * Search text is kept outside the box because the box is recreated on every rebuild; the
     * responder copies the text here before rebuilding so the new box is refilled with it.
     */
    private String memberSearchText = "";
    /**
     * Zero-based page, clamped into range on each build; MEMBERS_PER_PAGE also sets the page size
     * of the plot-assignment list.
     */
    private int memberPage = 0;
    private static final int MEMBERS_PER_PAGE = 5;

    /**
     * Same parse, filter and page scheme as the member list, used to choose who receives a chunk;
     * its search matches names only, not ranks.
     */
    private List<MemberEntry> plotEntries = new ArrayList<>();
    private List<MemberEntry> filteredPlotEntries = new ArrayList<>();
    private EditBox plotSearchBox;
    private String plotSearchText = "";
    private int plotPage = 0;

    // --- Diplomacy pagination ---
    private int diploPage = 0;
    /**
     * diploPage is shared by buildDiplomacy and renderDiplomacyText, which compute the same start
     * and end, so each row's buttons line up with its label.
     */
    private static final int DIPLO_PER_PAGE = 5;

    // --- Factions list -------------------------------------------------------------------------
    private EditBox factionsSearchBox;
    /**
     * Factions shown in the list panel after applyFactionFilter; factionsScroll is the index of
     * the first visible row and is clamped by mouseScrolled.
     */
    private List<FactionListEntry> filteredFactions = new ArrayList<>();
    private int factionsScroll = 0;
    private int FACTION_ROW_HEIGHT() { return s(16); }

    // --- Tutorial -----------------------------------------------------------------------------
    private int tutorialPage = 0;
    /**
     * Highest zero-based tutorial page, so there are eight pages; tutorialLines loads the keys for
     * page1 through page8.
     */
    private static final int TUTORIAL_MAX_PAGE = 7;
    /**
     * Every edit box added through track. The boxes are created without borders, so render draws
     * an underline beneath each one; the list is cleared at the start of rebuildUI together with
     * the widgets.
     */
    private final List<EditBox> activeInputs = new ArrayList<>();

    // --- Invite flash state -------------------------------------------------------------------
    private boolean displayedHasInvite;

    /**
     * Invite state as of the last rebuild; tick compares the live ClientFactionData values against
     * this pair to decide whether the no-faction view must be rebuilt.
     */
    private String displayedInviteFactionName = "";
    // --- Constructor ------------------------------------------
    public MainFactionScreen() {
        this(StartPage.OVERVIEW);
    }

    /**
     * Maps the start page onto tab state. OPERATIONS sets currentCategory to WAR and warMode to
     * OPERATIONS, WAR sets only the category, FACTION sets the FACTION category, and OVERVIEW
     * keeps the defaults. rebuildUI can still redirect afterwards, for example when the player
     * lacks war access.
     */
    public MainFactionScreen(StartPage startPage) {
        super(Component.translatable("gui.factionfriction.title"));
        if (startPage == StartPage.FACTION) {
            currentCategory = Category.FACTION;
        }
        if (startPage == StartPage.WAR || startPage == StartPage.OPERATIONS) {
            currentCategory = Category.WAR;
        }
        if (startPage == StartPage.OPERATIONS) {
            warMode = WarMode.OPERATIONS;
        }
    }

    @Override protected int baseWidth()  { return 480; }
    @Override protected int baseHeight() { return 340; }
    @Override protected int minWidth()   { return 300; }
    @Override protected int minHeight()  { return 220; }
    @Override protected int maxWidth()   { return 760; }
    @Override protected int maxHeight()  { return 520; }

    /**
     * Sidebar width is 30 percent of the panel width, clamped between s(90) and s(130). Example: a
     * panelWidth of 400 gives a 30 percent share of 120, which is used as is when it lies between
     * those bounds. render and rebuildUI both call this, so the sidebar background and its buttons
     * agree.
     */
    private int sidebarWidth() {
        return Math.max(s(90), Math.min(s(130), (panelWidth * 3) / 10));
    }

    /**
     * Seeds the invite snapshot before the first build so tick has nothing to rebuild right away,
     * sends PacketCheckInvite, and then builds the widgets. If the invite data differs from the
     * snapshot once a reply has updated ClientFactionData, tick picks up the change.
     */
    @Override
    protected void init() {
        super.init();
        displayedHasInvite = ClientFactionData.hasInvite();
        displayedInviteFactionName = ClientFactionData.getInviteFactionName();
        FFNetwork.sendToServer(new PacketCheckInvite());
        
        rebuildUI();
    }

    /**
     * Polls ClientFactionData on every tick and returns early while the invite flag and the
     * inviting faction's name match what was last shown. On a change it stores the new pair and
     * rebuilds only when the player has no faction, because the accept-invite button exists only
     * in the no-faction panel.
     */
    @Override
    public void tick() {
        super.tick();

        boolean hasInvite = ClientFactionData.hasInvite();
        String factionName = ClientFactionData.getInviteFactionName();
        if (displayedHasInvite == hasInvite && displayedInviteFactionName.equals(factionName)) {
            return;
        }

        displayedHasInvite = hasInvite;
        displayedInviteFactionName = factionName;
        if (!ClientFactionData.hasFaction()) {
            rebuildUI();
        }
    }

    /**
     * The dropdown is checked before normal widget handling because it is drawn over other
     * widgets. A hit fills the box with the chosen faction name, suppresses the dropdown and
     * consumes the click, so the button underneath doesn't also fire.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        String chosen = warSuggestionClicked(mouseX, mouseY);
        if (chosen != null) {
            activeSuggestionBox.setValue(chosen);
            warSuggestionsSuppressed = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // ---------------------------------------------------------------------------------------------
    // UI Construction
    // ---------------------------------------------------------------------------------------------

    private void rebuildUI() {
        // Bounds are recomputed first because every position below derives from the panel fields.
        // Widgets, tracked inputs and activeSuggestionBox are cleared together so render never
        // draws underlines or a dropdown for boxes that no longer exist.
        recomputeBounds();
        clearWidgets();
        activeInputs.clear();
        activeSuggestionBox = null;

        int sidebarWidth = sidebarWidth();
        int sidebarX = panelX;
        int sidebarY = panelY + HEADER_HEIGHT();

        boolean hasFaction = ClientFactionData.hasFaction();
        // Category redirects run before any sidebar row is built so that the highlighted row
        // matches the panel shown. Example: a player who loses war access while on WAR lands on
        // FACTION at the next rebuild.
        if (hasFaction && currentCategory == Category.OVERVIEW) currentCategory = Category.FACTION;
        if (hasFaction && currentCategory == Category.WAR && !ClientFactionData.canAccessWarMenu()) {
            currentCategory = Category.FACTION;
        }
        if (hasFaction && currentCategory == Category.CUSTOMIZE && !ClientFactionData.isOwner()) {
            currentCategory = Category.FACTION;
        }

            // Content starts s(16) right of the sidebar with s(32) taken from the remaining width
            // overall, and begins s(72) below the panel top, leaving room for the header that
            // render draws.
            int contentX = panelX + sidebarWidth + s(16);
            int contentWidth = panelWidth - sidebarWidth - s(32);
            int contentY = panelY + s(72);

            // Without a faction the sidebar offers only Get Started, the optional factions list,
            // Tutorial and, at permission level 3, Admin. Any other category value falls through
            // to the no-faction panel.
            if (!hasFaction) {
                // No-faction layout
                buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                    Component.translatable("gui.factionfriction.sidebar.get_started"),
                    currentCategory == Category.OVERVIEW,
                    b -> { currentCategory = Category.OVERVIEW; rebuildUI(); });
                sidebarY += SIDEBAR_ROW_HEIGHT();

                if (FFConfig.ENABLE_FACTION_LIST_UI.get()) {
                    buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                        Component.translatable("gui.factionfriction.sidebar.factions_list"),
                        currentCategory == Category.FACTIONS,
                        b -> { currentCategory = Category.FACTIONS; rebuildUI(); });
                    sidebarY += SIDEBAR_ROW_HEIGHT();
                }

                buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                    Component.translatable("gui.factionfriction.sidebar.tutorial"),
                    currentCategory == Category.TUTORIAL,
                    b -> { currentCategory = Category.TUTORIAL; rebuildUI(); });
                sidebarY += SIDEBAR_ROW_HEIGHT();

                // Pressing Admin requests the pending war list before rebuilding; refreshAdmin
                // rebuilds again once that data arrives, replacing the refresh-only view.
                if (minecraft.player != null && minecraft.player.hasPermissions(3)) {
                    buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                        Component.literal("Admin"),
                        currentCategory == Category.ADMIN,
                        b -> { currentCategory = Category.ADMIN; FFNetwork.sendToServer(new PacketRequestAdminWars()); rebuildUI(); });
                }

                if (currentCategory == Category.FACTIONS) {
                    buildFactionsList(contentX, contentWidth, contentY);
                    return;
                }
                if (currentCategory == Category.TUTORIAL) {
                    buildTutorial(contentX, contentWidth);
                    return;
                }
                if (currentCategory == Category.ADMIN) {
                    buildAdmin(contentX, contentWidth, contentY);
                    return;
                }

                // Reached for OVERVIEW and for any category left over from having a faction, such
                // as LAND after leaving one.
                buildNoFaction(contentX, contentWidth, contentY);
                return;
            }

        // Sidebar category buttons
        buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
            Component.translatable("gui.factionfriction.sidebar.faction"),
            currentCategory == Category.FACTION,
            b -> { currentCategory = Category.FACTION; factionMode = FactionMode.MENU; rebuildUI(); });
        sidebarY += SIDEBAR_ROW_HEIGHT();

        buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
            Component.translatable("gui.factionfriction.sidebar.land"),
            currentCategory == Category.LAND,
            b -> { currentCategory = Category.LAND; landMode = LandMode.MENU; rebuildUI(); });
        sidebarY += SIDEBAR_ROW_HEIGHT();

        // The War row is hidden when canAccessWarMenu is false; the redirect above keeps a stale
        // WAR selection from showing a panel whose row is missing.
        if (ClientFactionData.canAccessWarMenu()) {
            buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                Component.translatable("gui.factionfriction.sidebar.war"),
                currentCategory == Category.WAR,
                b -> { currentCategory = Category.WAR; warMode = WarMode.MENU; rebuildUI(); });
            sidebarY += SIDEBAR_ROW_HEIGHT();
        }

        // The diplomacy row shows a dot while any request is pending. Pressing it returns to the
        // inbox and sends PacketRequestDiplomacy, and refreshDiplomacy rebuilds when the reply
        // comes in.
        buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                Component.translatable("gui.factionfriction.sidebar.diplomacy"),
                currentCategory == Category.DIPLOMACY,
                !ClientFactionData.getDiplomacyRequests().isEmpty(),
                b -> { currentCategory = Category.DIPLOMACY; diploMode = DiploMode.INBOX; FFNetwork.sendToServer(new PacketRequestDiplomacy()); rebuildUI(); });
        sidebarY += SIDEBAR_ROW_HEIGHT();

        buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
            Component.translatable("gui.factionfriction.sidebar.info"),
            currentCategory == Category.INFO,
            b -> { currentCategory = Category.INFO; rebuildUI(); });
        sidebarY += SIDEBAR_ROW_HEIGHT();

        // Factions List (config gated)
        if (FFConfig.ENABLE_FACTION_LIST_UI.get()) {
            buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                Component.translatable("gui.factionfriction.sidebar.factions_list"),
                currentCategory == Category.FACTIONS,
                b -> { currentCategory = Category.FACTIONS; rebuildUI(); });
            sidebarY += SIDEBAR_ROW_HEIGHT();
        }

        // Customize Faction (owner only)
        if (ClientFactionData.isOwner()) {
            buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                Component.translatable("gui.factionfriction.sidebar.customize"),
                currentCategory == Category.CUSTOMIZE,
                b -> { currentCategory = Category.CUSTOMIZE; rebuildUI(); });
            sidebarY += SIDEBAR_ROW_HEIGHT();
        }

        buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                Component.translatable("gui.factionfriction.sidebar.tutorial"),
                currentCategory == Category.TUTORIAL,
                b -> { currentCategory = Category.TUTORIAL; rebuildUI(); });
        sidebarY += SIDEBAR_ROW_HEIGHT();

        if (minecraft.player != null && minecraft.player.hasPermissions(3)) {
            buildSidebarRow(sidebarX, sidebarY, sidebarWidth,
                    Component.literal("Admin"),
                    currentCategory == Category.ADMIN,
                    b -> { currentCategory = Category.ADMIN; FFNetwork.sendToServer(new PacketRequestAdminWars()); rebuildUI(); });
        }

        // Build content based on category
        switch (currentCategory) {
            // OVERVIEW cannot reach this switch for faction members after the redirect above, but
            // it still maps to the faction panel; INFO adds no widgets because renderInfo draws
            // all of its content as text.
            case OVERVIEW -> buildFaction(contentX, contentWidth, contentY);
            case FACTION -> buildFaction(contentX, contentWidth, contentY);
            case LAND -> buildLand(contentX, contentWidth, contentY);
            case WAR -> buildWar(contentX, contentWidth, contentY);
            case DIPLOMACY -> buildDiplomacy(contentX, contentWidth, contentY);
            case INFO -> {}
            case FACTIONS -> buildFactionsList(contentX, contentWidth, contentY);
            case CUSTOMIZE -> buildCustomization(contentX, contentWidth, contentY);
            case TUTORIAL -> buildTutorial(contentX, contentWidth);
            case ADMIN -> buildAdmin(contentX, contentWidth, contentY);
        }
    }

    /**
     * Lists at most four pending war requests from ClientAdminWarData. Each request gets a label
     * row, with the reason cut to 28 characters plus "...", followed by Approve and Reject
     * buttons. Every decision is sent with the attacker id and followed by a new list request, so
     * the tab refreshes once refreshAdmin runs. With no entries only a refresh button is shown.
     */
    private void buildAdmin(int x, int width, int startY) {
        int y = startY;
        List<ClientAdminWarData.Entry> entries = ClientAdminWarData.getEntries();
        if (entries.isEmpty()) {
            addRenderableWidget(new ModernButton(x, y, width, s(18), Component.literal("Refresh war requests"), b -> FFNetwork.sendToServer(new PacketRequestAdminWars()), 0xFF333333, 0xFF444444));
            return;
        }

        for (ClientAdminWarData.Entry entry : entries.stream().limit(4).toList()) {
            String reason = entry.reason().length() > 28 ? entry.reason().substring(0, 28) + "..." : entry.reason();
            // The summary row is a button with an empty action, used only as a styled label.
            addRenderableWidget(new ModernButton(x, y, width, s(18), Component.literal(entry.attacker() + " -> " + entry.defender() + " | " + reason), b -> {}, 0xFF333333, 0xFF444444));
            y += s(21);
            // Approve and Reject split the row with s(5) between them; each takes half of what
            // remains, rounded down.
            int half = (width - s(5)) / 2;
            addRenderableWidget(new ModernButton(x, y, half, s(18), Component.literal("Approve"),
                    b -> {
                        FFNetwork.sendToServer(new PacketAdminWarDecision(entry.attackerId(), true));
                        FFNetwork.sendToServer(new PacketRequestAdminWars());
                    }, 0xFF335533, 0xFF446644));
            addRenderableWidget(new ModernButton(x + half + s(5), y, half, s(18), Component.literal("Reject"),
                    b -> {
                        FFNetwork.sendToServer(new PacketAdminWarDecision(entry.attackerId(), false));
                        FFNetwork.sendToServer(new PacketRequestAdminWars());
                    }, 0xFF553333, 0xFF664444));
            y += s(24);
        }
    }

    /**
     * Overload for rows without the pending-items dot.
     */
    private void buildSidebarRow(int x, int y, int width, Component label, boolean selected, Button.OnPress onPress) {
        buildSidebarRow(x, y, width, label, selected, false, onPress);
    }

    private void buildSidebarRow(int x, int y, int width, Component label, boolean selected, boolean showDot, Button.OnPress onPress) {
        addRenderableWidget(new SidebarButton(x, y, width, SIDEBAR_ROW_HEIGHT(), label, selected, showDot, onPress, uiScale));
    }

    /**
     * Edit boxes must be added through track so that render draws their underline; the box is also
     * registered as a widget and returned so the caller can keep a reference to it.
     */
    private EditBox track(EditBox box) {
        activeInputs.add(box);
        addRenderableWidget(box);
        return box;
    }

    // ---------------------------------------------------------------------------------------------
    // Category builders
    // ---------------------------------------------------------------------------------------------

    private void buildNoFaction(int x, int width, int startY) {
        int currentY = startY;

        // Before Create is pressed the panel offers only Create and, when an invite is pending, an
        // accept button that sends PacketAcceptInvite and closes the screen.
        if (!creatingFaction) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.create_faction"),
                    b -> { creatingFaction = true; rebuildUI(); }, 0xFF333333, 0xFF444444));
            currentY += s(24);

            if (ClientFactionData.hasInvite()) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                        Component.translatable("gui.factionfriction.button.accept_invite_from", ClientFactionData.getInviteFactionName()),
                        b -> { FFNetwork.sendToServer(new PacketAcceptInvite()); this.onClose(); }, 0xFF335533, 0xFF446644));
            }
            return;
        }

        // Create faction mode
        String previousName = createNameBox == null ? "" : createNameBox.getValue();
        // Each rebuild recreates the boxes, so the old values are read from the previous instances
        // and written into the new ones. Without this, any rebuild, such as the one after a failed
        // color check, would wipe what the player typed.
        String previousAcronym = createAcronymBox == null ? "" : createAcronymBox.getValue();

        // Row 1: Name
        createNameBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.name"));
        createNameBox.setHint(Component.translatable("gui.factionfriction.hint.faction_name").withStyle(s -> s.withColor(0x888888)));
        createNameBox.setBordered(false); createNameBox.setValue(previousName); track(createNameBox);
        currentY += s(24);

        // Row 2: Acronym
        createAcronymBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.acronym"));
        createAcronymBox.setHint(Component.translatable("gui.factionfriction.hint.acronym_optional").withStyle(s -> s.withColor(0x888888)));
        createAcronymBox.setMaxLength(5); createAcronymBox.setBordered(false); createAcronymBox.setValue(previousAcronym); track(createAcronymBox);
        currentY += s(24);

        // Row 3: Hex color input
        String previousHex = createColorHexBox != null ? createColorHexBox.getValue() : "FF9900";
        // The hex box defaults to FF9900 the first time and is s(24) narrower than the row so
        // renderColorPreview can draw a swatch beside it; its max length of 7 leaves room for a
        // leading '#'.
        createColorHexBox = new EditBox(font, x, currentY, width - s(24), s(18), Component.translatable("gui.factionfriction.label.color"));
        createColorHexBox.setHint(Component.translatable("gui.factionfriction.hint.hex_color").withStyle(s -> s.withColor(0x888888)));
        createColorHexBox.setMaxLength(7); createColorHexBox.setBordered(false); createColorHexBox.setValue(previousHex); track(createColorHexBox);
        currentY += s(22);

        // Color preset swatches row (8 buttons, small)
        int swatchGap = 4;
        // Eight equal swatches with 4-pixel gaps fill the row. Example: a width of 300 gives (300
        // - 4 * 7) / 8 = 34 pixels each, and the leftover pixels stay at the right.
        int swatchW = (width - swatchGap * (CREATE_COLORS.length - 1)) / CREATE_COLORS.length;
        for (int i = 0; i < CREATE_COLORS.length; i++) {
            int color = CREATE_COLORS[i];
            int sx = x + i * (swatchW + swatchGap);
            // Swatches carry no text and use the preset, made opaque, for both colors. Pressing
            // one writes the preset's hex into the box and clears any color error.
            addRenderableWidget(new ModernButton(sx, currentY, swatchW, s(16), Component.literal(""),
                    b -> { createColorHexBox.setValue(toHex(color)); createColorError = ""; },
                    0xFF000000 | color, 0xFF000000 | color));
        }
        currentY += s(24);

        // The toggle relabels only itself instead of rebuilding, so the typed fields stay
        // untouched; createGovernment holds the choice across rebuilds.
        addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Government: " + createGovernment.label() + " (permanent)"),
                b -> {
                    createGovernment = createGovernment == FactionGovernment.HIERARCHICAL
                            ? FactionGovernment.DICTATORSHIP
                            : FactionGovernment.HIERARCHICAL;
                    b.setMessage(Component.literal("Government: " + createGovernment.label() + " (permanent)"));
                }, 0xFF2E6B2E, 0xFF444444));
        currentY += s(24);

        // The name is sent as typed, while the acronym is trimmed and upper-cased. An invalid
        // color sets the error and rebuilds so it shows, and an empty name makes the button do
        // nothing. On success PacketCreateFaction is sent and the screen closes.
        addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.create"), b -> {
            String name = createNameBox.getValue();
            String acronym = createAcronymBox.getValue().trim().toUpperCase();
            int color = parseHexColor(createColorHexBox.getValue());
            if (color == -1) {
                createColorError = "Enter a valid hex color (e.g. FF9900).";
                rebuildUI();
                return;
            }
            if (!name.isEmpty()) {
                FFNetwork.sendToServer(new PacketCreateFaction(name, acronym, color, createGovernment));
                this.onClose();
            }
        }, 0xFF333333, 0xFF444444));
        currentY += s(24);

        addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.cancel"),
                b -> { creatingFaction = false; rebuildUI(); }, 0xFF553333, 0xFF664444));
    }

    private void buildFaction(int x, int width, int startY) {
        int currentY = startY;
        FactionTier tier = ClientFactionData.getFactionTier();

        // If a leadership-gated sub-mode was left open after leadership changed, fall back.
        if ((factionMode == FactionMode.INVITE || factionMode == FactionMode.MEMBERS) && !ClientFactionData.isLeadership()) {
            factionMode = FactionMode.MENU;
        }
        if (factionMode == FactionMode.DISBAND_CONFIRM && !ClientFactionData.isOwner()) {
            factionMode = FactionMode.MENU;
        }

        // Each sub-mode replaces the menu entirely; every dialog has a Cancel or Send path that
        // returns to MENU and rebuilds.
        switch (factionMode) {
            case INVITE -> {
                inviteNameBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.name"));
                inviteNameBox.setHint(Component.translatable("gui.factionfriction.hint.player_name").withStyle(s -> s.withColor(0x888888)));
                inviteNameBox.setBordered(false); track(inviteNameBox);
                currentY += s(24);

                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.send_invite"), b -> {
                            // Send Invite passes the raw box text and returns to the menu without
                            // waiting for a reply.
                            FFNetwork.sendToServer(new PacketInvitePlayer(inviteNameBox.getValue()));
                            factionMode = FactionMode.MENU; rebuildUI();
                        }, 0xFF333333, 0xFF444444));
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.cancel"), b -> { factionMode = FactionMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            }
            case MEMBERS -> buildMemberManagement(x, width, currentY);
            case ANNOUNCE -> {
                // ANNOUNCE is not covered by the guard above, so leadership is checked again here;
                // losing it while the dialog is open sends the player back to the menu.
                if (!ClientFactionData.isLeadership()) {
                    factionMode = FactionMode.MENU;
                    rebuildUI();
                    return;
                }
                announceMsgBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.msg"));
                announceMsgBox.setHint(Component.translatable("gui.factionfriction.hint.announcement").withStyle(s -> s.withColor(0x888888)));
                announceMsgBox.setBordered(false); announceMsgBox.setMaxLength(256); track(announceMsgBox);
                currentY += s(24);

                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.send_announcement"), b -> {
                            FFNetwork.sendToServer(new PacketAnnounce(announceMsgBox.getValue(), easAnnouncement));
                            factionMode = FactionMode.MENU; rebuildUI();
                        }, 0xFF333333, 0xFF444444));
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                        Component.translatable(easAnnouncement ? "gui.factionfriction.announce.eas_on" : "gui.factionfriction.announce.eas_off"), b -> {
                            easAnnouncement = !easAnnouncement;
                            b.setMessage(Component.translatable(easAnnouncement ? "gui.factionfriction.announce.eas_on" : "gui.factionfriction.announce.eas_off"));
                        }, 0xFF333333, 0xFF444444));
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.cancel"), b -> { factionMode = FactionMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            }
            // CAPITAL switches straight to CapitalMapScreen during the build, so no widgets are
            // added for it.
            case CAPITAL -> {
                minecraft.setScreen(new CapitalMapScreen());
            }
            case DISBAND_CONFIRM -> {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.confirm_disband"),
                        b -> { FFNetwork.sendToServer(new PacketDisbandFaction()); this.onClose(); }, 0xFF553333, 0xFF664444));
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                         Component.translatable("gui.factionfriction.button.cancel"),
                        b -> { factionMode = FactionMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            }
            default -> {
                // MENU
                if (ClientFactionData.isLeadership()) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.invite_player"),
                            b -> { factionMode = FactionMode.INVITE; rebuildUI(); }, 0xFF333333, 0xFF444444));
                    currentY += s(23);
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.manage_members"),
                            b -> { FFNetwork.sendToServer(new PacketRequestMembers(1)); factionMode = FactionMode.MEMBERS; rebuildUI(); }, 0xFF333333, 0xFF444444));
                    currentY += s(23);
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.send_announcement"),
                        b -> {
                            easAnnouncement = false;
                            factionMode = FactionMode.ANNOUNCE;
                            rebuildUI();
                        }, 0xFF333333, 0xFF444444));
                    currentY += s(23);
                }

                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                        Component.translatable("gui.factionfriction.button.faction_chat"), b -> {
                            minecraft.setScreen(new ChatScreen("/fc "));
                        }, 0xFF333333, 0xFF444444));
                currentY += s(23);

                // Designate capital (not available in Team tier)
                if (tier != FactionTier.TEAM && ClientFactionData.isOwner()) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.designate_capital"),
                            b -> minecraft.setScreen(new CapitalMapScreen()), 0xFF553355, 0xFF664466));
                    currentY += s(23);
                }

                // Tier up and disband (owner only)
                if (ClientFactionData.isOwner()) {
                    // The tier-up label names the next tier: colony from TEAM and country from any
                    // other tier.
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.tier_up", tier == FactionTier.TEAM ? Component.translatable("gui.factionfriction.tier.colony") : Component.translatable("gui.factionfriction.tier.country")),
                            b -> FFNetwork.sendToServer(new PacketTierUp()), 0xFF335533, 0xFF446644));
                    currentY += s(23);
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                            Component.translatable("gui.factionfriction.button.disband_faction"),
                        b -> { factionMode = FactionMode.DISBAND_CONFIRM; rebuildUI(); }, 0xFF553333, 0xFF664444));
                        currentY += s(23);
                }

                // Leave faction
                addRenderableWidget(new ModernButton(x, currentY, width, s(18),
                        Component.translatable("gui.factionfriction.button.leave_faction"), b -> {
                            // Players with CREATOR or LEADER rank are sent to the disband
                            // confirmation instead of leaving; every other rank sends
                            // PacketLeaveFaction and closes the screen.
                            FactionRank rank = ClientFactionData.getMyRank();
                            if (rank == FactionRank.CREATOR || rank == FactionRank.LEADER) {
                                factionMode = FactionMode.DISBAND_CONFIRM;
                                rebuildUI();
                            } else {
                                FFNetwork.sendToServer(new PacketLeaveFaction());
                                this.onClose();
                            }
                        }, 0xFF553333, 0xFF664444));
            }
        }
    }

    private void buildMemberManagement(int x, int width, int startY) {
        // team means a TEAM-tier faction that is not a dictatorship. Such factions get only a Kick
        // button per member, while all others get Promote, Demote and Kick.
        boolean team = ClientFactionData.getFactionTier() == FactionTier.TEAM && ClientFactionData.getGovernment() != FactionGovernment.DICTATORSHIP;

        memberEntries.clear();
        // Each member string is expected as uuid:name:rank. Entries that don't split into exactly
        // three parts, or whose first part isn't a valid UUID, are dropped, so a name containing
        // ':' would make its entry disappear from the list.
        for (String data : ClientFactionData.getMemberList()) {
            String[] parts = data.split(":");
            if (parts.length == 3) {
                try { memberEntries.add(new MemberEntry(UUID.fromString(parts[0]), parts[1], parts[2])); }
                catch (IllegalArgumentException ignored) {}
            }
        }
            // Search matches the name or the rank case-insensitively, so typing "leader" lists
            // every leader; an empty search keeps every member.
            filteredMembers = memberEntries.stream().filter(m -> m.name().toLowerCase().contains(memberSearchText.toLowerCase()) || m.rank().toLowerCase().contains(memberSearchText.toLowerCase())).toList();
        // The page count is at least one, so an empty list still has page 0. Example: 12 matches
        // at 5 per page give ceil(2.4) = 3 pages, and a stored page of 7 is clamped to 2.
        int maxPages = Math.max(1, (int) Math.ceil(filteredMembers.size() / (double) MEMBERS_PER_PAGE));
        memberPage = Math.max(0, Math.min(memberPage, maxPages - 1));

        memberSearchBox = new EditBox(font, x, startY, width - s(90), s(16), Component.translatable("gui.factionfriction.label.search"));
        memberSearchBox.setHint(Component.translatable("gui.factionfriction.hint.search_members").withStyle(s -> s.withColor(0x666666)));
        memberSearchBox.setBordered(false); memberSearchBox.setValue(memberSearchText);
        // Every keystroke stores the text, returns to the first page and rebuilds the whole
        // screen.
        memberSearchBox.setResponder(s -> { memberSearchText = s; memberPage = 0; rebuildUI(); });
        track(memberSearchBox);

        addRenderableWidget(new ModernButton(x + width - s(80), startY, s(80), s(16), Component.translatable("gui.factionfriction.button.close_list"),
                b -> { factionMode = FactionMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));

        int listTop = startY + s(24);
        int start = memberPage * MEMBERS_PER_PAGE;
        int end = Math.min(start + MEMBERS_PER_PAGE, filteredMembers.size());

        int btnW = s(70);
        int rowY = listTop;
        for (int i = start; i < end; i++) {
            MemberEntry m = filteredMembers.get(i);
            // CREATOR rows get no buttons but still take up a row, so later buttons stay aligned
            // with the labels renderMemberText draws.
            if (m.rank().equals("CREATOR")) { rowY += LIST_ROW_HEIGHT(); continue; }

            if (team) {
                int btnX = x + width - btnW;
                // Action codes sent with PacketManageMember, as wired on these buttons: 0 for
                // Promote, 1 for Demote, 2 for Kick.
                addRenderableWidget(new ModernButton(btnX, rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.kick"), b -> FFNetwork.sendToServer(new PacketManageMember(m.uuid(), 2)), 0xFF553333, 0xFF664444));
            } else {
                // The three buttons are right-aligned with s(5) gaps; renderMemberText reserves
                // matching width on the row when it shortens names.
                int btnX = x + width - (btnW * 3) - s(10);
                addRenderableWidget(new ModernButton(btnX, rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.promote"), b -> FFNetwork.sendToServer(new PacketManageMember(m.uuid(), 0)), 0xFF335533, 0xFF446644));
                addRenderableWidget(new ModernButton(btnX + btnW + s(5), rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.demote"), b -> FFNetwork.sendToServer(new PacketManageMember(m.uuid(), 1)), 0xFF555533, 0xFF666644));
                addRenderableWidget(new ModernButton(btnX + (btnW + s(5)) * 2, rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.kick"), b -> FFNetwork.sendToServer(new PacketManageMember(m.uuid(), 2)), 0xFF553333, 0xFF664444));
            }
            rowY += LIST_ROW_HEIGHT();
        }

        // The pager sits s(8) below the last row actually drawn, so a short final page pulls it
        // up; Prev and Next appear only when there is more than one page.
        int pagerY = listTop + ((end - start) * LIST_ROW_HEIGHT()) + s(8);
        if (maxPages > 1) {
            addRenderableWidget(new ModernButton(x, pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.prev"), b -> { if (memberPage > 0) { memberPage--; rebuildUI(); } }, 0xFF333333, 0xFF444444));
            addRenderableWidget(new ModernButton(x + width - s(80), pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.next"), b -> { if (memberPage < maxPages - 1) { memberPage++; rebuildUI(); } }, 0xFF333333, 0xFF444444));
        }
    }

    private void buildLand(int x, int width, int startY) {
        int currentY = startY;
        FactionTier tier = ClientFactionData.getFactionTier();

        if (landMode == LandMode.PLOT_ASSIGN) {
            buildPlotAssign(x, width, currentY);
            return;
        }

        // Claim and Unclaim send no coordinates and are shown only to ranks passing canManageLand.
        if (ClientFactionData.canManageLand()) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.claim_chunk"), b -> FFNetwork.sendToServer(new PacketClaimChunk()), 0xFF333333, 0xFF444444));
            currentY += s(23);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.unclaim_chunk"), b -> FFNetwork.sendToServer(new PacketUnclaimChunk()), 0xFF553333, 0xFF664444));
            currentY += s(23);
        }

        addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.view_chunk_map"), b -> minecraft.setScreen(new ChunkMapScreen()), 0xFF333333, 0xFF444444));
        currentY += s(23);

        // Ship management appears only when SableShipCompat reports itself available; the ship
        // screen receives this screen as a constructor argument.
        if (SableShipCompat.isAvailable()) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.manage_ships"), b -> minecraft.setScreen(new ShipManagementScreen(MainFactionScreen.this)), 0xFF333333, 0xFF444444));
            currentY += s(23);
        }

        // Plot tools are hidden for TEAM tier. Give Chunk to Member requests the member list and
        // switches to PLOT_ASSIGN, which refreshMembers rebuilds once the list arrives.
        if (tier != FactionTier.TEAM) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Plot Management"), b -> minecraft.setScreen(new PlotManagementScreen(MainFactionScreen.this)), 0xFF333333, 0xFF444444));
            currentY += s(23);
            if (ClientFactionData.canManageLand()) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Give Chunk to Member"), b -> { FFNetwork.sendToServer(new PacketRequestMembers(1)); landMode = LandMode.PLOT_ASSIGN; rebuildUI(); }, 0xFF333333, 0xFF444444));
                currentY += s(23);
            }
        }

        // Border generation needs the config switch, a tier other than TEAM, and land rights.
        if (FFConfig.AUTO_BORDER_ENABLED.get() && tier != FactionTier.TEAM && ClientFactionData.canManageLand()) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.generate_borders"), b -> FFNetwork.sendToServer(new PacketAutoBorder()), 0xFF333333, 0xFF444444));
        }
    }

    /**
     * Mirrors buildMemberManagement's parsing, filtering and paging. Each row is a single button
     * labelled with the member's name and rank that sends PacketAssignPlot for that member and
     * returns to the land menu.
     */
    private void buildPlotAssign(int x, int width, int startY) {
        plotEntries.clear();
        for (String data : ClientFactionData.getMemberList()) {
            String[] parts = data.split(":");
            if (parts.length == 3) {
                try { plotEntries.add(new MemberEntry(UUID.fromString(parts[0]), parts[1], parts[2])); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        filteredPlotEntries = plotEntries.stream().filter(m -> m.name().toLowerCase().contains(plotSearchText.toLowerCase())).toList();
        int maxPages = Math.max(1, (int) Math.ceil(filteredPlotEntries.size() / (double) MEMBERS_PER_PAGE));
        plotPage = Math.max(0, Math.min(plotPage, maxPages - 1));

        plotSearchBox = new EditBox(font, x, startY, width - s(90), s(16), Component.translatable("gui.factionfriction.label.search"));
        plotSearchBox.setHint(Component.translatable("gui.factionfriction.hint.search_members").withStyle(s -> s.withColor(0x666666)));
        plotSearchBox.setBordered(false); plotSearchBox.setValue(plotSearchText);
        plotSearchBox.setResponder(s -> { plotSearchText = s; plotPage = 0; rebuildUI(); });
        track(plotSearchBox);

        addRenderableWidget(new ModernButton(x + width - s(80), startY, s(80), s(16), Component.translatable("gui.factionfriction.button.close_list"),
                b -> { landMode = LandMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));

        int listTop = startY + s(24);
        int start = plotPage * MEMBERS_PER_PAGE;
        int end = Math.min(start + MEMBERS_PER_PAGE, filteredPlotEntries.size());

        int rowY = listTop;
        for (int i = start; i < end; i++) {
            MemberEntry m = filteredPlotEntries.get(i);
            addRenderableWidget(new ModernButton(x, rowY, width, s(18), Component.translatable("gui.factionfriction.button.give_chunk_to", m.name(), m.rank()), b -> { FFNetwork.sendToServer(new PacketAssignPlot(m.uuid())); landMode = LandMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            rowY += LIST_ROW_HEIGHT();
        }

        int pagerY = listTop + ((end - start) * LIST_ROW_HEIGHT()) + s(8);
        if (maxPages > 1) {
            addRenderableWidget(new ModernButton(x, pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.prev"), b -> { if (plotPage > 0) { plotPage--; rebuildUI(); } }, 0xFF333333, 0xFF444444));
            addRenderableWidget(new ModernButton(x + width - s(80), pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.next"), b -> { if (plotPage < maxPages - 1) { plotPage++; rebuildUI(); } }, 0xFF333333, 0xFF444444));
        }
    }

    /**
     * Rebuilds the suggestion list from ClientFactionListData for the text in activeSuggestionBox.
     * The player's own faction is skipped by case-insensitive name, an empty query matches
     * everything, and otherwise the query may occur in the name or the slug. Results are ordered
     * by claimCount descending, ties broken by name, and cut to six. Example: query "or" over
     * North (40 claims), Order (40) and Fjord (12) yields North, Order, Fjord.
     */
    private void updateWarSuggestions() {
        if (activeSuggestionBox == null) {
            warSuggestions = new ArrayList<>();
            return;
        }
        String query = activeSuggestionBox.getValue().trim().toLowerCase();
        String ownFaction = ClientFactionData.hasFaction() ? ClientFactionData.getFactionName().toLowerCase() : null;

        List<FactionListEntry> matches = new ArrayList<>();
        for (FactionListEntry entry : ClientFactionListData.getEntries()) {
            if (ownFaction != null && entry.name.toLowerCase().equals(ownFaction)) continue;
            boolean matchesQuery = query.isEmpty()
                    || entry.name.toLowerCase().contains(query)
                    || entry.slug.toLowerCase().contains(query);
            if (matchesQuery) {
                matches.add(entry);
            }
        }

        matches.sort(Comparator.comparingInt((FactionListEntry e) -> e.claimCount).reversed()
                .thenComparing(e -> e.name.toLowerCase()));
        int maxResults = 6;
        // subList is copied so warSuggestions doesn't keep a view onto the larger matches list.
        warSuggestions = matches.size() > maxResults ? new ArrayList<>(matches.subList(0, maxResults)) : matches;
    }

    /**
     * The dropdown shows only while its box has focus and no pick has just been made.
     */
    private boolean warSuggestionsVisible() {
        return activeSuggestionBox != null && activeSuggestionBox.isFocused() && !warSuggestionsSuppressed;
    }

    /**
     * Suggestions are recomputed on every frame, so faction list data arriving while the box is
     * focused appears without a rebuild. Rows are s(16) tall and start one pixel below the box,
     * with the slug drawn in the faction's color and the name after it in light grey.
     */
    private void renderWarSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (!warSuggestionsVisible()) return;
        updateWarSuggestions();
        if (warSuggestions.isEmpty()) return;

        int rowHeight = s(16);
        int dropdownX = activeSuggestionBox.getX();
        int dropdownY = activeSuggestionBox.getY() + activeSuggestionBox.getHeight() + 1;
        int dropdownW = activeSuggestionBox.getWidth();
        int dropdownH = rowHeight * warSuggestions.size();

        g.fill(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, 0xFF1A1A1A);
        UIHelper.drawBorder(g, dropdownX, dropdownY, dropdownW, dropdownH, 0xFF303030);

        for (int i = 0; i < warSuggestions.size(); i++) {
            FactionListEntry entry = warSuggestions.get(i);
            int rowY = dropdownY + i * rowHeight;
            boolean hovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownW
                    && mouseY >= rowY && mouseY < rowY + rowHeight;
            if (hovered) {
                g.fill(dropdownX, rowY, dropdownX + dropdownW, rowY + rowHeight, 0xFF2A2A2A);
            }

            // The faction color is forced to full alpha before drawing.
            int textColor = 0xFF000000 | (entry.color & 0xFFFFFF);
            String tagPart = "[" + entry.slug + "] ";
            g.drawString(font, Component.literal(tagPart), dropdownX + s(4), rowY + s(4), textColor, false);
            int nameX = dropdownX + s(4) + font.width(tagPart);
            g.drawString(font, Component.literal(entry.name), nameX, rowY + s(4), 0xFFEDEDED, false);
        }
    }

    /**
     * Uses the same geometry as renderWarSuggestions and the list it last computed, so the row
     * under the cursor is the row that was drawn. Example: a click two and a half rows below
     * dropdownY gives index 2, the third suggestion. Returns null when the dropdown isn't visible
     * or the click lies outside it.
     */
    private String warSuggestionClicked(double mouseX, double mouseY) {
        if (!warSuggestionsVisible()) return null;
        int rowHeight = s(16);
        int dropdownX = activeSuggestionBox.getX();
        int dropdownY = activeSuggestionBox.getY() + activeSuggestionBox.getHeight() + 1;
        int dropdownW = activeSuggestionBox.getWidth();
        int dropdownH = rowHeight * warSuggestions.size();
        if (mouseX < dropdownX || mouseX >= dropdownX + dropdownW || mouseY < dropdownY || mouseY >= dropdownY + dropdownH) {
            return null;
        }
        int index = (int) ((mouseY - dropdownY) / rowHeight);
        if (index < 0 || index >= warSuggestions.size()) return null;
        return warSuggestions.get(index).name;
    }

    private void buildWar(int x, int width, int startY) {
        // War access is checked again here; on failure the category switches to FACTION and a
        // fresh rebuild replaces this one.
        if (!ClientFactionData.canAccessWarMenu()) {
            currentCategory = Category.FACTION;
            rebuildUI();
            return;
        }

        // War widgets start s(58) lower than other panels, leaving room for the status box that
        // renderWarStatus draws at the top of the content area.
        int currentY = startY + s(58);
        boolean team = ClientFactionData.getFactionTier() == FactionTier.TEAM;
        // authority covers COMMANDER and above and gates conflict and operation actions;
        // leadership excludes COMMANDER and gates rallies, alliances, peace and surrender.
        boolean authority = ClientFactionData.getMyRank() == FactionRank.COMMANDER || ClientFactionData.getMyRank() == FactionRank.CO_LEADER
                || ClientFactionData.getMyRank() == FactionRank.LEADER || ClientFactionData.getMyRank() == FactionRank.CREATOR;
        boolean leadership = ClientFactionData.getMyRank() == FactionRank.CO_LEADER
                || ClientFactionData.getMyRank() == FactionRank.LEADER || ClientFactionData.getMyRank() == FactionRank.CREATOR;
        String conflict = ClientFactionData.getConflictType();
        // Conflict and operation state arrive as strings, where "NONE" means nothing is active.
        boolean hasOperation = !ClientFactionData.getOperationState().equals("NONE");

        if (warMode == WarMode.JUSTIFICATION) {
            // Justifying needs a tier other than TEAM, authority and no current conflict;
            // otherwise the mode falls back to the menu.
            if (team || !authority || !conflict.equals("NONE")) {
                warMode = WarMode.MENU; rebuildUI(); return;
            }
            // The faction list is requested on every build of this dialog so the suggestion
            // dropdown has current entries; the alliance, operations, raid and compose views do
            // the same.
            FFNetwork.sendToServer(new PacketRequestFactionList());
            enemyBox = createFactionSearchBox(x, currentY, width, enemyBox, "Faction to justify against");
            currentY += s(24);
            // With admin approval on, the player writes a free-text reason for review; otherwise a
            // button cycles through the configured reasons and the selected one is sent with the
            // target.
            if (FFConfig.ADMIN_APPROVED_JUSTIFICATIONS.get()) {
                warReasonBox = new EditBox(font, x, currentY, width, s(18), Component.literal("War reason"));
                warReasonBox.setHint(Component.literal("Explain the conflict for an admin").withStyle(style -> style.withColor(0x888888)));
                warReasonBox.setBordered(false); warReasonBox.setMaxLength(256); track(warReasonBox);
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Submit Justification for Admin Review"),
                        b -> FFNetwork.sendToServer(new PacketJustifyWar(enemyBox.getValue(), warReasonBox.getValue())), 0xFF553355, 0xFF775577));
            } else {
                List<? extends String> reasons = FFConfig.WAR_JUSTIFICATION_REASONS.get();
                warReasonIndex = reasons.isEmpty() ? 0 : Math.floorMod(warReasonIndex, reasons.size());
                String reason = reasons.isEmpty() ? "No reasons configured" : reasons.get(warReasonIndex);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Reason: " + reason),
                        b -> { if (!reasons.isEmpty()) warReasonIndex = (warReasonIndex + 1) % reasons.size(); rebuildUI(); }, 0xFF333333, 0xFF444444));
                currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Begin War Justification"),
                        b -> { if (!reasons.isEmpty()) FFNetwork.sendToServer(new PacketJustifyWar(enemyBox.getValue(), reasons.get(warReasonIndex))); }, 0xFF553355, 0xFF775577));
            }
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.back"),
                    b -> { warMode = WarMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        if (warMode == WarMode.RALLY) {
            if (!leadership) { warMode = WarMode.MENU; rebuildUI(); return; }
            // Three coordinate boxes share the width with two s(5) gaps. The rally values,
            // including the duration and reason, are sent as the raw box strings.
            int smallW = (width - s(10)) / 3;
            rallyXBox = new EditBox(font, x, currentY, smallW, s(18), Component.translatable("gui.factionfriction.label.x")); rallyXBox.setHint(Component.translatable("gui.factionfriction.label.x").withStyle(s -> s.withColor(0x888888))); rallyXBox.setBordered(false); track(rallyXBox);
            rallyYBox = new EditBox(font, x + smallW + s(5), currentY, smallW, s(18), Component.translatable("gui.factionfriction.label.y")); rallyYBox.setHint(Component.translatable("gui.factionfriction.label.y").withStyle(s -> s.withColor(0x888888))); rallyYBox.setBordered(false); track(rallyYBox);
            rallyZBox = new EditBox(font, x + (smallW + s(5)) * 2, currentY, smallW, s(18), Component.translatable("gui.factionfriction.label.z")); rallyZBox.setHint(Component.translatable("gui.factionfriction.label.z").withStyle(s -> s.withColor(0x888888))); rallyZBox.setBordered(false); track(rallyZBox);
            currentY += s(24);
            rallyDurationBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.mins")); rallyDurationBox.setHint(Component.translatable("gui.factionfriction.label.duration_minutes").withStyle(s -> s.withColor(0x888888))); rallyDurationBox.setBordered(false); track(rallyDurationBox);
            currentY += s(24);
            rallyReasonBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.reason")); rallyReasonBox.setHint(Component.translatable("gui.factionfriction.hint.reason_optional").withStyle(s -> s.withColor(0x888888))); rallyReasonBox.setBordered(false); track(rallyReasonBox);
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.call_rally"),
                    b -> { FFNetwork.sendToServer(new PacketSetRally(rallyXBox.getValue(), rallyYBox.getValue(), rallyZBox.getValue(), rallyDurationBox.getValue(), rallyReasonBox.getValue())); warMode = WarMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.cancel"), b -> { warMode = WarMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        if (warMode == WarMode.ALLIANCE) {
            if (!leadership) { warMode = WarMode.MENU; rebuildUI(); return; }
            FFNetwork.sendToServer(new PacketRequestFactionList());
            allianceTargetBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.tab.faction"));
            allianceTargetBox.setHint(Component.translatable("gui.factionfriction.hint.faction_name").withStyle(s -> s.withColor(0x888888))); allianceTargetBox.setBordered(false);
            // The alliance box has its own responder but uses the same suggestion mechanism as
            // createFactionSearchBox.
            allianceTargetBox.setResponder(s -> { warSuggestionsSuppressed = false; updateWarSuggestions(); });
            track(allianceTargetBox);
            activeSuggestionBox = allianceTargetBox;
            updateWarSuggestions();
            currentY += s(22);
            // PacketManageAlliance action 0 proposes and 1 breaks, as wired on these two buttons.
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.propose_alliance"), b -> FFNetwork.sendToServer(new PacketManageAlliance(allianceTargetBox.getValue(), 0)), 0xFF335533, 0xFF446644));
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.break_alliance"), b -> FFNetwork.sendToServer(new PacketManageAlliance(allianceTargetBox.getValue(), 1)), 0xFF553333, 0xFF664444));
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.back"), b -> { warMode = WarMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        if (warMode == WarMode.OPERATIONS) {
            // Operations exist only in a full war and are never available to Teams.
            if (team || !conflict.equals("WAR")) { warMode = WarMode.MENU; rebuildUI(); return; }

            // Planning a new operation is offered only with authority and no operation in
            // progress; launching a saved draft also needs ClientFactionData to report one.
            if (!hasOperation && authority) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Plan a New Operation"), b -> minecraft.setScreen(new OperationMapScreen()), 0xFF805500, 0xFFAA6600)); currentY += s(24);
                if (ClientFactionData.hasOperationDraft()) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Launch Saved Operation Draft"), b -> FFNetwork.sendToServer(new PacketLaunchDraft()), 0xFF333333, 0xFF444444)); currentY += s(24);
                }
            }
            // Aborting applies only to this faction's own operation while it is PREPARING.
            // Surrendering applies in the ACTIVE state to either side, with the label naming a
            // defense when the operation is incoming.
            if (hasOperation && authority && ClientFactionData.getOperationState().equals("PREPARING") && !ClientFactionData.isIncomingOperation()) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Abort Operation Preparation (60s)"),
                        b -> FFNetwork.sendToServer(new PacketOperationAction(PacketOperationAction.Action.ABORT)), 0xFF553333, 0xFF664444)); currentY += s(24);
            }
            if (hasOperation && authority && ClientFactionData.getOperationState().equals("ACTIVE")) {
                String label = ClientFactionData.isIncomingOperation() ? "Surrender This Defense" : "Surrender This Operation";
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal(label),
                        b -> FFNetwork.sendToServer(new PacketOperationAction(PacketOperationAction.Action.SURRENDER)), 0xFF553333, 0xFF664444)); currentY += s(24);
            }
            FFNetwork.sendToServer(new PacketRequestFactionList());
            // The hint depends on role: a faction running its own operation uses the box to name a
            // requester, and every other case uses it to name the operation to join.
            supportFactionBox = createFactionSearchBox(x, currentY, width, supportFactionBox,
                    hasOperation && !ClientFactionData.isIncomingOperation() ? "Faction requesting to join" : "Faction running an operation");
            currentY += s(24);
            // Without an operation the player can ask to join another faction's. With its own
            // operation in PREPARING and authority, the player approves or rejects the faction
            // named in the box.
            if (!hasOperation) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Request to Join Their Operation"),
                        b -> FFNetwork.sendToServer(new PacketOperationSupport(PacketOperationSupport.Action.REQUEST, supportFactionBox.getValue())), 0xFF333333, 0xFF444444));
                currentY += s(24);
            } else if (authority && !ClientFactionData.isIncomingOperation() && ClientFactionData.getOperationState().equals("PREPARING")) {
                int half = (width - s(5)) / 2;
                addRenderableWidget(new ModernButton(x, currentY, half, s(18), Component.literal("Approve Support Request"),
                        b -> FFNetwork.sendToServer(new PacketOperationSupport(PacketOperationSupport.Action.APPROVE, supportFactionBox.getValue())), 0xFF335533, 0xFF446644));
                addRenderableWidget(new ModernButton(x + half + s(5), currentY, half, s(18), Component.literal("Reject Support Request"),
                        b -> FFNetwork.sendToServer(new PacketOperationSupport(PacketOperationSupport.Action.REJECT, supportFactionBox.getValue())), 0xFF553333, 0xFF664444));
                currentY += s(24);
            }
            // An extra s(24) gap separates the Back button from the actions above it.
            currentY += s(24);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.back"), b -> { warMode = WarMode.MENU; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        // Teams raid directly. Larger tiers go through justification and then war.
        if (team) {
            // Teams with authority and no conflict pick a target and declare a raid; during a RAID
            // without an operation they choose a border chunk on OperationMapScreen.
            if (conflict.equals("NONE") && authority) {
                FFNetwork.sendToServer(new PacketRequestFactionList());
                enemyBox = createFactionSearchBox(x, currentY, width, enemyBox, "Faction to raid"); currentY += s(24);
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Declare Raid Conflict"), b -> FFNetwork.sendToServer(new PacketStartRaid(enemyBox.getValue())), 0xFF553333, 0xFF775555));
                currentY += s(24);
            } else if (conflict.equals("RAID") && !hasOperation && authority) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Choose One Border Chunk to Raid"), b -> minecraft.setScreen(new OperationMapScreen()), 0xFF805500, 0xFFAA6600));
                currentY += s(24);
            }
        } else {
            if (authority) {
                if (conflict.equals("NONE")) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Justify a War"), b -> { warMode = WarMode.JUSTIFICATION; rebuildUI(); }, 0xFF553355, 0xFF775577));
                    currentY += s(24);
                } else if (conflict.equals("JUSTIFICATION") && !ClientFactionData.isAwaitingAdminApproval() && System.currentTimeMillis() >= ClientFactionData.getJustificationReadyTime()) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Start War Against " + ClientFactionData.getConflictEnemy()),
                            b -> FFNetwork.sendToServer(new PacketStartRaid(ClientFactionData.getConflictEnemy())), 0xFF553333, 0xFF775555));
                    currentY += s(24);
                } else if (conflict.equals("WAR")) {
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal(hasOperation ? "View Ongoing Operation" : "Operations"), b -> { warMode = WarMode.OPERATIONS; rebuildUI(); }, 0xFF805500, 0xFFAA6600));
                    currentY += s(24);
                }
            }
        }

        // Raid abort and surrender sit outside the team branch, so any tier in a RAID conflict
        // with an operation and authority sees them.
        if (conflict.equals("RAID") && hasOperation && authority) {
            if (ClientFactionData.getOperationState().equals("PREPARING") && !ClientFactionData.isIncomingOperation()) {
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal("Abort Raid Preparation (60s)"),
                        b -> FFNetwork.sendToServer(new PacketOperationAction(PacketOperationAction.Action.ABORT)), 0xFF553333, 0xFF664444)); currentY += s(24);
            } else if (ClientFactionData.getOperationState().equals("ACTIVE")) {
                String label = ClientFactionData.isIncomingOperation() ? "Surrender This Raid Defense" : "Surrender This Raid";
                addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal(label),
                        b -> FFNetwork.sendToServer(new PacketOperationAction(PacketOperationAction.Action.SURRENDER)), 0xFF553333, 0xFF664444)); currentY += s(24);
            }
        }

        if (leadership) {
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.call_rally_point"), b -> { warMode = WarMode.RALLY; rebuildUI(); }, 0xFF333333, 0xFF444444)); currentY += s(22);
            addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.manage_alliances"), b -> { warMode = WarMode.ALLIANCE; rebuildUI(); }, 0xFF335588, 0xFF446699)); currentY += s(22);
            // Peace and surrender are offered only while no operation is running, with labels
            // worded for either a raid or a war.
            if (conflict.equals("WAR") || conflict.equals("RAID")) {
                if (!hasOperation) {
                    String peaceLabel = conflict.equals("RAID") ? "Request an End to the Raid" : "Propose White Peace";
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal(peaceLabel), b -> FFNetwork.sendToServer(new PacketProposeTreaty()), 0xFF335533, 0xFF446644)); currentY += s(22);
                    String surrenderLabel = conflict.equals("RAID") ? "Surrender Raid Conflict" : "Surrender War";
                    addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.literal(surrenderLabel), b -> FFNetwork.sendToServer(new PacketSurrender()), 0xFF553333, 0xFF664444));
                }
            }
        }
    }

    /**
     * Builds a faction-name box that keeps the text of the box it replaces, drives the suggestion
     * dropdown and becomes activeSuggestionBox. Callers pass their previous field and store the
     * result back, which is how a typed target survives the rebuilds triggered by other buttons.
     * Input is capped at 64 characters.
     */
    private EditBox createFactionSearchBox(int x, int y, int width, EditBox previous, String hint) {
        String value = previous == null ? "" : previous.getValue();
        EditBox box = new EditBox(font, x, y, width, s(18), Component.literal(hint));
        box.setHint(Component.literal(hint).withStyle(style -> style.withColor(0x888888)));
        box.setBordered(false);
        box.setMaxLength(64);
        box.setValue(value);
        box.setResponder(text -> { warSuggestionsSuppressed = false; updateWarSuggestions(); });
        track(box);
        activeSuggestionBox = box;
        updateWarSuggestions();
        return box;
    }

    private void buildDiplomacy(int x, int width, int startY) {
        // Losing send rights while composing falls back to the inbox.
        if (diploMode == DiploMode.COMPOSE && !ClientFactionData.canSendDiplomacy()) {
            diploMode = DiploMode.INBOX;
        }

        if (diploMode == DiploMode.COMPOSE) {
            FFNetwork.sendToServer(new PacketRequestFactionList());
            diploTargetBox = new EditBox(font, x, startY, width, s(18), Component.translatable("gui.factionfriction.tab.faction")); diploTargetBox.setHint(Component.translatable("gui.factionfriction.hint.target_faction_name").withStyle(s -> s.withColor(0x888888))); diploTargetBox.setBordered(false);
            diploTargetBox.setResponder(s -> { warSuggestionsSuppressed = false; updateWarSuggestions(); });
            track(diploTargetBox);
            activeSuggestionBox = diploTargetBox;
            updateWarSuggestions();

            diploMsgBox = new EditBox(font, x, startY + s(24), width, s(18), Component.translatable("gui.factionfriction.label.msg")); diploMsgBox.setHint(Component.translatable("gui.factionfriction.hint.message").withStyle(s -> s.withColor(0x888888))); diploMsgBox.setBordered(false); diploMsgBox.setMaxLength(256); track(diploMsgBox);
            // Send passes both raw box values and returns to the inbox without waiting for a
            // reply.
            addRenderableWidget(new ModernButton(x, startY + s(48), width, s(18), Component.translatable("gui.factionfriction.button.send"), b -> { FFNetwork.sendToServer(new PacketDiplomaticMessage(diploTargetBox.getValue(), diploMsgBox.getValue())); diploMode = DiploMode.INBOX; rebuildUI(); }, 0xFF333333, 0xFF444444));
            addRenderableWidget(new ModernButton(x, startY + s(72), width, s(18), Component.translatable("gui.factionfriction.button.back_to_inbox"), b -> { diploMode = DiploMode.INBOX; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        // VIEW_MESSAGE adds only a back button; renderFullMessage draws the stored message.
        if (diploMode == DiploMode.VIEW_MESSAGE) {
            addRenderableWidget(new ModernButton(x, startY, width, s(18), Component.translatable("gui.factionfriction.button.back_to_inbox"), b -> { diploMode = DiploMode.INBOX; rebuildUI(); }, 0xFF333333, 0xFF444444));
            return;
        }

        // INBOX mode
        List<String> requests = ClientFactionData.getDiplomacyRequests();
        // Example: 11 requests at 5 per page give 3 pages; the page index is clamped so a
        // shrinking list never leaves the view on an empty page.
        int maxPages = Math.max(1, (int) Math.ceil(requests.size() / (double) DIPLO_PER_PAGE));
        diploPage = Math.max(0, Math.min(diploPage, maxPages - 1));

        if (ClientFactionData.canSendDiplomacy()) {
            addRenderableWidget(new ModernButton(x + width - s(130), startY, s(130), s(16), Component.translatable("gui.factionfriction.button.send_message"), b -> { diploMode = DiploMode.COMPOSE; rebuildUI(); }, 0xFF333333, 0xFF444444));
        }

        int listTop = startY + s(22);
        int start = diploPage * DIPLO_PER_PAGE;
        int end = Math.min(start + DIPLO_PER_PAGE, requests.size());

        int rowY = listTop;
        int btnW = s(60);
        for (int i = start; i < end; i++) {
            String req = requests.get(i);
            // Requests take the form TYPE:rest and are split only at the first colon, so rest may
            // contain colons. MESSAGE rests are split again at the U+001F character into faction,
            // player and text, with a limit of three so the text keeps any further separators.
            // Missing parts become empty strings.
            String[] parts = req.split(":", 2);
            String type = parts[0];
            String rest = parts.length > 1 ? parts[1] : "";

            if (type.equals("MESSAGE")) {
                String[] msgParts = rest.split("\u001F", 3);
                String fromFaction = msgParts.length > 0 ? msgParts[0] : "";
                String fromPlayer = msgParts.length > 1 ? msgParts[1] : "";
                String text = msgParts.length > 2 ? msgParts[2] : "";
                addRenderableWidget(new ModernButton(x + width - btnW * 2 - s(5), rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.view"), b -> {
                    viewingMessageFaction = fromFaction;
                    viewingMessagePlayer = fromPlayer;
                    viewingMessageText = text;
                    diploMode = DiploMode.VIEW_MESSAGE;
                    rebuildUI();
                }, 0xFF333333, 0xFF444444));
                // Dismiss identifies the message by its sender faction, player and text rather
                // than by an id.
                addRenderableWidget(new ModernButton(x + width - btnW, rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.dismiss"), b -> FFNetwork.sendToServer(new PacketDismissMessage(fromFaction, fromPlayer, text)), 0xFF333333, 0xFF444444));
            } else {
                // Treaty requests require leadership – only show action buttons
                if (ClientFactionData.isLeadership()) {
                    // For treaty rows rest is the other faction's name; accepting or declining
                    // also requests the list again so the inbox refreshes.
                    String facName = rest;
                    addRenderableWidget(new ModernButton(x + width - btnW * 2 - s(5), rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.accept"), b -> {
                        FFNetwork.sendToServer(new PacketRespondDiplomacy(type, facName, true));
                        FFNetwork.sendToServer(new PacketRequestDiplomacy());
                    }, 0xFF335533, 0xFF446644));
                    addRenderableWidget(new ModernButton(x + width - btnW, rowY, btnW, s(18), Component.translatable("gui.factionfriction.button.decline"), b -> {
                        FFNetwork.sendToServer(new PacketRespondDiplomacy(type, facName, false));
                        FFNetwork.sendToServer(new PacketRequestDiplomacy());
                    }, 0xFF553333, 0xFF664444));
                }
                // Non-leadership: show label text only (handled in renderDiplomacyText)
            }
            rowY += LIST_ROW_HEIGHT();
        }

        int pagerY = listTop + ((end - start) * LIST_ROW_HEIGHT()) + s(8);
        if (maxPages > 1) {
            addRenderableWidget(new ModernButton(x, pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.prev"), b -> { if (diploPage > 0) { diploPage--; rebuildUI(); } }, 0xFF333333, 0xFF444444));
            addRenderableWidget(new ModernButton(x + width - s(80), pagerY, s(80), s(18), Component.translatable("gui.factionfriction.button.next"), b -> { if (diploPage < maxPages - 1) { diploPage++; rebuildUI(); } }, 0xFF333333, 0xFF444444));
        }
    }


    // FACTIONS LIST PANEL
    // ---------------------------------------------------------------------------------------------

    private void buildFactionsList(int x, int width, int startY) {
        // Requests the list from the server on each build and filters whatever entries are already
        // held; refreshFactionsListIfOpen filters again later on the open screen. Typing resets
        // the scroll to the top.
        FFNetwork.sendToServer(new PacketRequestFactionList());

        factionsSearchBox = new EditBox(font, x, startY, width, s(16),
                Component.translatable("gui.factionfriction.label.search"));
        factionsSearchBox.setHint(Component.translatable("gui.factionfriction.hint.search_factions").withStyle(s -> s.withColor(0x666666)));
        factionsSearchBox.setBordered(false);
        factionsSearchBox.setResponder(s -> { factionsScroll = 0; applyFactionFilter(); });
        track(factionsSearchBox);

        applyFactionFilter();
    }

    /**
     * Filters by name only, case-insensitively, then orders by claim count descending with the
     * name as tie-break, the same order the war suggestions use. A fresh list replaces
     * filteredFactions rather than editing it in place.
     */
    private void applyFactionFilter() {
        String query = factionsSearchBox != null ? factionsSearchBox.getValue().trim().toLowerCase() : "";
        List<FactionListEntry> all = ClientFactionListData.getEntries();
        filteredFactions = new ArrayList<>();
        for (FactionListEntry e : all) {
            if (!query.isEmpty() && !e.name.toLowerCase().contains(query)) continue;
            filteredFactions.add(e);
        }
        filteredFactions.sort(Comparator.comparingInt((FactionListEntry e) -> e.claimCount).reversed()
                .thenComparing(e -> e.name.toLowerCase()));
    }

    /**
     * Filters again only when the list panel is showing; no widgets change because the rows are
     * drawn in render.
     */
    public void refreshFactionsList() {
        if (currentCategory == Category.FACTIONS) {
            applyFactionFilter();
        }
    }

    /**
     * Static entry for callers without a reference to the screen; it acts only when this screen is
     * the one currently open.
     */
    public static void refreshFactionsListIfOpen() {
        if (Minecraft.getInstance().screen instanceof MainFactionScreen s) {
            s.refreshFactionsList();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FACTION CUSTOMIZATION PANEL
    // ---------------------------------------------------------------------------------------------

    private void buildCustomization(int x, int width, int startY) {
        // Name and acronym are refilled from ClientFactionData on every build, while the hex box
        // keeps its previous text and falls back to the faction's color when that text is empty or
        // the box is new.
        int currentY = startY;

        // Name
        customizeNameBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.name"));
        customizeNameBox.setHint(Component.translatable("gui.factionfriction.label.faction_name").withStyle(s -> s.withColor(0x888888)));
        customizeNameBox.setBordered(false);
        customizeNameBox.setMaxLength(32);
        customizeNameBox.setValue(ClientFactionData.getFactionName());
        track(customizeNameBox);
        currentY += s(24);

        // Acronym
        customizeAcronymBox = new EditBox(font, x, currentY, width, s(18), Component.translatable("gui.factionfriction.label.acronym"));
        customizeAcronymBox.setHint(Component.translatable("gui.factionfriction.hint.acronym").withStyle(s -> s.withColor(0x888888)));
        customizeAcronymBox.setBordered(false);
        customizeAcronymBox.setMaxLength(5);
        customizeAcronymBox.setValue(ClientFactionData.getFactionSlug());
        track(customizeAcronymBox);
        currentY += s(24);

        // Color (hex + preset swatches)
        String previousHex = customizeColorHexBox != null ? customizeColorHexBox.getValue() : toHex(ClientFactionData.getFactionColor());
        customizeColorHexBox = new EditBox(font, x, currentY, width - s(24), s(18), Component.translatable("gui.factionfriction.label.color"));
        customizeColorHexBox.setHint(Component.translatable("gui.factionfriction.hint.hex_color").withStyle(s -> s.withColor(0x888888)));
        customizeColorHexBox.setMaxLength(7);
        customizeColorHexBox.setBordered(false);
        customizeColorHexBox.setValue(previousHex.isEmpty() ? toHex(ClientFactionData.getFactionColor()) : previousHex);
        track(customizeColorHexBox);
        currentY += s(22);

        // Same swatch layout as the create form, but picking one clears customizeError.
        int swatchGap = 4;
        int swatchW = (width - swatchGap * (CREATE_COLORS.length - 1)) / CREATE_COLORS.length;
        for (int i = 0; i < CREATE_COLORS.length; i++) {
            int color = CREATE_COLORS[i];
            int sx = x + i * (swatchW + swatchGap);
            addRenderableWidget(new ModernButton(sx, currentY, swatchW, s(16), Component.literal(""),
                    b -> { customizeColorHexBox.setValue(toHex(color)); customizeError = ""; },
                    0xFF000000 | color, 0xFF000000 | color));
        }
        currentY += s(26);

        // Validation checks the name, then the acronym, then the color, and stops at the first
        // failure with its message; render shows the error without a rebuild. On success both
        // messages clear and PacketUpdateFactionCustomization is sent; the name and acronym boxes
        // show the stored faction data again at the next rebuild.
        addRenderableWidget(new ModernButton(x, currentY, width, s(18), Component.translatable("gui.factionfriction.button.save_changes"), b -> {
            String name = customizeNameBox.getValue().trim();
            String acronym = customizeAcronymBox.getValue().trim();
            int color = parseHexColor(customizeColorHexBox.getValue());

            if (name.isEmpty()) {
                customizeError = "Faction name cannot be empty.";
                customizeStatus = "";
                return;
            }
            if (acronym.isEmpty()) {
                customizeError = "Acronym cannot be empty.";
                customizeStatus = "";
                return;
            }
            if (color == -1) {
                customizeError = "Enter a valid hex color (e.g. FF9900).";
                customizeStatus = "";
                return;
            }
            customizeError = "";
            customizeStatus = "";
            FFNetwork.sendToServer(new PacketUpdateFactionCustomization(name, acronym, color));
        }, 0xFF333333, 0xFF444444));
    }

    // ---------------------------------------------------------------------------------------------

    private void buildTutorial(int x, int width) {
        // Navigation buttons at bottom
        int btnY = panelY + panelHeight - 28;
        // Prev and Next keep the page between 0 and TUTORIAL_MAX_PAGE, and each change rebuilds so
        // the page-specific buttons appear or disappear.
        addRenderableWidget(new ModernButton(x, btnY, s(80), s(18), Component.translatable("gui.factionfriction.button.prev"),
                b -> { if (tutorialPage > 0) { tutorialPage--; rebuildUI(); } }, 0xFF333333, 0xFF444444));
        addRenderableWidget(new ModernButton(x + width - s(80), btnY, s(80), s(18), Component.translatable("gui.factionfriction.button.next"),
                b -> { if (tutorialPage < TUTORIAL_MAX_PAGE) { tutorialPage++; rebuildUI(); } }, 0xFF333333, 0xFF444444));

        // Page index 6, shown to the player as page 7, carries the two link buttons side by side
        // with an s(8) gap; renderTutorial reserves extra space at the bottom of that page so its
        // text stays above them.
        if (tutorialPage == 6) {
            int gap = s(8);
            int linkWidth = (width - gap) / 2;
            int linkY = panelY + panelHeight - s(76);
            addRenderableWidget(new ModernButton(x, linkY, linkWidth, s(18),
                    Component.translatable("gui.factionfriction.tutorial.open_wiki"),
                    b -> ConfirmLinkScreen.confirmLinkNow(this, WIKI_URL, true),
                    0xFF333333, 0xFF444444));
            addRenderableWidget(new ModernButton(x + linkWidth + gap, linkY, linkWidth, s(18),
                    Component.translatable("gui.factionfriction.tutorial.open_discord"),
                    b -> ConfirmLinkScreen.confirmLinkNow(this, DISCORD_URL, true),
                    0xFF333333, 0xFF444444));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Refresh hooks
    // ---------------------------------------------------------------------------------------------

    /** Called when full member data arrives from the server. */
    public void refreshMembers() {
        // Both views that list members rebuild; the Land case is needed because Give Chunk to
        // Member requests the same member data.
        if (currentCategory == Category.FACTION && factionMode == FactionMode.MEMBERS) {
            rebuildUI();
        }
        if (currentCategory == Category.LAND && landMode == LandMode.PLOT_ASSIGN) {
            rebuildUI();
        }
    }

    /** Static wrapper; does nothing unless this screen is currently open. */
    public static void refreshMembersIfOpen() {
        if (Minecraft.getInstance().screen instanceof MainFactionScreen s) {
            s.refreshMembers();
        }
    }

    /** Called when the pending war list arrives for the Admin tab. */
    public void refreshAdmin() {
        if (currentCategory == Category.ADMIN) {
            rebuildUI();
        }
    }

    /** Static wrapper; does nothing unless this screen is currently open. */
    public static void refreshAdminIfOpen() {
        if (Minecraft.getInstance().screen instanceof MainFactionScreen s) {
            s.refreshAdmin();
        }
    }

    /** Called when diplomacy list data arrives. */
    public void refreshDiplomacy() {
        if (currentCategory == Category.DIPLOMACY) {
            rebuildUI();
        }
    }

    /** Static wrapper; does nothing unless this screen is currently open. */
    public static void refreshDiplomacyIfOpen() {
        if (Minecraft.getInstance().screen instanceof MainFactionScreen s) {
            s.refreshDiplomacy();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: chrome, sidebar background and header come first, then the
        // per-category text, then the underlines, then the widgets through super.render, and last
        // the dropdown.
        renderChrome(graphics, Component.translatable("gui.factionfriction.title"));

        int sidebarWidth = sidebarWidth();
        // The sidebar fill ends one pixel above the panel bottom, the same height the divider
        // uses.
        graphics.fill(panelX, panelY + HEADER_HEIGHT(), panelX + sidebarWidth, panelY + panelHeight - 1, UIHelper.COLOR_SIDEBAR);
        UIHelper.drawVerticalDivider(graphics, panelX + sidebarWidth, panelY + HEADER_HEIGHT(),
                panelHeight - HEADER_HEIGHT() - 1);

        int contentX = panelX + sidebarWidth + s(16);
        int contentWidth = panelWidth - sidebarWidth - s(32);
        boolean hasFaction = ClientFactionData.hasFaction();
        // Faction holders see the faction name, a tier badge and member and claim chips. Each chip
        // is at most s(90) wide, and the two chips share the right side with an s(6) gap.
        if (hasFaction) {
            String name = ClientFactionData.getFactionName();
            FactionTier tier = ClientFactionData.getFactionTier();
            graphics.drawString(font, Component.literal(name), contentX, panelY + s(31), 0xFFEDEDED, false);
            UIHelper.drawTierBadge(graphics, font, tier, contentX + font.width(name) + s(8), panelY + s(30), uiScale);
            int chipWidth = Math.min(s(90), (contentWidth - s(6)) / 2);
            UIHelper.drawStatChip(graphics, font, Component.translatable("gui.factionfriction.stat.members", ClientFactionData.getMemberCount()),
                    contentX + contentWidth - (chipWidth * 2) - s(6), panelY + s(44), chipWidth, uiScale);
            UIHelper.drawStatChip(graphics, font, Component.translatable("gui.factionfriction.stat.claims", ClientFactionData.getClaimCount()),
                    contentX + contentWidth - chipWidth, panelY + s(44), chipWidth, uiScale);
            UIHelper.drawDivider(graphics, contentX, panelY + s(62), contentWidth);
        } else {
            graphics.drawString(font, Component.translatable("gui.factionfriction.welcome_title"), contentX, panelY + s(31), 0xFFEDEDED, false);
            graphics.drawString(font, Component.translatable("gui.factionfriction.welcome_subtitle"), contentX, panelY + s(44), 0xFFAAAAAA, false);
        }

        // Color preview for create mode
        if (!hasFaction && creatingFaction && currentCategory == Category.OVERVIEW) {
            renderColorPreview(graphics, contentX, contentWidth);
        }

        if (hasFaction && currentCategory == Category.CUSTOMIZE) {
            renderCustomizationPreview(graphics, contentX, contentWidth);
        }

        // Text rendering based on category
        if (currentCategory == Category.INFO && hasFaction) {
            renderInfo(graphics, contentX, contentWidth);
        }
        if (currentCategory == Category.WAR && hasFaction) {
            renderWarStatus(graphics, contentX, contentWidth);
        }
        if (currentCategory == Category.FACTIONS) {
            renderFactionsList(graphics, mouseX, mouseY, contentX, contentWidth);
        }
        if (currentCategory == Category.TUTORIAL) {
            renderTutorial(graphics, contentX, contentWidth);
        }
        if (currentCategory == Category.DIPLOMACY && hasFaction && diploMode == DiploMode.INBOX) {
            renderDiplomacyText(graphics, contentX, contentWidth);
        }
        if (currentCategory == Category.DIPLOMACY && hasFaction && diploMode == DiploMode.VIEW_MESSAGE) {
            renderFullMessage(graphics, contentX, contentWidth);
        }
        if (currentCategory == Category.FACTION && hasFaction && factionMode == FactionMode.MEMBERS) {
            renderMemberText(graphics, contentX, contentWidth);
        }

        // Underlines for input fields
        for (EditBox box : activeInputs) {
            graphics.fill(box.getX(), box.getY() + box.getHeight(),
                    box.getX() + box.getWidth(), box.getY() + box.getHeight() + 1, 0xFF303030);
        }

        super.render(graphics, mouseX, mouseY, partialTick);

        // Suggestion dropdowns are drawn after the widgets and raised in z,
        // so they cover any buttons underneath them.
        if (activeSuggestionBox != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 1000.0F);
            renderWarSuggestions(graphics, mouseX, mouseY);
            graphics.pose().popPose();
        }
    }

    /**
     * rowY is the content top plus two s(24) rows, which is the row of the hex box, so the swatch
     * fills the s(24) space left beside it. An invalid hex shows a dark grey swatch instead of any
     * earlier color.
     */
    private void renderColorPreview(GuiGraphics g, int x, int width) {
        int rowY = panelY + s(72) + s(24) + s(24);
        int swatchX = x + width - s(20);
        int color = createColorHexBox != null ? parseHexColor(createColorHexBox.getValue()) : -1;
        int swatchColor = color == -1 ? 0xFF222222 : (0xFF000000 | color);
        g.fill(swatchX, rowY, swatchX + s(20), rowY + s(18), swatchColor);
        UIHelper.drawBorder(g, swatchX, rowY, s(20), s(18), 0xFF303030);

        if (!createColorError.isEmpty()) {
            // §c is the red formatting code; the error is drawn below the create form.
            g.drawString(font, "§c" + createColorError, x, panelY + s(242), 0xFFFFFF);
        }
    }

    private void renderCustomizationPreview(GuiGraphics g, int x, int width) {
        int rowY = panelY + s(72) + s(24) + s(24);
        int swatchX = x + width - s(20);
        int color = customizeColorHexBox != null ? parseHexColor(customizeColorHexBox.getValue()) : -1;
        int swatchColor = color == -1 ? 0xFF222222 : (0xFF000000 | color);
        g.fill(swatchX, rowY, swatchX + s(20), rowY + s(18), swatchColor);
        UIHelper.drawBorder(g, swatchX, rowY, s(20), s(18), 0xFF303030);

        // textY steps past the hex row, the swatch row and the save button, matching the s(22) and
        // s(26) steps used in buildCustomization.
        int textY = rowY + s(22) + s(26) + s(22);
        if (!customizeError.isEmpty()) {
            g.drawString(font, "§c" + customizeError, x, textY, 0xFFFFFF);
        } else if (!customizeStatus.isEmpty()) {
            g.drawString(font, "§a" + customizeStatus, x, textY, 0xFFFFFF);
        }
    }

    /**
     * Draws read-only sections, each header followed by its lines, with one blank step between
     * sections. Conflict history shows at most six entries, and an entry longer than 72 characters
     * is cut to 69 plus "...".
     */
    private void renderInfo(GuiGraphics g, int x, int width) {
        int y = panelY + s(72);
        int spacing = s(16);

        g.drawString(font, "§a--- General ---", x, y, 0xFFEDEDED, false); y += spacing;
        g.drawString(font, "Government: " + ClientFactionData.getGovernment().label(), x, y, 0xFFEDEDED, false); y += spacing;
        g.drawString(font, "Acronym: " + ClientFactionData.getFactionSlug(), x, y, 0xFFEDEDED, false); y += spacing * 2;

        g.drawString(font, "§a--- War Stats ---", x, y, 0xFFEDEDED, false); y += spacing;
        g.drawString(font, "Total Kills: " + ClientFactionData.getKills(), x, y, 0xFFEDEDED, false); y += spacing;
        g.drawString(font, "Land Gained: " + ClientFactionData.getLandGained(), x, y, 0xFF55FF55, false); y += spacing;
        g.drawString(font, "Land Lost: " + ClientFactionData.getLandLost(), x, y, 0xFFFF5555, false); y += spacing * 2;

        g.drawString(font, "§a--- Conflict History ---", x, y, 0xFFEDEDED, false); y += spacing;
        List<String> history = ClientFactionData.getConflictHistory();
        if (history.isEmpty()) {
            g.drawString(font, "No wars, raids, attacks, or operations recorded yet.", x, y, 0xFFAAAAAA, false);
        } else {
            for (String entry : history.stream().limit(6).toList()) {
                String line = entry.length() > 72 ? entry.substring(0, 69) + "..." : entry;
                g.drawString(font, line, x, y, 0xFFAAAAAA, false);
                y += spacing;
            }
        }
    }

    /**
     * Draws the status box in the space buildWar leaves at the top: an accent stripe that is grey
     * with no conflict and amber otherwise, a one-line title and up to two wrapped detail lines.
     */
    private void renderWarStatus(GuiGraphics g, int x, int width) {
        int y = panelY + s(70);
        int height = s(49);
        g.fill(x, y, x + width, y + height, 0xFF1B1F1D);
        g.fill(x, y, x + s(3), y + height,
                ClientFactionData.getConflictType().equals("NONE") ? 0xFF777777 : 0xFFFFAA33);

        String type = ClientFactionData.getConflictType();
        String title = type.equals("NONE") ? "No active conflict"
                : type.equals("JUSTIFICATION") ? "War justification: " + ClientFactionData.getConflictEnemy()
                : type + " against " + ClientFactionData.getConflictEnemy();
        int textWidth = width - s(16);
        // The title is clipped to the text width, and when it was clipped and keeps more than
        // three characters, its last three become "...". Example: a title clipped to "WAR against
        // Northe" becomes "WAR against Nor...".
        String fittedTitle = font.plainSubstrByWidth(title, textWidth);
        if (fittedTitle.length() < title.length() && fittedTitle.length() > 3) {
            fittedTitle = fittedTitle.substring(0, fittedTitle.length() - 3) + "...";
        }
        g.drawString(font, fittedTitle, x + s(8), y + s(6), 0xFFEDEDED, false);

        String detail;
        // Detail priority: admin review first, then justification progress, then a running
        // operation, then the raid or war hint, then the generic hint.
        if (ClientFactionData.isAwaitingAdminApproval()) {
            detail = "Waiting for an operator to review the submitted reason.";
        } else if (type.equals("JUSTIFICATION")) {
            detail = System.currentTimeMillis() >= ClientFactionData.getJustificationReadyTime()
                    ? "Justification complete. Leadership can start the war."
                    : "Justification is still being prepared.";
        } else if (!ClientFactionData.getOperationState().equals("NONE")) {
            detail = (ClientFactionData.isIncomingOperation() ? "Incoming " : "Ongoing ")
                    + ClientFactionData.getOperationName()
                    + " | " + ClientFactionData.getOperationState()
                    + " | " + ClientFactionData.getOperationTargets()
                    + " target(s)";
        } else if (type.equals("RAID")) {
            detail = "Choose one enemy border claim to begin the raid.";
        } else if (type.equals("WAR")) {
            detail = "Leadership can plan an operation against enemy border claims.";
        } else {
            detail = "Teams raid. Colonies and Countries justify wars and launch operations.";
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(detail), textWidth);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), x + s(8), y + s(20) + i * s(11), 0xFFAAAAAA, false);
        }
    }

    /** Static wrapper that rebuilds this screen's widgets if it is currently open. */
    public static void refreshConflictIfOpen() {
        // Rebuilds whatever category is open, because a conflict change can alter the sidebar
        // rows, the War panel and the category redirects.
        if (Minecraft.getInstance().screen instanceof MainFactionScreen s) {
            s.rebuildUI();
        }
    }

    /**
     * Rows between the factions list's column header and its footer margin; the list always shows
     * at least three rows, even in small panels.
     */
    private int factionListRows() {
        // Example: if the space left after those margins is 160 pixels and a row is 16, ten rows
        // fit; the floor of three applies when fewer would fit.
        return Math.max(3, (panelHeight - s(30) - s(72) - s(24) - s(15)) / FACTION_ROW_HEIGHT());
    }

    private void renderFactionsList(GuiGraphics g, int mouseX, int mouseY, int x, int width) {
        int nameX = x;
        // Columns start at fixed fractions of the width: tier at 46 percent, players at 69 and
        // land at 87. Example: a width of 300 puts them at offsets 138, 207 and 261.
        int tierX = x + (width * 46 / 100);
        int membersX = x + (width * 69 / 100);
        int claimsX = x + (width * 87 / 100);

        int columnY = panelY + s(72) + s(24);
        g.drawString(font, Component.translatable("gui.factionfriction.factionslist.col_name"), nameX, columnY, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("gui.factionfriction.factionslist.col_tier"), tierX, columnY, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("gui.factionfriction.factionslist.col_players"), membersX, columnY, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("gui.factionfriction.factionslist.col_land"), claimsX, columnY, 0xFFAAAAAA, false);
        UIHelper.drawDivider(g, x, columnY + s(11), width);

        int listTop = columnY + s(15);
        int listBottom = panelY + panelHeight - s(30);
        int visibleRows = factionListRows();

        if (filteredFactions.isEmpty()) {
            UIHelper.drawEmptyState(g, font, panelX, listTop + s(30), panelWidth, "No factions found.");
            return;
        }

        // Scissoring to the list area keeps rows from drawing past the footer margin.
        g.enableScissor(x - s(4), listTop, x + width + s(4), listBottom);
        for (int i = 0; i < visibleRows; i++) {
            int index = factionsScroll + i;
            if (index >= filteredFactions.size()) break;

            int rowY = listTop + i * FACTION_ROW_HEIGHT();
            FactionListEntry e = filteredFactions.get(index);

            boolean hovered = mouseX >= x && mouseX <= x + width
                    && mouseY >= rowY && mouseY < rowY + FACTION_ROW_HEIGHT();
            if (hovered) {
                g.fill(x, rowY, x + width, rowY + FACTION_ROW_HEIGHT(), 0xFF232323);
            } else if (index % 2 == 1) {
                g.fill(x, rowY, x + width, rowY + FACTION_ROW_HEIGHT(), 0x14FFFFFF);
            }

            // The name limit is the name column width divided by the width of "W", with a minimum
            // of 6. Example: a 138-pixel column and a 6-pixel "W" allow 23 characters, so a longer
            // name keeps 21 characters and gains "...".
            int maxNameChars = Math.max(6, (tierX - nameX) / font.width("W"));
            String displayName = e.name.length() > maxNameChars
                    ? e.name.substring(0, Math.max(1, maxNameChars - 2)) + "..."
                    : e.name;
            g.drawString(font, Component.literal(displayName), nameX, rowY + s(4), 0xFFEDEDED, false);
            UIHelper.drawTierBadge(g, font, e.tier, tierX, rowY + s(2), uiScale);
            g.drawString(font, Component.literal(String.valueOf(e.memberCount)), membersX, rowY + s(4), 0xFFAAAAAA, false);
            g.drawString(font, Component.literal(String.valueOf(e.claimCount)), claimsX, rowY + s(4), 0xFFAAAAAA, false);
        }
        g.disableScissor();

        int rowsShown = Math.min(visibleRows, filteredFactions.size());
        // The footer sits s(10) below the last drawn row but never lower than s(12) above the
        // panel bottom.
        int footerY = Math.min(panelY + panelHeight - s(12), listTop + rowsShown * FACTION_ROW_HEIGHT() + s(10));
        UIHelper.drawFooterHint(g, font, panelX, footerY, panelWidth,
                filteredFactions.size() + " faction" + (filteredFactions.size() == 1 ? "" : "s") + " found");
    }

    /**
     * Scrolling moves the factions list by one row per notch, as far as the rows that
     * renderFactionsList shows allow.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Example: 20 matches with 8 visible rows give a maxScroll of 12; scrolling up (positive
        // scrollY) subtracts one row and scrolling down adds one, clamped to 0 through 12. The
        // event is consumed on this tab even when the offset doesn't change.
        if (currentCategory == Category.FACTIONS) {
            int visibleRows = factionListRows();
            int maxScroll = Math.max(0, filteredFactions.size() - visibleRows);
            factionsScroll = Math.max(0, Math.min(factionsScroll - (int) Math.signum(scrollY), maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Fits the page into the available height: it counts wrapped rows, with blank lines counting
     * as one, then picks a row spacing between font.lineHeight and s(14). Example: 20 rows in 200
     * pixels of space give 10 pixels per row, raised to font.lineHeight if that is larger and
     * lowered to s(14) if that is smaller.
     */
    private void renderTutorial(GuiGraphics g, int x, int width) {
        int y = panelY + s(72);
        Component[] lines = tutorialLines();
        int textX = x + s(4);
        int wrapWidth = Math.max(20, width - s(8));
        int rowCount = 0;
        for (Component line : lines) {
            rowCount += line.getString().isEmpty() ? 1 : font.split(line, wrapWidth).size();
        }

        // Page index 6 reserves s(96) instead of s(50) so the text stays above its link buttons.
        int bottomReserve = tutorialPage == 6 ? s(96) : s(50);
        int availableHeight = Math.max(font.lineHeight, panelY + panelHeight - bottomReserve - y);
        int spacing = Math.max(font.lineHeight, Math.min(s(14), availableHeight / Math.max(1, rowCount)));

        for (Component line : lines) {
            if (line.getString().isEmpty()) {
                y += spacing;
                continue;
            }

            List<FormattedCharSequence> wrapped = font.split(line, wrapWidth);
            for (FormattedCharSequence seq : wrapped) {
                g.drawString(font, seq, textX, y, 0xFFFFFF);
                y += spacing;
            }
        }

        UIHelper.drawCenteredStringSafe(g, font,
                Component.translatable("gui.factionfriction.tutorial.page_indicator", tutorialPage + 1, TUTORIAL_MAX_PAGE + 1),
                panelX + panelWidth / 2, panelY + panelHeight - s(40), 0xFFAAAAAA);
    }

    /**
     * Builds nine components per page: the header key and lines l1 to l8, such as
     * gui.factionfriction.tutorial.page3.l5. The first line of page 1 receives the open-UI key
     * binding as an argument so it can name the player's current key.
     */
    private Component[] tutorialLines() {
        int page = tutorialPage + 1;
        final int lineCount = 8;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.factionfriction.tutorial.page" + page + ".header"));
        for (int i = 1; i <= lineCount; i++) {
            String key = "gui.factionfriction.tutorial.page" + page + ".l" + i;
            lines.add(page == 1 && i == 1
                    ? Component.translatable(key, KeybindHandler.OPEN_FACTION_UI.getTranslatedKeyMessage())
                    : Component.translatable(key));
        }
        return lines.toArray(Component[]::new);
    }

    /**
     * Draws each inbox row's label for the current page at the same Y positions buildDiplomacy
     * uses for its buttons. Messages are cut to a character budget computed from the width left of
     * the buttons in "W" widths, at least 10; treaty rows name ALLIANCE and RAID_PEACE and label
     * any other type as white peace.
     */
    private void renderDiplomacyText(GuiGraphics g, int x, int width) {
        List<String> requests = ClientFactionData.getDiplomacyRequests();
        if (requests.isEmpty()) {
            UIHelper.drawEmptyState(g, font, panelX, panelY + s(100), panelWidth, "No pending requests.");
            return;
        }

        int start = diploPage * DIPLO_PER_PAGE;
        int end = Math.min(start + DIPLO_PER_PAGE, requests.size());
        int rowY = panelY + s(72) + s(22);

        for (int i = start; i < end; i++) {
            String req = requests.get(i);
            String[] parts = req.split(":", 2);
            String type = parts[0];
            String rest = parts.length > 1 ? parts[1] : "";

            if (type.equals("MESSAGE")) {
                String[] msgParts = rest.split("\u001F", 3);
                String fromFaction = msgParts.length > 0 ? msgParts[0] : "";
                String fromPlayer = msgParts.length > 1 ? msgParts[1] : "";
                String text = msgParts.length > 2 ? msgParts[2] : "";
                // The § sequences are formatting codes: a magenta tag, the faction in yellow, the
                // player in grey, then a reset before the text.
                String display = "§d[MSG] §r§e" + fromFaction + " §7(" + fromPlayer + ")§r: " + text;
                int maxChars = Math.max(10, (width - s(135)) / Math.max(1, font.width("W")));
                if (display.length() > maxChars) display = display.substring(0, maxChars - 3) + "...";
                g.drawString(font, display, x, rowY + s(4), 0xFFFFFF);
            } else {
                String label = type.equals("ALLIANCE") ? "§aAlliance Request§r"
                        : type.equals("RAID_PEACE") ? "§6Request to End Raid§r"
                        : "§bWhite Peace Request§r";
                g.drawString(font, label + " from §e" + rest, x, rowY + s(4), 0xFFFFFF);
            }
            rowY += LIST_ROW_HEIGHT();
        }
    }

    /**
     * Shows the stored sender and the full text wrapped to the content width, with lines
     * font.lineHeight plus s(2) apart.
     */
    private void renderFullMessage(GuiGraphics g, int x, int width) {
        int y = panelY + s(72) + 22;
        g.drawString(font, "§e" + viewingMessageFaction + " §7(" + viewingMessagePlayer + ")", x, y, 0xFFFFFF);
        y += LIST_ROW_HEIGHT();
        UIHelper.drawDivider(g, x, y, width);
        y += s(8);

        List<FormattedCharSequence> lines = font.split(Component.literal(viewingMessageText), width);
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x, y, 0xDDDDDD);
            y += font.lineHeight + s(2);
        }
    }

    /**
     * Draws the name label for each row that buildMemberManagement gave buttons, using the same
     * page slice of filteredMembers and the same row step.
     */
    private void renderMemberText(GuiGraphics g, int x, int width) {
        boolean team = ClientFactionData.getFactionTier() == FactionTier.TEAM && ClientFactionData.getGovernment() != FactionGovernment.DICTATORSHIP;
        int start = memberPage * MEMBERS_PER_PAGE;
        int end = Math.min(start + MEMBERS_PER_PAGE, filteredMembers.size());
        int rowY = panelY + s(72) + s(24);
        int btnW = s(70);
        for (int i = start; i < end; i++) {
            MemberEntry m = filteredMembers.get(i);
            // The displayed rank is simplified: team factions show LEADER for CREATOR and LEADER
            // and CIVILIAN for everyone else, dictatorships show MEMBER as CIVILIAN, and all other
            // cases show the stored rank.
            String rank = team ? (m.rank().equals("CREATOR") || m.rank().equals("LEADER") ? "LEADER" : "CIVILIAN")
                         : (ClientFactionData.getGovernment() == FactionGovernment.DICTATORSHIP && m.rank().equals("MEMBER") ? "CIVILIAN" : m.rank());
            String display = m.name() + " (" + rank + ")";
            // The width reserved on the right matches the buttons on that row: s(10) for the
            // creator, who has none, one button's width for team factions and three buttons' width
            // otherwise.
            int reserved = m.rank().equals("CREATOR") ? s(10)
                    : (team ? btnW + s(5) : (btnW * 3) + s(15));
            int maxWidth = width - reserved;
            // An overlong label loses one character at a time until the label plus "..." fits,
            // stopping once one character is left.
            if (font.width(display) > maxWidth) {
                while (display.length() > 1 && font.width(display + "...") > maxWidth) {
                    display = display.substring(0, display.length() - 1);
                }
                display += "...";
            }
            g.drawString(font, display, x, rowY + s(4), 0xFFFFFF);
            rowY += LIST_ROW_HEIGHT();
        }
    }

    /**
     * Sidebar entry drawn through UIHelper.drawSidebarItem with its selected and hover state plus
     * an optional red dot; the label and scale are stored because renderWidget draws them itself.
     */
    private static class SidebarButton extends Button {
        private final Component label;
        private final boolean selected;
        private final boolean showDot;
        private final float scale;

        protected SidebarButton(int x, int y, int width, int height, Component label, boolean selected, boolean showDot,
                                OnPress onPress, float scale) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.label = label;
            this.selected = selected;
            this.showDot = showDot;
            this.scale = scale;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHoveredOrFocused();
            UIHelper.drawSidebarItem(graphics, Minecraft.getInstance().font,
                    getX(), getY(), getWidth(), getHeight(), label, selected, hovered, scale);
            if (showDot) {
                // Dot size and margin follow the scale but have floors. Example: scale 1.0 gives a
                // 5-pixel dot 8 pixels from the right edge, while scale 0.5 gives round(2.5) = 3
                // and a margin of 4. The top pixel row gets a lighter red highlight.
                int dotSize = Math.max(3, Math.round(5.0F * scale));
                int dotMargin = Math.max(4, Math.round(8.0F * scale));
                int dotX = getX() + getWidth() - dotSize - dotMargin;
                int dotY = getY() + (getHeight() - dotSize) / 2;
                graphics.fill(dotX, dotY, dotX + dotSize, dotY + dotSize, 0xFFFF5555);
                graphics.fill(dotX, dotY, dotX + dotSize, dotY + 1, 0xFFFF9999);
            }
        }

        /**
         * Narration uses the standard button text built from the label passed to super.
         */
        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }
}
