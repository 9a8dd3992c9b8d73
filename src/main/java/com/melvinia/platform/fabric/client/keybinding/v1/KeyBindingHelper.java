package com.melvinia.platform.fabric.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper}.
 *
 * <p>Keys are kept in registration order and handed to NeoForge by NeoClientBridge.
 */
public final class KeyBindingHelper {

	private KeyBindingHelper() {}

	/** The mod's key category. */
	public static final KeyMapping.Category CATEGORY =
		new KeyMapping.Category(Identifier.fromNamespaceAndPath("melvinia", "main"));

	private static final List<KeyMapping> KEYS = new ArrayList<>();

	public static KeyMapping registerKeyBinding(KeyMapping key) {
		KEYS.add(key);
		return key;
	}

	public static Collection<KeyMapping> keys() {
		return KEYS;
	}
}
