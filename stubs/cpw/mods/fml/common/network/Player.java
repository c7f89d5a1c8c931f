package cpw.mods.fml.common.network;

/**
 * Stand-in for FML's packet sender.
 */
public interface Player {
}
