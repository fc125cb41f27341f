// Stand-in for the game's ConfirmLinkScreen: asks before opening a web link; no browser exists here, so either answer returns to the previous screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    private ConfirmLinkScreen(Screen lastScreen, String url, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url, trusted));
    }

    @Override
    protected void init() {
        // Either button just returns to the last screen; the game opens the link in a browser on
        // confirm and also offers a copy button.
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> onClose())
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        guiGraphics.drawCenteredString(font, url, width / 2, 90, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
