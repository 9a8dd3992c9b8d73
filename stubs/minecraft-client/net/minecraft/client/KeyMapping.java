// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

// A named binding: presses are counted by click() and taken back one at a time by consumeClick().
public class KeyMapping {
    /**
     * This is a list here, so every constructed mapping stays in it, even with a repeated name.
     * Minecraft keeps ALL as a map keyed by name, where a later mapping replaces an earlier one.
     */
    static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public String getName() { return name; }

    public boolean matches(KeyEvent event) {
        return key.type() != InputConstants.Type.MOUSE && key.value() >= 0 && key.value() == event.key();
    }

    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String saveString() {
        if (key.type() == InputConstants.Type.MOUSE)
            return switch (key.value()) {
                case 1 -> "key.mouse.left";
                case 3 -> "key.mouse.right";
                case 2 -> "key.mouse.middle";
                default -> "key.mouse." + key.value();
            };
        return key.getName();
    }

    public Component getTranslatedKeyMessage() { return Component.translatable(saveString()); }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }
}
