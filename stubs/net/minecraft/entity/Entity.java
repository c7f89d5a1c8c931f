package net.minecraft.entity;

/**
 * Stand-in for the game's entity: a position and an eye height.
 */
public class Entity {

    // x, y, z
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;

    // eye height
    public float func_70047_e() {
        return 0.0F;
    }
}
