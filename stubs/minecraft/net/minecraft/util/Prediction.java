// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.util;

/** Whether the client also predicts an inventory change the server makes. */
public enum Prediction {
    SERVER_ONLY, CLIENT_PREDICTED
}
