/*
 * Keeps a caster's set of Gate of Babylon portal entities in step with a skill instance by storing
 * the portals' UUIDs as a list in the instance's tag. Every other method reads that list back to
 * find, move, pick from, release or discard the live entities. ensureGates either moves a matching
 * live set or clears it and spawns a fresh one. placementFor chooses each gate's spot by sub-mode:
 * one point high above the caster (3), a shell around a target (1 with a target), or layered fans
 * behind the caster otherwise. The Surround target is remembered in the same tag, so it carries
 * over between calls.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GilgameshGateSession {
    /**
     * Hard cap applied by clampGateCount after the tier's own limit.
     */
    public static final int MAX_GATES = 32;
    public static final int LINGER_TICKS = 20;
    /**
     * Gates per layer, repeated for deeper layers: indices 0-4, 5-8 and 9-13 fill the first three
     * layers, and index 14 starts a fourth layer of five.
     */
    private static final int[] LAYER_PATTERN = {5, 4, 5};
    private static final double LAYER_Y_STEP = 0.42;
    // Radius of the Surround sphere ring.
    private static final double SURROUND_RADIUS = 3.2;
    // Range for acquiring a Surround target; a locked target is kept up to SURROUND_KEEP_RANGE.
    private static final double SURROUND_ACQUIRE_RANGE = 32.0;
    /**
     * Compared squared (48 * 48 = 2304) against the distance to the locked target, so a target
     * past 48 blocks is dropped and a new crosshair pick is tried.
     */
    private static final double SURROUND_KEEP_RANGE = 48.0;
    // Pitch bands cycled across gates so the Surround ring forms a shell rather than a flat ring.
    private static final double[] SURROUND_BAND_PITCH = {0.0, 0.55, -0.3};

    private GilgameshGateSession() {
    }

    /**
     * Runs on the server only. The stored gates are moved when their count equals the clamped
     * request and every one is alive. Any mismatch, such as a lower tier limit or one dead portal,
     * discards the whole set and spawns count new portals, so gate indices run 0 to count-1 in
     * storage order.
     */
    public static void ensureGates(ManasSkillInstance instance, LivingEntity owner, GilgameshTier tier, int gateCount, int subMode) {
        if (owner.level().isClientSide() || !(owner.level() instanceof ServerLevel level)) {
            return;
        }
        int count = clampGateCount(gateCount, tier);
        // Resolved once per call so every gate rings the same target.
        LivingEntity surroundTarget = subMode == 1 ? surroundTarget(instance, owner) : null;
        List<UUID> existing = readPortalUuids(instance);
        if (existing.size() == count && allAlive(level, existing)) {
            repositionGates(level, owner, existing, count, subMode, surroundTarget);
            return;
        }
        // Clearing also drops the stored list, so stale UUIDs never mix with the new ones.
        clearGates(level, instance);

        List<UUID> created = new ArrayList<>();
        boolean sky = subMode == 3;
        for (int i = 0; i < count; i++) {
            GatePlacement placement = placementFor(owner, i, count, subMode, surroundTarget);
            GateOfBabylonPortalEntity portal = new GateOfBabylonPortalEntity(
                    level, owner, placement.pos(), placement.aim(), sky, -1);
            portal.setGateIndex(i);
            portal.seedFireCooldown(owner);
            level.addFreshEntity(portal);
            created.add(portal.getUUID());
        }
        writePortalUuids(instance, created);
    }

    /**
     * Considers only the first clamped stored UUIDs, in stored order, and skips missing or dead
     * portals, so the result can be shorter than the gate count or empty.
     */
    public static List<GateOfBabylonPortalEntity> livePortals(ServerLevel level, ManasSkillInstance instance, int gateCount, GilgameshTier tier) {
        int clamped = clampGateCount(gateCount, tier);
        List<GateOfBabylonPortalEntity> out = new ArrayList<>();
        List<UUID> uuids = readPortalUuids(instance);
        for (int i = 0; i < uuids.size() && i < clamped; i++) {
            if (level.getEntity(uuids.get(i)) instanceof GateOfBabylonPortalEntity portal && portal.isAlive()) {
                out.add(portal);
            }
        }
        return out;
    }

    /**
     * Unlike clearGates, this does not discard the portals: each one still present gets a linger
     * countdown. The stored list is then dropped, so the next ensureGates spawns a new set.
     */
    public static void lingerAndRelease(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }
        for (UUID id : readPortalUuids(instance)) {
            if (level.getEntity(id) instanceof GateOfBabylonPortalEntity portal) {
                portal.beginLinger(LINGER_TICKS);
            }
        }
        instance.getOrCreateTag().remove("trnightmare_gate_portals");
        instance.markDirty();
    }

    public static void clearGates(ServerLevel level, ManasSkillInstance instance) {
        for (UUID id : readPortalUuids(instance)) {
            if (level.getEntity(id) instanceof GateOfBabylonPortalEntity portal) {
                portal.discard();
            }
        }
        instance.getOrCreateTag().remove("trnightmare_gate_portals");
        instance.markDirty();
    }

    /**
     * Draws an index below min(stored count, clamped count); nextInt needs a positive bound, which
     * holds because the list is non-empty and the clamp never returns less than 1. If that portal
     * is gone, it falls back to the first alive portal anywhere in the list.
     */
    public static GateOfBabylonPortalEntity pickGate(ServerLevel level, ManasSkillInstance instance, LivingEntity owner, int gateCount, GilgameshTier tier) {
        List<UUID> uuids = readPortalUuids(instance);
        if (uuids.isEmpty()) {
            return null;
        }
        int clamped = clampGateCount(gateCount, tier);
        int idx = owner.getRandom().nextInt(Math.min(uuids.size(), clamped));
        if (level.getEntity(uuids.get(idx)) instanceof GateOfBabylonPortalEntity portal && portal.isAlive()) {
            return portal;
        }
        for (UUID id : uuids) {
            if (level.getEntity(id) instanceof GateOfBabylonPortalEntity portal && portal.isAlive()) {
                return portal;
            }
        }
        return null;
    }

    /**
     * The result always lies between 1 and MAX_GATES: a request of 40 with a tier limit of 20
     * gives 20, and a request of 0 gives 1.
     */
    public static int clampGateCount(int requested, GilgameshTier tier) {
        return Math.max(1, Math.min(MAX_GATES, Math.min(tier.maxGateCount, requested)));
    }

    /** Returns the locked Surround target, or acquires one from the caster's crosshair. */
    public static @Nullable LivingEntity surroundTarget(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return null;
        }
        // Keeps the stored target while it is alive, is not the caster and stays in keep range.
        // Otherwise it tries the crosshair, and if that finds nothing it removes the stale key.
        var tag = instance.getOrCreateTag();
        if (tag.hasUUID("trnightmare_gate_surround_target")
                && level.getEntity(tag.getUUID("trnightmare_gate_surround_target"))
                instanceof LivingEntity locked
                && locked.isAlive()
                && locked != owner
                && locked.distanceToSqr(owner) <= SURROUND_KEEP_RANGE * SURROUND_KEEP_RANGE) {
            return locked;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, owner, SURROUND_ACQUIRE_RANGE, 0.75, false, true, false);
        if (target != null && target.isAlive() && target != owner) {
            tag.putUUID("trnightmare_gate_surround_target", target.getUUID());
            instance.markDirty();
            return target;
        }
        if (tag.contains("trnightmare_gate_surround_target")) {
            tag.remove("trnightmare_gate_surround_target");
            instance.markDirty();
        }
        return null;
    }

    public static Vec3 bodyCenter(LivingEntity entity) {
        // Half the bounding-box height above the feet; Surround gates orbit and aim at this point.
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /** Moves the existing gates to their current placements. */
    private static void repositionGates(ServerLevel level, LivingEntity owner, List<UUID> uuids, int count, int subMode, @Nullable LivingEntity surroundTarget) {
        for (int i = 0; i < uuids.size() && i < count; i++) {
            if (level.getEntity(uuids.get(i)) instanceof GateOfBabylonPortalEntity portal) {
                GatePlacement placement = placementFor(owner, i, count, subMode, surroundTarget);
                portal.setPos(placement.pos().x, placement.pos().y, placement.pos().z);
                portal.setPortalAim(placement.aim());
            }
        }
    }

    private static boolean allAlive(ServerLevel level, List<UUID> uuids) {
        for (UUID id : uuids) {
            if (!(level.getEntity(id) instanceof GateOfBabylonPortalEntity portal && portal.isAlive())) {
                return false;
            }
        }
        // An empty list counts as not alive, so having no gates is never taken as a complete set.
        return !uuids.isEmpty();
    }

    private static GatePlacement placementFor(LivingEntity owner, int index, int count, int subMode, @Nullable LivingEntity surroundTarget) {
        Vec3 look = owner.getLookAngle().normalize();
        // Every sky gate gets the same position, 21 blocks above the caster's feet, aimed along
        // the look direction.
        if (subMode == 3) {
            Vec3 anchor = owner.position().add(0.0, 21.0, 0.0);
            return new GatePlacement(anchor, look);
        }

        if (subMode == 1 && surroundTarget != null) {
            return surroundPlacement(owner, surroundTarget, index, count);
        }

        // Sub-mode 1 without a target uses the fan layout with the aim rules of mode 0.
        int layoutMode = subMode == 1 ? 0 : subMode;
        LayerSlot slot = layerSlot(index);
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal part, so +Z stands in to keep the cross
        // product from being zero.
        if (flatLook.lengthSqr() < 1.0E-4) {
            flatLook = new Vec3(0.0, 0.0, 1.0);
        }
        flatLook = flatLook.normalize();
        Vec3 right = flatLook.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // Total horizontal fan angle of a layer, in radians.
        double fan = 2.576_105_975_943_63;
        // t runs from -0.5 to 0.5 across a layer. Index 7 is layer 1, slot 2 of 4, so t = 2/3 -
        // 0.5 ≈ 0.167, depth = 2 + 0.55 + 0.075 = 2.625, lateral ≈ 0.167 * 1.68 ≈ 0.28, and y =
        // eye height + 0.37.
        double t = slot.layerSize() <= 1 ? 0.0 : (slot.indexInLayer() / (double) (slot.layerSize() - 1)) - 0.5;
        double angle = t * fan;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 spreadDir = new Vec3(
                flatLook.x * cos + right.x * sin,
                0.0,
                flatLook.z * cos + right.z * sin
        ).normalize();
        // Rows sit behind the caster, further back and higher with each layer.
        double depth = 2.0 + slot.layer() * 0.55 + Math.abs(t) * 0.45;
        double lateral = t * (1.5 + slot.layer() * 0.18);
        double y = owner.getEyeY() - 0.05 + slot.layer() * LAYER_Y_STEP;
        // Index 20, for example, rises a further 0.77 and shifts +0.28 sideways, because 20 % 3 =
        // 2.
        if (index >= 14) {
            y += (index - 13) * 0.11;
            lateral += ((index % 3) - 1) * 0.28;
        }
        Vec3 eye = owner.getEyePosition();
        Vec3 pos = new Vec3(eye.x, y, eye.z)
                .subtract(spreadDir.scale(depth))
                .add(right.scale(lateral));
        // A near-zero aim falls back to the spread direction, so the aim can always be normalized.
        Vec3 aim = GilgameshMechanics.aimDirection(owner, layoutMode, pos);
        if (aim.lengthSqr() < 1.0E-6) {
            aim = spreadDir;
        }
        return new GatePlacement(pos, aim.normalize());
    }

    private static GatePlacement surroundPlacement(LivingEntity owner, LivingEntity target, int index, int count) {
        Vec3 center = bodyCenter(target);
        // A target 0.6 wide gets a radius of 3.2 + 0.45 = 3.65.
        double radius = SURROUND_RADIUS + target.getBbWidth() * 0.75;
        // Start the ring from the caster's side of the target.
        Vec3 fromOwner = new Vec3(
                owner.getX() - target.getX(),
                0.0,
                owner.getZ() - target.getZ());
        double baseYaw = fromOwner.lengthSqr() < 1.0E-4 ? 0.0 : Math.atan2(fromOwner.z, fromOwner.x);
        // Gates are spaced 2π/count apart and shifted half a step. With count 4 they sit at 45°,
        // 135°, 225° and 315° from the caster's side, so none lies directly between caster and
        // target.
        double yaw = baseYaw + (Math.PI * 2.0 * index / count) + (Math.PI / count);
        // With radius 3.65, band -0.3 lowers a gate about 1.08 below the body center. For a target
        // 1.8 tall that is 0.18 below the feet, and the floor clamp lifts it to 0.35.
        double pitch = SURROUND_BAND_PITCH[index % SURROUND_BAND_PITCH.length];
        double horizontal = Math.cos(pitch) * radius;
        Vec3 pos = center.add(
                Math.cos(yaw) * horizontal,
                Math.sin(pitch) * radius,
                Math.sin(yaw) * horizontal);
        // Keep gates slightly above the target's feet.
        double floor = target.getY() + 0.35;
        if (pos.y < floor) {
            pos = new Vec3(pos.x, floor, pos.z);
        }
        Vec3 aim = center.subtract(pos);
        // A gate exactly at the center aims straight down instead of normalizing a zero vector.
        return new GatePlacement(pos, aim.lengthSqr() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : aim.normalize());
    }

    private static LayerSlot layerSlot(int gateIndex) {
        int remaining = gateIndex;
        // The loop ends because every pattern size is positive, so remaining shrinks with each
        // layer until it fits.
        for (int layer = 0; ; layer++) {
            int size = LAYER_PATTERN[layer % LAYER_PATTERN.length];
            if (remaining < size) {
                return new LayerSlot(layer, remaining, size);
            }
            remaining -= size;
        }
    }

    private static List<UUID> readPortalUuids(ManasSkillInstance instance) {
        List<UUID> out = new ArrayList<>();
        // A missing key yields an empty list, so an instance that never had gates reads as having
        // none.
        ListTag list = instance.getOrCreateTag().getList("trnightmare_gate_portals", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < list.size(); i++) {
            out.add(NbtUtils.loadUUID(list.get(i)));
        }
        return out;
    }

    /**
     * Replaces the whole stored list rather than adding to it.
     */
    private static void writePortalUuids(ManasSkillInstance instance, List<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uuid : uuids) {
            list.add(NbtUtils.createUUID(uuid));
        }
        instance.getOrCreateTag().put("trnightmare_gate_portals", list);
        instance.markDirty();
    }

    private record GatePlacement(Vec3 pos, Vec3 aim) {
    }

    private record LayerSlot(int layer, int indexInLayer, int layerSize) {
    }
}
