/*
 * Shared base for the fire dragon skills: it fixes the aspect to fire, builds the icon path from
 * the id each subclass passes, and turns a subclass's baseCost into the reported magicule cost.
 * When FireDragonMagic.forced reports the caster, both the cost and the damage multiplier put into
 * a striker are scaled by the Dragon Force config values. striker packs the caster, instance,
 * mode, fire elemental damage type and multiplier for the attack helpers. chantCircle conjures the
 * circle with the cost from getMagiculeCost. Config is fetched through config() on every call
 * rather than held in a field.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFireDragonMagic extends AspectualMagic {
    /**
     * Used only to build the icon path, e.g. "fire_dragon_force" gives
     * textures/ability/magic/fire_dragon/fire_dragon_force.png.
     */
    private final String id;

    protected AbstractFireDragonMagic(String id) {
        super(AspectualType.FIRE);
        this.id = id;
    }

    protected static NightmareFireDragonMagicConfig config() {
        return NightmareFireDragonMagicConfig.get();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/fire_dragon/" + id + ".png");
    }

    /**
     * The default of zero makes a skill free; subclasses override it with their configured cost.
     */
    protected double baseCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = baseCost(entity, instance, mode);
        // Zero or negative base costs are returned unchanged, so the Dragon Force multiplier never
        // turns a free skill into a paid one.
        if (cost <= 0) {
            return cost;
        }
        if (FireDragonMagic.forced(entity)) {
            // A negative multiplier is clamped to 0, so it gives a free cast rather than a
            // negative cost; e.g. base 100 with multiplier 1.5 costs 150.
            cost *= Math.max(0.0, config().DragonForce.costMultiplier);
        }
        return cost;
    }

    /** Builds a striker for this skill, applying the mastery and Dragon Force multipliers. */
    public DragonSlayerKit.Striker striker(ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareFireDragonMagicConfig cfg = config();
        // The Dragon Force multiplier is multiplied onto this mastery-based value and floored at
        // 0, so the two stack.
        float damageMultiplier = DragonSlayerKit.mastered(instance, caster, cfg.General.masteredDamageMultiplier);
        if (FireDragonMagic.forced(caster)) {
            damageMultiplier *= Math.max(0.0f, cfg.DragonForce.damageMultiplier);
        }
        return new DragonSlayerKit.Striker(this, instance, caster, mode, TensuraDamageTypes.FIRE_ELEMENTAL, damageMultiplier);
    }

    /**
     * Conjures this skill's flame magic circle on the caster, at three quarters of their height.
     */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float size) {
        // The offset is measured from the eye: for height 1.8 and eye height 1.62 it is 1.35 -
        // 1.62 = -0.27.
        Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0f / 4.0f - entity.getEyeHeight(), 0.0);
        // The cost pair takes getMagiculeCost, so it already includes any Dragon Force scaling.
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.FLAME, entity,
                instance.getOrCreateTag(), 0.5f, offset, instance, mode,
                Pair.of(0.0, getMagiculeCost(entity, instance, mode)));
    }

    /** Plays the cast-fail sound. */
    protected static void fail(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }
}
