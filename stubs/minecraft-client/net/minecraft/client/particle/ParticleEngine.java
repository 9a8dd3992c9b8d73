// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

// Makes particles through the provider registered for their type (or the game's own) and ticks the live ones.
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    // A sprite set of one sprite on the particle atlas, named like the type.
    public SpriteSet spritesFor(ParticleType<?> type) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(TextureAtlas.LOCATION_PARTICLES).getSprite(id == null ? Identifier.withDefaultNamespace("missing") : id);
        return new SpriteSet() {
            public TextureAtlasSprite get(RandomSource random) { return sprite; }
            public TextureAtlasSprite first() { return sprite; }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, ClientLevel level, double x, double y, double z, double xd, double yd,
            double zd) {
        ParticleProvider provider = providers.getOrDefault(options.getType(), Vanilla.PROVIDERS.get(options.getType()));
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (particle != null) particles.add(particle);
        return particle;
    }

    // The game's own providers for the vanilla particles that MelviNia hooks.
    private static final class Vanilla {
        /**
         * Only cosy campfire smoke has a built-in provider in this stub, so createParticle returns
         * null for any other vanilla type that nothing has registered. The game registers
         * providers for its vanilla particles itself.
         */
        static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = Map.of(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                (ParticleProvider<SimpleParticleType>) (o, level, x, y, z, xd, yd, zd, r) -> new CampfireSmokeParticle(level, x, y, z, xd, yd, zd));
    }

    public List<Particle> particles() { return particles; }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }
}
