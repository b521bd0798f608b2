/*
 * Extends Spacetime Manipulation with a sixth mode, Time Stop, and manages how this skill
 * displaces the base skill on an entity. Learning is gated by mastery of the base skill plus
 * owning any ultimate listed in config. On learning, the base skill is switched off and forgotten;
 * on each tick while this skill is toggled, both it and Spatial Domination are switched off. Every
 * tick and every press first write full learning points for the fault and cleanse modes, so those
 * two never need training. Presses on Time Stop are handled here after carrying forward progress
 * stored under an old tag, and every other mode goes to the parent.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeManipulationSkill;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.handler.SpacetimeDominationTimeHandler;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Spacetime Domination.
 * <p>
 * Every base Spacetime Manipulation mode plus Time Stop as mode 6. Requires a mastered
 * Spacetime Manipulation and a compatible ultimate skill from the config list.
 * Learning Spacetime Domination removes base Spacetime Manipulation; while toggled it
 * also switches off Spacetime Manipulation and Spatial Domination.
 */
public class SpacetimeDominationSkill extends SpacetimeManipulationSkill {

    /**
     * Shares its identifier with the compat class, so both refer to the same registry entry.
     */
    public static final ResourceLocation SKILL_ID = SpacetimeManipulationCompat.SPACETIME_DOMINATION_ID;

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/skill/extra/spacetime_domination.png");

    /**
     * Tag keys under which unlockBuiltinModes stores learning points for the fault and cleanse
     * modes.
     */
    private static final String MODE_FAULT_ID =
            "trnightmare.skill.spacetime_manipulation.mode.fault_field";
    private static final String MODE_CLEANSE_ID =
            "trnightmare.skill.spacetime_manipulation.mode.spacetime_cleanse";
    /**
     * Tag key for Time Stop learning points. It is returned by getModeId for index 5 and read by
     * isTimeStopLearned.
     */
    private static final String MODE_TIME_STOP_ID =
            "trnightmare.skill.mode.spacetime_domination.time_stop";
    /** Older Time Stop mode tag. */
    private static final String LEGACY_MODE_TIME_STOP_ID = "spacetime_domination_time_stop";

    /**
     * Zero-based mode indexes; Time Stop is index 5, the sixth mode when counted from one.
     */
    private static final int MODE_RAY = 0;
    private static final int MODE_STORM = 1;
    private static final int MODE_FAULT = 2;
    private static final int MODE_CLEANSE = 3;
    private static final int MODE_TRANSFER = 4;
    private static final int MODE_TIME_STOP = 5;

    /**
     * Looked up on every call rather than cached. Falls back to a default-constructed section when
     * the registry has no root config or no SpacetimeDomination section, so callers never get
     * null.
     */
    private static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.SpacetimeDomination != null ? root.SpacetimeDomination
                : FALLBACK;
    }

    private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK =
            new NightmareExtraSkillConfig.SpacetimeDomination();

    public SpacetimeDominationSkill() {
        super();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can learn the skill.
        return entity instanceof Player && meetsLearnRequirements(entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Rejects acquisition when this skill object is already among the learned skills.
        // Otherwise it applies the same mastery and ultimate checks as canLearnSkill.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        return meetsLearnRequirements(entity);
    }

    /** Parent mastery + a compatible ultimate skill from the config list. */
    private static boolean meetsLearnRequirements(LivingEntity entity) {
        return SkillUtils.isSkillMastered(entity, ExtraSkills.SPACETIME_MANIPULATION.get())
                && hasCompatibleUltimate(entity);
    }

    public static boolean meetsDominationLearnRequirements(LivingEntity entity) {
        return meetsLearnRequirements(entity);
    }

    private static boolean hasCompatibleUltimate(LivingEntity entity) {
        List<String> ids = cfg().compatibleUltimateSkillIds;
        // A missing or empty list means no ultimate qualifies, so the skill cannot be learned at
        // all.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        // Entries that do not parse as resource locations, or are not registered, are skipped. The
        // first registered skill the entity has ends the search with true. For example, a list
        // holding an unparsable string and then an owned ultimate still passes on the second
        // entry.
        for (String raw : ids) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillUtils.hasSkill(entity, skill)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) {
        // The parent's learn handling runs first, then the built-in modes are unlocked. After
        // that, the base Spacetime Manipulation is untoggled and forgotten so the entity does not
        // keep both.
        super.onLearnSkill(instance, entity, event);
        unlockBuiltinModes(instance);
        disableSkillIfPresent(entity, SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID, true);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Unlocking before super.onTick means the parent's tick always sees the fault and cleanse
        // points already filled in.
        unlockBuiltinModes(instance);
        super.onTick(instance, entity);
        // The other skills are only untoggled here, not forgotten, so they stay learned. Because
        // this repeats every tick while this skill is on, toggling them back on is undone on the
        // next tick.
        if (instance.isToggled()) {
            disableSkillIfPresent(entity, SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID, false);
            disableSkillIfPresent(entity, io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get().getRegistryName(), false);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Indexes 0 to 5: the five parent modes plus Time Stop.
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Splices Time Stop between Transfer and Ray. Forward order goes Transfer, Time Stop, Ray;
        // backward goes Ray, Time Stop, Transfer. Every other step uses the parent's order.
        if (mode == MODE_TIME_STOP) {
            return reverse ? MODE_TRANSFER : MODE_RAY;
        }
        if (reverse && mode == MODE_RAY) {
            return MODE_TIME_STOP;
        }
        if (!reverse && mode == MODE_TRANSFER) {
            return MODE_TIME_STOP;
        }
        return super.nextMode(entity, instance, mode, reverse);
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only Time Stop is listed as a mode to be learned, because fault and cleanse are filled
        // in directly by unlockBuiltinModes.
        return List.of(MODE_TIME_STOP);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode == MODE_TIME_STOP) {
            return MODE_TIME_STOP_ID;
        }
        return super.getModeId(instance, mode);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_TIME_STOP) {
            // The Time Stop requirement comes from this skill's config and does not depend on the
            // entity argument.
            return cfg().timeStopLearnPoints;
        }
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (mode == MODE_TIME_STOP) {
            return cfg().timeStopMagiculeCost;
        }
        return super.getMagiculeCost(entity, instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server-side presses by players are handled.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        unlockBuiltinModes(instance);
        // Runs on every press, before any mode check, so old Time Stop progress is in place before
        // learnMode or isTimeStopLearned read it.
        migrateTimeStopModeProgress(instance);
        if (mode == MODE_TIME_STOP) {
            // A Time Stop press goes to learnMode first; when that returns true, the press ends
            // there and no Time Stop is cast.
            if (learnMode(instance, player, MODE_TIME_STOP)) {
                return;
            }
            tryTimeStop(instance, player);
            return;
        }
        super.onPressed(instance, entity, keyNumber, mode);
    }

    private void tryTimeStop(ManasSkillInstance instance, Player player) {
        // Energy is drained only after the slot, learned state, cooldown and server level checks
        // all pass, so a press rejected by these costs nothing. If the drain itself fails, no
        // pulse, cooldown or mastery follows.
        if (!isInSlot(player, instance) || !isTimeStopLearned(instance)) {
            return;
        }
        if (instance.onCoolDown(MODE_TIME_STOP)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!EnergyHelper.drainEnergy(player, null, cfg().timeStopMagiculeCost, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return;
        }
        // Mastered instances use timeStopDurationTicksMastered; all others use
        // timeStopDurationTicks.
        int duration = instance.isMastered(player) ? cfg().timeStopDurationTicksMastered
                : cfg().timeStopDurationTicks;
        SpacetimeDominationTimeHandler.addTimeStopPulse(serverLevel, player, player.position(), duration);
        // The cooldown is keyed to the Time Stop index, matching the onCoolDown check above.
        instance.setCoolDown(cfg().timeStopCooldownSeconds, MODE_TIME_STOP);
        addMasteryPoint(instance, player);
        player.swing(InteractionHand.MAIN_HAND, true);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.35F);
    }

    private boolean isTimeStopLearned(ManasSkillInstance instance) {
        // Passing null as the entity works because getLearningPointRequirement answers Time Stop
        // from config without using the entity.
        return instance.getOrCreateTag().getDouble(getModeId(instance, MODE_TIME_STOP))
                >= getLearningPointRequirement(instance, null, MODE_TIME_STOP);
    }

    private void unlockBuiltinModes(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The threshold comes from the parent's BASE_CONFIG learning section. A stored value
        // already at or above it is left as is, and markDirty runs only when a value was raised.
        double required = BASE_CONFIG.Learning.learningPointRequirement;
        boolean changed = false;

        if (tag.getDouble(MODE_FAULT_ID) < required) {
            tag.putDouble(MODE_FAULT_ID, required);
            changed = true;
        }
        if (tag.getDouble(MODE_CLEANSE_ID) < required) {
            tag.putDouble(MODE_CLEANSE_ID, required);
            changed = true;
        }
        if (changed) {
            instance.markDirty();
        }
    }

    /** Carries legacy Time Stop mode NBT to {@link #MODE_TIME_STOP_ID}. */
    private void migrateTimeStopModeProgress(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        double current = tag.getDouble(MODE_TIME_STOP_ID);
        double legacy = tag.getDouble(LEGACY_MODE_TIME_STOP_ID);
        // Keeps whichever value is larger, so progress is never lowered. The legacy key is not
        // removed, but once the current value has caught up, later runs change nothing.
        if (legacy > current) {
            tag.putDouble(MODE_TIME_STOP_ID, legacy);
            instance.markDirty();
        }
    }

    private static void disableSkillIfPresent(LivingEntity entity, ResourceLocation skillId, boolean forget) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        // An id missing from the registry is ignored.
        if (skill == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // The skill is untoggled only if the entity holds it and it is on. When forgetting is
        // requested, that call is made regardless of this check.
        storage.getSkill(skill).ifPresent(skillInstance -> {
            if (skillInstance.isToggled()) {
                skillInstance.setToggled(false);
            }
        });
        if (forget) {
            storage.forgetSkill(skill);
        }
    }
}
