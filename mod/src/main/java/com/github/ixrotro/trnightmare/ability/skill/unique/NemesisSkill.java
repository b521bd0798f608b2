/*
 * A unique skill with five modes: demon covenant, summon, possession, haki aura and haki coating.
 * Key presses are routed by mode in onPressed. Held keys drive covenant channelling and the haki
 * aura through onHeld. onRelease then ends the channel or starts the haki cooldown. Per-tick
 * upkeep is handed to NemesisHelper.tickOwner. Possession stays out of mode cycling and slotting
 * until NemesisPossession reports it unlocked for the entity.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.nemesis.NemesisHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.nemesis.NemesisPossession;
import com.github.ixrotro.trnightmare.config.ability.skill.NemesisConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class NemesisSkill extends Skill implements EveryTickSkill {
    public static final int MODE_COVENANT = 0;
    public static final int MODE_SUMMON = 1;
    public static final int MODE_POSSESSION = 2;
    public static final int MODE_HAKI = 3;
    public static final int MODE_COATING = 4;

    private static final int MODES = 5;

    public NemesisSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * When ExtraSkillConfig is not registered, a freshly built default DemonLordHaki section is
     * returned, so cost lookups below never read through null.
     */
    private static ExtraSkillConfig.DemonLordHaki demonLordHaki() {
        ExtraSkillConfig config = ConfigRegistry.getConfig(ExtraSkillConfig.class);
        return config == null ? new ExtraSkillConfig.DemonLordHaki() : config.DemonLordHaki;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/nemesis.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return NemesisConfig.get().magiculeAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Clamped to at least 1, so a zero or negative configured value still yields a usable
        // maximum.
        return Math.max(1, NemesisConfig.get().maxMastery);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Skips the possession mode while it is still locked
        int next = mode;
        // Steps one mode at a time, wrapping with floorMod, for at most MODES steps. Reverse from
        // 0 gives floorMod(-1, 5) = 4. Forward from 1 with possession locked skips 2 and returns
        // 3; reverse from 3 skips 2 and returns 1. If every step were rejected, covenant is the
        // fallback.
        for (int i = 0; i < MODES; i++) {
            next = Math.floorMod(next + (reverse ? -1 : 1), MODES);
            if (next != MODE_POSSESSION || NemesisPossession.unlocked(entity))
                return next;
        }
        return MODE_COVENANT;
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode != MODE_POSSESSION || NemesisPossession.unlocked(entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_COVENANT -> "nemesis.demon_covenant";
            case MODE_SUMMON -> "nemesis.summon";
            case MODE_POSSESSION -> "nemesis.possession";
            case MODE_HAKI -> "nemesis.haki";
            case MODE_COATING -> "nemesis.coating";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the two haki modes charge magicules, priced from the Demon Lord Haki config; every
        // other mode costs 0.
        if (mode == MODE_HAKI) return demonLordHaki().magiculeCost;
        if (mode == MODE_COATING) return demonLordHaki().magiculeCostCoat;
        return 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here and reach tickOwner through tickEveryTick instead.
        if (!(entity instanceof Player))
            NemesisHelper.tickOwner(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        NemesisHelper.tickOwner(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        NemesisHelper.learn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        NemesisHelper.forget(instance, entity);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling applies only in haki mode, where the wheel delta adjusts the EP the aura uses
        // through HakiSkill.changeEPUsed.
        return mode == MODE_HAKI && instance.getMastery() >= 0;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == MODE_HAKI)
            HakiSkill.changeEPUsed(instance, entity, delta);
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // An interrupted hold in covenant or haki mode still fires onRelease, so the channel is
        // ended or the haki cooldown is set.
        return mode == MODE_COVENANT || mode == MODE_HAKI;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All press handling runs server-side and only for a ServerPlayer; other entities get no
        // press behaviour.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player))
            return;

        switch (mode) {
            case MODE_COVENANT -> {
                if (player.isShiftKeyDown()) NemesisHelper.openMenu(player, MODE_COVENANT);
            }
            case MODE_SUMMON -> {
                // Sneaking toggles the summon-all setting. Otherwise, with summon-all on,
                // everything is summoned (null target); with it off, the summon menu opens to pick
                // one.
                if (player.isShiftKeyDown())
                    NemesisHelper.toggleSummonAll(instance, player);
                else if (NemesisHelper.summonAll(instance))
                    NemesisHelper.summon(instance, player, mode, null);
                else NemesisHelper.openMenu(player, MODE_SUMMON);
            }
            case MODE_POSSESSION -> {
                // A press while already possessing releases the possession and returns before the
                // cooldown check, so cooldown never blocks leaving a possession.
                if (NemesisPossession.possessing(player)) {
                    NemesisPossession.release(player, "released");
                    return;
                }
                if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode))
                    return;
                NemesisPossession.start(player, instance);
            }
            case MODE_HAKI -> {
                // Resets the stored HakiID to 0, and marks the instance dirty so the tag change is
                // picked up.
                instance.getOrCreateTag().putInt("HakiID", 0);
                instance.markDirty();
            }
            case MODE_COATING -> coat(instance, player);
        }
    }

    private void coat(ManasSkillInstance instance, LivingEntity entity) {
        // Toggles the coat. With no coat active, the coat cost is checked first; the effect is
        // then added for coatDuration at amplifier 0 with ambient, particles and icon all off. A
        // cast sound plays and a mastery point is awarded. With a coat active, it is removed for
        // free with an uncast sound.
        if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT))) {
            ExtraSkillConfig.DemonLordHaki cfg = demonLordHaki();
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, cfg.magiculeCostCoat)) return;
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), cfg.coatDuration, 0, false, false, false));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1, 1);
            instance.addMasteryPoint(entity);
        } else {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_UNCAST.get(), TensuraSkill.ABILITY_SOUND, 1, 1);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Covenant hold: the client keeps holding unless sneaking. On the server, a sneak on the
        // first tick stops the hold, because sneak-press already opened the covenant menu in
        // onPressed. After that, NemesisHelper.channel decides whether channelling continues.
        if (mode == MODE_COVENANT) {
            if (entity.level().isClientSide())
                return !entity.isShiftKeyDown();
            if (!(entity instanceof ServerPlayer player))
                return false;
            if (heldTicks == 0 && player.isShiftKeyDown())
                return false;
            return NemesisHelper.channel(instance, player, heldTicks);
        }

        if (mode == MODE_HAKI) {
            if (entity.level().isClientSide())
                return true;
            // Energy is checked only every 20 ticks (0, 20, 40, …), and the hold stops once the
            // entity is out of energy.
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode))
                return false;
            // Max(1, …) avoids modulo by zero. With masteryHoldTick 100, mastery is gained at
            // ticks 100, 200 and so on, never at tick 0.
            if (heldTicks % Math.max(1, BASE_CONFIG.Mastery.masteryHoldTick) == 0 && heldTicks > 0)
                instance.addMasteryPoint(entity);
            return DemonLordHakiSkill.summonDemonLordHaki(instance, entity, mode, heldTicks, this);
        }

        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;
        if (mode == MODE_COVENANT) {
            NemesisHelper.endChannel(entity);
        } else if (mode == MODE_HAKI && heldTicks > 0) {
            // Only a real hold (heldTicks > 0) sets a cooldown, so a tap in haki mode costs none.
            // The shorter-or-longer HakiSkill value is chosen by whether this skill is mastered.
            instance.setCoolDown(instance.isMastered(entity) ? HakiSkill.CONFIG.cooldownMastered : HakiSkill.CONFIG.cooldown, mode);
        }
    }
}
