// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
