package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Paper Wings — a TOGGLE. While it's on, the caster is granted flight, drains magicule every second,
 * and is awarded mastery at a configured interval of flown seconds. Turning it off revokes the
 * flight with a brief <i>fall immunity</i> window.
 *
 * <p>{@link #tickEveryTick} keeps the granted flight in sync with the toggle state, and the flown
 * seconds are kept in the instance's NBT under {@link #TAG_FLOWN}.
 */
public class PaperWingsMagic extends AbstractPaperMagic implements EveryTickSkill {

    /** Instance NBT key: whole seconds the wings have been out. */
    private static final String TAG_FLOWN = "PaperWingsSeconds";

    public PaperWingsMagic() {
        super("paper_wings");
    }

    private static NightmarePaperMagicConfig.PaperWings cfg() {
        return config().PaperWings;
    }

    // A toggle: casting (and its cast time / charge) are unused.
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Toggling on costs nothing here. The magicule drain happens per second in tickEveryTick.
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can toggle, which matches the Player checks in every hook below.
        return entity instanceof Player;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber,
                          int mode) {
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Toggle — the work happens in onToggleOn / onToggleOff / tickEveryTick.
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof Player player)) return;
        PaperArt.grantFlight(player);
        PaperArt.wingsFx(level, entity, true);
        PaperArt.release(level, entity, 1.0f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.4f, 0.8f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.PLAYERS, 0.5f, 1.8f);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof Player player)) return;
        // Grant a fall-immunity window so the drop from the sky doesn't cost a fall-death.
        PaperArt.revokeFlight(player, cfg().fallImmunityTicks);
        PaperArt.wingsFx(level, entity, false);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0f, 1.4f);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting the skill must not leave the flight granted.
        if (entity instanceof Player player && !entity.level().isClientSide()) {
            PaperArt.revokeFlight(player, cfg().fallImmunityTicks);
            if (entity.level() instanceof ServerLevel level) PaperArt.wingsFx(level, entity, false);
        }
        // Flight is revoked before the superclass handles forgetting, while the entity still has
        // this skill.
        super.onForgetSkill(instance, entity);
    }

    /**
     * On death the flight is revoked without a fall-immunity window and the toggle is switched off.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity instanceof Player player && !entity.level().isClientSide()) {
            // An immunity of 0 means no fall-immunity window after death.
            PaperArt.revokeFlight(player, 0);
            // The instance is only marked dirty when the toggle actually changes.
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.markDirty();
            }
            if (entity.level() instanceof ServerLevel level) PaperArt.wingsFx(level, entity, false);
        }
        return true;
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof Player player)) return;
        NightmarePaperMagicConfig.PaperWings cfg = cfg();

        if (!instance.isToggled()) {
            // Off but flight lingering (e.g. the toggle was cleared without onToggleOff) — clean up.
            if (PaperArt.hasFlight(player)) {
                PaperArt.revokeFlight(player, cfg.fallImmunityTicks);
                PaperArt.wingsFx(level, entity, false);
            }
            return;
        }

        // On: make sure flight is granted, then accrue once per second.
        if (!PaperArt.hasFlight(player)) PaperArt.grantFlight(player);

        // Flight is re-checked every tick above, but upkeep, effects and flown seconds only
        // advance every 20th tick, which is once per second.
        if (entity.tickCount % 20 != 0) return;
        // Drain the upkeep cost; fall back to the ground when the magicule runs out. Creative players
        // pay no upkeep.
        if (cfg.magiculePerSecond > 0 && !player.isCreative()
                && EnergyHelper.isOutOfEnergy(entity, 0, cfg.magiculePerSecond)) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.paper_wings.exhausted")
                    .withStyle(ChatFormatting.GRAY), true);
            // The toggle is cleared before onToggleOff runs, so the following ticks take the "off"
            // branch. Flight is revoked with the fall-immunity window, as for a manual toggle-off.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return;
        }

        PaperArt.wingsFx(level, entity, true);
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so the first flown second stores 1. The counter is never reset
        // on toggle-off, so it keeps adding up across flights.
        int flown = tag.getInt(TAG_FLOWN) + 1;
        tag.putInt(TAG_FLOWN, flown);

        // A mastery point for every full interval of flown seconds.
        if (cfg.masteryIntervalSeconds > 0 && flown % cfg.masteryIntervalSeconds == 0) {
            // With an interval of 30, points arrive at 30, 60 and 90 flown seconds. An interval of
            // 0 or less disables mastery.
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }
}
