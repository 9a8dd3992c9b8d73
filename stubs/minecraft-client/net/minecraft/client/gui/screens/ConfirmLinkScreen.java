// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.net.URI;
import net.minecraft.network.chat.Component;

// Asks before a link is opened; confirm(true/false) answers.
public class ConfirmLinkScreen extends Screen {
    private final BooleanConsumer callback;
    private final URI uri;
    private final boolean trusted;

    public ConfirmLinkScreen(BooleanConsumer callback, URI uri, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.callback = callback;
        this.uri = uri;
        this.trusted = trusted;
    }

    public URI uri() { return uri; }

    public void confirm(boolean open) { callback.accept(open); }
}
