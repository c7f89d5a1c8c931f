package net.minecraft.client.settings;

/**
 * Stand-in for the game's settings.
 */
public class GameSettings {

    // view mode: 0 first person, else third person
    public int field_74320_O;
}
