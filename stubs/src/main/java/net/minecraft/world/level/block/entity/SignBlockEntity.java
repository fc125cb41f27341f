// Stand-in for the game's SignBlockEntity: a sign's front and back text and its waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    public static final BlockEntityType<SignBlockEntity> TYPE = BlockEntityType.Builder.of(SignBlockEntity::new).build(null);
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        // Always true in this stub, whereas the game returns false when the text is unchanged.
        return true;
    }

    public boolean setWaxed(boolean waxed) {
        boolean changed = this.waxed != waxed;
        this.waxed = waxed;
        return changed;
    }
}
