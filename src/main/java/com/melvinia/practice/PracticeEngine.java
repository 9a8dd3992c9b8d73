package com.melvinia.practice;

import com.melvinia.MelviNia;
import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.data.AttributeRangeManager;
import com.melvinia.data.ClassManager;
import com.melvinia.data.ClassRoller;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.network.RitualMobCostsPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.AttributeLookup;
import com.melvinia.util.AttributeRangeHelper;
import com.melvinia.util.ItemTypeHelper;
import com.melvinia.util.PlayerGive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The rules of the practice book: progress, reveal and unlock gates, feeding and chest rewards. They are derived from
 * the graph in {@link PracticeGraphManager} and the player's practice data.
 */
public final class PracticeEngine {

    /**
     * This is a static-only engine; it is not instantiated.
     */
    private PracticeEngine() {
    }

    /**
     * The server's current practice graph.
     *
     * @return the live graph from {@link PracticeGraphManager}
     */
    private static PracticeGraph graph() {
        return PracticeGraphManager.INSTANCE.graph();
    }

    /**
     * The player's practice data.
     *
     * @param player the player
     * @return the player's {@link PlayerPracticeData}
     */
    private static PlayerPracticeData data(ServerPlayer player) {
        // The cast throws unless the player implements PlayerDataAccessor.
        return ((PlayerDataAccessor) player).melvinia$getPracticeData();
    }

    /**
     * A milestone is complete once revealed; any other node once its progress reaches a positive cost.
     *
     * @return whether the node is complete
     * @param player the player
     * @param node the node
     */
    public static boolean isComplete(ServerPlayer player, PracticeNode node) {
        if (node.kind == PracticeNode.Kind.MILESTONE) {
            return data(player).isRevealed(node.id);
        }
        // A non-milestone with a cost of zero or less is never complete, and isStudyable never
        // lets it take progress.
        return node.cost > 0 && data(player).getProgress(node.id) >= node.cost;
    }

    /**
     * Whether every prerequisite of the node is complete.
     *
     * @param player the player
     * @param node the node whose prerequisites are checked
     * @return whether every node in the node's prev list is complete
     */
    private static boolean prevAll(ServerPlayer player, PracticeNode node) {
        for (String prevId : node.prev) {
            PracticeNode prevNode = graph().node(prevId);
            // A prerequisite id missing from the graph counts as incomplete and keeps the node
            // locked.
            if (prevNode == null || !isComplete(player, prevNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the mob the node requires, if any, has been discovered.
     *
     * @param player the player
     * @param node the node
     * @return whether the discovery requirement is satisfied
     */
    private static boolean discoveryOk(ServerPlayer player, PracticeNode node) {
        return node.requiresDiscovery == null || data(player).hasDiscoveredMob(node.requiresDiscovery);
    }

    /**
     * Whether the node's page is open. The first page is open from the start; a later page opens when the previous
     * page's final node is complete, or, when that page has no final node, when all of its root nodes are complete.
     *
     * @param player the player
     * @param node the node
     * @return whether the node's page is open
     */
    public static boolean pageOpen(ServerPlayer player, PracticeNode node) {
        PracticeGraph g = graph();
        int pi = g.pageIndex(node.page);
        // Index 0, or any negative index, counts as the first page and is always open.
        if (pi <= 0) {
            return true;
        }
        String prev = g.pagesInOrder().get(pi - 1);
        PracticeNode finalNode = g.finalOf(prev);
        if (finalNode != null) {
            return isComplete(player, finalNode);
        }
        // With no final node on the previous page, only its roots (nodes without a parent) must be
        // complete.
        for (PracticeNode n : g.onPage(prev)) {
            if (n.parent == null && !isComplete(player, n)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the player has read the rites.
     *
     * @param player the player
     * @return whether the rites are unlocked
     */
    public static boolean ritesUnlocked(ServerPlayer player) {
        return ((PlayerDataAccessor) player).melvinia$getPracticeData().hasReadRites();
    }

    /**
     * Whether every other node on the node's page is complete.
     *
     * @param player the player
     * @param node the node checked against the rest of its page
     * @return whether every other node on the node's page is complete
     */
    private static boolean pageDoneButFor(ServerPlayer player, PracticeNode node) {
        for (PracticeNode other : graph().onPage(node.page)) {
            if (!other.id.equals(node.id) && !isComplete(player, other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the node can be reached. A root needs its prerequisites, or, for a final node that waits for all, the rest
     * of its page; a child needs its parent complete, or, with feedEarly, its parent studyable.
     *
     * @param player the player
     * @param node the node to check
     * @return whether the node is reachable
     */
    public static boolean reachGate(ServerPlayer player, PracticeNode node) {
        if (node.parent == null) {
            // A final node that waits for all ignores its prev list and needs every other node on
            // its page complete instead.
            return node.isFinal && node.finalWaitsForAll ? pageDoneButFor(player, node) : prevAll(player, node);
        }
        PracticeNode parent = graph().node(node.parent);
        // A child whose parent id is missing from the graph is never reachable.
        if (parent == null) {
            return false;
        }
        if (isComplete(player, parent)) {
            return true;
        }
        // With feedEarly a child opens as soon as its parent can be studied. This recurses up the
        // parent chain through isStudyable.
        return node.feedEarly && isStudyable(player, parent);
    }

    /**
     * Whether the node's discovery requirement allows study. Children whose name is only known once finished skip it.
     *
     * @param player the player
     * @param node the node
     * @return whether the discovery requirement allows study
     */
    public static boolean scanGate(ServerPlayer player, PracticeNode node) {
        // Children in FINISHED name mode skip the discovery check. Roots and other children need
        // the mob discovered.
        return node.requiresDiscovery == null || (node.parent != null && node.nameMode == PracticeNode.NameMode.FINISHED)
                || discoveryOk(player, node);
    }

    /**
     * Whether the node can take progress now: not a milestone, with a positive cost, incomplete, and past every gate.
     *
     * @param player the player
     * @param node the node
     * @return whether the node can take practice
     */
    public static boolean isStudyable(ServerPlayer player, PracticeNode node) {
        if (node.kind == PracticeNode.Kind.MILESTONE || node.cost <= 0) {
            return false;
        }
        if (isComplete(player, node)) {
            return false;
        }
        if (!pageOpen(player, node)) {
            return false;
        }
        if (!reachGate(player, node)) {
            return false;
        }
        return scanGate(player, node);
    }

    /**
     * Whether the player knows the node's name. Roots and completed nodes are always named.
     *
     * @param player the player
     * @param node the node
     * @return whether the node's name is known to the player
     */
    public static boolean nameKnown(ServerPlayer player, PracticeNode node) {
        if (node.parent == null || isComplete(player, node)) {
            return true;
        }
        return switch (node.nameMode) {
            case ALWAYS -> true;
            // A SCANNED child is named once its mob is discovered or its parent is complete.
            case SCANNED -> discoveryOk(player, node) || parentFinished(player, node);
            case FINISHED -> false;
        };
    }

    /**
     * A node's parent is complete.
     *
     * @param player the player
     * @param node the child node
     * @return whether the node's parent is complete
     */
    private static boolean parentFinished(ServerPlayer player, PracticeNode node) {
        PracticeNode parent = node.parent == null ? null : graph().node(node.parent);
        return parent != null && isComplete(player, parent);
    }

    /**
     * Whether a milestone's conditions are met.
     *
     * @param player the player
     * @param node the milestone node
     * @return whether the milestone is ready to be revealed
     */
    public static boolean milestoneReady(ServerPlayer player, PracticeNode node) {
        if (node.kind != PracticeNode.Kind.MILESTONE) {
            return false;
        }
        if (!pageOpen(player, node)) {
            return false;
        }
        // The wait-for-all check comes before the parent and prev checks, so such a final
        // milestone ignores both.
        if (node.isFinal && node.finalWaitsForAll) {
            return pageDoneButFor(player, node);
        }
        if (node.parent != null) {
            return parentFinished(player, node);
        }
        return prevAll(player, node);
    }

    /**
     * Whether an offered stack is named by a practice-page item spec, which may be an item id or a tag.
     *
     * <p>Damageable items and stacks carrying sigil, Echo Gem or Ritual Sigil data never match.</p>
     *
     * @param stack the offered stack
     * @param spec the item id or tag named by the accepts entry
     * @param isTag whether the spec is a tag
     * @return whether the stack matches the spec
     */
    public static boolean matchesSpec(ItemStack stack, String spec, boolean isTag) {
        // These stacks are refused whatever the spec says.
        if (stack.isDamageableItem() || stack.has(ModComponents.SIGIL_DATA)
                || stack.has(ModComponents.ECHO_GEM_DATA) || stack.has(ModComponents.RITUAL_SIGIL_DATA)) {
            return false;
        }
        // A malformed spec never matches.
        Identifier id = Identifier.tryParse(spec);
        if (id == null) {
            return false;
        }
        if (isTag) {
            return stack.is(TagKey.create(Registries.ITEM, id));
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id);
    }

    /**
     * Offers items to the practice node, valuing them from its accepts list.
     *
     * @param player the player offering the item
     * @param nodeId the practice node to feed
     * @param item the item being offered
     * @param desired the number of items offered
     * @return the insight credited, or for an exact node the number of items taken
     */
    public static double feed(ServerPlayer player, String nodeId, Item item, int desired) {
        PracticeNode node = graph().node(nodeId);
        if (node == null || desired <= 0 || !isStudyable(player, node)) {
            return 0;
        }
        // An exact node counts items per accepts line instead of valuing them, so the return value
        // is the number of items taken, not insight.
        if (node.exact) {
            return deliver(player, node, item, desired);
        }
        double per = acceptValue(node, item);
        if (per <= 0) {
            return 0;
        }
        return applyInsight(player, node, per * desired);
    }

    /**
     * Offers an entire stack to the node and eats only what it needs.
     *
     * @param player the player offering the items
     * @param nodeId the practice node to feed
     * @param item the item being offered
     * @param stackCount the number of items being offered
     * @return how many items were actually consumed
     */
    public static int feedStack(ServerPlayer player, String nodeId, Item item, int stackCount) {
        PracticeNode node = graph().node(nodeId);
        if (node == null || stackCount <= 0 || !isStudyable(player, node)) {
            return 0;
        }
        if (node.exact) {
            return deliver(player, node, item, stackCount);
        }
        double value = acceptValue(node, item);
        if (value <= 0) {
            return 0;
        }
        // Consume only as many items as the node still needs, but at least one.
        double remaining = Math.max(0, node.cost - data(player).getProgress(node.id));
        // Example: cost 10, progress 7 and value 2 leave 3 insight to go, so ceil(3 / 2) = 2 items
        // are eaten from a stack of 64. The last item may overshoot the cost. The floor of one
        // means a node with only a sliver left still takes an item rather than none.
        int needed = Math.min(stackCount, Math.max(1, (int) Math.ceil(remaining / value)));
        applyInsight(player, node, value * needed);
        return needed;
    }

    /**
     * Counts hand-ins to an exact node against the limit of the matching accepts line.
     *
     * @param player the player offering the items
     * @param node the exact node
     * @param item the item being offered
     * @param stackCount the number of items being offered
     * @return how many items were counted, capped by the accepts limit
     */
    private static int deliver(ServerPlayer player, PracticeNode node, Item item, int stackCount) {
        PlayerPracticeData data = data(player);
        int idx = acceptIndex(data, node, item);
        if (idx < 0) {
            return 0; // no matching line with room left
        }
        // On an exact node an accepts line's value is an item count, not insight, rounded to the
        // nearest whole number. Example: value 3.0 with 1 already delivered leaves room for 2.
        int room = (int) Math.round(node.accepts.get(idx).value()) - data.getDelivered(node.id, node.accepts.get(idx));
        int taken = Math.min(stackCount, room);
        if (taken <= 0) {
            return 0;
        }
        data.addDelivered(node.id, node.accepts.get(idx), taken);
        data.addProgress(node.id, taken, node.cost);
        checkComplete(player, node);
        return taken;
    }

    /**
     * The accepts line an offered item fills: matching and not yet full.
     *
     * @param data the player's practice data
     * @param node the node to inspect
     * @param item the offered item
     * @return the matching line index, or -1
     */
    private static int acceptIndex(PlayerPracticeData data, PracticeNode node, Item item) {
        // Matching runs on a fresh default stack of the item, so the offered stack's own
        // components are never seen here.
        ItemStack probe = new ItemStack(item);
        for (int i = 0; i < node.accepts.size(); i++) {
            PracticeNode.Accept a = node.accepts.get(i);
            if (matchesSpec(probe, a.matcher(), a.isTag())
                    && data.getDelivered(node.id, a) < (int) Math.round(a.value())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds insight to a node and spills a share of it into the node's unrevealed children.
     *
     * @param player the player receiving insight
     * @param node the node to feed
     * @param amount the insight amount offered
     * @return the insight actually credited
     */
    public static double applyInsight(ServerPlayer player, PracticeNode node, double amount) {
        PlayerPracticeData data = data(player);
        double credited = data.addProgress(node.id, amount, node.cost);
        checkComplete(player, node);
        for (PracticeNode child : graph().children(node.id)) {
            // Exact children only take counted hand-ins, and revealed children are already done,
            // so neither takes spill.
            if (child.exact || child.parent == null || data.isRevealed(child.id) || !(child.cost > 0)) {
                continue;
            }
            // The spill is a share of the full amount offered to the parent, not of what the
            // parent was credited. Example: 10 offered at a spill rate of 0.25 offers 2.5 to the
            // child, within its spill cap.
            data.addSpill(child.id, amount * child.spillRate, child.spillCap, child.cost);
            checkComplete(player, child); // spill can complete a child
        }
        return credited;
    }

    /**
     * Reveals the node once its progress reaches its cost, granting the advancement on a new reveal.
     *
     * @param player the player whose practice data changed
     * @param node the node that may have reached its cost
     */
    private static void checkComplete(ServerPlayer player, PracticeNode node) {
        // revealNode is false for a node that was already revealed, so the advancement is granted
        // only on the first reveal.
        if (data(player).getProgress(node.id) >= node.cost && revealNode(player, node)) {
            AdvancementHelper.grant(player, "book/study_finished", "finished");
        }
    }

    /**
     * A node's largest per-item worth for an item, by exact id or tag. 0 means the item does not advance it.
     *
     * @param node the node being fed
     * @param item the offered item
     * @return the largest accepted value, or 0 for an unaccepted item
     */
    private static double acceptValue(PracticeNode node, Item item) {
        // Several matching lines do not add up; only the highest value counts.
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
        double best = 0;
        for (PracticeNode.Accept a : node.accepts) {
            double value = 0;
            if (a.isTag()) {
                Identifier tagId = Identifier.tryParse(a.matcher());
                if (tagId != null && new ItemStack(item).is(TagKey.create(Registries.ITEM, tagId))) {
                    value = a.value();
                }
            } else if (a.matcher().equals(itemId.toString())) {
                value = a.value();
            }
            if (value > best) {
                best = value;
            }
        }
        return best;
    }

    /**
     * Records an encountered mob type.
     *
     * @param player the player who encountered the entity
     * @param type the encountered entity type
     * @return whether the mob was newly discovered
     */
    public static boolean discoverMob(ServerPlayer player, EntityType<?> type) {
        return data(player).discoverMob(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /**
     * Reveals the node, dispatches its reveal effects and re-checks the milestones.
     *
     * @param player the player revealing the node
     * @param node the node being revealed
     * @return whether the node was newly revealed
     */
    public static boolean revealNode(ServerPlayer player, PracticeNode node) {
        if (!data(player).setRevealed(node.id)) {
            return false;
        }
        dispatch(player, node);
        // A new reveal can satisfy a milestone's prerequisites. checkMilestones reveals it through
        // this method, so the reveals cascade until nothing more is ready.
        checkMilestones(player);
        return true;
    }

    /**
     * The reveal side effects: for mob nodes, the ritual mob costs are sent to the player again; the reveal is logged.
     *
     * @param player the player
     * @param node the just-revealed node
     */
    private static void dispatch(ServerPlayer player, PracticeNode node) {
        if (node.kind == PracticeNode.Kind.MOB) {
            // Revealing a mob node resends the ritual mob costs to the player.
            ServerPlayNetworking.send(player, RitualMobCostsPayload.collect(player));
        }
        MelviNia.LOGGER.debug("[practice] finished '{}' ({} chest(s))", node.id, node.rewards.size());
    }

    /**
     * The stacks that can be offered: the inventory's non-equipment items.
     *
     * @param inv the player inventory to scan
     * @return the offerable stacks
     */
    public static NonNullList<ItemStack> offerable(Inventory inv) {
        // Offers come only from the non-equipment items, so worn armor and the offhand are never
        // offered.
        return inv.getNonEquipmentItems();
    }

    /**
     * A chest is ready when its node is complete and every node it waits for is complete.
     *
     * @param player the player
     * @param node the node owning the chest
     * @param chest the chest index to check
     * @return whether the chest is ready
     */
    public static boolean chestReady(ServerPlayer player, PracticeNode node, int chest) {
        // An out-of-range chest index is never ready.
        if (chest < 0 || chest >= node.rewards.size()) {
            return false;
        }
        if (!isComplete(player, node)) {
            return false;
        }
        // A waited-for node missing from the graph keeps the chest shut.
        for (String beat : node.rewards.get(chest).waitsFor()) {
            PracticeNode b = graph().node(beat);
            if (b == null || !isComplete(player, b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the Table the player opened the book at.
     *
     * @param player the player
     * @param pos the Table's position
     */
    public static void openedAt(ServerPlayer player, GlobalPos pos) {
        data(player).setTableAt(pos);
    }

    /**
     * Whether the recorded Table still stands in the player's dimension and the player is within 8 blocks of it.
     *
     * @param player the player
     * @return whether the player is still near the recorded Table
     */
    public static boolean atTable(ServerPlayer player) {
        GlobalPos at = data(player).tableAt();
        // A different dimension fails before the block is looked up, since the lookup uses the
        // player's own level.
        if (at == null || !player.level().dimension().equals(at.dimension())) {
            return false;
        }
        if (!player.level().getBlockState(at.pos()).is(ModBlocks.TABLE_OF_PRACTICE)) {
            return false;
        }
        // Squared distances avoid a square root. 64 is 8 blocks, measured from the block's center.
        return player.distanceToSqr(Vec3.atCenterOf(at.pos())) <= 8.0 * 8.0;
    }

    /**
     * Lets only one offer through per tick.
     *
     * @param player the player
     * @param tick the current server tick
     * @return whether this tick is the first offer for the player
     */
    public static boolean claimOfferTick(ServerPlayer player, int tick) {
        PlayerPracticeData data = data(player);
        // A second offer in the same tick is refused. The first offer of a tick records that tick.
        if (data.lastOfferTick() == tick) {
            return false;
        }
        data.setLastOfferTick(tick);
        return true;
    }

    /**
     * Opens a ready, sealed chest and grants the advancement.
     *
     * @param player the player opening the chest
     * @param nodeId the owning node id
     * @param chest the chest id
     * @return whether the chest was opened
     */
    public static boolean openChest(ServerPlayer player, String nodeId, String chest) {
        PracticeNode node = graph().node(nodeId);
        if (node == null) {
            return false;
        }
        int idx = chestIndex(node, chest);
        if (idx < 0 || !chestReady(player, node, idx)) {
            return false;
        }
        // Chest states: 0 sealed, 1 opened, 2 taken.
        if (data(player).chestState(nodeId, chest) != 0) {
            return false;
        }
        data(player).setChestState(nodeId, chest, 1);
        AdvancementHelper.grant(player, "book/chest_opened", "opened");
        return true;
    }

    /**
     * The index of a named chest, or -1.
     *
     * @param node the owning node
     * @param chest the chest id to find
     * @return the chest index, or -1 when it does not exist
     */
    public static int chestIndex(PracticeNode node, String chest) {
        for (int i = 0; i < node.rewards.size(); i++) {
            if (node.rewards.get(i).id().equals(chest)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of a pick's option, or -1.
     *
     * @param reward the reward containing the option
     * @param option the option id selected by a player
     * @return the option index, or -1 when it does not exist
     */
    public static int optionIndex(PracticeNode.Reward reward, String option) {
        for (int i = 0; i < reward.options().size(); i++) {
            if (reward.options().get(i).id().equals(option)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the opened chest's one option (a fixed chest) or the chosen one.
     *
     * @param player the recipient
     * @param nodeId the owning node id
     * @param chest the chest id
     * @param option the option id (ignored for a fixed chest)
     * @return whether loot was given
     */
    public static boolean takeChest(ServerPlayer player, String nodeId, String chest, String option) {
        PracticeNode node = graph().node(nodeId);
        if (node == null) {
            return false;
        }
        int idx = chestIndex(node, chest);
        // Readiness is checked again at take time, not only when the chest is opened.
        if (idx < 0 || !chestReady(player, node, idx)) {
            return false;
        }
        // Only an opened, not yet taken chest can be taken.
        if (data(player).chestState(nodeId, chest) != 1) {
            return false;
        }
        PracticeNode.Reward reward = node.rewards.get(idx);
        // A chest with no options stays opened and gives nothing.
        if (reward.options().isEmpty()) {
            return false;
        }
        // A fixed chest always gives option 0 and ignores the option argument. For a pick chest an
        // unknown option id gives nothing.
        int optIdx = reward.pick() ? optionIndex(reward, option) : 0;
        if (optIdx < 0) {
            return false;
        }
        boolean any = false;
        for (PracticeNode.Gift gift : reward.options().get(optIdx).gifts()) {
            ItemStack stack = build(player, gift);
            if (stack.isEmpty()) {
                continue;
            }
            // Roll a class for the gift as for chest loot.
            arm(player, stack);
            int remaining = stack.getCount();
            while (remaining > 0) {
                // Oversized gifts are handed out in full stacks. Example: 100 items with a max
                // stack size of 64 go out as 64 and then 36.
                int part = Math.min(remaining, stack.getMaxStackSize());
                PlayerGive.giveOrDrop(player, stack.copyWithCount(part));
                remaining -= part;
            }
            any = true;
        }
        // When no gift could be built the chest stays opened rather than taken, so it can be taken
        // again.
        if (!any) {
            return false;
        }
        if (reward.pick()) {
            data(player).setChestChoice(nodeId, chest, reward.options().get(optIdx).id());
        }
        data(player).setChestState(nodeId, chest, 2);
        return true;
    }

    /**
     * Builds one gift stack from its spec.
     *
     * @param player the recipient, whose registry resolves the enchantment ids
     * @param gift the gift to build
     * @return the stack, or an empty stack when the item id does not resolve
     */
    public static ItemStack build(ServerPlayer player, PracticeNode.Gift gift) {
        Identifier itemId = Identifier.tryParse(gift.item());
        // An unknown id resolves to air in the item registry, so air also marks an id that failed
        // to parse.
        Item item = itemId == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(itemId);
        if (item == Items.AIR) {
            MelviNia.LOGGER.warn("[practice] a chest holds '{}', which is not an item", gift.item());
            return ItemStack.EMPTY;
        }
        // A count of zero or less still gives one item.
        ItemStack stack = new ItemStack(item, Math.max(1, gift.count()));
        if (!gift.name().isBlank()) {
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(gift.name())
                            .withStyle(s -> s.withColor(ChatFormatting.GOLD).withItalic(false)));
        }
        if (!gift.enchants().isBlank()) {
            applyEnchants(player, stack, gift.enchants());
        }
        if (!gift.book().isBlank()) {
            storeEnchants(player, stack, gift.book());
        }
        if (!gift.potion().isBlank()) {
            pourPotion(player, stack, gift.potion());
        }
        if (!gift.sigil().isBlank()) {
            inscribe(stack, gift.sigil());
        }
        if (!gift.attributes().isBlank()) {
            addAttributes(stack, gift.attributes());
        }
        if (!gift.echo().isBlank()) {
            charge(stack, gift.echo());
        }
        if (!gift.pages().isEmpty()) {
            write(stack, gift.title(), gift.author(), gift.pages());
        }
        if (gift.blockData() != null) {
            fill(stack, gift.blockData());
        }
        if (gift.damage() > 0) {
            wear(stack, gift.damage());
        }
        return stack;
    }

    /**
     * Damages the gift, leaving it at least one point of durability.
     *
     * @param stack the gifted stack
     * @param damage the desired damage value
     */
    private static void wear(ItemStack stack, int damage) {
        if (!stack.isDamageableItem()) {
            MelviNia.LOGGER.error("[practice] '{}' has damage set but cannot be damaged; it is given undamaged", stack.getItem());
            return;
        }
        // Example: a max damage of 250 with 300 requested leaves the damage at 249, one point from
        // breaking.
        stack.setDamageValue(Math.min(damage, stack.getMaxDamage() - 1));
    }

    /**
     * Stores block-entity data on a gifted block item whose block has a block entity.
     *
     * @param stack the gifted block item
     * @param data the block-entity data to store
     */
    private static void fill(ItemStack stack, CompoundTag data) {
        if (!(stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof EntityBlock holder)) {
            MelviNia.LOGGER.error("[practice] '{}' has block_data but is not a block with a block entity; the data is not applied", stack.getItem());
            return;
        }
        // The block entity is made at the origin with the default state only to learn its type.
        BlockEntity entity = holder.newBlockEntity(BlockPos.ZERO, blockItem.getBlock().defaultBlockState());
        if (entity == null) {
            MelviNia.LOGGER.error("[practice] '{}' has no block entity in its default state; the data is not applied", stack.getItem());
            return;
        }
        // The block entity is built only to learn its type.
        stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(entity.getType(), data.copy()));
    }

    /**
     * Writes the pages into a gifted written book.
     *
     * @param stack the gifted written book
     * @param title the book title
     * @param author the book author
     * @param pageTexts the page text entries
     */
    private static void write(ItemStack stack, String title, String author, List<String> pageTexts) {
        if (!stack.is(Items.WRITTEN_BOOK)) {
            MelviNia.LOGGER.error("[practice] '{}' has pages but is not a written book; the pages are not applied", stack.getItem());
            return;
        }
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String text : pageTexts) {
            pages.add(Filterable.passThrough(Component.literal(text)));
        }
        // A blank title or author falls back to these defaults. The book is written as generation
        // 0 and marked resolved.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough(title.isBlank() ? "Letter" : title),
                        author.isBlank() ? "the Dev" : author, 0, pages, true));
    }

    /**
     * An attribute entry of the form {@code attr} or {@code attr*number}.
     *
     * @param attr the attribute id or shorthand
     * @param number the number after the star, if any
     * @param numbered whether a number was given
     */
    private record Spec(String attr, double number, boolean numbered) {
        /**
         * Parses an {@code attr*number} entry; an unparsable number leaves the whole entry as the attribute.
         *
         * @param text the raw entry
         * @return the parsed attribute and optional number
         */
        static Spec parse(String text) {
            String s = text.trim();
            // The last star splits off the number. A star at position 0 is not a split. Example:
            // "armor*12.5" gives "armor" and 12.5, while "armor*x" keeps "armor*x" whole as the
            // attribute.
            int star = s.lastIndexOf('*');
            if (star > 0) {
                try {
                    return new Spec(s.substring(0, star).trim(), Double.parseDouble(s.substring(star + 1).trim()), true);
                } catch (NumberFormatException ignored) {
                }
            }
            return new Spec(s, 0, false);
        }
    }

    /**
     * Charges an Echo Gem with an attribute at the given percentage of its range (full when none is given).
     *
     * @param stack the Echo Gem stack being charged
     * @param entry the charge spec ({@code attr*percent})
     */
    private static void charge(ItemStack stack, String entry) {
        Spec spec = Spec.parse(entry);
        // The percentage becomes a 0..1 fraction, clamped.
        double luck = Math.max(0, Math.min(1, spec.numbered() ? spec.number() / 100.0 : 1));
        Identifier id = SigilAttributes.resolve(spec.attr());
        if (id == null) {
            MelviNia.LOGGER.error("[practice] an Echo Gem names '{}', which is not an attribute; the gem is left empty", spec.attr());
            return;
        }
        // Prefer the range from AttributeRangeManager; otherwise fall back to AttributeRangeHelper.
        double[] held = AttributeRangeManager.INSTANCE.getRange(id, false);
        double amount;
        if (held != null) {
            amount = ClassRoller.valueAt(id, held[0], held[1], luck);
        } else {
            AttributeRangeHelper.Range items = AttributeRangeHelper.getRange(id, false);
            if (items == null) {
                items = AttributeRangeHelper.getRange(id, true);
            }
            if (items == null) {
                MelviNia.LOGGER.error("[practice] an Echo Gem holds {}, which has no range; the gem is left empty", id);
                return;
            }
            amount = ClassRoller.valueAt(id, items.min(), items.max(), luck);
        }
        stack.set(ModComponents.ECHO_GEM_DATA, new ModComponents.EchoGemData(new ModComponents.AttributeModifierData(
                id, amount, amount, ClassManager.getDefaultOperation(id.toString()), luck, false, false, "none")));
    }

    /**
     * Stores enchantments on a gifted enchanted book.
     *
     * @param player the recipient, whose registry resolves the enchantment ids
     * @param stack the gifted enchanted book
     * @param enchants the {@code ench*lvl,...} entry
     */
    private static void storeEnchants(ServerPlayer player, ItemStack stack, String enchants) {
        Registry<Enchantment> registry = player.level().getServer().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (String chunk : enchants.split(",")) {
            String piece = chunk.trim();
            int star = piece.lastIndexOf('*');
            String idText = piece;
            int level = 1;
            if (star > 0) {
                try {
                    // An unparsable level falls back to 1. Ids that do not parse or are not
                    // registered are skipped without a warning.
                    level = Integer.parseInt(piece.substring(star + 1).trim());
                } catch (NumberFormatException ignored) {
                    level = 1;
                }
                idText = piece.substring(0, star).trim();
            }
            Identifier id = Identifier.tryParse(idText);
            if (id == null) {
                continue;
            }
            final int lvl = level;
            registry.get(ResourceKey.create(Registries.ENCHANTMENT, id))
                    .ifPresent(holder -> stored.set(holder, lvl));
        }
        // The component is set even when no listed enchantment resolved.
        stack.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
    }

    /**
     * Sets the potion contents of a gifted potion item.
     *
     * @param player the recipient (unused)
     * @param stack the potion item being filled
     * @param potion the potion id to pour
     */
    private static void pourPotion(ServerPlayer player, ItemStack stack, String potion) {
        Identifier id = Identifier.tryParse(potion.trim());
        if (id == null) {
            return;
        }
        // An unknown potion id leaves the stack without potion contents.
        BuiltInRegistries.POTION
                .get(ResourceKey.create(Registries.POTION, id))
                .ifPresent(holder -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(holder)));
    }

    /**
     * Inscribes a sigil with an attribute and potency on the gift.
     *
     * @param stack the stack being inscribed
     * @param entry the sigil spec ({@code attr*potency})
     */
    private static void inscribe(ItemStack stack, String entry) {
        Spec spec = Spec.parse(entry);
        if (SigilAttributes.resolve(spec.attr()) == null) {
            MelviNia.LOGGER.error("[practice] a sigil names '{}', which is not an attribute; the {} is left blank",
                    spec.attr(), Component.translatable(stack.getItem().getDescriptionId()).getString());
            return;
        }
        // Without a given potency, the tier 3 ink potency is used.
        double potency = spec.numbered() ? spec.number() : InkPotencyManager.potency(3);
        stack.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData(spec.attr(), potency));
    }

    /**
     * Adds the listed attribute modifiers to the gift, on top of its existing or default modifiers.
     *
     * @param stack the gift stack receiving attribute modifiers
     * @param entry the attribute spec ({@code attr*amount,...})
     */
    private static void addAttributes(ItemStack stack, String entry) {
        ItemAttributeModifiers existing = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        // With no modifiers of its own, the stack starts from its item's default modifiers.
        // Setting the component replaces those defaults, so this keeps them alongside the added
        // entries.
        ItemAttributeModifiers mods = (existing == null || existing.modifiers().isEmpty())
                ? stack.getItem().getDefaultAttributeModifiers(stack) : existing;
        int n = 0;
        for (String chunk : entry.split(",")) {
            String piece = chunk.trim();
            int star = piece.lastIndexOf('*');
            String idText = piece;
            double amount = 1;
            if (star > 0) {
                try {
                    // An unparsable amount falls back to 1. Unparsable or unknown attribute ids
                    // are skipped.
                    amount = Double.parseDouble(piece.substring(star + 1).trim());
                } catch (NumberFormatException ignored) {
                    amount = 1;
                }
                idText = piece.substring(0, star).trim();
            }
            Identifier id = Identifier.tryParse(idText);
            if (id == null) {
                continue;
            }
            Optional<Holder<Attribute>> holder = AttributeLookup.holder(id);
            if (holder.isEmpty()) {
                MelviNia.LOGGER.warn("[practice] a reward names the attribute '{}', which does not exist", id);
                continue;
            }
            // Armor modifiers apply in the armor's slot; anything else applies in the hand.
            EquipmentSlotGroup group = ItemTypeHelper.isArmor(stack.getItem())
                    ? EquipmentSlotGroup.bySlot(ItemTypeHelper.armorSlot(stack.getItem()))
                    : EquipmentSlotGroup.HAND;
            mods = mods.withModifierAdded(holder.get(), new AttributeModifier(
                    Identifier.fromNamespaceAndPath("melvinia", "practice_gift_" + n++),
                    amount, AttributeModifier.Operation.ADD_VALUE), group);
        }
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, mods);
    }

    /**
     * Rolls a class for the gift as chest loot, warning when a tool, weapon, armor piece or shield gets none.
     *
     * @param player the recipient
     * @param stack the gifted stack
     */
    private static void arm(ServerPlayer player, ItemStack stack) {
        Item item = stack.getItem();
        // When a class is applied there is nothing to warn about. Other items getting no class is
        // expected and goes unlogged.
        if (ClassRoller.rollClass(stack, player, ClassRoller.RollSource.LOOT_CHEST)) {
            return;
        }
        if (ItemTypeHelper.isToolOrSword(item) || ItemTypeHelper.isArmor(item) || item instanceof ShieldItem) {
            MelviNia.LOGGER.warn("[practice] {} got no class: it has no class mapping, or none of its classes allows chest loot",
                    BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    /**
     * Resolves registry ids against the server and applies the levels.
     *
     * @param player the recipient, whose server registry resolves enchantment ids
     * @param stack the gifted stack receiving enchantments
     * @param entry the enchantment entry ({@code id*level,...})
     */
    private static void applyEnchants(ServerPlayer player, ItemStack stack, String entry) {
        Registry<Enchantment> registry = player.level().getServer().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (String chunk : entry.split(",")) {
            String piece = chunk.trim();
            int star = piece.lastIndexOf('*');
            String idText = piece;
            int level = 1;
            if (star > 0) {
                try {
                    // The same parsing as storeEnchants. This enchants the item itself rather than
                    // storing the enchantments as a book.
                    level = Integer.parseInt(piece.substring(star + 1).trim());
                } catch (NumberFormatException ignored) {
                    level = 1;
                }
                idText = piece.substring(0, star).trim();
            }
            Identifier id = Identifier.tryParse(idText);
            if (id == null) {
                continue;
            }
            final int lvl = level;
            registry.get(ResourceKey.create(Registries.ENCHANTMENT, id))
                    .ifPresent(holder -> stack.enchant(holder, lvl));
        }
    }

    /**
     * Reveals every unrevealed milestone that has become ready.
     *
     * @param player the player whose practice state changed
     */
    public static void checkMilestones(ServerPlayer player) {
        for (PracticeNode n : graph().all()) {
            // Milestones revealed by the recursive revealNode during this loop are skipped by the
            // isRevealed check.
            if (n.kind == PracticeNode.Kind.MILESTONE && !data(player).isRevealed(n.id) && milestoneReady(player, n)) {
                revealNode(player, n);
            }
        }
    }

    /**
     * Whether a revealed summon node names the entity type.
     *
     * @param player the player
     * @param type the candidate entity type
     * @return whether the summon is unlocked for the type
     */
    public static boolean isSummonUnlocked(ServerPlayer player, EntityType<?> type) {
        Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        PracticeGraph graph = graph();
        // Revealed ids missing from the current graph are skipped.
        for (String id : data(player).revealedIds()) {
            PracticeNode node = graph.node(id);
            if (node == null || !node.summon) {
                continue;
            }
            Identifier entity = node.summonEntity();
            if (entity != null && entity.equals(typeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a node that is not a summon node names the entity type as its summon entity.
     *
     * @param type the entity type to check
     * @return whether the type is uncallable
     */
    public static boolean uncallable(EntityType<?> type) {
        Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        for (PracticeNode node : graph().all()) {
            // Only nodes that are not summon nodes count here. Any one of them naming the type
            // makes it uncallable.
            if (node.summon) {
                continue;
            }
            Identifier entity = node.summonEntity();
            if (entity != null && entity.equals(typeId)) {
                return true;
            }
        }
        return false;
    }
}
