/*
 * Applies settings sent by the server to Main.INSTANCE. After a leading type byte, type 0 carries
 * enabled, enabledTiles and updateRateMs in that order, and other types are ignored.
 */
package com.github.norlarel.culling.network;

import com.github.norlarel.culling.Main;

import cpw.mods.fml.common.network.IPacketHandler;
import cpw.mods.fml.common.network.Player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.minecraft.network.INetworkManager;
import net.minecraft.network.packet.Packet250CustomPayload;

public class CullingPacketHandler implements IPacketHandler {

    @Override
    public void onPacketData(INetworkManager manager, Packet250CustomPayload packet, Player player) {
        // A missing or empty payload returns before any read.
        if (packet.field_73629_c == null || packet.field_73629_c.length == 0) return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.field_73629_c));
        try {
            int type = in.readByte();
            switch (type) {
                case 0:
                    Main.INSTANCE.enabled = in.readBoolean();
                    Main.INSTANCE.enabledTiles = in.readBoolean();
                    // Fields are assigned one at a time, so a payload cut off after the two
                    // booleans keeps them and leaves updateRateMs at its old value when readInt
                    // throws.
                    Main.INSTANCE.updateRateMs = in.readInt();
                    break;
            }
        } catch (IOException e) {
            //пакет обрезан - не крашим рендеринг
        }
    }
}
