/*
 * Static mirror of the current war state for the local player. update writes it, and WarHudOverlay
 * reads it every frame.
 */
package me.lanralio.factionfriction.client;

public class ClientWarHudData {

    public static boolean isActive = false;
    public static boolean isRaid = false;
    public static boolean isPrep = false;
    public static boolean isPaused = false;
    public static boolean isCapturing = false;
    public static boolean isDefending = false;
    public static boolean isSurrendering = false;
    public static boolean isAttackerSide = false;
    public static boolean isSurrenderingSide = false;

    /**
     * The HUD shows timeLeft and maxTime as seconds and uses their ratio for the progress bar;
     * chunkX and chunkZ are chunk coordinates.
     */
    public static int timeLeft = 0;
    public static int maxTime = 0;
    public static int blocksLeft = 0;
    public static int chunkX = 0;
    public static int chunkZ = 0;

    public static void update(boolean active, boolean prep, boolean paused, boolean capturing, boolean defending, boolean surrendering, boolean attacker, boolean amISurrendering, int time, int maxT, int blocks, int cx, int cz) {
        // Overload for callers without a raid flag; it passes false, so isRaid is always cleared.
        update(active, prep, paused, capturing, defending, surrendering, attacker, amISurrendering, time, maxT, blocks, cx, cz, false);
    }

    public static void update(boolean active, boolean prep, boolean paused, boolean capturing, boolean defending, boolean surrendering, boolean attacker, boolean amISurrendering, int time, int maxT, int blocks, int cx, int cz, boolean raid) {
        // A raid only counts while the war is active, so isRaid stays false whenever active is
        // false.
        isRaid = active && raid;
        isActive = active;
        isPrep = prep;
        isPaused = paused;
        isCapturing = capturing;
        isDefending = defending;
        isSurrendering = surrendering;
        isAttackerSide = attacker;
        isSurrenderingSide = amISurrendering;
        timeLeft = time;
        maxTime = maxT;
        blocksLeft = blocks;
        chunkX = cx;
        chunkZ = cz;
    }
}
