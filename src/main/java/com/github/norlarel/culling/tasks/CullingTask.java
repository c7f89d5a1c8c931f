/*
 * Runs a background loop that, while culling is enabled and the client world and player are
 * present, sets the culled flag on each ICullable entity and, optionally, on each ICullable tile
 * entity. For each candidate it walks a ray cell by cell from a point at the player's position to
 * a point on the target. The target is culled when rayTraceBlocks reports a colliding block in
 * between. rayTraceBlocks moves its start vector from one cell face to the next and passes each
 * qualifying block to collisionRayTrace, which tests the segment against that block's bounds in
 * block-local coordinates. Each pass's duration is written to main.lastUpdateMillis, and
 * main.updateRateMs sets the pause between passes.
 */
package com.github.norlarel.culling.tasks;

import com.github.norlarel.culling.Main;
import com.github.norlarel.culling.model.ICullable;
import com.github.norlarel.culling.util.Vec3d;

import java.util.ConcurrentModificationException;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Meant to be run on its own thread; run loops with no exit condition.
 */
public class CullingTask implements Runnable {
    /**
     * The client instance is fetched once at construction, but its world and player fields are
     * read again on every pass.
     */
    private final Minecraft minecraft = Minecraft.func_71410_x();
    /**
     * Targets are matched by their exact fully qualified class name string, so subclasses of these
     * types do not match.
     */
    private static final String LEADERBOARD_TILE_CLASS = "com.dimach.leaderboard.TileLeaderboard";
    private static final String GECKO_NPC_CLASS = "ru.rentalcraft.mods.customnpcs.geckolib.entity.EntityNpcGecko";

    private final Main main;

    public CullingTask(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Polls once per second until culling is enabled and both the world and player
                // fields are non-null; an interrupt is only printed and the wait goes on.
                while (!main.enabled || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The measured time covers only the culling pass, not the waits.
                final long startTime = System.currentTimeMillis();

                loopCulling();

                final long endTime = System.currentTimeMillis();
                main.lastUpdateMillis = endTime - startTime;
            } catch (Throwable throwable) {
                // Catching Throwable keeps the thread alive after any failure in a pass; a failed
                // pass leaves lastUpdateMillis unchanged.
                throwable.printStackTrace();
            }
            try {
                // Runs after every pass, whether it succeeded or not, so updateRateMs is the gap
                // between passes rather than their period.
                Thread.sleep(main.updateRateMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void loopCulling() {
        WorldClient worldClient = minecraft.field_71441_e;

        // Checked again because the fields can become null between the wait in run and this call;
        // the local copies keep both fixed for the whole pass.
        if (worldClient == null) return;
        EntityClientPlayerMP player = minecraft.field_71439_g;
        if (player == null) return;

        // While field_74320_O of field_71474_y is non-zero, every cullable entity is set visible
        // instead of traced; tile entities ignore this flag.
        boolean noCulling = minecraft.field_71474_y.field_74320_O != 0;

        try {
            List loadedEntityList = worldClient.field_72996_f;
            // The outer catch only sees exceptions from the iteration itself, such as a list
            // changed during the loop; that ends the entity pass early and leaves the remaining
            // entities with their previous culled state.
            for (Object o : loadedEntityList) {
                try {
                    if (!(o instanceof ICullable)) continue;
                    // Assumes every ICullable in this list is an Entity; a failed cast is caught
                    // and printed below like any other per-object error.
                    Entity entity = (Entity) o;
                    // Players, GECKO_NPC_CLASS instances and everything while noCulling holds are
                    // forced visible. Every other entity is traced from a fresh player vector,
                    // because rayTraceBlocks moves it, to the entity's coordinates with
                    // func_70047_e added to y, with opaque set to true.
                    if (entity instanceof EntityPlayer || noCulling || GECKO_NPC_CLASS.equals(entity.getClass().getName())) {
                        ((ICullable) o).setCulled(false);
                        continue;
                    }
                    ((ICullable) o).setCulled(rayTraceBlocks(worldClient, new Vec3d(
                                    player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v),
                            new Vec3d(entity.field_70165_t, entity.field_70163_u + entity.func_70047_e(), entity.field_70161_v),
                            false, false, true
                    ));
                } catch (Exception e) {
                    // A failure on one object is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException | ConcurrentModificationException ignored) {}

        // Tile entities are only updated while enabledTiles is set; when it is off, their culled
        // flags keep their last values.
        if (main.enabledTiles) {
            try {
                List loadedTileEntityList = worldClient.field_73009_h;
                for (Object o : loadedTileEntityList) {
                    try {
                        if (!(o instanceof ICullable)) continue;
                        TileEntity tileEntity = (TileEntity) o;
                        // LEADERBOARD_TILE_CLASS instances are never culled. Others are traced to
                        // the centre of their cell, e.g. (10, 64, -3) gives (10.5, 64.5, -2.5),
                        // with opaque false, so no block ends their trace early.
                        if (LEADERBOARD_TILE_CLASS.equals(tileEntity.getClass().getName())) {
                            ((ICullable) o).setCulled(false);
                            continue;
                        }
                        ((ICullable) o).setCulled(rayTraceBlocks(worldClient, new Vec3d(
                                player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v),
                                new Vec3d(tileEntity.field_70329_l + 0.5, tileEntity.field_70330_m + 0.5, tileEntity.field_70327_n + 0.5),
                                false, false, false
                        ));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException | ConcurrentModificationException ignored) {}
        }
    }

    // Walks the blocks from playerVec towards otherVec; true means a colliding block lies in between.
    // playerVec is moved along the ray while stepping.
    public boolean rayTraceBlocks(World world, Vec3d playerVec, Vec3d otherVec, boolean stopOnLiquid, boolean ignoreNoBox, boolean opaque) {
        // A NaN coordinate in either vector returns false, which leaves the target visible.
        if (!Double.isNaN(playerVec.x) && !Double.isNaN(playerVec.y) && !Double.isNaN(playerVec.z)) {
            if (!Double.isNaN(otherVec.x) && !Double.isNaN(otherVec.y) && !Double.isNaN(otherVec.z)) {
                // Both endpoints become integer cell indices via func_76128_c; the walk ends when
                // the current cell equals the target cell.
                int targetX = MathHelper.func_76128_c(otherVec.x);
                int targetY = MathHelper.func_76128_c(otherVec.y);
                int targetZ = MathHelper.func_76128_c(otherVec.z);
                int currentX = MathHelper.func_76128_c(playerVec.x);
                int currentY = MathHelper.func_76128_c(playerVec.y);
                int currentZ = MathHelper.func_76128_c(playerVec.z);
                int startBlockId = world.func_72798_a(currentX, currentY, currentZ);
                int startMeta = world.func_72805_g(currentX, currentY, currentZ);
                Block block = Block.field_71973_m[startBlockId];
                // With opaque set, any block on the path whose func_71926_d is false ends the
                // whole trace as not blocked, even if a later block would block it.
                if (block != null && opaque && !block.func_71926_d()) return false;
                // The start cell is tested before any stepping, because the loop only visits cells
                // after a face crossing. Ids of 0 or less and null entries are skipped,
                // func_71913_a must accept the meta value, and with ignoreNoBox set the block also
                // needs a non-null func_71872_e.
                if (block != null && (!ignoreNoBox || block.func_71872_e(world, currentX, currentY, currentZ) != null) && startBlockId > 0 && block.func_71913_a(startMeta, stopOnLiquid)) {
                    if (collisionRayTrace(block, world, currentX, currentY, currentZ, playerVec, otherVec)) {
                        return true;
                    }
                }

                // The counter is tested before it is decremented, so the loop runs at most 201
                // times; a ray still short of the target cell after that returns false, which
                // means not blocked.
                int remainingSteps = 200;

                while(remainingSteps-- >= 0) {
                    if (Double.isNaN(playerVec.x) || Double.isNaN(playerVec.y) || Double.isNaN(playerVec.z)) {
                        return false;
                    }

                    if (currentX == targetX && currentY == targetY && currentZ == targetZ) {
                        return false;
                    }

                    boolean movesX = true;
                    boolean movesY = true;
                    boolean movesZ = true;
                    // 999 marks an axis with no face to cross; its fraction also stays 999, so
                    // that axis is not picked while another axis has a smaller fraction.
                    double edgeX = 999.0D;
                    double edgeY = 999.0D;
                    double edgeZ = 999.0D;
                    // A step in the positive direction aims at the cell's upper face (current +
                    // 1), and a step in the negative direction at its lower face (current itself).
                    if (targetX > currentX) {
                        edgeX = currentX + 1.0D;
                    } else if (targetX < currentX) {
                        edgeX = currentX;
                    } else {
                        movesX = false;
                    }

                    if (targetY > currentY) {
                        edgeY = currentY + 1.0D;
                    } else if (targetY < currentY) {
                        edgeY = currentY;
                    } else {
                        movesY = false;
                    }

                    if (targetZ > currentZ) {
                        edgeZ = currentZ + 1.0D;
                    } else if (targetZ < currentZ) {
                        edgeZ = currentZ;
                    } else {
                        movesZ = false;
                    }

                    double fractionX = 999.0D;
                    double fractionY = 999.0D;
                    double fractionZ = 999.0D;
                    // The deltas are taken from the moved playerVec, so each fraction is the share
                    // of the remaining segment needed to reach that axis's next face.
                    double deltaX = otherVec.x - playerVec.x;
                    double deltaY = otherVec.y - playerVec.y;
                    double deltaZ = otherVec.z - playerVec.z;
                    if (movesX) {
                        fractionX = (edgeX - playerVec.x) / deltaX;
                    }

                    if (movesY) {
                        fractionY = (edgeY - playerVec.y) / deltaY;
                    }

                    if (movesZ) {
                        fractionZ = (edgeZ - playerVec.z) / deltaZ;
                    }

                    // side records the face crossed: 4 and 5 for +X and -X, 1 and 0 for +Y and -Y,
                    // 3 and 2 for +Z and -Z.
                    byte side;
                    // The axis with the smallest fraction is crossed first. From (0.5, 0.5, 0.5)
                    // to (3.5, 1.5, 0.5), fractionX = 0.5/3 ≈ 0.167, fractionY = 0.5 and Z stays
                    // 999, so X wins and playerVec becomes (1.0, about 0.667, 0.5). On a tie, X
                    // gives way to Y or Z, and Y gives way to Z.
                    if (fractionX < fractionY && fractionX < fractionZ) {
                        if (targetX > currentX) {
                            side = 4;
                        } else {
                            side = 5;
                        }

                        playerVec.x = edgeX;
                        playerVec.y += deltaY * fractionX;
                        playerVec.z += deltaZ * fractionX;
                    } else if (fractionY < fractionZ) {
                        if (targetY > currentY) {
                            side = 1;
                        } else {
                            side = 0;
                        }

                        playerVec.x += deltaX * fractionY;
                        playerVec.y = edgeY;
                        playerVec.z += deltaZ * fractionY;
                    } else {
                        if (targetZ > currentZ) {
                            side = 3;
                        } else {
                            side = 2;
                        }

                        playerVec.x += deltaX * fractionZ;
                        playerVec.y += deltaY * fractionZ;
                        playerVec.z = edgeZ;
                    }

                    // After a negative step, playerVec lies exactly on the old cell's lower face,
                    // which floors back to the old cell, so sides 5, 0 and 2 subtract one. Leaving
                    // x = 3 towards x = 1 puts playerVec.x at 3.0, and side 5 turns 3 into 2.
                    currentX = MathHelper.func_76128_c(playerVec.x);
                    if (side == 5) {
                        --currentX;
                    }

                    currentY = MathHelper.func_76128_c(playerVec.y);
                    if (side == 0) {
                        --currentY;
                    }

                    currentZ = MathHelper.func_76128_c(playerVec.z);
                    if (side == 2) {
                        --currentZ;
                    }

                    int nextBlockId = world.func_72798_a(currentX, currentY, currentZ);
                    int nextMeta = world.func_72805_g(currentX, currentY, currentZ);
                    Block nextBlock = Block.field_71973_m[nextBlockId];
                    // The same early exit and filters as for the start block apply to each newly
                    // entered cell, the target cell included, before the next iteration's equality
                    // check ends the walk.
                    if (nextBlock != null && opaque && !nextBlock.func_71926_d()) return false;
                    if ((!ignoreNoBox || nextBlock == null || nextBlock.func_71872_e(world, currentX, currentY, currentZ) != null) && nextBlockId > 0 && nextBlock != null && nextBlock.func_71913_a(nextMeta, stopOnLiquid)) {
                        if (collisionRayTrace(nextBlock, world, currentX, currentY, currentZ, playerVec, otherVec)) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the segment meets the bounds of the block at (x, y, z); func_71902_a is
     * called on the block before any of the six bound values are read.
     */
    public boolean collisionRayTrace(Block block, World world, int x, int y, int z, Vec3d playerVec, Vec3d otherVec) {
        block.func_71902_a(world, x, y, z);
        // Both points are shifted by the cell origin so they can be compared with the bound values
        // directly, e.g. (10.5, 64.2, 3.0) in cell (10, 64, 3) becomes (0.5, 0.2, 0.0).
        playerVec = playerVec.addVector(-x, -y, -z);
        otherVec = otherVec.addVector(-x, -y, -z);
        // There is one candidate point per face plane: where the segment reaches each x bound,
        // each y bound and each z bound.
        Vec3d minXHit = playerVec.getIntermediateWithXValue(otherVec, block.func_83009_v());
        Vec3d maxXHit = playerVec.getIntermediateWithXValue(otherVec, block.func_83007_w());
        Vec3d minYHit = playerVec.getIntermediateWithYValue(otherVec, block.func_83008_x());
        Vec3d maxYHit = playerVec.getIntermediateWithYValue(otherVec, block.func_83010_y());
        Vec3d minZHit = playerVec.getIntermediateWithZValue(otherVec, block.func_83005_z());
        Vec3d maxZHit = playerVec.getIntermediateWithZValue(otherVec, block.func_83006_A());
        // A face point counts only if its other two coordinates lie inside the bounds, limits
        // included; otherwise it is dropped.
        if (isVecNotInsideYZBounds(block, minXHit)) {
            minXHit = null;
        }

        if (isVecNotInsideYZBounds(block, maxXHit)) {
            maxXHit = null;
        }

        if (isVecNotInsideXZBounds(block, minYHit)) {
            minYHit = null;
        }

        if (isVecNotInsideXZBounds(block, maxYHit)) {
            maxYHit = null;
        }

        if (isVecNotInsideXYBounds(block, minZHit)) {
            minZHit = null;
        }

        if (isVecNotInsideXYBounds(block, maxZHit)) {
            maxZHit = null;
        }

        Vec3d nearestHit = null;
        if (minXHit != null) {
            nearestHit = minXHit;
        }

        if (maxXHit != null && (nearestHit == null || playerVec.squareDistanceTo(maxXHit) < playerVec.squareDistanceTo(nearestHit))) {
            nearestHit = maxXHit;
        }

        if (minYHit != null && (nearestHit == null || playerVec.squareDistanceTo(minYHit) < playerVec.squareDistanceTo(nearestHit))) {
            nearestHit = minYHit;
        }

        if (maxYHit != null && (nearestHit == null || playerVec.squareDistanceTo(maxYHit) < playerVec.squareDistanceTo(nearestHit))) {
            nearestHit = maxYHit;
        }

        if (minZHit != null && (nearestHit == null || playerVec.squareDistanceTo(minZHit) < playerVec.squareDistanceTo(nearestHit))) {
            nearestHit = minZHit;
        }

        if (maxZHit != null && (nearestHit == null || playerVec.squareDistanceTo(maxZHit) < playerVec.squareDistanceTo(nearestHit))) {
            nearestHit = maxZHit;
        }

        // True when at least one face point passed its bounds check.
        return nearestHit != null;
    }

    /**
     * True for null, or when y or z lies outside the bounds; the negated >= and <= forms also
     * treat NaN as outside.
     */
    private boolean isVecNotInsideYZBounds(Block block, Vec3d vec) {
        return vec == null || !(vec.y >= block.func_83008_x()) || !(vec.y <= block.func_83010_y()) || !(vec.z >= block.func_83005_z()) || !(vec.z <= block.func_83006_A());
    }

    /**
     * Same test as above, for the x and z coordinates of a point on a y face.
     */
    private boolean isVecNotInsideXZBounds(Block block, Vec3d vec) {
        return vec == null || !(vec.x >= block.func_83009_v()) || !(vec.x <= block.func_83007_w()) || !(vec.z >= block.func_83005_z()) || !(vec.z <= block.func_83006_A());
    }

    /**
     * Same test again, for the x and y coordinates of a point on a z face.
     */
    private boolean isVecNotInsideXYBounds(Block block, Vec3d vec) {
        return vec == null || !(vec.x >= block.func_83009_v()) || !(vec.x <= block.func_83007_w()) || !(vec.y >= block.func_83008_x()) || !(vec.y <= block.func_83010_y());
    }
}
