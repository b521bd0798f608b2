/*
 * Drives a two-mode held skill on the server. onHeld dispatches by mode to holdFreezeAll or
 * holdIceWall. holdFreezeAll pulses a time-stop field and enforces limits on hold length and
 * magicule. holdIceWall hands begin and tick calls to one of two ice handlers, and
 * hasSnowCrystalUltimate picks which one on every call. onRelease and onForgetSkill end the hold
 * on the matching handler. Limits and costs are looked up through cfg() on each call rather than
 * cached in the skill, and cooldowns are set through SkillInstanceCompat under the Freeze All mode
 * index.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.event.CessationIceWallHandler;
import com.github.ixrotro.trnightmare.event.CessationSnowCrystalHandler;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Cessation. Unique skill with two held modes (scroll to switch):
 *   - Freeze All  : while held, pulses a time-stop field around the caster and drains the
 *                   caster's magicule. Goes on cooldown when the hold time or magicule runs out
 *                   or the key is released.
 *   - Ice Wall    : handled by {@link CessationIceWallHandler}, or by
 *                   {@link CessationSnowCrystalHandler} when the caster has acquired Gabriel or
 *                   Cthulhu.
 *
 * Every tunable lives in {@link NightmareUniqueSkillConfig.Cessation}.
 */
public class CessationSkill extends Skill {

    /**
     * Default-constructed settings, used whenever the registry has no NightmareUniqueSkillConfig
     * or its cessation section is null.
     */
    private static final NightmareUniqueSkillConfig.Cessation FALLBACK = new NightmareUniqueSkillConfig.Cessation();
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/cadence.png");

    /**
     * Mode indices matched in onHeld, onRelease and getModeName; Freeze All's index also keys its
     * cooldown.
     */
    private static final int M_FREEZE_ALL = 0;
    private static final int M_ICE_WALL = 1;

    public CessationSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Resolves the settings on every call and never returns null, so callers read fields without
     * checks.
     */
    private static NightmareUniqueSkillConfig.Cessation cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root == null || root.cessation == null) ? FALLBACK : root.cessation;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * With only two modes, both directions land on the other mode: 0 goes to 1 and 1 goes to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return reverse ? (currentMode + 1) % 2 : (currentMode + 1) % 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int newMode) {
        return true;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case M_FREEZE_ALL -> Component.translatable("trnightmare.skill.mode.cessation.freeze_all");
            case M_ICE_WALL -> Component.translatable("trnightmare.skill.mode.cessation.ice_wall");
            default -> Component.empty();
        };
    }

    // ---- Toggle / hold ---------------------------------------------------------------------

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 0.4F, 1.6F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.3F, 1.2F);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Hold logic runs only on the server and only for players; on the client or for any other
        // entity the call returns false and does nothing.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return false;
        }
        // A hold is processed only while the skill sits in one of the entity's slots, so a skill
        // that is unslotted mid-hold stops acting.
        if (!this.isInSlot(entity, instance)) {
            return false;
        }
        return switch (mode) {
            case M_FREEZE_ALL -> holdFreezeAll(instance, player, heldTicks);
            case M_ICE_WALL -> holdIceWall(instance, player, heldTicks);
            default -> false;
        };
    }

    private boolean holdFreezeAll(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        if (!(player.level() instanceof ServerLevel sl)) {
            return false;
        }
        NightmareUniqueSkillConfig.Cessation cfg = cfg();
        // Hard cap on hold length so the ability can never run indefinitely.
        int maxHoldTicks = cfg.freezeAllMaxHoldSeconds * 20;
        // With freezeAllMaxHoldSeconds of 10 the cap is 200 ticks; on reaching it the cooldown
        // starts and false is returned instead of pulsing again.
        if (heldTicks >= maxHoldTicks) {
            SkillInstanceCompat.setCoolDown(instance, cfg.freezeAllCooldownSeconds, M_FREEZE_ALL);
            return false;
        }
        // Energy is checked once per second, on ticks 0, 20, 40 and so on, against the per-second
        // magicule cost; running out starts the same cooldown as the time cap.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(player, 0.0, cfg.freezeAllMagiculePerSecond)) {
            SkillInstanceCompat.setCoolDown(instance, cfg.freezeAllCooldownSeconds, M_FREEZE_ALL);
            return false;
        }
        // A field pulse starts every 5 ticks, four per second, at the caster's block position with
        // freezeAllHalfWidth as its half-width; the follow setting comes from
        // TimestopHandler.followsCaster().
        if (heldTicks % 5 == 0) {
            TimestopHandler.fieldPulse(sl, player, player.blockPosition(), cfg.freezeAllHalfWidth, 12)
                    .followCaster(TimestopHandler.followsCaster())
                    .start();
        }
        // Mastery grows once per 40 held ticks; the heldTicks > 0 guard keeps tick 0 from awarding
        // a point on every fresh press.
        if (heldTicks > 0 && heldTicks % 40 == 0) {
            instance.addMasteryPoint(player);
        }
        return true;
    }

    private boolean holdIceWall(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // The snow-crystal handler is called with the player alone, while the ice-wall handler is
        // also given the instance tag.
        if (hasSnowCrystalUltimate(player)) {
            // Tick 0 is the first call of a hold and opens it; every later tick continues it.
            if (heldTicks == 0) {
                CessationSnowCrystalHandler.beginHold(player);
            } else {
                CessationSnowCrystalHandler.tickHold(player);
            }
        } else {
            // The ice-wall handler keeps its hold state in the instance NBT.
            CompoundTag tag = instance.getOrCreateTag();
            if (heldTicks == 0) {
                CessationIceWallHandler.beginHold(player, tag);
            } else {
                CessationIceWallHandler.tickHold(player, tag);
            }
        }
        // Same pacing as Freeze All: ticks 40, 80, 120 and so on each add one point. Ice Wall has
        // no limit here and always returns true.
        if (heldTicks > 0 && heldTicks % 40 == 0) {
            instance.addMasteryPoint(player);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int button, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Releasing in Freeze All mode always starts its cooldown, even when the hold already
        // ended on the time or energy limit and set it then.
        if (mode == M_FREEZE_ALL) {
            SkillInstanceCompat.setCoolDown(instance, cfg().freezeAllCooldownSeconds, M_FREEZE_ALL);
        }
        // Ice Wall's release goes to whichever handler hasSnowCrystalUltimate picks at release
        // time, passing the same instance tag that beginHold and tickHold received.
        if (mode == M_ICE_WALL) {
            if (hasSnowCrystalUltimate(player)) {
                CessationSnowCrystalHandler.endHold(player);
            } else {
                CessationIceWallHandler.endHold(player, instance.getOrCreateTag());
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Both handlers are told to end the hold, without checking which one was in use.
        if (entity instanceof ServerPlayer player) {
            CessationSnowCrystalHandler.endHold(player);
            CessationIceWallHandler.endHold(player, instance.getOrCreateTag());
        }
    }

    // ---- Snow-crystal check ----------------------------------------------------------------

    /** Whether the snow-crystal override should apply -- gated on whether the caster has
     * acquired the source snow-crystal ultimate, not on the currently equipped ability. */
    private static boolean hasSnowCrystalUltimate(Player player) {
        // Either ultimate being present is enough.
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        return skills.getSkill((ManasSkill) UltimateSkills.GABRIEL.get()).isPresent()
                || skills.getSkill((ManasSkill) UltimateSkills.CTHULHU.get()).isPresent();
    }
}
