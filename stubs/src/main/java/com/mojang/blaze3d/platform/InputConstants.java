// Stand-in for blaze3d's InputConstants: key codes and input kinds used by key bindings and text boxes.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_K = 75;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
