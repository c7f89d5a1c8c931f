package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Stand-in for the game's own client player.
 */
public class EntityClientPlayerMP extends EntityPlayer {
}
