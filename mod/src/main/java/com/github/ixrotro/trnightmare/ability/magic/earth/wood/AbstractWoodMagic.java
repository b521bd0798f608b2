package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Common shell for every Wood-aspect (Earth branch) spell: an Earth magic-circle cast with a charge
 *  sound (a periodic rustle while charging, then a root-break sound when the cast time is reached),
 *  the release precheck, energy check, a mastery point and the cooldown.
 *
 *  <p>A spell only supplies its tuning ({@code castTicks} / {@code cost} / {@code cooldownSeconds}), an
 *  optional circle size, an optional pre-cast {@link #precheck}, and the {@link #cast} routine that does
 *  the actual work. The icon path is built from the spell's id. */
public abstract class AbstractWoodMagic extends AspectualMagic {
    private final String id;

    protected AbstractWoodMagic(String id) {
        super(AspectualMagic.AspectualType.EARTH);
        // The id also names the icon file.
        this.id = id;
    }

    /** The live config section for Wood spells (read it in {@link #cast} / {@link #precheck}). */
    protected static NightmareWoodMagicConfig config() {
        return NightmareWoodMagicConfig.get();
    }

    protected abstract int castTicks();

    protected abstract double cost();

    protected abstract int cooldownSeconds();

    /** The growing magic-circle's size. */
    protected float circleSize() {
        return 1.6F;
    }

    /** Validate before spending energy — return a lang key to block (and show a red message), or null to
     *  allow casting. */
    @Nullable
    protected String precheck(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        return null;
    }

    /** Do the spell's work. Return true to consume the activation (mastery point + cooldown). */
    protected abstract boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/wood/" + id + ".png");
    }

    public int getDefaultCastTime() {
        return castTicks();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cost();
    }

    /** An Earth-elemental damage source for the spells to deal. */
    public DamageSource woodSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.EARTH_ELEMENTAL, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A skill still on cooldown is not held, unless the caster may ignore cooldowns.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The blocked-casting check runs only on the first held tick.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;

        if (entity.level() instanceof ServerLevel serverLevel) {
            int castTicks = this.getCastingTime(instance, entity);
            // Places the circle at three quarters of the caster's height, relative to the eyes.
            Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0.0);
            // The circle is cast again on every held tick, with this spell's cost.
            MagicCircle.castMagicCircle(this.circleSize(), 25, MagicCircleVariant.EARTH, entity,
                    instance.getOrCreateTag(), 0.5F, offset, instance, mode,
                    Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
            applyCastingVisual(instance, entity, heldTicks, mode);
            // The root-break sound plays once, on the tick the cast time is reached. Before that,
            // a rustle plays every 10 ticks with rising pitch: with 40 cast ticks, tick 20 gives
            // 0.7 + 20/80 = 0.95, rising toward 1.2. The max(1, ...) keeps a zero cast time from
            // dividing by zero.
            if (heldTicks == castTicks) {
                serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.2F, 0.7F);
            } else if (heldTicks < castTicks && heldTicks % 10 == 0) {
                serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, 0.8F,
                        0.7F + (float) heldTicks / Math.max(1, castTicks * 2));
            }
            return true;
        }
        // Off the server the hold is also kept going; only the server draws the circle and plays
        // sounds.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Releasing before the cast time does nothing: no cost, no cooldown, no fail sound.
        if (heldTicks < this.getCastingTime(instance, entity)) return;
        // The cooldown is checked again, since it may have started while the key was held.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;

        // The precheck runs before the energy check, so a blocked cast shows its message and fail
        // sound first.
        String block = precheck(level, instance, entity, mode);
        if (block != null) {
            fail(entity, block);
            return;
        }
        // Running out of energy ends the cast here without a fail sound or message.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // Mastery and cooldown apply only when cast reports success; a false return leaves the
        // skill ready at once.
        if (cast(level, instance, entity, mode)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ROOTS_PLACE, SoundSource.PLAYERS, 1.2F, 0.8F);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cooldownSeconds(), mode);
        }
    }

    /**
     * The message goes only to players, and only when it is non-null; the fail sound plays for any
     * entity.
     */
    protected static void fail(LivingEntity entity, @Nullable String message) {
        if (message != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(message).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
