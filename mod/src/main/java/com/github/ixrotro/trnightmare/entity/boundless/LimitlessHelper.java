package com.github.ixrotro.trnightmare.entity.boundless;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared config accessors, skill lookups and damage routing for the Limitless techniques. */
public final class LimitlessHelper {

    // Technique ids.
    public static final int TECH_AO = 0;
    /**
     * Technique ids are returned by LimitlessOrbEntity.technique().
     */
    public static final int TECH_AKA = 1;
    public static final int TECH_MURASAKI = 2;
    public static final int TECH_INFINITY = 3;

    /**
     * Default config, used whenever the registry gives no config or no boundless section.
     */
    private static final NightmareUniqueSkillConfig.Boundless FALLBACK =
            new NightmareUniqueSkillConfig.Boundless();

    private LimitlessHelper() {}

    /**
     * This never returns null, so callers may read fields directly.
     */
    public static NightmareUniqueSkillConfig.Boundless cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.boundless != null ? root.boundless : FALLBACK;
    }

    // --- skills -----------------------------------------------------------------------------

    private static @Nullable ManasSkill skill(String id) {
        // tryParse yields null for a malformed id, and the skill then counts as absent.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : SkillAPI.getSkillRegistry().get(rl);
    }

    /** Whether the entity has the configured Six Eyes skill. */
    public static boolean hasSixEyes(LivingEntity entity) {
        // An unresolvable Six Eyes id means false.
        ManasSkill s = skill(cfg().sixEyesSkillId);
        return s != null && SkillUtils.hasSkill(entity, s);
    }

    /** Whether the configured Absolute skill is toggled on. */
    public static boolean isAbsoluteToggled(LivingEntity entity) {
        ManasSkill s = skill(cfg().absoluteSkillId);
        return s != null && SkillUtils.isSkillToggled(entity, s);
    }

    /** True when the configured Absolute skill is mastered, or when it cannot be resolved. */
    public static boolean isAbsoluteMasteredOrAbsent(LivingEntity entity) {
        ManasSkill s = skill(cfg().absoluteSkillId);
        // Unlike the other lookups, an unresolvable Absolute id counts as satisfied. In that case
        // Aka only needs mastered Infinite Regeneration.
        return s == null || SkillUtils.isSkillMastered(entity, s);
    }

    /** Aka requires mastered Infinite Regeneration and a mastered (or absent) Absolute skill. */
    public static boolean meetsAkaRequirements(LivingEntity entity) {
        return SkillUtils.isSkillMastered(entity, ExtraSkills.INFINITE_REGENERATION.get())
                && isAbsoluteMasteredOrAbsent(entity);
    }

    public static double ep(LivingEntity entity) {
        return TensuraEPCapability.getEP(entity);
    }

    // --- targeting --------------------------------------------------------------------------

    /** A living thing the Limitless may hurt: not the owner, not an armour stand, not an ally. */
    public static boolean isEnemy(LivingEntity owner, LivingEntity target) {
        // The passenger check also spares anything riding the same vehicle as the owner.
        return target != owner
                && target.isAlive()
                && !(target instanceof ArmorStand)
                && !target.isAlliedTo(owner)
                && !owner.isPassengerOfSameVehicle(target);
    }

    // --- damage -----------------------------------------------------------------------------

    /**
     * Deals the damage as two halves with the owner as the source: first gravity (earth element),
     * then space. With {@code absolute}, both halves bypass barriers and resistance at level 10;
     * otherwise barrier bypass is 1 and resistance bypass 0.
     */
    public static void hurtLimitless(LivingEntity owner, LivingEntity target, float amount, boolean absolute) {
        // Zero or negative amounts deal nothing.
        if (amount <= 0) return;
        // For example, 20 damage lands as two hits of 10.
        float half = amount * 0.5f;
        target.hurt(source(owner, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH, absolute), half);
        // Reset the hit-grace so the space pulse lands in the same attack as the gravity pulse.
        target.invulnerableTime = 0;
        target.hurt(source(owner, TensuraDamageTypes.SPACE_ELEMENTAL, Element.SPACE, absolute), half);
    }

    /** Single gravity pulse without the unreducible bypass. */
    public static void hurtGravity(LivingEntity owner, LivingEntity target, float amount) {
        if (amount <= 0) return;
        target.hurt(source(owner, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH, false), amount);
    }

    private static DamageSource source(LivingEntity owner, ResourceKey<DamageType> type, Element element, boolean absolute) {
        // The setters apply only when the helper returns a TensuraDamageSource. Otherwise the
        // plain source is used, with no element or bypass levels.
        DamageSource src = TensuraDamageHelper.getAbilityDamageSource(type, owner, null);
        if (src instanceof TensuraDamageSource ts) {
            ts.tensura$setElement(element);
            ts.tensura$setBarrierBypassLevel(absolute ? 10f : 1f);
            ts.tensura$setResistanceBypassLevel(absolute ? 10f : 0f);
        }
        return src;
    }

    // --- terrain ----------------------------------------------------------------------------

    /**
     * Remove up to {@code maxBlocks} blocks in a sphere of {@code radius} around {@code center}, when
     * tensura:can_skill_grief allows it. Box-scan, vanilla {@link Level#destroyBlock} without drops,
     * gated by the skill-grief event so other mods can veto.
     */
    public static void griefSphere(Level level, LivingEntity owner, Vec3 center, double radius, int maxBlocks) {
        // Nothing happens on the client, for a radius under 0.5, or when the game rule forbids
        // skill grief.
        if (level.isClientSide() || radius < 0.5 || !TensuraGameRules.canSkillGrief(level)) return;
        ManasSkillInstance instance = currentInstance(owner);
        // The scan covers a cube of side 2r + 1. For example, radius 2.42 gives r = 3, so 343
        // cells, and only those within the true radius are kept.
        int r = Mth.ceil(radius);
        double r2 = radius * radius;
        BlockPos origin = BlockPos.containing(center);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int broken = 0;
        // Scanning stops once maxBlocks blocks have actually been destroyed.
        for (int dx = -r; dx <= r && broken < maxBlocks; dx++)
            for (int dy = -r; dy <= r && broken < maxBlocks; dy++)
                for (int dz = -r; dz <= r && broken < maxBlocks; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    // Air is skipped, and so are blocks with negative destroy speed (unbreakable
                    // ones). Neither counts toward maxBlocks.
                    if (state.isAir() || state.getDestroySpeed(level, cursor) < 0) continue;
                    // The cursor is reused, so the destroy call gets its own fixed copy.
                    BlockPos pos = cursor.immutable();
                    // A veto skips only this block; the scan continues.
                    if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                            .grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ()).isFalse()) continue;
                    // The post-grief event fires, and the count rises, only when the block was
                    // really removed.
                    if (level.destroyBlock(pos, false)) {
                        TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
                                .grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ());
                        broken++;
                    }
                }
    }

    /**
     * Attract a target towards {@code center}. While Gravity-Attack Nullification is toggled the
     * target is only slowed; a target under half the owner's EP is snapped onto the core; any other
     * target gets an inward velocity that is stronger near the centre.
     */
    public static void pull(LivingEntity owner, LivingEntity target, Vec3 center, double radius) {
        Vec3 toCenter = center.subtract(target.getBoundingBox().getCenter());
        double dist = toCenter.length();
        // Within 0.3 of the centre, the target is treated as already at the core.
        if (dist < 0.3) {
            // Already at the core: damp its motion.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.2));
            target.hurtMarked = true;
            return;
        }
        ManasSkill ga = ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get();
        if (SkillUtils.isSkillToggled(target, ga)) {
            // Nullification on: no pull, only a short slowness.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 3, false, false, true));
            return;
        }
        Vec3 dir = toCenter.normalize();
        // For example, against an owner with 10000 EP, a target under 5000 EP is snapped.
        if (ep(target) < ep(owner) * 0.5) {
            // Under half the owner's EP: snap onto the core.
            Vec3 snap = center.subtract(dir.scale(Math.min(dist, 0.6)));
            // The target is lowered by half its height so that the centre of its box, not its
            // feet, lands on the snap point.
            snap = snap.subtract(0, target.getBbHeight() * 0.5, 0);
            target.teleportTo(snap.x, snap.y, snap.z);
            target.setDeltaMovement(Vec3.ZERO);
        } else {
            // Otherwise: an inward velocity, pulling harder near the centre.
            double strength = 0.35 + 0.9 * (1.0 - Math.min(1.0, dist / radius));
            // Half of the target's existing velocity is kept under the new inward push.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.5).add(dir.scale(strength)));
        }
        // Fall distance is cleared so the forced movement does not add to later fall damage.
        target.resetFallDistance();
        target.hurtMarked = true;
    }

    /** The owner's Boundless skill instance, for skill-grief attribution; null if absent. */
    private static @Nullable ManasSkillInstance currentInstance(LivingEntity owner) {
        ManasSkill skill = UniqueSkills.BOUNDLESS.get();
        // This may be null; the grief events then receive a null instance.
        return SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
    }
}
