/*
 * Lets the player pick claims of the current conflict enemy on a 13 by 13 grid as attack targets
 * and give each a percentage. Every click on a valid target changes the ordered selection and
 * calls rebuild, which recreates one allocation box per target in the same order. The name text
 * and any typed manual values are carried across each rebuild. In TEAM tier the screen works in
 * raid mode: one target at 100%, no manual toggle and no draft. submit checks the percentages,
 * sends PacketLaunchAttack and goes back to the main faction screen.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketLaunchAttack;
import me.lanralio.factionfriction.network.PacketRequestMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public class OperationMapScreen extends FFScreen {
    /**
     * Gives 13 cells per side, matching the 13 that gridSize() and rebuild's column offset use.
     */
    private static final int RADIUS = 6;
    /**
     * Order matters: index i here lines up with inputs, inputTargets and the allocation list built
     * in submit.
     */
    private final List<Long> selected = new ArrayList<>();
    /**
     * Typed percentage text per packed chunk, kept across rebuilds and dropped when its target is
     * deselected.
     */
    private final Map<Long, String> manualValues = new LinkedHashMap<>();
    private final List<EditBox> inputs = new ArrayList<>();
    /**
     * Parallel to inputs, so a saved value can be stored under the chunk its box belonged to.
     */
    private final List<Long> inputTargets = new ArrayList<>();
    /**
     * nameBox is null until the first rebuild.
     */
    private EditBox nameBox; private boolean manual; private String status = "";
    public OperationMapScreen(){super(Component.translatable("gui.factionfriction.operation.title"));}
    @Override protected int baseWidth(){return 560;} @Override protected int baseHeight(){return 420;} @Override protected int minWidth(){return 420;} @Override protected int minHeight(){return 340;} @Override protected int maxWidth(){return 760;} @Override protected int maxHeight(){return 560;}
    @Override protected void init(){super.init();FFNetwork.sendToServer(new PacketRequestMap());rebuild();}

    private void rebuild(){
        // Raid mode is tied to the TEAM tier; the current name text is read before its box is
        // thrown away.
        boolean raid=ClientFactionData.getFactionTier()==FactionTier.TEAM;String nameText=nameBox==null?"":nameBox.getValue();
        // Saves the typed values before clearWidgets() throws away the old boxes; the automatic
        // values shown in read-only boxes are not kept.
        for(int i=0;i<inputs.size()&&i<inputTargets.size();i++)if(inputs.get(i).isEditable())manualValues.put(inputTargets.get(i),inputs.get(i).getValue());
        // The form column starts after the 13 grid cells plus a margin and stretches to the
        // panel's right margin.
        clearWidgets();inputs.clear();inputTargets.clear();int cs=gridSize(),rx=gridStartX()+cs*13+s(18),rw=panelX+panelWidth-s(18)-rx;
        nameBox=new EditBox(font,rx,panelY+s(45),rw,s(18),Component.translatable("gui.factionfriction.operation.name"));nameBox.setBordered(false);nameBox.setMaxLength(32);nameBox.setValue(nameText);nameBox.setHint(Component.literal(raid?"Raid name":"Operation name").withStyle(style->style.withColor(0x777777)));addRenderableWidget(nameBox);
        int y=panelY+s(70);
        // Flipping the mode calls rebuild, which makes the boxes editable or read-only.
        if(!raid){addRenderableWidget(new ModernButton(rx,y,rw,s(18),Component.literal(manual?"Manual percentages":"Automatic equal percentages"),b->{manual=!manual;rebuild();},0xFF333333,0xFF444444));}
        y+=s(24);
        // The filter accepts only empty text or up to three digits. Boxes are editable only in
        // manual, non-raid mode. Automatic values come from equalAllocation, so three targets show
        // 34, 33 and 33. The hint shows the chunk's absolute coordinates.
        for(int i=0;i<selected.size();i++){long c=selected.get(i);ChunkPos cp=new ChunkPos(c);EditBox box=new EditBox(font,rx,y,rw,s(16),Component.literal("Allocation"));box.setBordered(false);box.setMaxLength(3);box.setFilter(v->v.isEmpty()||v.matches("[0-9]{1,3}"));box.setEditable(manual&&!raid);box.setValue(raid?"100":manual?manualValues.getOrDefault(c,""):Integer.toString(equalAllocation(i)));box.setHint(Component.literal(cp.x+", "+cp.z+" percent").withStyle(style->style.withColor(0x777777)));inputs.add(box);inputTargets.add(c);addRenderableWidget(box);y+=s(20);}
        int buttonY=panelY+panelHeight-s(82);
        if(!raid)addRenderableWidget(new ModernButton(rx,buttonY,rw,s(18),Component.literal("Save Operation Draft"),b->submit(true),0xFF333333,0xFF444444));
        addRenderableWidget(new ModernButton(rx,buttonY+s(22),rw,s(18),Component.literal(raid?"Start Raid on Selected Chunk":"Launch Operation"),b->submit(false),0xFF805500,0xFFAA6600));
        addRenderableWidget(new ModernButton(rx,buttonY+s(44),rw,s(18),Component.translatable("gui.factionfriction.button.back"),b->{minecraft.setScreen(new MainFactionScreen(raid?MainFactionScreen.StartPage.WAR:MainFactionScreen.StartPage.OPERATIONS));},0xFF333333,0xFF444444));
    }

    /**
     * Every check failure sets a status message and keeps the screen open.
     */
    private void submit(boolean draft){
        if(selected.isEmpty()){status="Select at least one enemy claim.";return;}
        ArrayList<Integer>alloc=new ArrayList<>();int sum=0;
        // Empty or out-of-range text lands in the same catch, because parseInt throws on "" and
        // values outside 1..100 throw on purpose. inputs.get(i) matches selected index i because
        // each selection change calls rebuild.
        try{for(int i=0;i<selected.size();i++){int value=ClientFactionData.getFactionTier()==FactionTier.TEAM?100:manual?Integer.parseInt(inputs.get(i).getValue()):equalAllocation(i);if(value<=0||value>100)throw new NumberFormatException();alloc.add(value);sum+=value;}}catch(NumberFormatException ex){status="Every target needs a percentage from 1 to 100.";return;}
        // The automatic split always adds up to 100, so this mostly catches manual entries such as
        // 50 and 40.
        if(sum!=100){status="Target percentages must add up to exactly 100%.";return;}
        // The same selected list is sent, in the same order as the alloc values.
        FFNetwork.sendToServer(new PacketLaunchAttack(nameBox.getValue(),selected,alloc,draft));minecraft.setScreen(new MainFactionScreen(ClientFactionData.getFactionTier()==FactionTier.TEAM?MainFactionScreen.StartPage.WAR:MainFactionScreen.StartPage.OPERATIONS));
    }
    // Splits 100% evenly; the first (100 % n) targets get one extra point.
    private int equalAllocation(int index){if(selected.isEmpty())return 0;return 100/selected.size()+(index<100%selected.size()?1:0);}

    /**
     * COUNTRY and COLONY read their limits from config; any other tier, TEAM included, is limited
     * to one target.
     */
    private int targetLimit(){FactionTier t=ClientFactionData.getFactionTier();return t==FactionTier.COUNTRY?FFConfig.COUNTRY_OPERATION_MAX_TARGETS.get():t==FactionTier.COLONY?FFConfig.COLONY_OPERATION_MAX_TARGETS.get():1;}
    /**
     * Cell size is the height left over, split across 13 rows and clamped to 12..20 scaled units:
     * a 420 panel at scale 1 gives (420 - 90) / 13 = 25, which is clamped to 20.
     */
    private int gridSize(){return Math.max(s(12),Math.min(s(20),(panelHeight-s(90))/13));}
    private int gridStartX(){return panelX+s(18);}private int gridStartY(){return panelY+s(45);}
    /**
     * The enemy flag is true for empty cells, own claims and the conflict enemy's claims, so only
     * other factions' land is greyed out. Selection outlines rebuild the packed key from the
     * player's current chunk plus the offset, the same way mouseClicked stores it.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float pt){boolean raid=ClientFactionData.getFactionTier()==FactionTier.TEAM;renderChrome(g,Component.literal(raid?"SELECT RAID TARGET":"PLAN OPERATION"));int cs=gridSize(),sx=gridStartX(),sy=gridStartY();for(int x=-RADIUS;x<=RADIUS;x++)for(int z=-RADIUS;z<=RADIUS;z++){MapChunkData data=getChunkData(x,z);int px=sx+(x+RADIUS)*cs,py=sy+(z+RADIUS)*cs;boolean enemy=data==null||(data.factionName.equalsIgnoreCase(ClientFactionData.getConflictEnemy())||data.isYours);int col=data==null?0x402A2A2A:(enemy?(0xFF000000|data.factionColor):0xFF303030);g.fill(px,py,px+cs-1,py+cs-1,col);if(minecraft.player!=null&&selected.contains(ChunkPos.asLong(minecraft.player.chunkPosition().x+x,minecraft.player.chunkPosition().z+z))){g.fill(px,py,px+cs-1,py+2,0xFF00FF88);g.fill(px,py+cs-3,px+cs-1,py+cs-1,0xFF00FF88);g.fill(px,py,px+2,py+cs-1,0xFF00FF88);g.fill(px+cs-3,py,px+cs-1,py+cs-1,0xFF00FF88);}}
        g.drawString(font,Component.literal("Targets: "+selected.size()+"/"+targetLimit()),sx,panelY+s(30),0xFFFFFFFF);g.drawString(font,Component.literal(raid?"Select one enemy border claim. Raids cannot capture land.":"Select enemy border claims. Every percentage must total 100%."),sx,panelY+panelHeight-s(34),0xFFAAAAAA,false);if(!status.isEmpty())g.drawString(font,Component.literal(status),sx,panelY+panelHeight-s(18),0xFFFF7777);super.render(g,mx,my,pt);}
    /**
     * Only claims of the conflict enemy that are not yours react. Deselecting also drops the saved
     * manual value, while a click at the target limit is consumed without adding anything. rebuild
     * then runs in both cases, and clicks on any other cell go to the widgets.
     */
    @Override public boolean mouseClicked(double mx,double my,int  b){int cs=gridSize(),rx=(int)((mx-gridStartX())/cs)-RADIUS,rz=(int)((my-gridStartY())/cs)-RADIUS;if(mx>=gridStartX()&&my>=gridStartY()&&rx>=-RADIUS&&rx<=RADIUS&&rz>=-RADIUS&&rz<=RADIUS&&minecraft.player!=null){MapChunkData data=getChunkData(rx,rz);if(data!=null&&!data.isYours&&data.factionName.equalsIgnoreCase(ClientFactionData.getConflictEnemy())){long packed=ChunkPos.asLong(minecraft.player.chunkPosition().x+rx,minecraft.player.chunkPosition().z+rz);if(selected.contains(packed)){selected.remove(packed);manualValues.remove(packed);}else if(selected.size()<targetLimit())selected.add(packed);rebuild();return true;}}return super.mouseClicked(mx,my,b);}
    /**
     * Scans the whole claim list on each call and returns null for offsets with no claim.
     */
    private MapChunkData getChunkData(int rx,int rz){for(MapChunkData data:ClientFactionData.getNearbyClaims())if(data.relX==rx&&data.relZ==rz)return data;return null;}
}
