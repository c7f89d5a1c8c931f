/*
 * Checks the coremod's class patching from three sides: entity, player and tile entity classes
 * loaded through the launcher carry a working cull flag; the transformer patches only the class it
 * matches and hands other input back unchanged; and the patched renderers count drawn and culled
 * objects in the mod's counters. The runner loads this class through a fresh launcher, so the game
 * classes used here are already patched and this class gets its own copy of the mod.
 */
package com.github.norlarel.culling.asm;

import com.github.norlarel.culling.LaunchRunner;
import com.github.norlarel.culling.Main;
import com.github.norlarel.culling.asm.transformers.CullingClassTransformer;
import com.github.norlarel.culling.model.ICullable;

import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.tileentity.TileEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(LaunchRunner.class)
public class CullingClassTransformerTest {

    @Test
    public void registeredTransformerMakesEntitiesAndTilesCullable() {
        for (Object object : new Object[]{new Entity(), new EntityPlayer(), new TileEntity()}) {
            ICullable cullable = (ICullable) object;
            // Setting both values in turn shows that the flag is stored rather than returned as a
            // fixed answer.
            cullable.setCulled(true);
            assertTrue(cullable.isCulled());
            cullable.setCulled(false);
            assertFalse(cullable.isCulled());
        }
    }

    @Test
    public void obfuscatedNameIsPatchedAndOtherBytesComeBackAsGiven() throws Exception {
        IClassTransformer transformer = new CullingClassTransformer();
        ClassWriter writer = new ClassWriter(0);
        // ClassReader reads this by name from the system class loader's resources, so these are
        // the bytes as compiled, not the patched ones the launcher defines.
        new ClassReader("net.minecraft.entity.Entity").accept(writer, 0);
        byte[] entity = writer.toByteArray();

        // Unpatched Entity bytes given under the name nn get the interface, and the exact array
        // shows it becomes their only interface.
        byte[] patched = transformer.transform("nn", "nn", entity);
        assertArrayEquals(new String[]{"com/github/norlarel/culling/model/ICullable"}, new ClassReader(patched).getInterfaces());
        // Bytes that already carry the interface come back as the same array, so a second run adds
        // nothing.
        assertSame(patched, transformer.transform("nn", "nn", patched));
        // A name the transformer doesn't match leaves even Entity's bytes untouched.
        assertSame(entity, transformer.transform("net.minecraft.entity.EntityOther", "net.minecraft.entity.EntityOther", entity));
        // Null, and bytes that ASM can't parse, are passed through rather than failing the load.
        assertNull(transformer.transform("nn", "nn", null));
        byte[] unreadable = {1, 2, 3};
        assertSame(unreadable, transformer.transform("nn", "nn", unreadable));
    }

    @Test
    public void renderersSkipCulledObjectsAndCountThem() {
        Entity entity = new Entity();
        TileEntity tile = new TileEntity();
        new RenderManager().func_78719_a(entity, 0.0F);
        new TileEntityRenderer().func_76949_a(tile, 0.0F);
        ((ICullable) entity).setCulled(true);
        ((ICullable) tile).setCulled(true);
        for (int i = 0; i < 2; i++) {
            new RenderManager().func_78719_a(entity, 0.0F);
            new TileEntityRenderer().func_76949_a(tile, 0.0F);
        }

        // The one draw made before the flags were set counts as drawn, and the two loop passes
        // afterwards count as culled.
        assertEquals(1, Main.INSTANCE.entities);
        assertEquals(2, Main.INSTANCE.culledEntities);
        assertEquals(1, Main.INSTANCE.tileEntities);
        assertEquals(2, Main.INSTANCE.culledTileEntities);
    }
}
