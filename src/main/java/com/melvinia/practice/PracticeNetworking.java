package com.melvinia.practice;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.network.PracticeChestsPayload;
import com.melvinia.network.PracticeSyncPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Builds the practice payloads from one player's view of the graph. */
public final class PracticeNetworking {

    private PracticeNetworking() {
    }

    /** Sends every node as this player sees it; chest contents travel separately (sendChest). */
    public static void sendSync(ServerPlayer player) {
        PracticeGraph graph = PracticeGraphManager.INSTANCE.graph();
        PlayerPracticeData data = ((PlayerDataAccessor) player).melvinia$getPracticeData();
        List<NodeView> views = new ArrayList<>(graph.size());
        for (PracticeNode node : graph.all()) {
            List<NodeView.AcceptView> accepts = new ArrayList<>();
            for (PracticeNode.Accept accept : node.accepts) {
                // An exact node shows what was handed in so far; any other node what the player holds.
                int have = node.exact ? data.getDelivered(node.id, accept) : held(player, accept);
                accepts.add(new NodeView.AcceptView(accept.matcher(), accept.isTag(), (float) accept.value(), have));
            }
            List<NodeView.ChestView> chests = new ArrayList<>();
            for (int i = 0; i < node.rewards.size(); i++) {
                PracticeNode.Reward reward = node.rewards.get(i);
                chests.add(new NodeView.ChestView(reward.id(), PracticeEngine.chestReady(player, node, i),
                        data.chestState(node.id, reward.id()), reward.pick(), List.of(), List.of(),
                        data.chestChoice(node.id, reward.id()), List.of()));
            }
            // The payload writes strings with writeUtf, so absent values go as "".
            views.add(new NodeView(node.id, PracticeEngine.nameKnown(player, node) ? displayName(node) : "???",
                    node.kind.ordinal(), state(player, node), graph.posX(node), graph.posY(node),
                    node.parent == null ? "" : node.parent, node.prev, (float) node.cost,
                    (float) data.getProgress(node.id), accepts,
                    node.requiresDiscovery == null ? "" : node.requiresDiscovery.toString(), graph.pageOf(node),
                    (float) node.share, chests, node.summon, node.exact));
        }
        ServerPlayNetworking.send(player, new PracticeSyncPayload(views));
    }

    /** Sends the built gifts of each option of one chest; nothing for an unknown node or chest. */
    public static void sendChest(ServerPlayer player, String nodeId, String chestId) {
        PracticeNode node = PracticeGraphManager.INSTANCE.graph().node(nodeId);
        int idx = node == null ? -1 : PracticeEngine.chestIndex(node, chestId);
        if (idx < 0) {
            return;
        }
        List<List<ItemStack>> options = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> optionIds = new ArrayList<>();
        for (PracticeNode.Option option : node.rewards.get(idx).options()) {
            List<ItemStack> stacks = new ArrayList<>();
            for (PracticeNode.Gift gift : option.gifts()) {
                stacks.add(PracticeEngine.build(player, gift));
            }
            options.add(stacks);
            names.add(option.name());
            optionIds.add(option.id());
        }
        ServerPlayNetworking.send(player, new PracticeChestsPayload(
                List.of(new PracticeChestsPayload.Chest(nodeId, chestId, options, names, optionIds))));
    }

    /** The node's title, or its id made readable: "bone_study" gives "Bone Study". */
    public static String displayName(PracticeNode node) {
        if (node.title != null) {
            return node.title;
        }
        StringBuilder out = new StringBuilder();
        for (String word : node.id.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** NodeView.STATE_* for this player; a node whose name is hidden and that cannot be studied is a mystery. */
    private static int state(ServerPlayer player, PracticeNode node) {
        if (PracticeEngine.isComplete(player, node)) {
            return NodeView.STATE_COMPLETE;
        }
        if (PracticeEngine.milestoneReady(player, node)) {
            return NodeView.STATE_MILESTONE_READY;
        }
        if (PracticeEngine.isStudyable(player, node)) {
            return NodeView.STATE_STUDYABLE;
        }
        if (!PracticeEngine.nameKnown(player, node)) {
            return NodeView.STATE_MYSTERY;
        }
        // Past the page and reach gates, only the scan gate can still hold a node back.
        boolean reachable = node.kind != PracticeNode.Kind.MILESTONE && node.cost > 0
                && PracticeEngine.pageOpen(player, node) && PracticeEngine.reachGate(player, node);
        return reachable && !PracticeEngine.scanGate(player, node) ? NodeView.STATE_NEED_DISCOVERY : NodeView.STATE_LOCKED;
    }

    /** How many offerable items the player holds that match the accepts line. */
    private static int held(ServerPlayer player, PracticeNode.Accept accept) {
        int count = 0;
        for (ItemStack stack : PracticeEngine.offerable(player.getInventory())) {
            if (!stack.isEmpty() && PracticeEngine.matchesSpec(stack, accept.matcher(), accept.isTag())) {
                count += stack.getCount();
            }
        }
        return count;
    }
}
