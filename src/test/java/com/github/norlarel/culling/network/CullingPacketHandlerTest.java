/*
 * Feeds raw payloads to the handler class named by the mod's network annotation and checks the
 * three config fields on the mod. Each test starts from a new mod, so the values checked in the
 * second test are those of a fresh instance.
 */
package com.github.norlarel.culling.network;

import com.github.norlarel.culling.LaunchRunner;
import com.github.norlarel.culling.Main;

import cpw.mods.fml.common.network.NetworkMod;

import net.minecraft.network.packet.Packet250CustomPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(LaunchRunner.class)
public class CullingPacketHandlerTest {

    @Before
    public void newMod() {
        Main.INSTANCE = new Main();
    }

    @Test
    public void configPacketSetsAllThreeFields() throws Exception {
        // type 0, enabled false, enabledTiles false, updateRateMs 100
        send(new byte[]{0, 0, 0, 0, 0, 0, 100});

        assertFalse(Main.INSTANCE.enabled);
        assertFalse(Main.INSTANCE.enabledTiles);
        assertEquals(100, Main.INSTANCE.updateRateMs);
    }

    @Test
    public void emptyUnknownAndTruncatedPacketsAreIgnored() throws Exception {
        send(new byte[0]);
        // Type 7 is not the config type, and a lone type 0 byte has none of its fields, so neither
        // may change a field.
        send(new byte[]{7, 0, 0, 0, 0, 0, 100});
        send(new byte[]{0});

        assertTrue(Main.INSTANCE.enabled);
        assertTrue(Main.INSTANCE.enabledTiles);
        assertEquals(50, Main.INSTANCE.updateRateMs);
    }

    // as FML hands on a packet on the mod's channel
    private static void send(byte[] payload) throws ReflectiveOperationException {
        Packet250CustomPayload packet = new Packet250CustomPayload();
        packet.field_73629_c = payload;
        Main.class.getAnnotation(NetworkMod.class).packetHandler().newInstance().onPacketData(null, packet, null);
    }
}
