package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the Time aspect sub-skills: icon lookup, the time damage source, mastery damage
 * scaling, the chant magic circle and the cast-fail feedback.
 *
 * Each leaf's cost, cast time, cooldown and damage live in {@link #config()} ({@link NightmareTimeMagicConfig}).
 */
public abstract class AbstractTimeMagic extends AspectualMagic {

    /**
     * Names the icon texture file for this spell.
     */
    private final String id;

    protected AbstractTimeMagic(String id) {
        // Every time spell registers under the SPACE aspectual type.
        super(AspectualMagic.AspectualType.SPACE);
        this.id = id;
    }

    /** The time magic config. */
    protected static NightmareTimeMagicConfig config() {
        // The config is fetched on each call rather than held in a field.
        return NightmareTimeMagicConfig.get();
    }

    /** Per-skill 2D icon, named after the skill id. */
    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        // For example, id "accelerate" resolves to
        // trnightmare:textures/ability/magic/time/accelerate.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/time/" + id + ".png");
    }

    /** The shared time damage source (TenSura's SPACE_ELEMENTAL). */
    public DamageSource timeSource(ManasSkillInstance skill, LivingEntity caster, int mode) {
        return createSource(skill, caster, TensuraDamageTypes.SPACE_ELEMENTAL, mode);
    }

    /**
     * ×{@link NightmareTimeMagicConfig.General#masteredDamageMultiplier} boost applied once mastered.
     * No-op pre-mastery.
     */
    protected static float scaled(ManasSkillInstance skill, LivingEntity caster, float amount) {
        // A negative configured multiplier is clamped to 0, so mastered damage drops to 0 and
        // never goes negative. For example, 10 damage with a multiplier of 1.5 gives 15.
        return skill.isMastered(caster)
                ? amount * Math.max(0f, config().General.masteredDamageMultiplier) : amount;
    }

    /** Casts the time magic circle at three quarters of the caster's height. */
    protected void chantCircle(ManasSkillInstance skill, LivingEntity caster, int mode, float size) {
        // The offset is relative to eye height. With a height of 1.8 and eyes at 1.62, 1.35 - 1.62
        // puts the circle 0.27 below the eyes.
        Vec3 circleOffset = new Vec3(0.0, caster.getBbHeight() * 3.0F / 4.0F - caster.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(
                size, 25, MagicCircleVariant.SPACE,
                caster, skill.getOrCreateTag(), 0.5f,
                circleOffset, skill, mode,
                Pair.of(0.0, getMagiculeCost(caster, skill, mode)));
    }

    /** Shared cast-fail sound + an optional red reason line on the action bar. */
    protected static void fail(LivingEntity caster, @Nullable String translationKey) {
        // The red line needs both a key and a player; the fail sound plays in every case.
        if (translationKey != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(translationKey).withStyle(ChatFormatting.RED), true);
        }
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }
}
