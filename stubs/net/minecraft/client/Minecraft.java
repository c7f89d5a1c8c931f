package net.minecraft.client;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.settings.GameSettings;

/**
 * Stand-in for the game's client: the one instance, with its world, player and settings.
 */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    // world, null while none is loaded
    public WorldClient field_71441_e;
    // player, null while none is loaded
    public EntityClientPlayerMP field_71439_g;
    public GameSettings field_71474_y = new GameSettings();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }
}
