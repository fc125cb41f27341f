package me.lanralio.factionfriction.client.screen;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketClaimChunk;
import me.lanralio.factionfriction.network.PacketRequestMap;
import me.lanralio.factionfriction.network.PacketUnclaimAllChunks;
import me.lanralio.factionfriction.network.PacketUnclaimChunk;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Claim map of the chunks around the player: clicking an unclaimed cell claims it and clicking one
 * of the faction's own cells unclaims it, for members who may manage land.
 */
public class ChunkMapScreen extends FFScreen {

    /**
     * Half-width of the grid in chunks, so it shows 17 x 17 cells; the nav buttons shift the map
     * by this many chunks.
     */
    private static final int RADIUS = 8;

    public ChunkMapScreen() { super(Component.literal("Chunk Map")); }

    @Override protected int baseWidth() { return 500; }
    @Override protected int baseHeight() { return 430; }

    @Override protected int minWidth() { return 360; }
    @Override protected int minHeight() { return 330; }
    @Override protected int maxWidth() { return 700; }
    @Override protected int maxHeight() { return 560; }

    @Override
    protected void init() {
        super.init();
        // Drops the old map so mapReady() is false until the server answers.
        ClientFactionData.invalidateMap();
        FFNetwork.sendToServer(new PacketRequestMap());
        int w = this.panelWidth - s(36); int bx = this.panelX + s(18); int y = this.panelY + this.panelHeight - s(58);
        int navW = (w - s(18)) / 4;
        String[] navLabels = {"West", "North", "South", "East"};
        for (int i = 0; i < 4; i++) {
            int dir = i;
            this.addRenderableWidget(new ModernButton(bx + i * (navW + s(6)), y - s(26), navW, s(18), Component.literal(navLabels[i]), b -> pan(dir), 0xFF333333, 0xFF444444));
        }
        if (ClientFactionData.canManageLand()) {
            this.addRenderableWidget(new ModernButton(bx, y, w, s(18), Component.literal("Unclaim All"), b -> FFNetwork.sendToServer(new PacketUnclaimAllChunks()), 0xFF553333, 0xFF664444));
        }
        this.addRenderableWidget(new ModernButton(bx, y + s(23), w, s(18), Component.translatable("gui.factionfriction.button.back"), b -> this.minecraft.setScreen(new MainFactionScreen()), 0xFF333333, 0xFF444444));
    }

    /** Moves the server-reported map centre by RADIUS west, north, south or east. */
    private void pan(int dir) {
        int nx = ClientFactionData.mapCenterX() + (dir == 0 ? -RADIUS : dir == 3 ? RADIUS : 0);
        int nz = ClientFactionData.mapCenterZ() + (dir == 1 ? -RADIUS : dir == 2 ? RADIUS : 0);
        ClientFactionData.invalidateMap();
        FFNetwork.sendToServer(new PacketRequestMap(nx, nz));
    }

    private int cell() { return Math.max(s(10), Math.min(s(18), (this.panelHeight - s(155)) / 17)); }
    private int gx() { return this.panelX + (this.panelWidth - cell() * 17) / 2; }
    private int gy() { return this.panelY + s(50); }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        renderChrome(g, Component.literal("CHUNK MAP"));
        g.drawString(font, Component.literal("Center: " + ClientFactionData.mapCenterX() + ", " + ClientFactionData.mapCenterZ()), this.panelX + s(18), this.panelY + s(30), 0xFFAAAAAA, false);
        int cs = cell();
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            MapChunkData data = getChunkData(x, z);
            int px = gx() + (x + RADIUS) * cs, py = gy() + (z + RADIUS) * cs;
            g.fill(px, py, px + cs - 1, py + cs - 1, data == null ? 0x402A2A2A : (0xFF000000 | data.factionColor));
        }
        super.render(g, mx, my, pt);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        int[] cell = cellAt(mx, my);
        if (button != 0 || cell == null || !ClientFactionData.mapReady() || !ClientFactionData.canManageLand()) return super.mouseClicked(mx, my, button);
        MapChunkData data = getChunkData(cell[0], cell[1]);
        int chunkX = ClientFactionData.mapCenterX() + cell[0], chunkZ = ClientFactionData.mapCenterZ() + cell[1];
        if (data == null) FFNetwork.sendToServer(new PacketClaimChunk(chunkX, chunkZ));
        else if (data.isYours) FFNetwork.sendToServer(new PacketUnclaimChunk(chunkX, chunkZ));
        return true;
    }

    /** The grid cell under the point relative to the centre, or null off the grid. */
    private int[] cellAt(double mx, double my) {
        int cs = cell();
        if (mx < gx() || my < gy()) return null;
        int rx = (int) ((mx - gx()) / cs) - RADIUS, rz = (int) ((my - gy()) / cs) - RADIUS;
        return rx > RADIUS || rz > RADIUS ? null : new int[] {rx, rz};
    }

    private MapChunkData getChunkData(int rx, int rz) { for (MapChunkData d : ClientFactionData.getNearbyClaims()) if (d.relX == rx && d.relZ == rz) return d; return null; }
}
