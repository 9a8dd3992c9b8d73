package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

/** Shared reader for the rift subsystem's data directories and files. */
public final class RiftData {

    private RiftData() {}

    /** Reads every file in {@code rift/<dir>/} keyed by path relative to the directory. */
    public static Map<String, String> readDir(ResourceManager rm, String dir) {
        // Reads from the rift/ folder. The dir + "/" argument and the false flag pass straight
        // through to DataTable.
        return DataTable.readDir(rm, "rift/" + dir, dir + "/", false);
    }

    /** Reads the single file {@code rift/<key>.json}. */
    public static String readFile(ResourceManager rm, String key) {
        // The .json extension is appended here, so key must not include it.
        return DataTable.readFile(rm, "rift/" + key + ".json", false);
    }
}
