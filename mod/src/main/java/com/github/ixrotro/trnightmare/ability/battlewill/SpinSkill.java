/*
 * Battlewill skill that stuns a target with paralysis when the owner's own non-magic projectile
 * hits it. Before mastery, a key press spends aura to arm a single charge; the next qualifying hit
 * uses it up, stuns the target and starts the skill cooldown. Once mastered, the press toggles a
 * lasting mode, and each hit while it is on can stun, limited by a game-time cooldown and a
 * per-proc aura cost. All of this state sits in the skill instance's tag under the three keys
 * below, written by onPressed and read by ratio. onDamageEntity also raises projectile damage
 * while the skill is slotted.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.neoforged.neoforge.common.Tags;

public class SpinSkill extends Battlewill {

    /**
     * TAG_ARMED marks a pending single charge before mastery; TAG_ON marks the lasting mode after
     * mastery.
     */
    public static final String TAG_ARMED = "RatioArmed";
    public static final String TAG_ON = "RatioOn";
    /**
     * Game time before which a mastered proc can't fire; a missing key reads as 0, so the first
     * proc is never blocked.
     */
    private static final String TAG_NEXT = "RatioNext";

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/battlewill/spin.png");

    /**
     * Falls back to a default-constructed Spin section when the registry returns no config or the
     * section is null, so callers never receive null.
     */
    private static NightmareBattlewillConfig.Spin cfg() {
        NightmareBattlewillConfig root = ConfigRegistry.getConfig(NightmareBattlewillConfig.class);
        return root != null && root.Spin != null ? root.Spin : Fallback.SPIN;
    }

    /**
     * Holder class, so the default Spin is only built the first time the fallback is needed.
     */
    private static final class Fallback {
        private static final NightmareBattlewillConfig.Spin SPIN =
                new NightmareBattlewillConfig.Spin();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getMaxMastery() {
        // Clamped to at least 1, so a zero or negative config value can't give a zero mastery cap.
        return Math.max(1, cfg().maxMastery);
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Negative mastery is charged learningAuraCost; otherwise arming costs ratioAuraCost until
        // mastered, after which the press is free and mastered procs pay masteredProcAuraCost
        // inside ratio instead.
        if (instance.getMastery() < 0) {
            return cfg().learningAuraCost;
        }
        return instance.isMastered(entity) ? 0 : cfg().ratioAuraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();

        // A mastered press flips TAG_ON and clears any leftover TAG_ARMED, so a charge armed
        // before mastery can't also fire; only turning on grants a mastery point.
        if (instance.isMastered(entity)) {
            boolean on = !tag.getBoolean(TAG_ON);
            tag.putBoolean(TAG_ON, on);
            tag.putBoolean(TAG_ARMED, false);
            if (on) {
                instance.addMasteryPoint(entity);
            }
            instance.markDirty();
            message(entity, Component.translatable(on
                            ? "trnightmare.spin.ratio.on" : "trnightmare.spin.ratio.off")
                    .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.6F, on ? 1.6F : 0.9F);
            return;
        }

        // A pending charge is not stacked or recharged; the player only gets a notice.
        if (tag.getBoolean(TAG_ARMED)) {
            message(entity, Component.translatable("trnightmare.spin.ratio.already")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // When the energy check fails, nothing is armed and no mastery point is given.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // Each successful arm grants one mastery point, so mastery grows with presses, not with
        // hits.
        tag.putBoolean(TAG_ARMED, true);
        instance.addMasteryPoint(entity);
        instance.markDirty();

        message(entity, Component.translatable("trnightmare.spin.ratio.armed")
                .withStyle(ChatFormatting.GOLD));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /**
     * Returns true on every path and changes the hit only through amount.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        if (owner.level().isClientSide() || instance.getMastery() < 0) {
            return true;
        }
        if (!isPhysicalProjectile(source, owner)) {
            return true;
        }
        // The multiplier applies whenever the skill is slotted, whatever the armed or on state;
        // for example, 10 damage with criticalRatioMultiplier 1.5 becomes 15.
        if (isInSlot(owner, instance)) {
            amount.set(amount.get() * (float) cfg().criticalRatioMultiplier);
        }
        ratio(instance, owner, target);
        return true;
    }

    /** A non-magic projectile the owner fired: a vanilla arrow or thrown item, or a Tusk nail. */
    public static boolean isPhysicalProjectile(DamageSource source, LivingEntity owner) {
        Entity direct = source.getDirectEntity();
        // Rejects hits with no direct entity, hits where the owner is the direct entity, and
        // projectiles credited to someone else.
        if (direct == null || direct == owner || source.getEntity() != owner) {
            return false;
        }
        // Magic damage types are excluded even when they come from one of the projectile classes
        // below.
        if (source.is(Tags.DamageTypes.IS_MAGIC)) {
            return false;
        }
        return direct instanceof AbstractArrow
                || direct instanceof ThrowableItemProjectile
                || direct instanceof TuskNailEntity;
    }

    /**
     * The mastered path reads TAG_ON and TAG_NEXT; the unmastered path uses up TAG_ARMED.
     */
    private void ratio(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        NightmareBattlewillConfig.Spin c = cfg();

        if (instance.isMastered(owner)) {
            if (!tag.getBoolean(TAG_ON)) {
                return;
            }
            long now = owner.level().getGameTime();
            if (now < tag.getLong(TAG_NEXT)) {
                return;
            }
            // The per-proc cost is passed as an amount with mode 0; if it fails, TAG_NEXT is left
            // alone, so the next hit tries again.
            if (EnergyHelper.isOutOfEnergy(owner, c.masteredProcAuraCost, 0)) {
                return;
            }
            // For example, 3 seconds at game time 1000 gives 1060; negative seconds clamp to 0, so
            // every hit can proc.
            tag.putLong(TAG_NEXT, now + Math.max(0, c.masteredProcCooldownSeconds) * 20L);
            instance.markDirty();
            stun(owner, target, c);
            return;
        }

        if (!tag.getBoolean(TAG_ARMED)) {
            return;
        }
        // The charge and the cooldown are spent before stun, even if stun then skips because of
        // zero ticks.
        tag.putBoolean(TAG_ARMED, false);
        instance.setCoolDown(c.ratioCooldownSeconds, 0);
        instance.markDirty();
        stun(owner, target, c);
    }

    /** Paralyses the target for the configured ticks (boss value for bosses), with effects and a message. */
    private static void stun(LivingEntity owner, LivingEntity target, NightmareBattlewillConfig.Spin c) {
        // Zero or negative ticks skip the effect, particles, sound and message.
        int ticks = ReprisalCombat.isBoss(target) ? c.bossStunTicks : c.stunTicks;
        if (ticks <= 0) {
            return;
        }
        // Amplifier 0, not ambient, effect particles hidden, icon shown, with the owner as the
        // source.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 0, false, false, true), owner);
        if (owner.level() instanceof ServerLevel server) {
            // 14 crit particles centred at 60% of the target's height, spread 40% of its width
            // sideways and 30% of its height vertically.
            server.sendParticles(ParticleTypes.CRIT, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    14, target.getBbWidth() * 0.4, target.getBbHeight() * 0.3, target.getBbWidth() * 0.4, 0.2);
            server.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.9F, 1.5F);
        }
        message(owner, Component.translatable("trnightmare.spin.ratio.stun",
                target.getDisplayName()).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Shown on the action bar to players; other entities get nothing.
     */
    private static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) {
            player.displayClientMessage(text, true);
        }
    }
}
