// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.net.URI;
import net.minecraft.network.chat.Component;

// Asks before a link is opened; confirm(true/false) answers.
public class ConfirmLinkScreen extends Screen {

    public ConfirmLinkScreen(BooleanConsumer callback, URI uri, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
    }
}
