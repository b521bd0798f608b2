package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;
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

/**
 * Common frame for the Lightning Dragon skills. All are LIGHTNING aspectuals
 * that share the skill-icon path, the Dragon Slayer Kit
 * {@link DragonSlayerKit.Striker} build (mastered + Force scaling), the
 * casting magic circle, and the fail cue. Subclasses provide config and cast.
 */
public abstract class AbstractLightningDragonMagic extends AspectualMagic {
    /**
     * The id is used to build the icon path, so it must match the texture file name.
     */
    private final String id;

    protected AbstractLightningDragonMagic(String id) {
        super(AspectualMagic.AspectualType.LIGHTNING);
        this.id = id;
    }

    protected static NightmareLightningDragonMagicConfig config() {
        return NightmareLightningDragonMagicConfig.get();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        // For example, "lightning_body" resolves to
        // trnightmare:textures/ability/magic/lightning_dragon/lightning_body.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/lightning_dragon/" + id + ".png");
    }

    /** The per-hit striker: lightning-elemental, mastered + Force scaled. */
    public DragonSlayerKit.Striker striker(ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareLightningDragonMagicConfig cfg = config();
        float scale = DragonSlayerKit.mastered(instance, caster, cfg.General.masteredDamageMultiplier);
        // The Force multiplier is clamped at zero, so a negative config value cannot flip the
        // damage sign. It stacks on the mastered scale, e.g. 1.5 × 2 = 3.
        if (LightningDragonMagic.forced(caster)) scale *= Math.max(0f, cfg.DragonForce.damageMultiplier);
        return new DragonSlayerKit.Striker(this, instance, caster, mode, TensuraDamageTypes.LIGHTNING_ELEMENTAL, scale);
    }

    /** Draws the lightning casting magic circle. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode, float size) {
        // The offset is measured from eye height and places the circle at three quarters of body
        // height: for height 1.8 and eye 1.62 it is 1.35 − 1.62 = −0.27.
        Vec3 circleOffset = new Vec3(0, entity.getBbHeight() * 3f / 4f - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.LIGHTNING,
                entity, instance.getOrCreateTag(), 0.5f, circleOffset, instance, mode,
                Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    /** The shared "fizzle" cue when a cast can't fire. */
    protected static void fail(LivingEntity entity) {
        // With a null player argument, the sound goes to every nearby player, including the
        // caster.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
