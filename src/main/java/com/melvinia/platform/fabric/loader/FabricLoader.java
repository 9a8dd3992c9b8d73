/*
 * Answers loader queries from NeoForge. One shared instance reports the config directory, whether
 * a mod id is loaded, and which side the game is running on.
 */
package com.melvinia.platform.fabric.loader;

import com.melvinia.platform.fabric.base.EnvType;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Replacement for {@code net.fabricmc.loader.api.FabricLoader}, answered by NeoForge's loader.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    public boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    public EnvType getEnvironmentType() {
        // Any dist other than CLIENT, which for NeoForge is the dedicated server, maps to SERVER.
        return FMLEnvironment.getDist() == Dist.CLIENT ? EnvType.CLIENT : EnvType.SERVER;
    }
}
