package com.github.ixrotro.trnightmare.gear.genesis;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for applying Genesis-grade weapon damage (Gilgamesh BARR/EA bypass).
 */
public final class GenesisDamageHelper {

    /** Genesis can touch EA while attacker EP >= 50% of target EP. */
    private static final double EA_STRENGTH_FLOOR = 0.5;

    /**
     * Set only while hurtWithGenesis is inside target.hurt on this thread. Damage handlers can
     * check isReentrant to avoid calling back in, and nested calls are refused.
     */
    private static final ThreadLocal<Boolean> REENTRANT = ThreadLocal.withInitial(() -> false);
    private static final ResourceLocation AZATHOTH_FAULT_FIELD = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "azathoth_fault_field");

    /** Lilith skill barrier pool NBT key. */
    private static final String LILITH_BARRIER_POINTS = "trnightmare_lilith_barrier_points";

    private GenesisDamageHelper() {}

    public static boolean isReentrant() {
        return REENTRANT.get();
    }

    public static boolean isGenesisDamage(DamageSource source) {
        return source.is(NightmareDamageTypes.GENESIS);
    }

    @SuppressWarnings("deprecation")
    public static DamageSource genesisSource(LivingEntity attacker, @Nullable LivingEntity indirect) {
        return TensuraDamageHelper.getAbilityDamageSource(NightmareDamageTypes.GENESIS, attacker, null);
    }

    /**
     * Mark Tensura damage sources with dodge bypass and minimum resistance and barrier bypass levels.
     */
    public static DamageSource applyGilgameshBypass(DamageSource source) {
        // Non-Tensura sources are returned unchanged. Levels are only raised, never lowered: a
        // resistance level of 3 stays 3, and 0.5 becomes 1.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), 1.0F));
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 2.0F));
        }
        return source;
    }

    /** True when Genesis can strike through EA: attacker EP vs target EP ratio. */
    public static boolean canAffectEaTarget(LivingEntity attacker, LivingEntity target) {
        // Attacker EP is floored at 1, so even a zero-EP attacker reaches targets up to 2 EP. The
        // 1e-6 slack keeps exact ties from failing on rounding. For example, attacker 500 against
        // target 1000 passes, and against target 1001 it fails.
        double attackerEp = Math.max(1.0, TensuraExistenceCompat.getEP(attacker));
        double targetEp = TensuraExistenceCompat.getEP(target);
        return attackerEp + 1.0E-6 >= targetEp * EA_STRENGTH_FLOOR;
    }

    /**
     * Strip EA defenses: Lilith barrier points, multilayer barrier, multidimensional fault field
     * and the Azathoth space fault modifier.
     */
    public static void breakEaDefenses(LivingEntity target) {
        // Lilith barrier pool
        SkillAPI.getSkillsFrom(target).getSkill((ManasSkill) UltimateSkills.LILITH.get()).ifPresent(skill -> {
            // A target without Lilith is left untouched. markDirty flags the instance as changed
            // after the tag edit.
            skill.getOrCreateTag().putDouble(LILITH_BARRIER_POINTS, 0.0D);
            skill.markDirty();
        });

        // Multilayer barrier
        AttributeInstance mba = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (mba != null) {
            // Clearing the modifiers alone would leave the base value, so both are reset and the
            // attribute drops to zero.
            mba.removeModifiers();
            mba.setBaseValue(0.0D);
        }

        // Multidimensional barrier fault field
        SkillAPI.getSkillsFrom(target).getSkill((ManasSkill) ExtraSkills.MULTIDIMENSIONAL_BARRIER.get())
                .ifPresent(skill -> {
                    // This only switches the field off; the skill itself stays learned.
                    skill.getOrCreateTag().putBoolean("dim_fault_field", false);
                    skill.markDirty();
                });

        // Azathoth space fault modifier
        AttributeInstance spaceBoost = target.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (spaceBoost != null) {
            // Only the modifier with this id is removed; other space-boost modifiers stay.
            spaceBoost.removeModifier(AZATHOTH_FAULT_FIELD);
        }
    }

    /** Discard any BarrierEntity the path starts inside or crosses. */
    public static void breakBarriersOnPath(Level level, Vec3 from, Vec3 to) {
        // Barriers are discarded only on the server.
        if (level.isClientSide()) {
            return;
        }
        // This coarse query box spans the whole segment plus one block. Each barrier it finds is
        // then tested precisely.
        AABB box = new AABB(from, to).inflate(1.0);
        for (BarrierEntity barrier : level.getEntitiesOfClass(BarrierEntity.class, box)) {
            AABB bb = barrier.getBoundingBox();
            // clip finds no hit when the start point is already inside the box, so containment is
            // checked separately.
            if (bb.contains(from) || bb.clip(from, to).isPresent()) {
                barrier.discard();
            }
        }
    }

    /**
     * Apply Genesis damage safely from non-attack code (casting, beams, shockwaves).
     * Marks Gilgamesh bypass and guards against re-entry.
     */
    public static boolean hurtWithGenesis(LivingEntity target, LivingEntity attacker, float damage) {
        // Nested calls and non-positive damage report false, as if no damage was dealt. The flag
        // is cleared in finally, so an exception from hurt cannot leave it stuck on this thread.
        if (REENTRANT.get() || damage <= 0.0f) {
            return false;
        }
        REENTRANT.set(true);
        try {
            return target.hurt(applyGilgameshBypass(genesisSource(attacker, attacker)), damage);
        } finally {
            REENTRANT.set(false);
        }
    }
}
