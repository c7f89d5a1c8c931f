/*
 * Holds the mod's shared state, reached through the static INSTANCE: settings from the server, the
 * time of the last calculation and debug counters that the patched render methods increment. On
 * init it starts a CullingTask on a daemon thread named Culling. Any exception that escapes the
 * thread is printed instead of passing silently.
 */
package com.github.norlarel.culling;

import com.github.norlarel.culling.network.CullingPacketHandler;
import com.github.norlarel.culling.tasks.CullingTask;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.network.NetworkMod;

@Mod(modid = "culling", name = "Culling", version = "1.0.0")
@NetworkMod(channels = {"culling"}, packetHandler = CullingPacketHandler.class)
public class Main {

    @Mod.Instance("culling")
    public static Main INSTANCE = new Main();

    //конфиг с сервера
    public boolean enabled = true;
    public boolean enabledTiles = true;
    public int updateRateMs = 50;

    //время последнего расчёта
    public long lastUpdateMillis;

    //счётчики для отладки
    public int entities;
    public int culledEntities;
    public int tileEntities;
    public int culledTileEntities;

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        //фоновый тред для расчётов
        Thread cullingThread = new Thread(new CullingTask(this), "Culling");
        cullingThread.setUncaughtExceptionHandler((t, e) -> {
            System.out.println("[Culling] background thread crashed:");
            e.printStackTrace();
        });
        // As a daemon, the thread does not keep the JVM running at shutdown.
        cullingThread.setDaemon(true);
        cullingThread.start();
    }
}
