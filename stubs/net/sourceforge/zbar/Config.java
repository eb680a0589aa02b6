package net.sourceforge.zbar;

/**
 * Stand-in for zbar's Config, written from the app's callers: the scanner settings that the app
 * sets.
 */
public final class Config {

    /**
     * Scan density along x (image rows) and y (image columns); 0 turns that direction off.
     */
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
