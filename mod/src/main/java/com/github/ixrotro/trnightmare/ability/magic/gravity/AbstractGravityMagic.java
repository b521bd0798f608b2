package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;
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
 * Shared base for every Gravity Magic skill: the aspectual GRAVITY
 * classification, a per-skill icon, and the gravity damage source used by its spells. Skills
 * extend it directly, or via {@link ChantedGravityMagic} for the standard hold-to-cast lifecycle.
 * Tuning lives in {@link NightmareGravityMagicConfig} (read via {@link #config()}).
 */
public abstract class AbstractGravityMagic extends AspectualMagic {

    /** Icon file name (without extension) under {@code textures/ability/magic/gravity/}. */
    private final String id;

    /**
     * The id is used only to build the icon path, so it must be a valid resource path segment
     * (lowercase, no spaces), or building the icon location fails.
     */
    protected AbstractGravityMagic(final String id) {
        super(AspectualType.GRAVITY);
        this.id = id;
    }

    /** The loaded gravity config. */
    protected static NightmareGravityMagicConfig config() {
        return NightmareGravityMagicConfig.get();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        // For example, id "repulse" gives trnightmare:textures/ability/magic/gravity/repulse.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/gravity/" + this.id + ".png");
    }

    /** The caster-attributed GRAVITY damage source. */
    public DamageSource gravitySource(final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        return this.createSource(instance, caster, TensuraDamageTypes.GRAVITY_ELEMENTAL, mode);
    }

    /** Scales a base damage value by this instance's mastery. */
    protected static float scaled(final ManasSkillInstance instance, final LivingEntity caster, final float value) {
        // Unmastered damage passes through unchanged. A negative multiplier is clamped to 0, so
        // mastered damage is never negative. For example, 10 with a multiplier of 1.5 gives 15.
        // The config is read on every call.
        return instance.isMastered(caster) ? value * Math.max(0.0F, config().General.masteredDamageMultiplier) : value;
    }

    /** Opens and holds the Gravity magic circle around the caster as the chant cast indicator. */
    protected void chantCircle(final ManasSkillInstance instance, final LivingEntity caster, final int mode, final float size) {
        // Offset from eye height to three quarters of the box height. For example, a height of 1.8
        // and an eye height of 1.62 give 1.35 - 1.62 = -0.27.
        final Vec3 shift = new Vec3(0.0, caster.getBbHeight() * 3.0F / 4.0F - caster.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(size, 25, MagicCircleVariant.GRAVITY, caster, instance.getOrCreateTag(),
                0.5F, shift, instance, mode, Pair.of(0.0, this.getMagiculeCost(caster, instance, mode)));
    }

    /** Plays the cast-failed cue and (on a player) an action-bar reason. */
    protected static void fail(final LivingEntity caster, @Nullable final String messageKey) {
        // A null key, or a caster that isn't a player, gives the sound only.
        if (messageKey != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
        // A null player sends the sound to everyone in range, including the caster.
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
