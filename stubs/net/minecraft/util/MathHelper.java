package net.minecraft.util;

/**
 * Stand-in for the game's math helper.
 */
public class MathHelper {

    // floor
    public static int func_76128_c(double value) {
        return (int) Math.floor(value);
    }
}
