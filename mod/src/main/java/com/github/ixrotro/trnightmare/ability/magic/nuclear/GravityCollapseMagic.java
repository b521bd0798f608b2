package com.github.ixrotro.trnightmare.ability.magic.nuclear;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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
 * Gravity Collapse: a charge-and-release nuclear magic available only to Daemon Lords.
 *
 * <p>Holding past the cast time charges up to {@code maxChargeLevels} levels while a
 * gravity core forms on the caster. Releasing launches the core along the caster's look
 * direction; its damage and radius scale with the charge, and it ends in a nuclear blast.
 * Releasing early, or without the mastery or energy to cast, discards the core.
 *
 * <p>Magicule cost scales with the stored charge level.
 */
public class GravityCollapseMagic extends NuclearMagic {
    private static final String TAG_CHARGE = "GravityCollapseCharge";
    private static final String TAG_CORE = "GravityCollapseCore"; // UUID of the forming core

    private NightmareNuclearMagicConfig.GravityCollapse cfg() {
        return DefaultConfig().GravityCollapse;
    }

    public int getDefaultCastTime() {
        return cfg().castTime * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        boolean daemonLord = RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.getRace() instanceof DaemonLordRace).orElse(false);
        boolean mastered = instance.isMastered(entity);
        boolean annulled = SkillUtils.isSkillToggled(entity,
                (ManasSkill) ExtraSkills.CHANT_ANNULMENT.get());
        NightmareNuclearMagicConfig.GravityCollapse c = cfg();
        int sec;
        // Daemon Lords use their own cast-time set. Mastery plus chant annulment picks the "Both"
        // value ahead of either alone.
        if (daemonLord) {
            sec = mastered && annulled ? c.daemonCastTimeBoth
                    : mastered ? c.daemonCastTimeMastered
                            : annulled ? c.daemonCastTimeAnnuled : c.daemonCastTime;
        } else {
            sec = mastered && annulled ? c.castTimeBoth
                    : mastered ? c.castTimeMastered : annulled ? c.castTimeAnnuled : c.castTime;
        }
        // Config values are in seconds, at 20 ticks per second.
        return sec * 20;
    }

    @Override
    public int getMaxMastery() {
        return this.MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Cost scales with the stored charge level.
        int charge = instance.getOrCreateTag().getInt(TAG_CHARGE);
        // A stored charge of 0 (before the cast time or after a release) still costs one level.
        // With magiculeCost 500 and charge 3, the cost is 1500.
        return Math.max(1, charge) * cfg().magiculeCost;
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false; // the onHeld/onRelease charge loop owns casting
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.getRace() instanceof DaemonLordRace).orElse(false);
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player player, int ticks,
                                      int mode, int castTime) {
        // The HUD refreshes every 4 ticks, and also exactly at castTime so the switch to the
        // charge display shows at once.
        if (ticks % 4 != 0 && ticks != castTime) return;
        if (ticks < castTime) {
            String max = SkillUtils.ROUND_DOUBLE.format(castTime / 20.0F);
            String cur = SkillUtils.ROUND_DOUBLE.format(ticks / 20.0F);
            player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", cur, max)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)), true);
        } else {
            // Damage and radius are truncated for display. Charge 2 with nuclearDamage 37.5 shows
            // 75.
            int charge = Math.max(1, instance.getOrCreateTag().getInt(TAG_CHARGE));
            int maxCharge = cfg().maxChargeLevels;
            ChatFormatting color = charge >= maxCharge ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_PURPLE;
            player.displayClientMessage(Component.translatable("trnightmare.skill.gravity_collapse.hud.charge",
                            charge, maxCharge, (int) (charge * cfg().nuclearDamage),
                            (int) (charge * cfg().radiusPerLevel))
                    .setStyle(Style.EMPTY.withColor(color)), true);
        }
    }

    /** Past the cast time, holding raises the charge level and forms or sustains the
     * gravity core on the caster; before it, the charge stays at zero. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // Blocking and mastery are checked only on the first held tick. Later ticks keep charging,
        // and onRelease checks mastery and energy again.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (heldTicks == 0 && lacksNuclearMastery(entity)) return false;
        int castTime = getCastingTime(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        if (heldTicks >= castTime) {
            // Charge starts at level 1 on the cast-time tick and rises one level every
            // chargeTicksPerLevel ticks, capped at maxChargeLevels. With castTime 60 and 20 ticks
            // per level, ticks 60–79 give 1 and tick 80 gives 2. The max(1, …) avoids dividing by
            // zero when the config value is 0 or less.
            int charge = Math.min((heldTicks - castTime)
                    / Math.max(1, cfg().chargeTicksPerLevel) + 1, cfg().maxChargeLevels);
            tag.putInt(TAG_CHARGE, charge);

            // The core exists only on the server. The client side only updates the tag and the
            // HUD.
            if (entity.level() instanceof ServerLevel level) {
                GravityCollapseEntity core = findCore(level, tag);
                if (core == null) {
                    core = GravityCollapseEntity.form(level, entity, cfg().maxChargeLevels);
                    tag.putUUID(TAG_CORE, core.getUUID());
                }
                core.keepAlive(charge); // keeps the forming core alive at the current charge
            }
        } else {
            // Before the cast time the charge is held at 0, so the cost stays at one level.
            tag.putInt(TAG_CHARGE, 0);
        }
        if (entity instanceof Player player) applyCastingVisual(instance, player, heldTicks, mode, castTime);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime,
                          int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag tag = instance.getOrCreateTag();
        GravityCollapseEntity core = findCore(level, tag);
        // The core id is cleared before either branch, so every later hold forms a new core
        // whether this one launches or is discarded.
        tag.remove(TAG_CORE);

        if (heldTime < getCastingTime(instance, entity)
                || !hasNuclearMastery(entity)
                || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            // Released before the cast time or no longer able to cast — the core
            // is discarded.
            if (core != null) core.discard();
            tag.putInt(TAG_CHARGE, 0);
            return;
        }

        NightmareNuclearMagicConfig.GravityCollapse c = cfg();
        // A stored 0 still launches at level 1, matching the cost floor.
        int charge = Math.max(1, tag.getInt(TAG_CHARGE));
        // If the core was lost between ticks, a new one is formed here so the release can still
        // launch.
        if (core == null) {
            // No forming core was found: create one at the charge that was held so
            // the release can still launch.
            core = GravityCollapseEntity.form(level, entity, c.maxChargeLevels);
            core.keepAlive(charge);
        }
        core.launch(entity.getLookAngle(), c.projectileSpeed, c.projectileRange,
                charge * c.nuclearDamage, charge * c.radiusPerLevel, c.fieldTicks,
                c.collapseTicks, c.crushForce, c.collapsePull, c.hitsAllies, instance, () ->
                        supernova(instance, entity, mode));
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cooldown, mode);
        // The charge is reset after launch so the next cast's cost starts from the floor again.
        tag.putInt(TAG_CHARGE, 0);
    }

    /** Collapse blast damage: nuclear, with the barrier-bypass level from
     *  {@code GravityCollapse.barrierBypass} and dodge bypass. */
    private DamageSource supernova(ManasSkillInstance instance, LivingEntity entity, int mode) {
        DamageSource source = createSource(instance, entity, NightmareDamageTypes.NUCLEAR, mode);

        if (source instanceof TensuraDamageSource tds) {
            tds.tensura$setBarrierBypassLevel(cfg().barrierBypass);
            tds.tensura$setDodgeBypass();
        }
        return source;
    }

    @Nullable
    private static GravityCollapseEntity findCore(ServerLevel level, CompoundTag tag) {
        if (!tag.hasUUID(TAG_CORE)) return null;
        Entity e = level.getEntity(tag.getUUID(TAG_CORE));
        // Launched or removed cores are never returned, so a new hold never picks up a core
        // already in flight. Stale ids are dropped from the tag.
        if (e instanceof GravityCollapseEntity core && !core.isRemoved() && !core.isLaunched())
            return core;
        tag.remove(TAG_CORE);
        return null;
    }
}
