package net.minecraft.tileentity;

/**
 * Stand-in for the game's tile entity: the position of its block.
 */
public class TileEntity {

    // x, y, z
    public int field_70329_l;
    public int field_70330_m;
    public int field_70327_n;
}
