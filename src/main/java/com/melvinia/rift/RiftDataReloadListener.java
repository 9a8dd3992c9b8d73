/*
 * Reloads every rift data table as one synchronous reload listener registered under a fixed id. On
 * each reload it calls the tables' loaders in a fixed order, then decodes the milestone file into
 * RiftLevelData.
 */
package com.melvinia.rift;

import com.melvinia.data.DataTable;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The single server-reload gateway for rift data.
 */
public final class RiftDataReloadListener implements SimpleSynchronousResourceReloadListener {

    /**
     * The single shared instance; the private constructor blocks any other.
     */
    public static final RiftDataReloadListener INSTANCE = new RiftDataReloadListener();

    private RiftDataReloadListener() {}

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "rift_data");
    }

    @Override
    public void onResourceManagerReload(ResourceManager rm) {
        // The loaders run in sequence on the reload thread; the bonus-chest manager is called
        // twice, once for variants and once for book tiers.
        RiftMobPool.load(rm);
        RiftEquipment.load(rm);
        RiftLootTable.load(rm);
        RiftBands.load(rm);
        RiftBonusChestManager.loadVariants(rm);
        RiftDifficulty.load(rm);
        RiftSupplements.load(rm);
        RiftBonusChestManager.loadBookTiers(rm);
        loadMilestones(rm);
    }

    private static void loadMilestones(ResourceManager rm) {
        publishMilestones(RiftData.readFile(rm, "milestones"));
    }

    /**
     * An absent or undecodable file makes decodeFile empty, so null is passed and setMilestones
     * falls back to its default table.
     */
    static void publishMilestones(String json) {
        RiftLevelData.setMilestones(DataTable.decodeFile("rift/milestones.json", json,
                RiftCodecs::decodeMilestones, "rift/milestones").orElse(null));
    }
}
