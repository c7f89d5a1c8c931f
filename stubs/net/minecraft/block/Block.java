package net.minecraft.block;

import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * Stand-in for the game's block: an opaque full cube that a ray can hit, registered by its id.
 */
public class Block {

    // blocks by id, null for air
    public static final Block[] field_71973_m = new Block[4096];

    public Block(int id) {
        // A reused id replaces the block here; the game's Block throws.
        field_71973_m[id] = this;
    }

    // opaque cube
    public boolean func_71926_d() {
        return true;
    }

    // collision box at a position, null where there is none
    public AxisAlignedBB func_71872_e(World world, int x, int y, int z) {
        return new AxisAlignedBB();
    }

    // whether a ray can hit the block with this metadata
    public boolean func_71913_a(int meta, boolean stopOnLiquid) {
        return true;
    }

    // sets the bounds for the block at a position; a full cube keeps them
    public void func_71902_a(World world, int x, int y, int z) {
    }

    // minX
    public double func_83009_v() {
        return 0.0D;
    }

    // maxX
    public double func_83007_w() {
        return 1.0D;
    }

    // minY
    public double func_83008_x() {
        return 0.0D;
    }

    // maxY
    public double func_83010_y() {
        return 1.0D;
    }

    // minZ
    public double func_83005_z() {
        return 0.0D;
    }

    // maxZ
    public double func_83006_A() {
        return 1.0D;
    }
}
