// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package com.mojang.math;

public class Axis {
}
