package net.minecraft.network.packet;

/**
 * Stand-in for the game's custom payload packet.
 */
public class Packet250CustomPayload {

    // payload
    public byte[] field_73629_c;
}
