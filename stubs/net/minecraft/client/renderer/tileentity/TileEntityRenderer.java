package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntity;

/**
 * Stand-in for the game's tile entity renderer; it draws nothing.
 */
public class TileEntityRenderer {

    // renders a tile entity
    public void func_76949_a(TileEntity tileEntity, float partialTicks) {
    }
}
