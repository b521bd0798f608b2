/*
 * Provides the shared hold-to-cast flow for blood rite spells. onHeld shows a demon magic circle,
 * casting visuals and rising sounds until the cast time is reached. After a full, unblocked hold,
 * onRelease runs canCast, then pay, then the subclass cast. Only when cast succeeds does it swing
 * the arm, start cooldownSeconds and add mastery. Subclasses supply cast and cooldownSeconds and
 * may override healthCost, circleSize and canCast; static helpers cover damage scaling and failure
 * feedback.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractBloodRiteMagic extends Magic {
    /**
     * The icon path is built from this value, giving
     * trnightmare:textures/ability/magic/blood/<id>.png.
     */
    private final String id;

    protected AbstractBloodRiteMagic(String id) {
        super(MagicType.MISC);
        this.id = id;
    }

    protected static NightmareBloodRiteConfig config() {
        return NightmareBloodRiteConfig.get();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/blood/" + id + ".png");
    }

    @Nullable
    @Override
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    /**
     * Defaults to zero health; subclasses override it to make the rite cost health, which pay
     * checks and spills.
     */
    protected float healthCost() {
        return 0.0F;
    }

    protected abstract int cooldownSeconds();

    protected float circleSize() {
        return 1.5F;
    }

    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        return true;
    }

    protected abstract boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode);

    public DamageSource bloodSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return createSource(instance, caster, TensuraDamageTypes.BLOOD_RAY, mode);
    }

    /**
     * Mastered casters get base times masteredDamageMultiplier, with the multiplier clamped at
     * zero. Base 10 with a multiplier of 1.5 gives 15, and a negative multiplier gives 0.
     * Unmastered casters get base unchanged.
     */
    protected static float scaled(ManasSkillInstance instance, LivingEntity caster, float base) {
        return instance.isMastered(caster) ? base * Math.max(0.0F, config().General.masteredDamageMultiplier) : base;
    }

    /**
     * The message shows only for players and only when reason is non-null; the fail sound always
     * plays.
     */
    protected static void fail(LivingEntity caster, @Nullable String reason) {
        if (reason != null && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(reason).withStyle(ChatFormatting.DARK_RED), true);
        }
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    /**
     * Health is checked with canSpill before the energy check and spilled only once both pass, so
     * a caster out of energy loses no health.
     */
    private boolean pay(ManasSkillInstance instance, LivingEntity caster, int mode) {
        float health = this.healthCost();
        if (!BloodRite.canSpill(caster, health)) {
            BloodRite.tooWeak(caster);
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) {
            return false;
        }
        BloodRite.spill(caster, health);
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level() instanceof ServerLevel level) {
            // A cooldown stops the hold unless the instance may ignore it; the casting-block check
            // runs only on the first tick.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
                return false;
            }
            if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
                return false;
            }
            int need = this.getCastingTime(instance, entity);
            // Visuals and sounds run only while charging; once heldTicks passes the cast time, the
            // hold continues silently.
            if (need > 0 && heldTicks <= need) {
                Vec3 offset = new Vec3(0.0, (double)(entity.getBbHeight() * 3.0F / 4.0F) - entity.getEyeHeight(), 0.0);
                MagicCircle.castMagicCircle(this.circleSize(), 25, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), 0.5F, offset, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
                applyCastingVisual(instance, entity, heldTicks, mode);
                if (heldTicks % 8 == 0) {
                    // Pitch climbs from 0.45 by heldTicks over three times the cast time. With
                    // need = 30 it goes from 0.45 at tick 0 to about 0.78 at tick 30.
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_STEP, SoundSource.PLAYERS, 0.8F, 0.45F + (float)heldTicks / (float)Math.max(1, need * 3));
                }
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level() instanceof ServerLevel level) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
                return;
            }
            // A release before the full cast time, or while casting is blocked, does nothing.
            if (heldTicks >= this.getCastingTime(instance, entity) && !this.isCastingBlocked(instance, entity)) {
                if (!this.canCast(level, instance, entity, mode) || !this.pay(instance, entity, mode)) {
                    return;
                }
                // When cast returns false there is no swing, cooldown or mastery, but the health
                // spilled in pay is already spent.
                if (!this.cast(level, instance, entity, mode)) {
                    return;
                }
                entity.swing(InteractionHand.MAIN_HAND, true);
                instance.setCoolDown(this.cooldownSeconds(), mode);
                instance.addMasteryPoint(entity);
                instance.markDirty();
            }
        }
    }
}
