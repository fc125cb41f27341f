// Stand-in for blaze3d's PoseStack: transforms are not applied (nothing is rendered); pushes and pops are counted.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    public void pushPose() {
        depth++;
    }

    public void popPose() {
        if (depth == 0) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        depth--;
    }

    public void translate(float x, float y, float z) {
    }

    public void scale(float x, float y, float z) {
    }
}
