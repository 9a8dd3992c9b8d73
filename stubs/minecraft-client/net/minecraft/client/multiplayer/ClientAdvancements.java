// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

// The local player's advancement progress as the server last sent it.
public class ClientAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
}
