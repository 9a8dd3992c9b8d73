// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
