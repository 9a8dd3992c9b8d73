package com.melvinia.screen;

import com.melvinia.client.PracticeClientState;
import com.melvinia.client.panel.HitBox;
import com.melvinia.client.panel.PlaqueInk;
import com.melvinia.network.PracticeClaimPayload;
import com.melvinia.network.PracticeContributePayload;
import com.melvinia.network.PracticeOpenPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.practice.NodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The Table of Practice: the practice nodes of one page drawn as a tree (their synced grid
 * positions, linked to their parents), page tabs along the top and, for the chosen node, a card
 * with its progress, what it accepts and its chests. Offering, opening a chest and taking a
 * chest's gift go to the server; the screen itself changes nothing and redraws from
 * {@link PracticeClientState} as syncs arrive.
 */
public class TableOfPracticeScreen extends Screen {
    private static final int CELL_W = 84, CELL_H = 42, NODE_W = 72, NODE_H = 30;
    private static final int SIDE_W = 168, PAD = 8, TOP = 34, ROW = 12;

    /** A clickable rectangle of the last frame and what a primary click on it does. */
    private record Hit(int x, int y, int w, int h, Runnable action) implements HitBox {}

    private final List<Hit> hits = new ArrayList<>();
    private String page;
    private String selected = "";
    /** The tree's pan, dragged with the mouse. */
    private double panX, panY;
    private boolean dragging;

    public TableOfPracticeScreen() {
        super(Component.translatable("block.melvinia.table_of_practice"));
    }

    @Override
    public boolean isPauseScreen() {
        // The table is used in the world; a singleplayer game keeps running behind it.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        hits.clear();
        List<NodeView> nodes = PracticeClientState.nodes();
        List<String> pages = new ArrayList<>();
        for (NodeView n : nodes) if (!pages.contains(n.page())) pages.add(n.page());
        // The first page shows until one is chosen, and again if the chosen one disappears.
        if (page == null || !pages.contains(page)) page = pages.isEmpty() ? "" : pages.get(0);

        PlaqueInk.leaf(g, 0, 0, width, height);
        g.centeredText(font, title, width / 2, 6, PlaqueInk.PARCH);
        int tx = PAD;
        for (String p : pages) {
            String name = p.isEmpty() ? "Practice" : p.substring(0, 1).toUpperCase() + p.substring(1).replace('_', ' ');
            int w = font.width(name) + 10;
            button(g, tx, 18, w, ROW, name, p.equals(page), mouseX, mouseY, () -> page = p);
            tx += w + 3;
        }

        int graphR = width - SIDE_W - PAD * 2;
        Map<String, NodeView> byId = new HashMap<>();
        for (NodeView n : nodes) byId.put(n.id(), n);
        PlaqueInk.well(g, PAD, TOP, graphR - PAD, height - TOP - PAD);
        if (nodes.isEmpty()) {
            g.centeredText(font, "The table has nothing to teach yet", (PAD + graphR) / 2, height / 2, PlaqueInk.MUTED);
        }
        g.enableScissor(PAD, TOP, graphR, height - PAD);
        // Links first, so the tiles cover their ends.
        for (NodeView n : nodes) {
            NodeView parent = byId.get(n.parent());
            if (!n.page().equals(page) || parent == null || !parent.page().equals(page)) continue;
            link(g, nodeX(parent) + NODE_W, nodeY(parent) + NODE_H / 2, nodeX(n), nodeY(n) + NODE_H / 2,
                    n.state() == NodeView.STATE_COMPLETE ? PlaqueInk.TEAL : PlaqueInk.EDGE);
        }
        for (NodeView n : nodes) {
            if (n.page().equals(page)) tile(g, n, mouseX, mouseY);
        }
        g.disableScissor();
        detail(g, byId.get(selected), graphR + PAD, mouseX, mouseY);
    }

    private int nodeX(NodeView n) { return PAD + 10 + (int) panX + n.uiX() * CELL_W; }

    private int nodeY(NodeView n) { return TOP + 10 + (int) panY + n.uiY() * CELL_H; }

    /** An elbow from a parent's right side to its child's left side. */
    private static void link(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        int mid = (x0 + x1) / 2;
        g.fill(x0, y0, mid + 1, y0 + 1, color);
        g.fill(mid, Math.min(y0, y1), mid + 1, Math.max(y0, y1) + 1, color);
        g.fill(mid, y1, x1, y1 + 1, color);
    }

    private void tile(GuiGraphicsExtractor g, NodeView n, int mouseX, int mouseY) {
        int x = nodeX(n), y = nodeY(n);
        boolean milestone = n.kind() == NodeView.KIND_MILESTONE;
        if (milestone) {
            g.blit(RenderPipelines.GUI_TEXTURED, n.state() == NodeView.STATE_MILESTONE_READY
                    ? PlaqueInk.SEAL_ACTIVE : PlaqueInk.SEAL, x, y, 0, 0, NODE_H, NODE_H, NODE_H, NODE_H);
        } else {
            PlaqueInk.nineSlice(g, PlaqueInk.NODE_FRAME, x, y, NODE_W, NODE_H, 4, 16);
        }
        int w = milestone ? NODE_H : NODE_W;
        int ink = stateInk(n.state());
        String label = n.state() == NodeView.STATE_MYSTERY ? "???" : n.label();
        g.text(font, font.plainSubstrByWidth(label, w - 6), x + 3, y + 4, ink, false);
        if (n.cost() > 0 && !milestone) {
            // Progress toward the node's cost along the tile's foot.
            float f = Math.min(1f, n.progress() / n.cost());
            g.fill(x + 3, y + NODE_H - 6, x + NODE_W - 3, y + NODE_H - 4, PlaqueInk.WELL);
            g.fill(x + 3, y + NODE_H - 6, x + 3 + (int) ((NODE_W - 6) * f), y + NODE_H - 4, ink);
        }
        if (n.chestWaiting()) g.fill(x + w - 5, y + 2, x + w - 2, y + 5, PlaqueInk.GOLD);
        if (n.id().equals(selected)) PlaqueInk.outline(g, x - 1, y - 1, w + 2, NODE_H + 2, PlaqueInk.PARCH);
        else if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + NODE_H) PlaqueInk.hover(g, x, y, w, NODE_H);
        hits.add(new Hit(x, y, w, NODE_H, () -> selected = n.id()));
    }

    private static int stateInk(int state) {
        return switch (state) {
            case NodeView.STATE_COMPLETE -> PlaqueInk.TEAL;
            case NodeView.STATE_STUDYABLE, NodeView.STATE_MILESTONE_READY -> PlaqueInk.PARCH;
            case NodeView.STATE_NEED_DISCOVERY -> PlaqueInk.ALARM;
            default -> PlaqueInk.MUTED;
        };
    }

    private static String stateWord(int state) {
        return switch (state) {
            case NodeView.STATE_STUDYABLE -> "Open to study";
            case NodeView.STATE_COMPLETE -> "Mastered";
            case NodeView.STATE_NEED_DISCOVERY -> "Discover the creature first";
            case NodeView.STATE_LOCKED -> "Locked";
            case NodeView.STATE_MYSTERY -> "Not yet known";
            case NodeView.STATE_DORMANT -> "Dormant";
            case NodeView.STATE_MILESTONE_READY -> "Milestone reached";
            default -> "";
        };
    }

    /** The chosen node's card: state, progress, offers and chests. */
    private void detail(GuiGraphicsExtractor g, NodeView n, int x, int mouseX, int mouseY) {
        PlaqueInk.card(g, x, TOP, SIDE_W, height - TOP - PAD);
        if (n == null) {
            g.text(font, "Choose a study", x + 6, TOP + 6, PlaqueInk.MUTED, false);
            return;
        }
        int w = SIDE_W - 12;
        int y = TOP + 6;
        g.text(font, font.plainSubstrByWidth(n.state() == NodeView.STATE_MYSTERY ? "???" : n.label(), w), x + 6, y,
                PlaqueInk.PARCH, false);
        y += ROW;
        g.text(font, stateWord(n.state()), x + 6, y, stateInk(n.state()), false);
        y += ROW;
        if (n.cost() > 0) {
            // An exact node counts the items handed in on each line below instead of insight.
            g.text(font, n.exact() ? "Hand in what is listed" : "Insight " + PlaqueInk.whole(n.progress()) + " / " + PlaqueInk.whole(n.cost()),
                    x + 6, y, PlaqueInk.MUTED, false);
            y += ROW;
        }
        boolean open = n.state() == NodeView.STATE_STUDYABLE;
        for (NodeView.AcceptView a : n.accepts()) {
            String what = (a.isTag() ? "#" : "") + a.spec().replace("minecraft:", "");
            String amount = n.exact() ? a.have() + "/" + PlaqueInk.whole(a.value()) : "x" + a.have();
            g.text(font, font.plainSubstrByWidth(what, w - 60), x + 6, y + 2, PlaqueInk.PARCH, false);
            g.text(font, amount, x + w - 54 - font.width(amount), y + 2, PlaqueInk.MUTED, false);
            // Offers only reach a node open to study, and only with something in hand to give.
            boolean can = open && (n.exact() || a.have() > 0);
            button(g, x + w - 48, y, 22, ROW, "1", false, mouseX, mouseY, can
                    ? () -> ClientPlayNetworking.send(new PracticeContributePayload(n.id(), a.spec(), a.isTag(), false)) : null);
            button(g, x + w - 24, y, 30, ROW, "All", false, mouseX, mouseY, can
                    ? () -> ClientPlayNetworking.send(new PracticeContributePayload(n.id(), a.spec(), a.isTag(), true)) : null);
            y += ROW + 2;
        }
        for (NodeView.ChestView c : n.chests()) {
            y += 4;
            if (!c.ready()) {
                g.text(font, "Chest: sealed", x + 6, y, PlaqueInk.MUTED, false);
                y += ROW;
            } else if (c.state() == NodeView.ChestView.CLOSED) {
                button(g, x + 6, y, w, ROW, "Open chest", false, mouseX, mouseY,
                        () -> ClientPlayNetworking.send(new PracticeOpenPayload(n.id(), c.id())));
                y += ROW + 2;
            } else if (c.state() == NodeView.ChestView.OPENED) {
                // A pick chest offers each option; a fixed chest has one gift and ignores the choice.
                for (int i = 0; i < c.options().size(); i++) {
                    String choice = i < c.optionIds().size() ? c.optionIds().get(i) : "";
                    String name = i < c.names().size() && c.names().get(i) != null ? c.names().get(i) : "Take";
                    ItemStack face = c.face(i);
                    if (!face.isEmpty()) g.item(face, x + 6, y);
                    button(g, x + 26, y + 2, w - 20, ROW, c.pick() ? name : "Take", false, mouseX, mouseY,
                            () -> ClientPlayNetworking.send(new PracticeClaimPayload(n.id(), c.id(), choice)));
                    if (!c.pick()) break;
                    y += 18;
                }
                y += 18;
            } else {
                int chosen = c.chosenIndex();
                g.text(font, "Taken" + (chosen >= 0 && chosen < c.names().size() ? ": " + c.names().get(chosen) : ""),
                        x + 6, y, PlaqueInk.MUTED, false);
                y += ROW;
            }
        }
    }

    /** A small key; a null action draws it dimmed and makes it do nothing. */
    private void button(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, boolean lit,
                        int mouseX, int mouseY, Runnable action) {
        boolean over = action != null && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        PlaqueInk.bevel(g, x, y, w, h, lit);
        g.text(font, label, x + (w - font.width(label)) / 2, y + 2,
                action == null ? PlaqueInk.EDGE : over || lit ? PlaqueInk.PARCH : PlaqueInk.MUTED, false);
        if (action != null) hits.add(new Hit(x, y, w, h, action));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Button 1 is the primary button.
        if (click.button() == 1) {
            // The last drawn rectangle is on top, so it is tested first.
            for (int i = hits.size() - 1; i >= 0; i--) {
                if (hits.get(i).hit(click.x(), click.y())) {
                    hits.get(i).action().run();
                    return true;
                }
            }
            dragging = click.x() < width - SIDE_W - PAD && click.y() > TOP;
            return dragging;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (!dragging) return super.mouseDragged(click, dx, dy);
        panX += dx;
        panY += dy;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        dragging = false;
        return super.mouseReleased(click);
    }
}
