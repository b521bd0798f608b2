/*
 * Upgraded spacetime skill that inherits its first five modes from SpacetimeManipulationSkill and
 * adds a sixth, time stop. Time stop must first be learned with points; once learned, it drains
 * magicules to register a time-stop pulse around the player. Learning the skill needs mastery of
 * spacetime manipulation plus one ultimate skill listed in config, and a permanent learn replaces
 * that base skill. Mode progress lives in the instance's NBT tag, keyed by mode id:
 * unlockBuiltinModes pre-fills two modes on tick and press, and migrateTimeStopModeProgress copies
 * an older key before a press is handled. Tunable values come from cfg(), which falls back to
 * defaults when no config is loaded.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.event.SpacetimeDominationTimeHandler;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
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

public class SpacetimeDominationSkill extends SpacetimeManipulationSkill {
    public static final ResourceLocation SKILL_ID = SpacetimeManipulationCompat.SPACETIME_DOMINATION_ID;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/extra/spacetime_domination.png");

    private static final String MODE_FAULT_ID = "trnightmare.skill.spacetime_manipulation.mode.fault_field";
    private static final String MODE_CLEANSE_ID = "trnightmare.skill.spacetime_manipulation.mode.spacetime_cleanse";
    private static final String MODE_TIME_STOP_ID = "trnightmare.skill.mode.spacetime_domination.time_stop";
    /** Older save data used this key; copied into {@link #MODE_TIME_STOP_ID} when the skill is pressed. */
    private static final String LEGACY_MODE_TIME_STOP_ID = "spacetime_domination_time_stop";
    /**
     * Indices 0 to 4 are handled by the parent class through super calls; only 5 is handled in
     * this class.
     */
    private static final int MODE_RAY = 0;
    private static final int MODE_STORM = 1;
    private static final int MODE_FAULT = 2;
    private static final int MODE_CLEANSE = 3;
    private static final int MODE_TRANSFER = 4;
    private static final int MODE_TIME_STOP = 5;
    /**
     * These default-constructed settings are used whenever the registry has no config or no
     * SpacetimeDomination section.
     */
    private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK = new NightmareExtraSkillConfig.SpacetimeDomination();

    private static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.SpacetimeDomination != null ? root.SpacetimeDomination : FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning requires a player who has mastered spacetime manipulation and owns a compatible
        // ultimate skill.
        return entity instanceof Player && meetsLearnRequirements(entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Already holding this skill blocks acquiring it again; otherwise the same mastery and
        // ultimate test applies.
        List<ManasSkill> skillList = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList();
        if (skillList.contains(this)) return false;
        return meetsLearnRequirements(entity);
    }

    private static boolean meetsLearnRequirements(LivingEntity entity) {
        return SkillUtils.isSkillMastered(entity, ExtraSkills.SPACETIME_MANIPULATION.get())
                && hasCompatibleUltimate(entity);
    }

    /**
     * Public wrapper that exposes the private learn test to other classes.
     */
    public static boolean meetsDominationLearnRequirements(LivingEntity entity) {
        return meetsLearnRequirements(entity);
    }

    private static boolean hasCompatibleUltimate(LivingEntity entity) {
        // An absent or empty list means no ultimate counts, so the skill can never be learned.
        // Unparsable ids and ids missing from the skill registry are skipped, and the first owned
        // match returns true.
        List<String> ids = cfg().compatibleUltimateSkillIds;
        if (ids == null || ids.isEmpty()) return false;
        for (String raw : ids) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) continue;
            ManasSkill other = SkillAPI.getSkillRegistry().get(id);
            if (other != null && SkillUtils.hasSkill(entity, other)) return true;
        }
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies skip mode unlocking and leave the base skill in place.
        if (instance.isTemporarySkill()) return;
        unlockBuiltinModes(instance);
        // On a permanent learn, the base spacetime manipulation skill is switched off and
        // forgotten, so this skill replaces it.
        disableSkillIfPresent(entity, SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID, true);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // This runs every tick, so the two built-in modes stay unlocked even if saved data lacks
        // them.
        unlockBuiltinModes(instance);
        super.onTick(instance, entity);

        // While toggled, the base skill and Tensura's spatial domination are switched off but stay
        // learned.
        if (instance.isToggled()) {
            disableSkillIfPresent(entity, SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID, false);
            disableSkillIfPresent(entity,
                    io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get()
                            .getRegistryName(), false);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Time stop sits between transfer and ray in the cycle: forward goes 4 to 5 to 0, backward
        // goes 0 to 5 to 4. Every other step uses the parent's order.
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
        // Only the time-stop mode has to be learned with points in this skill.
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
        // Everything below runs server-side and for players only.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        unlockBuiltinModes(instance);
        // Legacy progress is copied before the mode is checked, so progress under the old key
        // already counts on this press.
        migrateTimeStopModeProgress(instance);
        if (mode == MODE_TIME_STOP) {
            // When learnMode returns true, the press is spent on learning and no time stop is
            // cast.
            if (learnMode(instance, player, MODE_TIME_STOP)) {
                return;
            }
            tryTimeStop(instance, player);
            return;
        }
        super.onPressed(instance, entity, keyNumber, mode);
    }

    private void tryTimeStop(ManasSkillInstance instance, Player player) {
        // The checks run in this order, all before any cost: slot, learned, cooldown, server
        // level, then the magicule drain. If the drain fails, nothing else happens and no cooldown
        // starts.
        if (!isInSlot(player, instance) || !isTimeStopLearned(instance)) {
            return;
        }
        if (instance.onCoolDown(MODE_TIME_STOP)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel sl)) {
            return;
        }
        if (!EnergyHelper.drainEnergy(player, null, cfg().timeStopMagiculeCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return;
        }
        // Mastered casters get the separately configured mastered duration.
        int duration = instance.isMastered(player) ? cfg().timeStopDurationTicksMastered : cfg().timeStopDurationTicks;
        // The pulse is centred on the caster's position at cast time.
        SpacetimeDominationTimeHandler.addTimeStopPulse(sl, player, player.position(), duration);
        // The cooldown is keyed to the time-stop mode index.
        instance.setCoolDown(cfg().timeStopCooldownSeconds, MODE_TIME_STOP);
        addMasteryPoint(instance, player);
        player.swing(InteractionHand.MAIN_HAND, true);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8f, 0.35f);
    }

    private boolean isTimeStopLearned(ManasSkillInstance instance) {
        // Progress is a double stored under the mode id. The entity may be null here because this
        // class's requirement for time stop comes from config alone.
        return instance.getOrCreateTag().getDouble(getModeId(instance, MODE_TIME_STOP))
                >= getLearningPointRequirement(instance, null, MODE_TIME_STOP);
    }

    private void unlockBuiltinModes(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Fault field and cleanse are raised to the shared learning requirement, so they count as
        // learned without training; values already at or above it are left alone.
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
        // Because this runs every tick, marking dirty only on a real change keeps steady ticks
        // from flagging the instance.
        if (changed) {
            instance.markDirty();
        }
    }

    private void migrateTimeStopModeProgress(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        double current = tag.getDouble(MODE_TIME_STOP_ID);
        double legacy = tag.getDouble(LEGACY_MODE_TIME_STOP_ID);
        // The larger value wins: legacy 40 and current 10 become 40. The legacy key is kept, so
        // later calls find the values equal and do nothing.
        if (legacy > current) {
            tag.putDouble(MODE_TIME_STOP_ID, legacy);
            instance.markDirty();
        }
    }

    private static void disableSkillIfPresent(LivingEntity entity, ResourceLocation skillId, boolean forget) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        // Unregistered ids are ignored, so this is harmless when the other skill does not exist.
        if (skill == null) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        storage.getSkill(skill).ifPresent(inst -> {
            // Only a toggled instance is turned off; its onToggleOff hook runs and it is marked
            // dirty.
            if (inst.isToggled()) {
                inst.setToggled(false);
                inst.onToggleOff(entity);
                inst.markDirty();
            }
        });
        // Forgetting happens whether or not the skill was toggled.
        if (forget) {
            storage.forgetSkill(skill);
        }
    }
}
