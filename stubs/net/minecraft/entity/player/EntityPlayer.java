package net.minecraft.entity.player;

import net.minecraft.entity.Entity;

/**
 * Stand-in for the game's player.
 */
public class EntityPlayer extends Entity {

    @Override
    public float func_70047_e() {
        return 1.62F;
    }
}
