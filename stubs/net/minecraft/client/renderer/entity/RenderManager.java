package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;

/**
 * Stand-in for the game's entity renderer; it draws nothing.
 */
public class RenderManager {

    // renders an entity
    public void func_78719_a(Entity entity, float partialTicks) {
    }
}
