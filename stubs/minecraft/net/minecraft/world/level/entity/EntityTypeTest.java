// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.entity;

/** Narrows a B to a T, or gives null; EntityType and forClass are the two kinds. */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return cls.isInstance(entity) ? cls.cast(entity) : null; }
        };
    }
}
