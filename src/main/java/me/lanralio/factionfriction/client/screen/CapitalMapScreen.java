/*
 * Shows a 17 by 17 grid of nearby claims centred on the map centre held in ClientFactionData, and
 * lets the player pick their own faction's chunks as a capital. Clicks toggle chunks in a working
 * set, and a change is kept only if the chunk is owned, the capital size is not exceeded and
 * CapitalSelection.isConnected accepts the result. The arrow buttons ask the server for a map
 * shifted by RADIUS chunks. Designate sends the set only once it holds exactly the capital size,
 * and Remove sends an empty set.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.LinkedHashSet;
import java.util.Set;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketDesignateCapital;
import me.lanralio.factionfriction.network.PacketRequestMap;
import me.lanralio.factionfriction.util.CapitalSelection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * Capital designation map with connected-region enforcement.
 */
public class CapitalMapScreen extends FFScreen {

    /**
     * Cells run from -8 to 8 on each axis, giving the 17 rows and columns that cell() and gx()
     * divide by; it is also the distance the arrow buttons pan.
     */
    private static final int RADIUS = 8;
    /**
     * Holds absolute chunk positions packed by ChunkPos.asLong, so chosen chunks stay selected
     * while the map is panned; insertion order is kept.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Seeded from the player's chunk in init, but overwritten from ClientFactionData on every
     * render and click, so the map centre reported there is what counts.
     */
    private int centerX;
    private int centerZ;
    /**
     * render colours this green when it starts with "Select" or ends with "sent.", and red
     * otherwise.
     */
    private String status = "Select connected faction claims.";

    public CapitalMapScreen() { super(Component.literal("Capital Map")); }

    @Override protected int baseWidth() { return 500; }
    @Override protected int baseHeight() { return 430; }

    @Override protected int minWidth() { return 360; }
    @Override protected int minHeight() { return 330; }
    @Override protected int maxWidth() { return 700; }
    @Override protected int maxHeight() { return 560; }

    @Override
    protected void init() {
        super.init();
        if (minecraft.player != null) {
            this.centerX = minecraft.player.chunkPosition().x;
            this.centerZ = minecraft.player.chunkPosition().z;
        }
        // The cached map is dropped and a new one requested; grid clicks are ignored while
        // ClientFactionData reports the map as not ready.
        ClientFactionData.invalidateMap();
        FFNetwork.sendToServer(new PacketRequestMap());
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        int w = this.panelWidth - s(36); int bx = this.panelX + s(18); int y = this.panelY+this.panelHeight-s(58);
        // The two action buttons share the row with a 6-unit gap between them.
        int bw = (w - s(6)) / 2;
        this.addRenderableWidget(new ModernButton(bx, y, bw, s(18), Component.literal("Designate Capital"), b -> designate(), 0xFF553355, 0xFF775577));
        this.addRenderableWidget(new ModernButton(bx+bw+s(6), y, bw, s(18), Component.literal("Remove Capital"),
                b -> FFNetwork.sendToServer(new PacketDesignateCapital(Set.of())), 0xFF553333, 0xFF774444));
        // Five equal buttons with four 6-unit gaps: at scale 1 with w = 464, navW = (464 - 24) / 5
        // = 88.
        int navW = (w - s(24)) / 5;
        String[] navLabels = {"West", "North", "South", "East", "Clear"};
        // dir is copied on each pass for the lambda. Values 0 to 3 move the requested centre by
        // RADIUS chunks from the current map centre (West -X, North -Z, South +Z, East +X), and 4
        // only empties the selection.
        for(int i=0;i<5;i++){int dir=i; this.addRenderableWidget(new ModernButton(bx+i*(navW+s(6)), y-s(26), navW, s(18), Component.literal(navLabels[i]), b->{if(dir==4){selected.clear(); status="Selection cleared.";}else {int nx=ClientFactionData.mapCenterX()+(dir==0?-RADIUS:dir==3?RADIUS:0); int nz=ClientFactionData.mapCenterZ()+(dir==1?-RADIUS:dir==2?RADIUS:0); ClientFactionData.invalidateMap(); FFNetwork.sendToServer(new PacketRequestMap(nx,nz));}}, 0xFF333333, 0xFF444444));}
        this.addRenderableWidget(new ModernButton(bx, y+s(23), w, s(18), Component.translatable("gui.factionfriction.button.back"), b -> this.minecraft.setScreen(new MainFactionScreen(MainFactionScreen.StartPage.FACTION)), 0xFF333333, 0xFF444444));
    }

    /**
     * The height left under the header and above the buttons is split over 17 rows and clamped to
     * 10..18 scaled units: a 430 panel at scale 1 gives (430 - 155) / 17 = 16.
     */
    private int cell() { return Math.max(s(10), Math.min(s(18), (this.panelHeight-s(155))/17)); }
    private int gx() { return this.panelX+(this.panelWidth-cell()*17)/2; }
    private int gy() { return this.panelY+s(50); }

    /**
     * Sends only when the count matches the required size exactly; connectivity was already
     * enforced while clicking.
     */
    private void designate() {
        if(selected.size()!=ClientFactionData.getCapitalSize()){status="Select "+ClientFactionData.getCapitalSize()+" chunks first.";return;}
        FFNetwork.sendToServer(new PacketDesignateCapital(selected)); status="Capital designation sent.";
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        centerX = ClientFactionData.mapCenterX(); centerZ = ClientFactionData.mapCenterZ();
        renderChrome(g,Component.literal("DESIGNATE CAPITAL"));
        g.drawString(font,Component.literal("Connected claims: "+selected.size()+" / "+ClientFactionData.getCapitalSize()),this.panelX+s(18),this.panelY+s(30),0xFFAAAAAA,false);
        int cs=cell();
        // Offset -8 lands in the first column or row, and +8 lands in the last.
        for(int x=-RADIUS;x<=RADIUS;x++) for(int z=-RADIUS;z<=RADIUS;z++){MapChunkData data=getChunkData(x,z);int px=gx()+(x+RADIUS)*cs,py=gy()+(z+RADIUS)*cs;
            // Unclaimed cells get a translucent grey; claimed ones use the faction colour with
            // alpha forced opaque.
            int col=data==null?0x402A2A2A:(0xFF000000|data.factionColor);
            g.fill(px,py,px+cs-1,py+cs-1,col); if(isSelected(x,z))drawBorder(g,px,py,cs,0xFF00FF88);}
        g.drawString(font,Component.literal(status),this.panelX+s(18),this.panelY+this.panelHeight-s(106),status.startsWith("Select")||status.endsWith("sent.")?0xFF88FFAA:0xFFFF7777,false);
        super.render(g,mx,my,pt);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (!ClientFactionData.mapReady()) return super.mouseClicked(mx,my,button);
        // Pixel to cell: with cs = 16, a click 40 px right of gx gives 40 / 16 = 2, then 2 - 8 =
        // -6. The int cast truncates toward zero, so points just left of or above the grid would
        // also map to -8, and the mx >= gx() and my >= gy() tests keep them out.
        centerX=ClientFactionData.mapCenterX();centerZ=ClientFactionData.mapCenterZ();int cs=cell();int rx=(int)((mx-gx())/cs)-RADIUS;int rz=(int)((my-gy())/cs)-RADIUS;
        // The toggle is tried on a copy. Unowned land, a full selection or a result that fails the
        // connectivity check all leave selected unchanged, so removing a chunk that would split
        // the region is refused too.
        if(button==0&&mx>=gx()&&my>=gy()&&rx>=-RADIUS&&rx<=RADIUS&&rz>=-RADIUS&&rz<=RADIUS){long packed=ChunkPos.asLong(centerX+rx,centerZ+rz);if(!isOwned(rx,rz)){status="Choose land owned by your faction.";return true;}Set<Long> next=new LinkedHashSet<>(selected);if(!next.remove(packed)){if(next.size()>=ClientFactionData.getCapitalSize()){status="Capital size limit reached.";return true;}next.add(packed);}if(!next.isEmpty()&&!CapitalSelection.isConnected(next)){status="Keep the selection connected by shared edges.";return true;}
        selected.clear();selected.addAll(next);status="Selected "+selected.size()+" / "+ClientFactionData.getCapitalSize()+" chunks.";return true;}
        return super.mouseClicked(mx,my,button);
    }
    /**
     * Turns the grid offset back into the absolute packed key, using the current map centre.
     */
    private boolean isSelected(int rx,int rz){return selected.contains(ChunkPos.asLong(centerX+rx,centerZ+rz));}
    private boolean isOwned(int rx,int rz){MapChunkData d=getChunkData(rx,rz);return d!=null&&d.isYours;}
    /**
     * Scans the whole claim list on every call; offsets with no entry are treated as unclaimed.
     */
    private MapChunkData getChunkData(int rx,int rz){for(MapChunkData d:ClientFactionData.getNearbyClaims())if(d.relX==rx&&d.relZ==rz)return d;return null;}
    /**
     * The 2-pixel frame spans the full cell size, covering the 1-pixel gap the cell fill leaves.
     */
    private void drawBorder(GuiGraphics g,int px,int py,int cs,int c){g.fill(px,py,px+cs,py+2,c);g.fill(px,py+cs-2,px+cs,py+cs,c);g.fill(px,py,px+2,py+cs,c);g.fill(px+cs-2,py,px+cs,py+cs,c);}
}
