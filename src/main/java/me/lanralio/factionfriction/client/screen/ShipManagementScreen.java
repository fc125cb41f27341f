/*
 * Client-side screen that lists claimed ships from ClientFactionData, split into a personal and a
 * faction scope with paging, plus a side panel for renaming, per-player access and unclaiming.
 * init asks the server for fresh ship data and builds from whatever is cached. Each user action
 * changes a few state fields and calls rebuildUI, which throws away every widget and recreates
 * them from those fields. The static refreshIfOpen lets other code re-resolve the selection and
 * rebuild an open instance. render recomputes the same layout as rebuildUI to paint backgrounds,
 * the ship header and the name-field frame before super.render draws the widgets.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.client.ui.UIHelper;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketManageShip;
import me.lanralio.factionfriction.network.PacketRequestShips;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShipManagementScreen extends FFScreen {
    private static final int SHIPS_PER_PAGE = 6;
    private static final int MEMBERS_PER_PAGE = 6;
    private static final int COLOR_DANGER = 0xFF553333;
    private static final int COLOR_DANGER_HOVER = 0xFF664444;

    private enum Scope { PERSONAL, FACTION }
    private enum Panel { DETAILS, ACCESS }

    /**
     * Screen shown by goBack, which also serves as onClose, so closing returns here instead of
     * leaving the GUI.
     */
    private final Screen previousScreen;

    private Scope scope = Scope.PERSONAL;
    private Panel panel = Panel.DETAILS;
    private int page;
    private int memberPage;
    /**
     * Only the id is kept, not the entry, so the selection survives a data refresh; selectedEntry
     * re-resolves it against the current list on every build and render.
     */
    private UUID selectedShipId;
    /**
     * Holds the edit box text across rebuilds, because nameBox is recreated each time; the box's
     * responder keeps it in sync while typing.
     */
    private String nameDraft = "";
    private boolean confirmingUnclaimAll;

    private EditBox nameBox;
    /**
     * Frame geometry recorded by buildDetailsPanel so render can paint a box behind the borderless
     * EditBox; it is read only while nameBox is non-null.
     */
    private int nameFieldX;
    private int nameFieldY;
    private int nameFieldWidth;
    private int nameFieldHeight;

    public ShipManagementScreen() {
        // Without an explicit parent, closing leads to a new MainFactionScreen.
        this(new MainFactionScreen());
    }

    public ShipManagementScreen(Screen previousScreen) {
        super(Component.translatable("gui.factionfriction.ships.title"));
        this.previousScreen = previousScreen;
    }

    @Override protected int baseWidth()  { return 620; }
    @Override protected int baseHeight() { return 400; }
    @Override protected int minWidth()   { return 420; }
    @Override protected int minHeight()  { return 320; }
    @Override protected int maxWidth()   { return 860; }
    @Override protected int maxHeight()  { return 620; }
    @Override protected float widthFraction()  { return 0.84f; }
    @Override protected float heightFraction() { return 0.86f; }

    @Override
    protected void init() {
        super.init();
        // Sent on every init, so until the reply arrives the list shows the cached
        // ClientFactionData.
        FFNetwork.sendToServer(new PacketRequestShips());
        rebuildUI();
    }

    private List<ClientFactionData.ShipEntry> visibleShips() {
        return ClientFactionData.getShips().stream().filter(ship -> scope == Scope.FACTION || ship.personal()).toList();
    }

    private void rebuildUI() {
        // nameBox is nulled so render skips the name frame unless buildDetailsPanel runs again
        // during this build.
        recomputeBounds();
        clearWidgets();
        nameBox = null;
        // The FACTION scope is dropped if management permission was lost since the last build, so
        // the list never shows ships this player can no longer manage, and a pending faction
        // unclaim-all confirmation is dropped with it.
        if (!ClientFactionData.canManageFactionShips() && scope == Scope.FACTION) {
            scope = Scope.PERSONAL;
            confirmingUnclaimAll = false;
        }

        int x = contentX();
        int width = contentWidth();
        int tabY = contentTop();
        // With both tabs present each gets half the width minus an s(8) gap, which the second
        // tab's x offset reuses.
        int tabWidth = ClientFactionData.canManageFactionShips() ? (width - s(8)) / 2 : width;
        addRenderableWidget(new ModernButton(x, tabY, tabWidth, s(20),
                Component.literal("Personal Ships (" + ClientFactionData.getPersonalShipCount() + ")"),
                button -> switchScope(Scope.PERSONAL),
                scope == Scope.PERSONAL ? 0xFF2E6B2E : 0xFF333333,
                0xFF444444));
        if (ClientFactionData.canManageFactionShips()) {
            addRenderableWidget(new ModernButton(x + tabWidth + s(8), tabY, tabWidth, s(20),
                    Component.literal("Faction Ships (" + ClientFactionData.getFactionShipCount() + " / "
                            + ClientFactionData.getShipLimit() + ")"),
                    button -> switchScope(Scope.FACTION),
                    scope == Scope.FACTION ? 0xFF2E6B2E : 0xFF333333,
                    0xFF444444));
        }

        // This geometry is duplicated in render and the two must stay identical or the painted
        // panels drift from the widgets. The list takes the larger of s(205) and 46% of content
        // width (46% of 500 is 230), and the details column gets the rest minus an s(12) gap.
        int bodyY = tabY + s(30);
        int footerY = panelY + panelHeight - s(46);
        int bodyHeight = footerY - bodyY - s(10);
        int listWidth = Math.max(s(205), (int) (width * 0.46f));
        int detailsX = x + listWidth + s(12);
        int detailsWidth = width - listWidth - s(12);
        List<ClientFactionData.ShipEntry> ships = visibleShips();
        // Ceiling division with a floor of one page: 13 ships give (13 + 5) / 6 = 3 pages, and 0
        // ships give 1 page.
        int maxPages = Math.max(1, (ships.size() + SHIPS_PER_PAGE - 1) / SHIPS_PER_PAGE);
        // Clamped because the list can shrink after a refresh or a scope switch while page still
        // points past the end.
        page = Math.max(0, Math.min(page, maxPages - 1));

        int start = page * SHIPS_PER_PAGE;
        int end = Math.min(start + SHIPS_PER_PAGE, ships.size());
        for (int i = start; i < end; i++) {
            ClientFactionData.ShipEntry entry = ships.get(i);
            // Rows are s(21) tall on an s(27) pitch, so up to six fit above the pager.
            int rowY = bodyY + s(12) + (i - start) * s(27);
            String row = entry.name() + "  |  " + entry.ownerName();
            boolean selected = entry.id().equals(selectedShipId);
            addRenderableWidget(new ModernButton(x + s(8), rowY, listWidth - s(16), s(21),
                    Component.literal(row), button -> select(entry),
                    selected ? 0xFF2E6B2E : 0xFF333333,
                    selected ? 0xFF3E7D3E : 0xFF444444));
        }

        int pagerY = bodyY + bodyHeight - s(28);
        ModernButton previous = new ModernButton(x + s(8), pagerY, s(76), s(20), Component.literal("Previous"),
                button -> { page--; rebuildUI(); }, 0xFF333333, 0xFF444444);
        // The pager buttons are disabled at either end; the clamp above still catches a page left
        // out of range by shrinking data.
        previous.active = page > 0;
        addRenderableWidget(previous);
        ModernButton next = new ModernButton(x + listWidth - s(84), pagerY, s(76), s(20), Component.literal("Next"),
                button -> { page++; rebuildUI(); }, 0xFF333333, 0xFF444444);
        next.active = page < maxPages - 1;
        addRenderableWidget(next);

        ClientFactionData.ShipEntry selected = selectedEntry();
        // Controls appear only for an editable selection; a non-editable one still gets its header
        // drawn by render but no buttons.
        if (selected != null && selected.editable()) {
            if (panel == Panel.ACCESS) buildAccessPanel(selected, detailsX, bodyY, detailsWidth, bodyHeight);
            else buildDetailsPanel(selected, detailsX, bodyY, detailsWidth);
        }
        // The footer has three states: a return button while in the access panel, confirm/cancel
        // while an unclaim-all is pending, and otherwise the unclaim-all and back buttons.
        if (panel == Panel.ACCESS) {
            addRenderableWidget(new ModernButton(x, footerY, width, s(22), Component.literal("Back to Ship Details"),
                    button -> { panel = Panel.DETAILS; rebuildUI(); }, 0xFF333333, 0xFF444444));
        } else if (confirmingUnclaimAll) {
            addRenderableWidget(new ModernButton(x, footerY, width / 2 - s(4), s(22),
                    Component.literal(scope == Scope.PERSONAL ? "Confirm Unclaim Your Ships" : "Confirm Unclaim Faction Ships"),
                    button -> unclaimAll(), COLOR_DANGER, COLOR_DANGER_HOVER));
            addRenderableWidget(new ModernButton(x + width / 2 + s(4), footerY, width / 2 - s(4), s(22),
                    Component.literal("Cancel"), button -> { confirmingUnclaimAll = false; rebuildUI(); },
                    0xFF333333, 0xFF444444));
        } else {
            String label = scope == Scope.PERSONAL ? "Unclaim All Your Ships" : "Unclaim All Faction Ships";
            ModernButton unclaimAll = new ModernButton(x, footerY, width / 2 - s(4), s(22), Component.literal(label),
                    button -> { confirmingUnclaimAll = true; rebuildUI(); }, COLOR_DANGER, COLOR_DANGER_HOVER);
            // Disabled when there is nothing to unclaim, and in faction scope also when management
            // permission is missing.
            unclaimAll.active = scope == Scope.PERSONAL ? ClientFactionData.getPersonalShipCount() > 0
                    : ClientFactionData.canManageFactionShips() && ClientFactionData.getFactionShipCount() > 0;
            addRenderableWidget(unclaimAll);
            addRenderableWidget(new ModernButton(x + width / 2 + s(4), footerY, width / 2 - s(4), s(22),
                    Component.literal("Back"), button -> goBack(), 0xFF333333, 0xFF444444));
        }
    }

    private void buildDetailsPanel(ClientFactionData.ShipEntry selected, int x, int y, int width) {
        nameFieldX = x + s(10);
        nameFieldY = y + s(70);
        nameFieldWidth = width - s(20);
        nameFieldHeight = s(22);
        // The borderless box is inset s(5) and s(2) inside the frame that render paints from the
        // recorded nameField values.
        nameBox = new EditBox(font, nameFieldX + s(5), nameFieldY + s(2), nameFieldWidth - s(10),
                nameFieldHeight - s(4), Component.literal("Ship name"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(32);
        // Restores the draft so a rebuild does not lose unsaved typing.
        nameBox.setValue(nameDraft);
        nameBox.setHint(Component.literal("Ship name").withStyle(style -> style.withColor(0x777777)));
        nameBox.setResponder(value -> nameDraft = value);
        addRenderableWidget(nameBox);

        addRenderableWidget(new ModernButton(x + s(10), y + s(100), width - s(20), s(22),
                Component.literal("Save Ship Name"),
                button -> FFNetwork.sendToServer(new PacketManageShip(PacketManageShip.Action.RENAME, selected.id(), nameDraft)),
                0xFF333333, 0xFF444444));
        addRenderableWidget(new ModernButton(x + s(10), y + s(130), width - s(20), s(22),
                Component.literal("Manage Player Access"),
                button -> { panel = Panel.ACCESS; memberPage = 0; rebuildUI(); },
                0xFF333333, 0xFF444444));
        addRenderableWidget(new ModernButton(x + s(10), y + s(160), width - s(20), s(22),
                Component.literal("Unclaim Selected Ship"),
                button -> { FFNetwork.sendToServer(new PacketManageShip(PacketManageShip.Action.UNCLAIM, selected.id(), "")); selectedShipId = null; nameDraft = ""; },
                COLOR_DANGER, COLOR_DANGER_HOVER));
    }

    /**
     * Rows come from getShipMembers without the ship's owner. Each shows the state found in
     * allowedPlayers at build time, and a click asks for the opposite state, so the label changes
     * only after fresh data triggers a rebuild.
     */
    private void buildAccessPanel(ClientFactionData.ShipEntry selected, int x, int y, int width, int height) {
        // The owner always has access, so they are not listed
        List<ClientFactionData.PermissionMember> members = ClientFactionData.getShipMembers().stream()
                .filter(member -> !member.id().equals(selected.ownerId())).toList();
        int maxPages = Math.max(1, (members.size() + MEMBERS_PER_PAGE - 1) / MEMBERS_PER_PAGE);
        // Same clamp as the ship pager; memberPage is reset to 0 whenever the access panel is
        // opened.
        memberPage = Math.max(0, Math.min(memberPage, maxPages - 1));
        int start = memberPage * MEMBERS_PER_PAGE;
        int end = Math.min(start + MEMBERS_PER_PAGE, members.size());

        for (int i = start; i < end; i++) {
            ClientFactionData.PermissionMember member = members.get(i);
            boolean allowed = selected.allowedPlayers().contains(member.id());
            int rowY = y + s(72) + (i - start) * s(28);
            addRenderableWidget(new ModernButton(x + s(10), rowY, width - s(20), s(22),
                    Component.literal((allowed ? "Allowed: " : "Blocked: ") + member.name()),
                    button -> FFNetwork.sendToServer(new PacketManageShip(PacketManageShip.Action.TOGGLE_ACCESS,
                            selected.id(), member.id(), !allowed)),
                    allowed ? 0xFF2E6B2E : 0xFF333333, 0xFF444444));
        }
        int pagerY = y + height - s(30);
        ModernButton previous = new ModernButton(x + s(10), pagerY, s(76), s(20), Component.literal("Previous"),
                button -> { memberPage--; rebuildUI(); }, 0xFF333333, 0xFF444444);
        previous.active = memberPage > 0;
        addRenderableWidget(previous);
        ModernButton next = new ModernButton(x + width - s(86), pagerY, s(76), s(20), Component.literal("Next"),
                button -> { memberPage++; rebuildUI(); }, 0xFF333333, 0xFF444444);
        next.active = memberPage < maxPages - 1;
        addRenderableWidget(next);
    }

    private void switchScope(Scope newScope) {
        // A scope switch resets paging, selection, draft, panel and any pending confirmation,
        // since the old selection may not exist in the new list.
        scope = newScope; page = 0; selectedShipId = null; nameDraft = ""; panel = Panel.DETAILS; confirmingUnclaimAll = false;
        rebuildUI();
    }

    private void select(ClientFactionData.ShipEntry entry) {
        // Selecting copies the server's name into the draft, discarding unsaved edits to another
        // ship.
        selectedShipId = entry.id(); nameDraft = entry.name(); panel = Panel.DETAILS; confirmingUnclaimAll = false;
        rebuildUI();
    }

    private void unclaimAll() {
        PacketManageShip.Action action = scope == Scope.PERSONAL ? PacketManageShip.Action.UNCLAIM_ALL_PERSONAL
                : PacketManageShip.Action.UNCLAIM_ALL_FACTION;
        // Bulk actions carry no ship id; which set is unclaimed depends only on the current scope.
        FFNetwork.sendToServer(new PacketManageShip(action, null, ""));
        // Local selection is dropped; no rebuild happens here.
        selectedShipId = null; nameDraft = ""; confirmingUnclaimAll = false;
    }

    private ClientFactionData.ShipEntry selectedEntry() {
        if (selectedShipId == null) return null;
        // Searches only the ships of the current scope, so a ship that was removed or belongs to
        // the other scope resolves to null.
        for (ClientFactionData.ShipEntry entry : visibleShips()) if (entry.id().equals(selectedShipId)) return entry;
        return null;
    }

    private void refresh() {
        ClientFactionData.ShipEntry selected = selectedEntry();
        // A selection that disappeared after a refresh is dropped and the panel reset.
        if (selected == null) { selectedShipId = null; nameDraft = ""; panel = Panel.DETAILS; }
        else if (nameBox == null || !nameBox.isFocused()) nameDraft = selected.name();
        rebuildUI();
    }

    private void goBack() { minecraft.setScreen(previousScreen); }
    @Override public void onClose() { goBack(); }

    public static void refreshIfOpen() {
        // Does nothing when another screen is open.
        if (Minecraft.getInstance().screen instanceof ShipManagementScreen screen) screen.refresh();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderChrome(graphics, Component.translatable("gui.factionfriction.ships.title"));
        int x = contentX();
        int width = contentWidth();
        int bodyY = contentTop() + s(30);
        int footerY = panelY + panelHeight - s(46);
        int bodyHeight = footerY - bodyY - s(10);
        int listWidth = Math.max(s(205), (int) (width * 0.46f));
        int detailsX = x + listWidth + s(12);
        int detailsWidth = width - listWidth - s(12);

        graphics.fill(x, bodyY, x + listWidth, bodyY + bodyHeight, 0xFF191919);
        UIHelper.drawBorder(graphics, x, bodyY, listWidth, bodyHeight, 0xFF303030);
        graphics.fill(detailsX, bodyY, detailsX + detailsWidth, bodyY + bodyHeight, 0xFF191919);
        UIHelper.drawBorder(graphics, detailsX, bodyY, detailsWidth, bodyHeight, 0xFF303030);

        List<ClientFactionData.ShipEntry> ships = visibleShips();
        if (ships.isEmpty()) UIHelper.drawEmptyState(graphics, font, x, bodyY + s(56), listWidth,
                scope == Scope.PERSONAL ? "You have no claimed ships" : "Your faction has no claimed ships");
        ClientFactionData.ShipEntry selected = selectedEntry();
        if (selected == null) {
            UIHelper.drawEmptyState(graphics, font, detailsX, bodyY + s(56), detailsWidth, "Select a ship");
        } else {
            graphics.fill(detailsX + s(1), bodyY + s(1), detailsX + detailsWidth - s(1), bodyY + s(47), 0xFF252525);
            // ownerColor is OR-ed with a full alpha byte so the stripe is drawn opaque.
            graphics.fill(detailsX + s(1), bodyY + s(1), detailsX + s(4), bodyY + s(47), 0xFF000000 | selected.ownerColor());
            graphics.drawString(font, selected.name(), detailsX + s(11), bodyY + s(10), 0xFFEDEDED, false);
            graphics.drawString(font, Component.literal("Owner: " + selected.ownerName()), detailsX + s(11), bodyY + s(27),
                    0xFFAAAAAA, false);
            if (panel == Panel.ACCESS) graphics.drawString(font, Component.literal("Player Access"), detailsX + s(10),
                    bodyY + s(57), 0xFFAAAAAA, false);
            else graphics.drawString(font, Component.literal("Ship Name"), detailsX + s(10), bodyY + s(57),
                    0xFFAAAAAA, false);
        }
        // The frame is painted before super.render so the box's text is drawn on top of it.
        if (nameBox != null) {
            graphics.fill(nameFieldX, nameFieldY, nameFieldX + nameFieldWidth, nameFieldY + nameFieldHeight, 0xFF3A3A3A);
            graphics.fill(nameFieldX + 1, nameFieldY + 1, nameFieldX + nameFieldWidth - 1, nameFieldY + nameFieldHeight - 1, 0xFF202020);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
