/*
 * Client screen for a faction's plots: a paged list of plots on the left, and on the right either
 * details for the selected plot, per-player access toggles, or a member list that assigns the
 * current chunk. init asks the server for plot data and then builds the widgets. Every change of
 * page, selection or mode goes through rebuildUI, which clears all widgets and recreates them from
 * ClientFactionData. render repeats the same layout arithmetic each frame to draw panels and text
 * under those widgets, so the two must stay in step. refreshIfOpen lets other code rebuild an open
 * instance after the data changes.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.List;

import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.client.ui.UIHelper;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketAssignPlot;
import me.lanralio.factionfriction.network.PacketManagePlot;
import me.lanralio.factionfriction.network.PacketRequestPlots;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PlotManagementScreen extends FFScreen {
    private final Screen previousScreen;

    /**
     * Controls the right pane: DETAILS shows plot info and actions, ACCESS shows toggles for the
     * selected plot, and ASSIGN lists members who can receive the current chunk.
     */
    private enum Mode { DETAILS, ACCESS, ASSIGN }

    private Mode mode = Mode.DETAILS;
    /**
     * Long.MIN_VALUE means nothing is selected. The selection is kept as a chunk key rather than a
     * list index, so it survives the plot list being reloaded; selected() resolves it against the
     * current plots.
     */
    private long selectedChunk = Long.MIN_VALUE;
    private int plotPage;
    private int memberPage;

    public PlotManagementScreen(Screen previousScreen) {
        super(Component.literal("Plot Management"));
        this.previousScreen = previousScreen;
    }

    @Override protected int baseWidth() { return 620; }
    @Override protected int baseHeight() { return 400; }
    @Override protected int minWidth() { return 420; }
    @Override protected int minHeight() { return 320; }
    @Override protected int maxWidth() { return 860; }
    @Override protected int maxHeight() { return 620; }
    @Override protected float widthFraction() { return 0.84f; }
    @Override protected float heightFraction() { return 0.86f; }

    /**
     * The request goes out before the first build, so the list shows whatever ClientFactionData
     * already holds until a later refresh.
     */
    @Override protected void init() { super.init(); FFNetwork.sendToServer(new PacketRequestPlots()); rebuildUI(); }

    private void rebuildUI() {
        recomputeBounds();
        clearWidgets();
        // The footer sits s(46) above the panel bottom, and the body stops s(10) above the footer.
        int x = contentX(), width = contentWidth(), bodyY = contentTop(), footerY = panelY + panelHeight - s(46);
        int bodyHeight = footerY - bodyY - s(10);
        // The list takes 46% of the content width but never less than s(205); for example, a width
        // of 600 gives 276. The right pane gets the rest, minus a s(12) gap.
        int listWidth = Math.max(s(205), (int)(width * 0.46f));
        int rightX = x + listWidth + s(12), rightWidth = width - listWidth - s(12);
        List<ClientFactionData.PlotEntry> plots = ClientFactionData.getPlots();
        // Ceiling division at six rows per page: 13 plots give (13+5)/6 = 3 pages. An empty list
        // still counts as one page, so the clamp below lands on 0.
        int pages = Math.max(1, (plots.size() + 5) / 6);
        // Clamping keeps the page valid after the list shrinks. For example, page 2 with 7 plots
        // left gives 2 pages, so the page becomes 1.
        plotPage = Math.max(0, Math.min(plotPage, pages - 1));
        for (int i = plotPage * 6; i < Math.min(plotPage * 6 + 6, plots.size()); i++) {
            ClientFactionData.PlotEntry plot = plots.get(i);
            // Rows are placed relative to the first entry on the page, s(27) apart below a s(34)
            // header.
            int rowY = bodyY + s(34) + (i - plotPage * 6) * s(27);
            addRenderableWidget(new ModernButton(x + s(8), rowY, listWidth - s(16), s(21), Component.literal("Plot " + plot.x() + ", " + plot.z() + "  |  " + plot.ownerName()), b -> select(plot), plot.chunk() == selectedChunk ? 0xFF2E6B2E : 0xFF333333, 0xFF444444));
        }
        int pagerY = bodyY + bodyHeight - s(28);
        // The pager buttons are disabled at either end, so plotPage never steps out of range
        // through them.
        ModernButton prev = new ModernButton(x + s(8), pagerY, s(76), s(20), Component.literal("Previous"), b -> { plotPage--; rebuildUI(); }, 0xFF333333, 0xFF444444); prev.active = plotPage > 0; addRenderableWidget(prev);
        ModernButton next = new ModernButton(x + listWidth - s(84), pagerY, s(76), s(20), Component.literal("Next"), b -> { plotPage++; rebuildUI(); }, 0xFF333333, 0xFF444444); next.active = plotPage < pages - 1; addRenderableWidget(next);

        ClientFactionData.PlotEntry selected = selected();
        // ASSIGN needs no selected plot. Passing null means no member is filtered out and none
        // shows as allowed.
        if (mode == Mode.ASSIGN) buildMembers(rightX, bodyY, rightWidth, bodyHeight, null, true);
        else if (mode == Mode.ACCESS && selected != null) buildMembers(rightX, bodyY, rightWidth, bodyHeight, selected, false);
        else if (selected != null) {
            addRenderableWidget(new ModernButton(rightX + s(10), bodyY + s(82), rightWidth - s(20), s(22), Component.literal("Manage Player Access"), b -> { mode = Mode.ACCESS; memberPage = 0; rebuildUI(); }, 0xFF333333, 0xFF444444));
            // The selection is cleared locally without rebuilding here, so the current widgets
            // stay until the next rebuildUI.
            if (ClientFactionData.canManagePlots()) addRenderableWidget(new ModernButton(rightX + s(10), bodyY + s(112), rightWidth - s(20), s(22), Component.literal("Unassign Plot"), b -> { FFNetwork.sendToServer(new PacketManagePlot(PacketManagePlot.Action.UNASSIGN, selected.chunk())); selectedChunk = Long.MIN_VALUE; }, 0xFF553333, 0xFF664444));
        }
        if (mode == Mode.DETAILS) {
            if (ClientFactionData.canManagePlots()) addRenderableWidget(new ModernButton(x, footerY, width / 2 - s(4), s(22), Component.literal("Assign Current Chunk"), b -> { mode = Mode.ASSIGN; memberPage = 0; rebuildUI(); }, 0xFF2E6B2E, 0xFF444444));
            // Back fills the whole footer when the assign button is hidden, and the right half
            // otherwise.
            int backX = ClientFactionData.canManagePlots() ? x + width / 2 + s(4) : x;
            int backWidth = ClientFactionData.canManagePlots() ? width / 2 - s(4) : width;
            addRenderableWidget(new ModernButton(backX, footerY, backWidth, s(22), Component.literal("Back"), b -> goBack(), 0xFF333333, 0xFF444444));
        } else addRenderableWidget(new ModernButton(x, footerY, width, s(22), Component.literal("Back to Plot Details"), b -> { mode = Mode.DETAILS; rebuildUI(); }, 0xFF333333, 0xFF444444));
    }

    private void buildMembers(int x, int y, int width, int height, ClientFactionData.PlotEntry plot, boolean assigning) {
        // In access mode the plot's owner is left out of the list; with a null plot every member
        // stays.
        List<ClientFactionData.PermissionMember> members = ClientFactionData.getPlotMembers().stream().filter(member -> plot == null || !member.id().equals(plot.ownerId())).toList();
        int pages = Math.max(1, (members.size() + 5) / 6);
        memberPage = Math.max(0, Math.min(memberPage, pages - 1));
        for (int i = memberPage * 6; i < Math.min(memberPage * 6 + 6, members.size()); i++) {
            ClientFactionData.PermissionMember member = members.get(i);
            int rowY = y + s(48) + (i - memberPage * 6) * s(28);
            // This is false for every member when assigning, because plot is null then.
            boolean allowed = plot != null && plot.allowedPlayers().contains(member.id());
            String label = assigning ? "Assign to " + member.name() : (allowed ? "Allowed: " : "Blocked: ") + member.name();
            addRenderableWidget(new ModernButton(x + s(10), rowY, width - s(20), s(22), Component.literal(label), b -> {
                // Assigning switches back to DETAILS without a rebuild. The access toggle sends
                // the inverse of the current state, so the label changes only once the data is
                // refreshed and the screen is rebuilt.
                if (assigning) { FFNetwork.sendToServer(new PacketAssignPlot(member.id())); mode = Mode.DETAILS; }
                else FFNetwork.sendToServer(new PacketManagePlot(PacketManagePlot.Action.TOGGLE_ACCESS, plot.chunk(), member.id(), !allowed));
            }, allowed ? 0xFF2E6B2E : 0xFF333333, 0xFF444444));
        }
        int pagerY = y + height - s(30);
        ModernButton prev = new ModernButton(x + s(10), pagerY, s(76), s(20), Component.literal("Previous"), b -> { memberPage--; rebuildUI(); }, 0xFF333333, 0xFF444444); prev.active = memberPage > 0; addRenderableWidget(prev);
        ModernButton next = new ModernButton(x + width - s(86), pagerY, s(76), s(20), Component.literal("Next"), b -> { memberPage++; rebuildUI(); }, 0xFF333333, 0xFF444444); next.active = memberPage < pages - 1; addRenderableWidget(next);
    }

    private void select(ClientFactionData.PlotEntry plot) { selectedChunk = plot.chunk(); mode = Mode.DETAILS; rebuildUI(); }
    /**
     * A linear search by chunk key that returns null when the selection is cleared or that plot is
     * no longer in the list.
     */
    private ClientFactionData.PlotEntry selected() { for (ClientFactionData.PlotEntry plot : ClientFactionData.getPlots()) if (plot.chunk() == selectedChunk) return plot; return null; }
    /**
     * Drops a selection whose plot has disappeared, so a stale key does not linger in the state
     * before the rebuild.
     */
    private void refresh() { if (selected() == null) selectedChunk = Long.MIN_VALUE; rebuildUI(); }
    private void goBack() { minecraft.setScreen(previousScreen); }
    /**
     * Routing onClose through goBack makes Escape return to the previous screen rather than
     * leaving the GUI.
     */
    @Override public void onClose() { goBack(); }
    /**
     * This does nothing when another screen is showing, so callers can invoke it whenever plot
     * data changes.
     */
    public static void refreshIfOpen() { if (Minecraft.getInstance().screen instanceof PlotManagementScreen screen) screen.refresh(); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderChrome(graphics, Component.literal("Plot Management"));
        // Recomputes the same layout as rebuildUI, so the panels line up with the widgets placed
        // there.
        int x = contentX(), width = contentWidth(), y = contentTop(), footerY = panelY + panelHeight - s(46), height = footerY - y - s(10);
        int listWidth = Math.max(s(205), (int)(width * 0.46f));
        int rightX = x + listWidth + s(12), rightWidth = width - listWidth - s(12);
        graphics.fill(x, y, x + listWidth, y + height, 0xFF191919); UIHelper.drawBorder(graphics, x, y, listWidth, height, 0xFF303030);
        graphics.fill(rightX, y, rightX + rightWidth, y + height, 0xFF191919); UIHelper.drawBorder(graphics, rightX, y, rightWidth, height, 0xFF303030);
        graphics.drawString(font, Component.literal(ClientFactionData.canManagePlots() ? "Faction Plots" : "Your Plots"), x + s(9), y + s(10), 0xFFAAAAAA, false);
        ClientFactionData.PlotEntry selected = selected();
        // The header text follows the mode, and the owner block is drawn only when a plot is
        // selected.
        if (mode == Mode.ASSIGN) graphics.drawString(font, Component.literal("Assign Current Chunk"), rightX + s(10), y + s(14), 0xFFEDEDED, false);
        else if (selected == null) UIHelper.drawEmptyState(graphics, font, rightX, y + s(56), rightWidth, "Select a plot");
        else {
            graphics.fill(rightX + s(1), y + s(1), rightX + rightWidth - s(1), y + s(48), 0xFF252525);
            graphics.drawString(font, Component.literal("Plot " + selected.x() + ", " + selected.z()), rightX + s(11), y + s(10), 0xFFEDEDED, false);
            graphics.drawString(font, Component.literal("Owner: " + selected.ownerName()), rightX + s(11), y + s(28), 0xFFAAAAAA, false);
            if (mode == Mode.ACCESS) graphics.drawString(font, Component.literal("Player Access"), rightX + s(10), y + s(57), 0xFFAAAAAA, false);
        }
        if (ClientFactionData.getPlots().isEmpty()) UIHelper.drawEmptyState(graphics, font, x, y + s(56), listWidth, "No plots assigned");
        // The parent render runs last, so the buttons draw over the panels filled above.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
