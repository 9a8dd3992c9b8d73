package com.melvinia.value;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Client-side access to registries and the world, supplied from outside so the server never loads client classes. */
public final class GearDeconstructionClientHook {
    private GearDeconstructionClientHook() {}

    /** Supplies the client registries; returns null until installed. */
    public static Supplier<HolderLookup.Provider> registrySource = () -> null;

    /**
     * Reads the installed world supplier. Until one is installed, this yields null and world()
     * returns null.
     */
    @Nullable
    static Level clientWorld() {
        return worldSource.get();
    }

    /** Supplies the client world; returns null until installed. */
    public static Supplier<Level> worldSource = () -> null;
    /**
     * Reads the installed registry supplier. Until one is installed, this yields null, and value
     * and composition return null on the client.
     */
    static HolderLookup.Provider clientRegistries() {
        return registrySource.get();
    }
}
