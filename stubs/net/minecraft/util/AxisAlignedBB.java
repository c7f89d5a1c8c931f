package net.minecraft.util;

/**
 * Stand-in for the game's bounding box; nothing here reads its bounds.
 */
public class AxisAlignedBB {
}
