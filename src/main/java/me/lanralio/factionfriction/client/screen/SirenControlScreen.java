/*
 * Client screen with test controls for a single siren at a fixed block position. Its three buttons
 * each send one packet carrying that position: manual override on, manual override off, and the
 * pass playback. A close button sits at the bottom of the content area. render draws the frame and
 * widgets, then wraps a translated footer text and stacks it upward just above the close button.
 */
package me.lanralio.factionfriction.client.screen;

import java.util.List;

import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.client.ui.ModernButton;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSirenPlayPass;
import me.lanralio.factionfriction.network.PacketSirenSetManualOverride;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Single-page siren test controls.
 */
public class SirenControlScreen extends FFScreen {
    /**
     * Included in every packet to identify which siren the server should act on.
     */
    private final BlockPos sirenPos;

    public SirenControlScreen(BlockPos sirenPos) {
        super(Component.translatable("gui.factionfriction.siren.title"));
        this.sirenPos = sirenPos;
    }

    @Override protected int baseWidth() { return 240; }
    @Override protected int baseHeight() { return 190; }
    @Override protected int minWidth() { return 200; }
    @Override protected int minHeight() { return 170; }
    @Override protected int maxWidth() { return 380; }
    @Override protected int maxHeight() { return 260; }
    @Override protected float widthFraction() { return 0.42f; }
    @Override protected float heightFraction() { return 0.48f; }

    @Override
    protected void init() {
        super.init();
        int x = contentX();
        int width = contentWidth();
        int y = contentTop();

        addRenderableWidget(new ModernButton(x, y, width, s(20),
                Component.translatable("gui.factionfriction.siren.button.test_play"),
                b -> FFNetwork.sendToServer(new PacketSirenSetManualOverride(sirenPos, true)),
                0xFF553333, 0xFF664444));

        // Each row advances s(26) for an s(20) button, leaving the rest as a gap.
        y += s(26);
        addRenderableWidget(new ModernButton(x, y, width, s(20),
                Component.translatable("gui.factionfriction.siren.button.test_stop"),
                b -> FFNetwork.sendToServer(new PacketSirenSetManualOverride(sirenPos, false)),
                0xFF333333, 0xFF444444));

        y += s(26);
        addRenderableWidget(new ModernButton(x, y, width, s(20),
                Component.translatable("gui.factionfriction.siren.button.test_pass"),
                b -> FFNetwork.sendToServer(new PacketSirenPlayPass(sirenPos)),
                0xFF333333, 0xFF444444));

        // The close button is anchored to contentBottom rather than following the rows, so the
        // rows and the footer text share the space between.
        int closeY = contentBottom() - s(18);
        addRenderableWidget(new ModernButton(x, closeY, width, s(18),
                Component.translatable("gui.factionfriction.button.close"),
                b -> onClose(), 0xFF333333, 0xFF444444));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderChrome(graphics, Component.translatable("gui.factionfriction.siren.title"));
        super.render(graphics, mouseX, mouseY, partialTick);
        List<FormattedCharSequence> lines =
                font.split(Component.translatable("gui.factionfriction.siren.footer"), contentWidth());
        int lineHeight = s(10);
        // Bottom-aligned: the last line ends at contentBottom() − s(24), and the text grows
        // upward. With two lines, startY is contentBottom() − s(24) − 2 × s(10).
        int startY = contentBottom() - s(24) - lines.size() * lineHeight;
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawCenteredString(font, lines.get(i), panelX + panelWidth / 2,
                    startY + i * lineHeight, 0x888888);
        }
    }
}
