package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's world: loaded entities and tile entities, and block ids by position
 * (air where none is set). Blocks carry no metadata here.
 */
public class World {

    public List field_72996_f = new ArrayList();
    public List field_73009_h = new ArrayList();

    private final Map<List<Integer>, Integer> blocks = new HashMap<>();

    // block id, 0 for air
    public int func_72798_a(int x, int y, int z) {
        Integer id = blocks.get(Arrays.asList(x, y, z));
        return id == null ? 0 : id;
    }

    // block metadata
    public int func_72805_g(int x, int y, int z) {
        // Always 0 here, unlike the game's stored metadata.
        return 0;
    }

    public void setBlock(int x, int y, int z, int id) {
        blocks.put(Arrays.asList(x, y, z), id);
    }
}
