/*
 * Edits a shop at a block position through two item ID fields, each with a two-digit quantity box,
 * plus save, earnings, remove and done buttons. Field responders copy edits into the String
 * fields, which init reads back, so typed values survive a re-init such as a window resize.
 * Actions go to the server as a PacketShopAction carrying the trimmed IDs and the quantities. Only
 * save validates the quantities, and a failure shows as a tooltip at the cursor.
 */
package me.lanralio.factionfriction.client.ui;

import me.lanralio.factionfriction.network.PacketShopAction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShopScreen extends FFScreen {
    private final BlockPos pos;
    private String saleValue;
    private String priceValue;
    private String saleQuantity;
    private String priceQuantity;
    private EditBox sale;
    private EditBox price;
    private EditBox saleCount;
    private EditBox priceCount;
    /**
     * Empty means no error; render shows any other text as a tooltip.
     */
    private String error = "";

    public ShopScreen(BlockPos pos, String sale, int saleCount, String price, int priceCount) {
        super(Component.literal("SHOP MANAGEMENT"));
        this.pos = pos;
        this.saleValue = sale;
        this.priceValue = price;
        this.saleQuantity = Integer.toString(saleCount);
        this.priceQuantity = Integer.toString(priceCount);
    }

    @Override
    protected int baseWidth() {
        return 420;
    }

    @Override
    protected int baseHeight() {
        return 270;
    }

    @Override
    protected void init() {
        super.init();
        int x = contentX();
        int w = contentWidth();
        int y = contentTop();

        // Item fields take the content width minus 64 scaled pixels, leaving room for the 56-pixel
        // quantity box and a gap.
        sale = field(x, y + s(20), w - s(64), saleValue, false);
        sale.setResponder(value -> saleValue = value);

        saleCount = field(x + w - s(56), y + s(20), s(56), saleQuantity, true);
        saleCount.setResponder(value -> saleQuantity = value);

        price = field(x, y + s(68), w - s(64), priceValue, false);
        price.setResponder(value -> priceValue = value);

        priceCount = field(x + w - s(56), y + s(68), s(56), priceQuantity, true);
        priceCount.setResponder(value -> priceQuantity = value);

        // Actions: 0 = save, 1 = open earnings, 2 = remove
        button(x, y + s(104), w, "Save Shop", () -> send(0));
        button(x, y + s(134), w, "Open Earnings", () -> send(1));
        button(x, y + s(164), w, "Remove Shop", () -> send(2));
        // Done closes the screen without sending anything.
        button(x, y + s(194), w, "Done", this::onClose);
    }

    private EditBox field(int x, int y, int w, String value, boolean quantity) {
        EditBox box = new EditBox(font, x, y, w, s(22), Component.literal(quantity ? "Quantity (1-64)" : "Item ID"));
        // Quantity boxes accept at most two digits, so the box can be empty or hold 0 to 99. The 1
        // to 64 range is checked only on save.
        box.setMaxLength(quantity ? 2 : 256);
        if (quantity) {
            box.setFilter(text -> text.matches("[0-9]{0,2}"));
        }
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void button(int x, int y, int w, String label, Runnable action) {
        // Buttons are 24 scaled pixels tall on rows about 30 apart. Their colour goes from dark
        // grey to dark green on hover.
        addRenderableWidget(new ModernButton(x, y, w, s(24), Component.literal(label),
                b -> action.run(), 0xFF303030, 0xFF306830));
    }

    private void send(int action) {
        // Non-save actions send 1 for both quantities, because only save reads the boxes.
        int sold = 1;
        int paid = 1;

        if (action == 0) {
            try {
                // An empty box throws here and gets the same message as an out-of-range value.
                sold = Integer.parseInt(saleCount.getValue());
                paid = Integer.parseInt(priceCount.getValue());
            } catch (NumberFormatException ignored) {
                error = "Quantities must be 1 to 64.";
                return;
            }
            if (sold < 1 || sold > 64 || paid < 1 || paid > 64) {
                error = "Quantities must be 1 to 64.";
                return;
            }
        }

        PacketDistributor.sendToServer(new PacketShopAction(pos, action, sale.getValue().trim(), sold,
                price.getValue().trim(), paid));
        error = "";
        // Save leaves the screen open with any earlier error cleared; the other actions close it
        // after sending.
        if (action != 0) {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Chrome is drawn first, then the labels, then super.render draws the widgets on top. The
        // error tooltip comes last so it sits above everything.
        renderChrome(graphics, title);
        graphics.drawString(font, "Selling item ID", contentX(), contentTop() + s(5), 0xFFCCCCCC);
        graphics.drawString(font, "Payment item ID", contentX(), contentTop() + s(53), 0xFFCCCCCC);
        graphics.drawString(font, "Qty", contentX() + contentWidth() - s(56), contentTop() + s(5), 0xFFCCCCCC);
        graphics.drawString(font, "Qty", contentX() + contentWidth() - s(56), contentTop() + s(53), 0xFFCCCCCC);
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!error.isEmpty()) {
            graphics.renderTooltip(font, Component.literal(error), mouseX, mouseY);
        }
    }
}
