// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public record PlayerSkin(Texture body, PlayerModelType model) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(new Texture(Identifier.withDefaultNamespace("entity/player/wide/steve"),
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")), PlayerModelType.WIDE);

    public record Texture(Identifier id, Identifier texturePath) {
    }

    // Older name of the model types.
    public static final class Model {
        public static final PlayerModelType SLIM = PlayerModelType.SLIM;

        private Model() {}
    }
}
