/*
 * Runs the culling thread against the example scene and checks the flags it sets as the settings
 * change, then tests the ray trace itself against single blocks. Flags are polled because the
 * thread sets them on its own schedule.
 */
package com.github.norlarel.culling.tasks;

import com.github.norlarel.culling.CullingExample;
import com.github.norlarel.culling.LaunchRunner;
import com.github.norlarel.culling.Main;
import com.github.norlarel.culling.model.ICullable;
import com.github.norlarel.culling.util.Vec3d;

import cpw.mods.fml.common.event.FMLInitializationEvent;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(LaunchRunner.class)
public class CullingTaskTest {

    @Test
    public void initStartsTheThreadThatCullsHiddenObjects() throws Exception {
        WorldClient world = CullingExample.scene();
        List entities = world.field_72996_f;
        ICullable inOpen = (ICullable) entities.get(1);
        ICullable behindWall = (ICullable) entities.get(2);
        ICullable otherPlayer = (ICullable) entities.get(3);
        ICullable tileInView = (ICullable) world.field_73009_h.get(0);
        ICullable tileBehindWall = (ICullable) world.field_73009_h.get(1);
        ICullable tileBesideBlock = (ICullable) world.field_73009_h.get(2);
        // Objects that should end up drawn are first marked culled, so the wait below can pass
        // only once the thread has cleared them itself.
        inOpen.setCulled(true);
        otherPlayer.setCulled(true);
        tileInView.setCulled(true);
        tileBesideBlock.setCulled(true);

        Main.INSTANCE.init(new FMLInitializationEvent());
        // The thread is found by its name and must be a daemon, so it doesn't keep the JVM
        // running.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Culling") && t.isDaemon()));
        await(() -> behindWall.isCulled() && !inOpen.isCulled() && !otherPlayer.isCulled()
                && tileBehindWall.isCulled() && !tileInView.isCulled() && !tileBesideBlock.isCulled());

        // third-person view: no entity is culled
        Minecraft.func_71410_x().field_71474_y.field_74320_O = 1;
        await(() -> !behindWall.isCulled());
        Minecraft.func_71410_x().field_71474_y.field_74320_O = 0;
        await(behindWall::isCulled);

        // tiles off: with the wall open in front of both, the entity shows and the tile keeps its flag
        Main.INSTANCE.enabledTiles = false;
        // Id 0 is air, so these two calls open a gap in the wall at x = 5.
        world.setBlock(5, 1, 0, 0);
        world.setBlock(5, 1, 1, 0);
        await(() -> !behindWall.isCulled());
        // While tiles are off, the tile behind the wall is not visited, so the flag it already had
        // stays set.
        assertTrue(tileBehindWall.isCulled());

        // disabled: once the pass under way ends, the thread idles and sets no flag
        Main.INSTANCE.enabled = false;
        // The first sleep lets any pass already under way finish; the flag set after it must then
        // last 300 ms untouched.
        Thread.sleep(200);
        behindWall.setCulled(true);
        Thread.sleep(300);
        assertTrue(behindWall.isCulled());
    }

    @Test
    public void rayKeepsToItsLineAfterStepsTowardNegativeAxes() {
        // The ray from (10.5, 1.5, 0.5) to (0.5, 6.5, 0.5) loses 10 in x while y rises 5. At x =
        // 10 it is at y = 1.75, so it never enters the cell (10, 2). It does cross (9, 1), as y
        // goes from 1.75 to 2.25. Going the other way, it is at y = 5.75 at x = 2, below the cell
        // (2, 6).
        assertFalse(hidden(10, 2, 0, new Vec3d(10.5, 1.5, 0.5), new Vec3d(0.5, 6.5, 0.5)));
        assertTrue(hidden(9, 1, 0, new Vec3d(10.5, 1.5, 0.5), new Vec3d(0.5, 6.5, 0.5)));
        assertFalse(hidden(2, 6, 0, new Vec3d(0.5, 6.5, 0.5), new Vec3d(10.5, 1.5, 0.5)));
    }

    // one opaque full cube at x, y, z
    private static boolean hidden(int x, int y, int z, Vec3d eye, Vec3d target) {
        WorldClient world = new WorldClient();
        new Block(1);
        world.setBlock(x, y, z, 1);
        return new CullingTask(Main.INSTANCE).rayTraceBlocks(world, eye, target, false, false, true);
    }

    /**
     * Polls every 10 ms and fails once 5 s pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("not within 5 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
