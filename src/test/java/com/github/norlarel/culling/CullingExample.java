package com.github.norlarel.culling;

import com.github.norlarel.culling.asm.CullingLoadingPlugin;
import com.github.norlarel.culling.model.ICullable;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.network.IPacketHandler;
import cpw.mods.fml.common.network.NetworkMod;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.network.packet.Packet250CustomPayload;
import net.minecraft.tileentity.TileEntity;

/**
 * Does the host's part with the stand-ins in stubs/: the launcher, FML, one frame of the game and
 * one packet from the server. Run with: mvn -B -q test-compile exec:java
 */
public class CullingExample {

    /**
     * play must run as loaded by the launcher so that it, Main and the game classes are the
     * transformed copies; run from the application loader, the entity classes lack ICullable and
     * the casts in print fail.
     */
    public static void main(String[] args) throws Exception {
        // all that follows the launcher runs through its loader
        launch().loadClass(CullingExample.class.getName()).getMethod("play").invoke(null);
    }

    // The launcher: a loader over the game and mod classes, with the coremod's transformers and exclusions.
    public static LaunchClassLoader launch() throws ReflectiveOperationException {
        // Only classes under these two code locations are read and transformed by this loader;
        // everything else comes untransformed from its parent.
        LaunchClassLoader loader = new LaunchClassLoader(new URL[]{
                CullingLoadingPlugin.class.getProtectionDomain().getCodeSource().getLocation(),
                CullingExample.class.getProtectionDomain().getCodeSource().getLocation()});
        IFMLLoadingPlugin plugin = new CullingLoadingPlugin();
        // Exclusions go in before any transformer is registered, since registerTransformer loads
        // each transformer class through this loader and would otherwise run earlier transformers
        // on it. The plugin must carry TransformerExclusions, or getAnnotation gives null here.
        for (String prefix : plugin.getClass().getAnnotation(IFMLLoadingPlugin.TransformerExclusions.class).value()) {
            loader.addTransformerExclusion(prefix);
        }
        for (String transformer : plugin.getASMTransformerClass()) {
            loader.registerTransformer(transformer);
        }
        return loader;
    }

    public static void play() throws Exception {
        // FML: the mod's instance, its packet handler per channel, then the init event
        Object mod = Main.class.newInstance();
        for (Field field : Main.class.getFields()) {
            // Setting with a null target only works for static fields; an instance field marked
            // Instance would throw.
            if (field.isAnnotationPresent(Mod.Instance.class)) field.set(null, mod);
        }
        Map<String, IPacketHandler> channels = new HashMap<>();
        NetworkMod network = Main.class.getAnnotation(NetworkMod.class);
        for (String channel : network.channels()) {
            // Every channel gets its own handler instance.
            channels.put(channel, network.packetHandler().newInstance());
        }
        // The scene goes in before init, so the culling thread finds the world and player already
        // set in Minecraft.
        WorldClient world = scene();
        for (Method method : Main.class.getMethods()) {
            // Every EventHandler method is invoked with an init event, so each must take exactly
            // one FMLInitializationEvent.
            if (method.isAnnotationPresent(Mod.EventHandler.class)) method.invoke(mod, new FMLInitializationEvent());
        }

        // the game: one frame once the culling thread has made a pass
        Thread.sleep(500);
        // The 500 ms wait gives the thread one pass; with a shorter one the flags printed may
        // still be the defaults.
        for (Object entity : world.field_72996_f) {
            // The render calls are what add to the drawn and culled counts printed below.
            new RenderManager().func_78719_a((Entity) entity, 0.0F);
            print(entity, ((Entity) entity).field_70165_t, ((Entity) entity).field_70163_u, ((Entity) entity).field_70161_v);
        }
        for (Object tile : world.field_73009_h) {
            new TileEntityRenderer().func_76949_a((TileEntity) tile, 0.0F);
            print(tile, ((TileEntity) tile).field_70329_l, ((TileEntity) tile).field_70330_m, ((TileEntity) tile).field_70327_n);
        }
        System.out.printf("entities %d drawn, %d culled; tile entities %d drawn, %d culled%n", Main.INSTANCE.entities,
                Main.INSTANCE.culledEntities, Main.INSTANCE.tileEntities, Main.INSTANCE.culledTileEntities);

        // the server: config type 0 on the mod's channel
        Packet250CustomPayload packet = new Packet250CustomPayload();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Payload layout: type byte, enabled, enabledTiles, then updateRateMs as a big-endian int,
        // 7 bytes in all.
        out.writeByte(0);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeInt(200);
        packet.field_73629_c = bytes.toByteArray();
        channels.get("culling").onPacketData(null, packet, null);
        System.out.printf("server config: enabled %b, enabledTiles %b, updateRateMs %d%n",
                Main.INSTANCE.enabled, Main.INSTANCE.enabledTiles, Main.INSTANCE.updateRateMs);
    }

    /**
     * A world with the player at the origin and a wall of block 1 at x = 5. Entities: the player, one in the open,
     * one behind the wall and another player behind it; tile entities: one in view, one behind the wall and one in
     * view with a block beside it.
     */
    public static WorldClient scene() {
        WorldClient world = new WorldClient();
        // Registers id 1, so the wall blocks below resolve to an opaque full cube.
        new Block(1);
        // The wall covers y 0 to 3 and z -3 to 3 at x 5, so the line from the eye at 0.5 1.62 0.5
        // to targets at x 10.5 crosses it.
        for (int y = 0; y < 4; y++) {
            for (int z = -3; z <= 3; z++) {
                world.setBlock(5, y, z, 1);
            }
        }
        // Sits beside the tile at -3 1 2 without being between it and the eye.
        world.setBlock(-3, 1, 1, 1);
        EntityClientPlayerMP player = place(new EntityClientPlayerMP(), 0.5, 0, 0.5);
        world.field_72996_f.add(player);
        world.field_72996_f.add(place(new Entity(), 0.5, 1, 6.5));
        world.field_72996_f.add(place(new Entity(), 10.5, 1, 0.5));
        world.field_72996_f.add(place(new EntityPlayer(), 10.5, 0, -0.5));
        world.field_73009_h.add(tile(0, 1, 6));
        world.field_73009_h.add(tile(10, 1, 2));
        world.field_73009_h.add(tile(-3, 1, 2));
        // The culling thread reads the world and player from Minecraft's one instance.
        Minecraft.func_71410_x().field_71441_e = world;
        Minecraft.func_71410_x().field_71439_g = player;
        return world;
    }

    private static <T extends Entity> T place(T entity, double x, double y, double z) {
        entity.field_70165_t = x;
        entity.field_70163_u = y;
        entity.field_70161_v = z;
        return entity;
    }

    private static TileEntity tile(int x, int y, int z) {
        TileEntity tile = new TileEntity();
        tile.field_70329_l = x;
        tile.field_70330_m = y;
        tile.field_70327_n = z;
        return tile;
    }

    private static void print(Object object, double x, double y, double z) {
        System.out.printf("%s at %.1f %.1f %.1f: %s%n", object.getClass().getSimpleName(), x, y, z,
                ((ICullable) object).isCulled() ? "culled" : "drawn");
    }
}
