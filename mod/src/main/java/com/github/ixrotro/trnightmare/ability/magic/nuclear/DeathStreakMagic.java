package com.github.ixrotro.trnightmare.ability.magic.nuclear;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Death Streak as a nuclear magic.
 *
 * <p><b>Hold:</b> after the cast time, a {@link DeathStreakEntity} core is conjured and charged; every
 * {@code chargeTicksPerLevel} ticks of further holding adds a charge level, up to {@code maxChargeLevels}.
 * <b>Release:</b> the core fires a ray whose width grows with the charge level.</p>
 *
 * <ul>
 *   <li><b>Cast time:</b> configured in seconds, with separate values for mastery, Chant Annulment,
 *       both, and a separate table for Daemon Lords. Never instant-cast.</li>
 *   <li><b>Magicule cost:</b> the configured cost times the charge level ({@link #getMagiculeCost}).</li>
 *   <li><b>Damage source:</b> nuclear, with the configured barrier bypass and dodge bypass.</li>
 *   <li><b>Acquiring:</b> only a Daemon Lord ({@link #checkAcquiringRequirement}).</li>
 * </ul>
 *
 * <p>Skill tag data: {@code DeathStreakCore} (the {@link DeathStreakEntity} UUID) and
 * {@code DeathStreakCharge} (the charge level).</p>
 */
public class DeathStreakMagic extends NuclearMagic {
    private static final String TAG_CHARGE = "DeathStreakCharge";
    private static final String TAG_CORE = "DeathStreakCore";

    private NightmareNuclearMagicConfig.DeathStreak cfg() {
        return this.DefaultConfig().DeathStreak;
    }

    public int getDefaultCastTime() {
        return this.cfg().castTime * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Same Daemon Lord test as checkAcquiringRequirement; an entity with no race does not
        // count as one.
        boolean isDaemonLord = RaceAPI.getRaceFrom(entity).getRace().map(r -> r.getRace() instanceof DaemonLordRace).orElse(false);
        boolean isMastered = instance.isMastered(entity);
        boolean hasChantAnnulment = SkillUtils.isSkillToggled(entity, ExtraSkills.CHANT_ANNULMENT.get());
        NightmareNuclearMagicConfig.DeathStreak c = this.cfg();
        int seconds;
        // Daemon Lords use their own cast-time table.
        if (isDaemonLord) {
            // Mastery and Chant Annulment together take priority over either one alone.
            seconds = isMastered && hasChantAnnulment ? c.daemonCastTimeBoth
                    : isMastered ? c.daemonCastTimeMastered
                    : hasChantAnnulment ? c.daemonCastTimeAnnuled
                    : c.daemonCastTime;
        } else {
            seconds = isMastered && hasChantAnnulment ? c.castTimeBoth
                    : isMastered ? c.castTimeMastered
                    : hasChantAnnulment ? c.castTimeAnnuled
                    : c.castTime;
        }
        // The config is in seconds, e.g. 3 seconds gives 60 ticks.
        return seconds * 20;
    }

    @Override
    public int getMaxMastery() {
        return this.MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        int charge = instance.getOrCreateTag().getInt(TAG_CHARGE);
        // Charge 0 (still casting) is billed as level 1, e.g. charge 3 with a cost of 500 gives
        // 1500.
        return Math.max(1, charge) * this.cfg().magiculeCost;
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Daemon Lord race only.
        return RaceAPI.getRaceFrom(entity).getRace().map(r -> r.getRace() instanceof DaemonLordRace).orElse(false);
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity, int heldTicks, int mode, int castTime) {
        // The HUD refreshes every 4 ticks, and also exactly on the tick the cast completes.
        if (heldTicks % 4 == 0 || heldTicks == castTime) {
            if (heldTicks < castTime) {
                String maxStr = SkillUtils.ROUND_DOUBLE.format(castTime / 20.0F);
                String curStr = SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0F);
                entity.displayClientMessage(
                        Component.translatable("tensura.magic.cast_time.max", curStr, maxStr)
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GRAY)),
                        true);
            } else {
                // The shown charge is at least 1, matching the cost and the release.
                int charge = Math.max(1, instance.getOrCreateTag().getInt(TAG_CHARGE));
                int maxCharge = this.cfg().maxChargeLevels;
                ChatFormatting color = charge >= maxCharge ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY;
                entity.displayClientMessage(
                        Component.translatable("trnightmare.skill.death_streak.hud.charge", charge, maxCharge)
                                .setStyle(Style.EMPTY.withColor(color)),
                        true);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // The blocked and mastery checks run only on the first tick; mastery is checked again on
        // release.
        if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
            return false;
        }
        // Requires nuclear mastery.
        if (heldTicks == 0 && this.lacksNuclearMastery(entity)) {
            return false;
        }

        int castTime = this.getCastingTime(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        if (heldTicks >= castTime) {
            // Levels start at 1 on the cast-complete tick, e.g. cast 60 with 20 ticks per level:
            // held 60 gives 1 and 80 gives 2, capped at maxChargeLevels. Math.max(1, ...) avoids
            // dividing by zero when the config is 0.
            int charge = Math.min((heldTicks - castTime) / Math.max(1, this.cfg().chargeTicksPerLevel) + 1, this.cfg().maxChargeLevels);
            tag.putInt(TAG_CHARGE, charge);
            // Keep the charging core alive at the current charge, conjuring a new one if it is missing.
            if (entity.level() instanceof ServerLevel level) {
                // A missing, removed or released core is replaced and its UUID stored, so only one
                // charging core is linked at a time.
                DeathStreakEntity core = findCore(level, tag);
                if (core == null) {
                    core = DeathStreakEntity.form(level, entity, this.cfg().maxChargeLevels);
                    tag.putUUID(TAG_CORE, core.getUUID());
                }
                core.keepAlive(charge);
            }
        } else {
            // Reset while still casting so a level from an earlier hold is not reused.
            tag.putInt(TAG_CHARGE, 0);
        }

        if (entity instanceof Player player) {
            this.applyCastingVisual(instance, player, heldTicks, mode, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        DeathStreakEntity core = findCore(level, tag);
        // The core link is dropped on every release, whether the cast fires or fizzles.
        tag.remove(TAG_CORE);

        // Fizzling discards the charging core and sets no cooldown.
        if (heldTime < this.getCastingTime(instance, entity) || !this.hasNuclearMastery(entity) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            if (core != null) {
                core.discard();
            }
            tag.putInt(TAG_CHARGE, 0);
            return;
        }

        NightmareNuclearMagicConfig.DeathStreak c = this.cfg();
        int charge = Math.max(1, tag.getInt(TAG_CHARGE));
        if (core == null) { // no live core from the hold — conjure one and fire it
            core = DeathStreakEntity.form(level, entity, c.maxChargeLevels);
            core.keepAlive(charge);
        }
        // e.g. base 1.0, 0.5 per level and charge 3 give 1.0 + 2 × 0.5 = 2.0.
        float width = c.rayBaseWidth + (charge - 1) * c.rayWidthPerLevel;
        // The core compresses, then fires the ray.
        core.release(c.compressTicks, c.rayTicks, c.rayRange, width, c.nuclearDamage, c.hitsAllies, c.bypassDeathPrevention, c.survivalChance,
                () -> this.darkLight(instance, entity, mode));

        entity.swing(InteractionHand.MAIN_HAND, true);
        // Mastery and cooldown only follow a release that fires.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cooldown, mode);
        tag.putInt(TAG_CHARGE, 0);
    }

    /** Nuclear damage source with the configured barrier bypass and dodge bypass. */
    private DamageSource darkLight(ManasSkillInstance instance, LivingEntity entity, int mode) {
        DamageSource source = this.createSource(instance, entity, NightmareDamageTypes.NUCLEAR, mode);
        // Bypasses are set only when the source is a Tensura source; otherwise it is returned
        // plain.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(this.cfg().barrierBypass);
            tensura.tensura$setDodgeBypass();
        }
        return source;
    }

    @Nullable
    private static DeathStreakEntity findCore(ServerLevel level, CompoundTag tag) {
        if (!tag.hasUUID(TAG_CORE)) {
            return null;
        }
        Entity e = level.getEntity(tag.getUUID(TAG_CORE));
        if (e instanceof DeathStreakEntity core && !core.isRemoved() && !core.isReleased()) {
            return core;
        }
        // A stale UUID (entity gone, removed or already released) is cleared so the next hold
        // conjures a fresh core.
        tag.remove(TAG_CORE);
        return null;
    }
}
