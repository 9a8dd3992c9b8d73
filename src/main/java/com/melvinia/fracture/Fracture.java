/*
 * Runs one cult ritual site. On its first tick it spawns a prophet at the centre, initiates on an
 * inner ring, zealots and acolytes on an outer ring, and a seal entity. Each spawned mob is
 * tracked by UUID with its anchor position and role. While the centre chunk is loaded, tick pins
 * dormant members back in place and removes dead ones. It keeps the seal only while an initiate
 * survives, and sends woken members back to their posts once MobRecall reports they have
 * disengaged. Attacks wake members, outside code reports removals through onMemberGone, and
 * reconstruct with adopt rebuilds the state from entity tags.
 */
package com.melvinia.fracture;

import static com.melvinia.fracture.FractureConstants.ACOLYTE_COUNT;
import static com.melvinia.fracture.FractureConstants.ACOLYTE_NAME;
import static com.melvinia.fracture.FractureConstants.ANCHOR_TAG_PREFIX;
import static com.melvinia.fracture.FractureConstants.CULT_NAME;
import static com.melvinia.fracture.FractureConstants.CULT_TAG;
import static com.melvinia.fracture.FractureConstants.DISENGAGE_RECALL_TICKS;
import static com.melvinia.fracture.FractureConstants.FORCE_TAG_PREFIX;
import static com.melvinia.fracture.FractureConstants.OUTER_RADIUS;
import static com.melvinia.fracture.FractureConstants.PENTAGRAM_RADIUS;
import static com.melvinia.fracture.FractureConstants.PROPHET_NAME;
import static com.melvinia.fracture.FractureConstants.ROLE_TAG_PREFIX;
import static com.melvinia.fracture.FractureConstants.WARLOCK_COUNT;
import static com.melvinia.fracture.FractureConstants.ZEALOT_COUNT;
import static com.melvinia.fracture.FractureConstants.ZEALOT_NAME;

import com.melvinia.entity.FractureEntity;
import com.melvinia.entity.ModEntities;
import com.melvinia.mixin.SpellcastingIllagerAccessor;
import com.melvinia.sigil.SigilForce;
import com.melvinia.util.MobRecall;
import com.melvinia.util.NumenFx;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Fracture {

    /**
     * Each role is written onto its mob as a tag made of the role prefix and the lower-case
     * constant name, so the role can be read back from the entity alone.
     */
    public enum CultRole {
        INITIATE,
        PROPHET,
        ZEALOT,
        ACOLYTE;

        public String tag() {
            return ROLE_TAG_PREFIX + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Tags are scanned in order, and the first role-prefixed tag whose suffix matches a role
         * wins, so a tag like ROLE_TAG_PREFIX + "zealot" gives ZEALOT. A prefixed tag with an
         * unknown suffix is skipped and scanning continues. The result is null when nothing
         * matches.
         */
        public static CultRole fromTags(Entity e) {
            for (String t : e.entityTags()) {
                if (t.startsWith(ROLE_TAG_PREFIX)) {
                    String n = t.substring(ROLE_TAG_PREFIX.length());
                    for (CultRole r : values()) {
                        if (r.name().toLowerCase(Locale.ROOT).equals(n)) return r;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Per-mob ritual state. While woken is false the mob is frozen at its anchor with AI off. The
     * recall state is passed to MobRecall.shouldRecall, which decides when a woken mob returns.
     */
    private static final class Member {
        final Vec3 anchor;
        final CultRole role;
        boolean woken = false;

        final MobRecall.State recall = new MobRecall.State();

        Member(Vec3 anchor, CultRole role) {
            this.anchor = anchor;
            this.role = role;
        }
    }

    private final BlockPos center;
    private final List<SigilForce> forces;
    private final UUID owner;

    /**
     * This map is the only record of membership. Removing an entry stops all pinning, waking and
     * recall for that mob, and an empty map after opening means the fracture is finished.
     */
    private final Map<UUID, Member> members = new HashMap<>();

    private static final int MAINTAIN_INTERVAL_TICKS = 100;
    private static final int RETURN_CHECK_INTERVAL_TICKS = 5;

    /**
     * The age counter only counts ticks of this instance. The maintain and return intervals are
     * taken modulo it, so they restart after a reconstruct.
     */
    private int age = 0;
    private boolean opened = false;
    private int level = 1;
    private UUID geometryId;

    public Fracture(BlockPos center, List<SigilForce> forces, UUID owner) {
        this.center = center;
        this.forces = forces;
        this.owner = owner;
    }

    /**
     * The fracture is marked as opened so its first tick does not spawn a second cult. The owner
     * is null and members stay empty until adopt is called for each tagged mob found in the world.
     */
    public static Fracture reconstruct(BlockPos center, List<SigilForce> forces, int level) {
        Fracture f = new Fracture(center, forces, null);
        f.level = level;
        f.opened = true;
        return f;
    }

    /**
     * Mobs without a role tag are ignored. An adopted member always starts dormant, even if it was
     * fighting when saved, because a new Member has woken set to false.
     */
    public void adopt(Mob m) {
        CultRole role = CultRole.fromTags(m);
        if (role == null) return;
        Vec3 anchor = readAnchor(m);
        // Falls back to the current position when the anchor tag is missing or unreadable, so that
        // position becomes the new anchor.
        if (anchor == null) anchor = new Vec3(m.getX(), m.getY(), m.getZ());
        m.setNoAi(true);
        m.setPersistenceRequired();
        AttributeInstance kb = m.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(1f);
        m.snapTo(anchor.x, anchor.y, anchor.z, m.getYRot(), m.getXRot());
        m.setAggressive(false);
        if (channelsDormant(role)) enforceCultPose(m);
        members.put(m.getUUID(), new Member(anchor, role));
    }


    /**
     * Locale.ROOT keeps '.' as the decimal mark, so a minus sign never adds an underscore. For
     * example, (10.5, 64, -3.25) becomes the prefix + "10.500_64.000_-3.250", which splits back
     * into exactly three fields.
     */
    private static String anchorTag(double x, double y, double z) {
        return ANCHOR_TAG_PREFIX + String.format(Locale.ROOT, "%.3f_%.3f_%.3f", x, y, z);
    }

    /**
     * Only the first anchor-prefixed tag is read. A malformed one returns null at once instead of
     * trying later tags.
     */
    private static Vec3 readAnchor(Mob m) {
        for (String t : m.entityTags()) {
            if (!t.startsWith(ANCHOR_TAG_PREFIX)) continue;
            String[] f = t.substring(ANCHOR_TAG_PREFIX.length()).split("_");
            if (f.length != 3) return null;
            try {
                return new Vec3(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]));
            } catch (NumberFormatException badTag) {
                return null;
            }
        }
        return null;
    }

    public UUID owner() { return owner; }

    public BlockPos center() { return center; }

    public int level() { return level; }

    public void setLevel(int level) { this.level = level; }

    /**
     * Empties the main hand, and for spellcasters writes the synced spell id that wake later
     * resets to 0.
     */
    public static void enforceCultPose(Mob m) {
        if (!m.getMainHandItem().isEmpty()) m.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // spell id 1 keeps casters in their channelling pose
        if (m instanceof SpellcasterIllager) {
            m.getEntityData().set(SpellcastingIllagerAccessor.melvinia$getSpellData(), (byte) 1);
        }
    }

    /**
     * Only initiates and the prophet are held in the channelling pose. Zealots and acolytes just
     * stand frozen.
     */
    private static boolean channelsDormant(CultRole r) {
        return r == CultRole.INITIATE || r == CultRole.PROPHET;
    }

    /**
     * Opening happens lazily on the first tick. The age counter advances even when the chunk is
     * unloaded, so periodic work that falls on an unloaded tick is skipped, not delayed.
     */
    public void tick(ServerLevel level) {
        if (!opened) {
            open(level);
            opened = true;
        }
        age++;

        boolean loaded = centerChunkLoaded(level);
        if (loaded && age % RETURN_CHECK_INTERVAL_TICKS == 0) tickReturn(level);
        if (loaded && age % MAINTAIN_INTERVAL_TICKS == 0) maintain(level);
    }

    /**
     * Any entry whose UUID does not resolve to a living Mob is dropped. Dormant members are set
     * back to their anchor on every pass. The seal exists after this pass exactly when at least
     * one tracked initiate remains.
     */
    private void maintain(ServerLevel level) {
        boolean illuminated = false;
        var it = members.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity ent = level.getEntity(e.getKey());
            Member m = e.getValue();
            if (!(ent instanceof Mob mob) || !mob.isAlive()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the scan.
                it.remove();
                continue;
            }
            if (!m.woken) {
                mob.setPos(m.anchor.x, m.anchor.y, m.anchor.z);
                if (channelsDormant(m.role)) enforceCultPose(mob);
            }
            if (m.role == CultRole.INITIATE) illuminated = true;
        }
        if (illuminated) {
            ensureSeal(level);
        } else {
            discardSeal(level);
        }
    }

    /**
     * Only woken, living members are considered. The recall threshold and the check step are
     * passed through so MobRecall can measure its own disengage time.
     */
    private void tickReturn(ServerLevel level) {
        for (var e : members.entrySet()) {
            Member m = e.getValue();
            if (!m.woken) continue;
            if (!(level.getEntity(e.getKey()) instanceof Mob mob)) continue;
            if (!mob.isAlive()) continue;
            if (MobRecall.shouldRecall(mob, m.recall, DISENGAGE_RECALL_TICKS, RETURN_CHECK_INTERVAL_TICKS)) {
                resumeRitual(level, mob, m);
            }
        }
    }

    /**
     * Reverses wake. The mob gets its dormant settings back at its anchor, facing the centre, and
     * its recall state is cleared so a later wake starts counting fresh.
     */
    private void resumeRitual(ServerLevel level, Mob mob, Member m) {
        Vec3 from = mob.position();
        m.woken = false;
        m.recall.reset();

        mob.setTarget(null);
        mob.getNavigation().stop();

        double fx = center.getX() + 0.5 - m.anchor.x;
        double fz = center.getZ() + 0.5 - m.anchor.z;
        // Minecraft yaw 0 faces +Z while atan2 measures from +X, hence the -90. For example, an
        // anchor 5 blocks north of the centre gives fx=0 and fz=5, atan2 is 90°, and the yaw is 0,
        // which faces south toward the centre.
        float look = (float) (Math.toDegrees(Math.atan2(fz, fx)) - 90.0);

        mob.snapTo(m.anchor.x, m.anchor.y, m.anchor.z, look, 0f);
        mob.setYRot(look);
        // The previous-tick rotation fields are also set so clients do not interpolate from the
        // old heading.
        mob.yRotO = look;
        mob.yHeadRot = look;
        mob.yBodyRot = look;
        mob.yHeadRotO = look;
        mob.yBodyRotO = look;
        mob.setNoAi(true);
        mob.setAggressive(false);
        AttributeInstance kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(1.0);
        if (channelsDormant(m.role)) enforceCultPose(mob);

        NumenFx.occultBurst(level, m.anchor.x, m.anchor.y, m.anchor.z);
        // A second burst marks the spot the mob left, but only when it was more than 2 blocks away
        // (4 squared).
        if (from.distanceToSqr(m.anchor.x, m.anchor.y, m.anchor.z) > 4.0) {
            NumenFx.occultBurst(level, from.x, from.y, from.z);
        }
    }

    /**
     * Returns false for UUIDs this fracture does not track. The seal is removed when the last
     * initiate goes, but only if the centre chunk is loaded; otherwise maintain handles it later.
     */
    public boolean onMemberGone(ServerLevel level, UUID id) {
        if (members.remove(id) == null) return false;
        if (!anyInitiateTracked() && centerChunkLoaded(level)) discardSeal(level);
        return true;
    }

    private boolean anyInitiateTracked() {
        for (Member m : members.values()) {
            if (m.role == CultRole.INITIATE) return true;
        }
        return false;
    }

    /**
     * Zealots and acolytes always rise. The prophet rises only when an initiate or the prophet
     * itself is hit. Initiates are never woken.
     */
    public void onMemberAttacked(ServerLevel level, UUID id, ServerPlayer attacker) {
        Member hit = members.get(id);
        if (hit == null) return;
        // the prophet only joins in when the inner circle itself is struck
        boolean coreHit = hit.role == CultRole.INITIATE || hit.role == CultRole.PROPHET;
        for (var e : members.entrySet()) {
            Member m = e.getValue();
            boolean rouse = m.role == CultRole.ZEALOT || m.role == CultRole.ACOLYTE
                    || (m.role == CultRole.PROPHET && coreHit);
            if (rouse) wake(level, e.getKey(), m, attacker);
        }
    }

    /**
     * The AI and knockback changes apply only on the first wake. Later calls just retarget, and
     * resetting recall restarts the disengage count.
     */
    private void wake(ServerLevel level, UUID id, Member m, ServerPlayer attacker) {
        if (!(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()) return;
        if (!m.woken) {
            m.woken = true;
            mob.setNoAi(false);
            if (mob instanceof SpellcasterIllager) {
                mob.getEntityData().set(SpellcastingIllagerAccessor.melvinia$getSpellData(), (byte) 0);
            }
            AttributeInstance kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (kb != null) kb.setBaseValue(0.0);
        }
        mob.setTarget(attacker);
        m.recall.reset();
    }

    public boolean tracks(UUID id) {
        return members.containsKey(id);
    }

    public boolean centerChunkLoaded(ServerLevel level) {
        // Shifting by 4 gives the 16-block chunk coordinate and floors negatives, so x=-17 maps to
        // chunk -2.
        return level.getChunkSource().hasChunk(center.getX() >> 4, center.getZ() >> 4);
    }

    public boolean isFinished() {
        // False before opening, so a new fracture with no members yet is not treated as finished.
        return opened && members.isEmpty();
    }

    public void close(ServerLevel level) {
        for (UUID id : members.keySet()) {
            Entity ent = level.getEntity(id);
            if (ent != null && ent.isAlive()) ent.discard();
        }
        members.clear();
        discardSeal(level);
    }

    /**
     * Only the seal is removed. Members stay in the world with their tags so reconstruct and adopt
     * can pick them up again.
     */
    public void detachOnShutdown(ServerLevel level) {
        discardSeal(level);
    }

    private void ensureSeal(ServerLevel level) {
        if (geometryId == null || level.getEntity(geometryId) == null) spawnSeal(level);
    }

    private void discardSeal(ServerLevel level) {
        if (geometryId == null) return;
        Entity ent = level.getEntity(geometryId);
        if (ent != null) ent.discard();
        geometryId = null;
    }

    private void open(ServerLevel level) {
        // forces must be non-empty, since both rings take an index modulo or bounded by its size.
        double cx = center.getX() + 0.5, cz = center.getZ() + 0.5;
        spawnCultMember(level, cx, cz, CultRole.PROPHET, null);
        for (int i = 0; i < WARLOCK_COUNT; i++) {
            // Initiates start at -π/2 (north, -Z) and are evenly spaced, with the forces assigned
            // cyclically.
            double a = -Math.PI / 2 + i * (2 * Math.PI / WARLOCK_COUNT);
            spawnCultMember(level, cx + Math.cos(a) * PENTAGRAM_RADIUS,
                    cz + Math.sin(a) * PENTAGRAM_RADIUS, CultRole.INITIATE, forces.get(i % forces.size()));
        }
        int nz = ZEALOT_COUNT;
        int total = ZEALOT_COUNT + ACOLYTE_COUNT;
        // alternate zealots and acolytes around the outer ring
        CultRole[] stanchions = new CultRole[total];
        // With 4 zealots and 3 acolytes this fills Z A Z A Z A Z. At filled=6 the robes count is
        // already 3, so the last slot falls to a zealot.
        for (int filled = 0, bodies = 0, robes = 0; filled < total; filled++) {
            if (bodies < nz && (robes >= ACOLYTE_COUNT || filled % 2 == 0)) {
                stanchions[filled] = CultRole.ZEALOT;
                bodies++;
            } else {
                stanchions[filled] = CultRole.ACOLYTE;
                robes++;
            }
        }
        for (int i = 0; i < total; i++) {
            double a = i * ((2 * Math.PI) / total);
            SigilForce force = (stanchions[i] == CultRole.ZEALOT)
                    ? forces.get(level.getRandom().nextInt(forces.size())) : null;
            spawnCultMember(level, cx + Math.cos(a) * OUTER_RADIUS,
                    cz + Math.sin(a) * OUTER_RADIUS, stanchions[i], force);
        }
        spawnSeal(level);
    }

    private void spawnSeal(ServerLevel level) {
        FractureEntity circle = ModEntities.FRACTURE.create(level, EntitySpawnReason.EVENT);
        if (circle == null) return;
        circle.setPos(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
        circle.setRunes(forces);
        level.addFreshEntity(circle);
        // geometryId is set only after a seal was actually created, so a failed create leaves the
        // previous id in place.
        geometryId = circle.getUUID();
    }

    /**
     * Every member spawns at the centre's Y. If the spawn fails the role is simply skipped and
     * never tracked.
     */
    private void spawnCultMember(ServerLevel level, double x, double z, CultRole role, SigilForce force) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int y = center.getY();
        EntityType<? extends Mob> type = switch (role) {
            case PROPHET -> EntityTypes.EVOKER;
            case INITIATE -> EntityTypes.ILLUSIONER;
            case ZEALOT -> EntityTypes.VINDICATOR;
            case ACOLYTE -> EntityTypes.WITCH;
        };
        Mob m = type.spawn(level, new BlockPos(bx, y, bz), EntitySpawnReason.EVENT);
        if (m == null) return;
        m.setNoAi(true);
        m.setPersistenceRequired();
        AttributeInstance kb = m.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(1.0);
        m.setCustomName(Component.literal(nameFor(role)).withStyle(ChatFormatting.DARK_PURPLE));
        m.setCustomNameVisible(false);
        m.addTag(CULT_TAG);
        m.addTag(role.tag());
        if (force != null) m.addTag(FORCE_TAG_PREFIX + force.id());
        // The anchor keeps the exact fractional coordinates, not the floored block, and this tag
        // is what readAnchor restores after a reload.
        m.addTag(anchorTag(x, y, z));

        double fx = center.getX() + 0.5 - x;
        double fz = center.getZ() + 0.5 - z;
        float look = (float) (Math.toDegrees(Math.atan2(fz, fx)) - 90.0);
        m.setYRot(look);
        m.yRotO = look;
        m.yHeadRot = look;
        m.yBodyRot = look;
        m.yHeadRotO = look;
        m.yBodyRotO = look;
        // The spawn used the floored block position, so the exact ring position is set afterwards.
        m.setPos(x, y, z);

        if (channelsDormant(role)) enforceCultPose(m);
        members.put(m.getUUID(), new Member(new Vec3(x, y, z), role));
    }

    private static String nameFor(CultRole r) {
        return switch (r) {
            case PROPHET -> PROPHET_NAME;
            case INITIATE -> CULT_NAME;
            case ZEALOT -> ZEALOT_NAME;
            case ACOLYTE -> ACOLYTE_NAME;
        };
    }
}
