// Stand-in for blaze3d's InputConstants: the key code and input kinds used by key bindings.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_K = 75;

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
