/*
 * Defines an ultimate skill that a server player evolves into once game rules, god-class
 * ownership, prerequisite mastery, EP, magicule and condition checks all pass. Granting it forgets
 * the prerequisite skills and stores the acquisition magicule cost in the new instance's tag.
 * Selected modes cycle through indices 0 to 6, and presses, holds, releases and scrolls are routed
 * to AzathothHelper by comparing the mode against mode numbers the helper supplies. The instance
 * tag is shared state across these handlers: "azathoth_dragon_channel_mode" overrides the mode
 * used for scrolling, "azathoth_dragon_scroll" accumulates scroll steps, and the dragon-channel
 * keys are cleared on release. Toggling applies or removes AzathothNullHelper effects, damage
 * dealt is resolved as an Imaginary Blade hit, and spatial storage is built by the helper.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonHelper;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as both a spatial-storage holder and a nihility ability on top of the ultimate-skill base.
 */
public class AzathothSkill extends UltimateSkill implements ISpatialStorage, INihilityAbility {

    // ===== Animated icon =====
    private static final ResourceLocation[] ICON_FRAMES = SkillIconFrames.build2("azathoth", 50);
    /**
     * Passed together with ICON_FRAMES and the constant 12 to pickAnimated on every icon lookup.
     */
    private static final int[] ICON_TICK = {2};

    @Override
    public ResourceLocation getSkillIcon() {
        // The pick uses only static arrays and a constant, so the icon does not vary between skill
        // instances.
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 12);
    }

    public AzathothSkill() { super(Skill.SkillType.ULTIMATE); }

    /**
     * Every Azathoth config read in this class goes through AzathothHelper's accessor.
     */
    private static NightmareUltSkillConfig.Azathoth cfg() { return AzathothHelper.cfg(); }

    @Override
    public double grantedMaxNihility() { return 100000D; }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        // Prefers the cost written into the tag at evolution time, so a later config change does
        // not alter the cost of an already granted instance; for example, if 50000 was stored and
        // the config is later set to 80000, this instance still reports 50000.
        CompoundTag tag = instance.getTag();
        if (tag != null && tag.contains("azathoth_acquire_mp_cost"))
            return tag.getDouble("azathoth_acquire_mp_cost");
        // Instances without the stored key, such as ones created outside the evolution path, fall
        // back to the current config value.
        return getDefaultAcquiringMagiculeCost();
    }

    /**
     * {@inheritDoc} Bounces an already-learned Azathoth before EP or skill-gate checks.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // With automatic evolution turned off, this entry point never grants the skill.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Rejects players who already know this skill so the grant below cannot run twice.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        // The three-argument overload both checks the remaining gates and performs the grant.
        return checkAcquiringRequirement(entity, newEP, SkillAPI.getSkillsFrom(entity));
    }

    @Override
    public int getMaxMastery() {
        // Reads the shared god-ult mastery limit rather than an Azathoth-specific value.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryGodUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both game rules must be on before any ownership or mastery check.
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        // The ownership gate applies only to server players; other entities skip it.
        if(entity instanceof ServerPlayer player){
            ServerLevel level = player.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(level, player.getUUID(), player.isCreative(), UltimateSkills.AZATHOTH.getId())) return false;
        }
        if (!cfg().enableEvolution) return false;
        // An instance with negative mastery is learnable without the mastered Raphael's Wisdom and
        // Beelzebuth checked below.
        if (instance.getMastery() < 0) return true;
        return SkillUtils.isSkillMastered(entity, UltimateSkills.RAPHAEL_WISDOM.get())
                && SkillUtils.isSkillMastered(entity, UltimateSkills.BEELZEBUTH.get());
    }

    /**
     * Checks every evolution gate and, when all pass, grants Azathoth and consumes its prerequisites.
     * Only server players can evolve.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP, SkillStorage storage) {
        // Gates run from cheap rule checks to ownership, config, mastery, EP, magicule and
        // evolution history, and the first failure returns false with nothing changed.
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if(entity instanceof ServerPlayer player){
            ServerLevel level = player.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(level, player.getUUID(), player.isCreative(), UltimateSkills.AZATHOTH.getId())) return false;
            if (!cfg().enableEvolution) return false;
            if (!SkillUtils.isSkillMastered(entity, UltimateSkills.RAPHAEL_WISDOM.get())) return false;
            if (!SkillUtils.isSkillMastered(entity, UltimateSkills.BEELZEBUTH.get())) return false;
            // The EP threshold is computed per entity by the helper, not read as a flat number
            // here.
            if (newEP < AzathothHelper.epRequirement(entity)) return false;
            // Maximum magicules must cover the acquisition cost that is also stored into the tag
            // below.
            if (EnergyHelper.getMaxMagicule(entity) < AzathothHelper.mpAcquirementCost(entity)) return false;
            // A player who has already evolved into this skill cannot evolve again.
            if(UltimateEvolutionHelper.hasEvolved(entity,UltimateSkills.AZATHOTH.get())) return false;
            // A null condition list blocks evolution instead of passing it.
            if(EvolutionConditions.AZATHOTH_CONDITIONS == null || !EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.AZATHOTH_CONDITIONS)) return false;

            // === Success: grant Azathoth and consume the prerequisites ===
            TensuraSkillInstance inst = new TensuraSkillInstance(UltimateSkills.AZATHOTH.get());
            // Acquirement mastery is 0, which satisfies canBeToggled's mastery of at least 0.
            inst.setMastery(this.getAcquirementMastery(entity));
            // This stored value is what getAcquiringMagiculeCost returns from then on for this
            // instance.
            inst.getOrCreateTag().putDouble("azathoth_acquire_mp_cost", AzathothHelper.mpAcquirementCost(entity));
            // Ownership is claimed before any skills are forgotten or learned.
            ownership.claimOwner(level, player.getUUID(), player.isCreative(), UltimateSkills.AZATHOTH.getId());

            // Runs before learnSkill so that markAbsorbed writes into this instance before it is
            // learned and the absorbed dragons are recorded on the learned copy.
            consumePrerequisites(entity, storage, inst);
            SkillHelper.learnSkill(entity, inst);
            // The extra grants follow the main skill and do not affect the return value.
            AzathothHelper.grantSpacetimePackage(entity);
            SkillHelper.learnSkill(entity, ExtraSkills.VOID_RESISTANCE.get());
            entity.sendSystemMessage(Component.translatable("trnightmare.evolution.azathoth")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return true;
        }
        // Non-server players never evolve through this path.
        return false;
    }

    /**
     * Forgets Raphael's Wisdom, Beelzebuth, and every learned true-dragon ult.
     * Marks each such dragon as absorbed, strips it from the inner world, and disables Spacetime Domination's toggle.
     */
    private static void consumePrerequisites(Player entity, SkillStorage storage, ManasSkillInstance inst) {
        // Forgets through the storage passed in, which the two-argument overload obtains from
        // SkillAPI.
        storage.forgetSkill(UltimateSkills.RAPHAEL_WISDOM.get());
        storage.forgetSkill(UltimateSkills.BEELZEBUTH.get());
        // Each dragon type is checked; a type whose ultimate lookup returns null is skipped.
        for (DragonType type : DragonType.values()) {
            ManasSkill ult = TrueDragonHelper.ultimateSkill(type);
            // Only dragon ultimates the player actually holds are absorbed, stripped and
            // forgotten, in that order.
            if (ult != null && SkillUtils.hasSkill(entity, ult)) {
                AzathothHelper.markAbsorbed(inst, type, entity);
                AzathothHelper.stripInnerWorldDragon(entity, type);
                storage.forgetSkill(ult);
            }
        }
        // Only an already toggled Spacetime Domination is switched off; an untoggled or absent one
        // is left untouched.
        SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.SPACETIME_DOMINATION.get())
                .ifPresent(i -> {
                    if (i.isToggled()) i.setToggled(false);
                });
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The base learn handling runs before the barrier skill is granted.
        super.onLearnSkill(instance, entity);
        MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
    }

    // ---------------------------------------------------------------- Modes ----
    @Override
    public int getModes(ManasSkillInstance instance) { return 7; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions over 0 to 6: forward from 6 gives 0, reverse from 0 gives 6,
        // and forward from 3 gives 4.
        int max = getModes(instance) - 1;
        if (reverse) return (mode == 0) ? max : mode - 1;
        return (mode == max) ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Fixed-index modes are matched first; the instance-dependent helpers are then asked
        // without a player.
        if (mode == AzathothHelper.modeImaginarySpace()) return "azathoth.imaginary_space";
        if (mode == AzathothHelper.modeSoulGluttony()) return "azathoth.soul_gluttony";
        if (mode == AzathothHelper.modeDarkestVoid()) return "azathoth.darkest_void";
        int nihility = AzathothHelper.modeNihilityGen(instance, null);
        // A negative index from the helper means no nihility slot, so it is never matched.
        if (nihility >= 0 && mode == nihility) return "azathoth.nihility_generation";
        if (mode == AzathothHelper.modeImaginaryBlade(instance, null)) return "azathoth.imaginary_blade";
        if (mode == AzathothHelper.modeTrueDragonRelease(instance, null)) return "azathoth.true_dragon_release";
        if (mode == AzathothHelper.modeTrueDragonNucleation(instance, null)) return "azathoth.true_dragon_nucleation";
        // Index 8 is matched literally rather than through a helper.
        if (mode == 8) return "azathoth.imaginary_space_isolation";
        // Any unmatched index falls back to the base id.
        return super.getModeId(instance, mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling is allowed whenever mastery is 0 or more, which holds right after evolution.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the toggle on applies the null-helper effects for this instance and entity.
        AzathothNullHelper.apply(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removal needs only the entity, not the instance.
        AzathothNullHelper.remove(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Adds nothing beyond the base forget handling.
        super.onForgetSkill(instance, entity);
    }

    // --------------------------------------------------------------- Held Modes ----
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // While a dragon channel tag is set, scrolling acts on the stored channel mode, not the
        // currently selected one.
        mode = resolveScrollMode(instance, mode);
        // Soul Gluttony and Darkest Void can always scroll.
        if (mode == AzathothHelper.modeSoulGluttony()) return true;
        if (mode == AzathothHelper.modeDarkestVoid()) return true;
        Player player = entity instanceof Player p ? p : null;
        if (mode == AzathothHelper.modeTrueDragonRelease(instance, player)) {
            // Dragon release scrolls only when the helper reports at least one scrollable dragon.
            return !AzathothHelper.scrollableDragons(instance).isEmpty();
        }
        if (mode == AzathothHelper.modeTrueDragonNucleation(instance, player)) {
            // Nucleation scrolls only when there is at least one candidate.
            return !AzathothHelper.nucleationCandidates(instance, entity).isEmpty();
        }
        if (mode == 8) return true; // imaginary space isolation
        // Every other mode ignores the scroll wheel.
        return false;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Player player = entity instanceof Player p ? p : null;
        // These three modes request a release when a hold is interrupted, so onRelease still
        // clears their channel tags or finishes Darkest Void.
        return mode == AzathothHelper.modeTrueDragonRelease(instance, player)
                || mode == AzathothHelper.modeTrueDragonNucleation(instance, player)
                || mode == AzathothHelper.modeDarkestVoid();
    }

    private static int resolveScrollMode(ManasSkillInstance instance, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        // The tag override wins over the mode passed in; without it the mode is returned
        // unchanged.
        if (tag.contains("azathoth_dragon_channel_mode")) return tag.getInt("azathoth_dragon_channel_mode");
        return mode;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        // Resolution must happen first so a scroll during a dragon channel reaches the channelled
        // mode.
        mode = resolveScrollMode(instance, mode);
        // Soul Gluttony and Darkest Void use their own range and size handlers and skip the shared
        // dragon scroll counter.
        if (mode == AzathothHelper.modeSoulGluttony()) {
            AzathothHelper.scrollSoulGluttonyRange(instance, entity, delta);
            return;
        }
        if (mode == AzathothHelper.modeDarkestVoid()) {
            AzathothHelper.scrollDarkestVoidSize(instance, entity, delta);
            return;
        }
        // Blocks the counter update when there is nothing to scroll through.
        if (!canScroll(instance, entity, mode)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The delta is truncated to an int before being added, so a delta of 1.0 adds 1, -1.0
        // subtracts 1, and 0.5 adds nothing.
        tag.putInt("azathoth_dragon_scroll", tag.getInt("azathoth_dragon_scroll") + (int) delta);
        // Marks the instance as changed after its tag has been edited.
        instance.markDirty();
        Player player = entity instanceof Player p ? p : null;
        int releaseMode = AzathothHelper.modeTrueDragonRelease(instance, player);
        int nucleationMode = AzathothHelper.modeTrueDragonNucleation(instance, player);
        if (mode == releaseMode) {
            // Release resolves the dragon from the entity, while nucleation resolves it from the
            // candidate list, so each shows its own selection.
            DragonType selected = AzathothHelper.scrolledDragon(instance, entity);
            AzathothHelper.showDragonScrollSelection(entity, selected, false);
        } else if (mode == nucleationMode) {
            DragonType nucleate = AzathothHelper.scrolledDragon(instance, AzathothHelper.nucleationCandidates(instance, entity));
            AzathothHelper.showDragonScrollSelection(entity, nucleate, true);
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // dragon-channel modes: name includes the currently scrolled dragon
        Player player = null;
        if (mode == AzathothHelper.modeTrueDragonRelease(instance, player)) {
            DragonType type = AzathothHelper.scrolledDragon(instance, AzathothHelper.scrollableDragons(instance));
            // When no dragon can be resolved, the generic mode name below is used.
            if (type != null) return Component.translatable(
                    "trnightmare.skill.mode.azathoth.true_dragon_release.dragon", type.displayName());
        }
        if (mode == AzathothHelper.modeTrueDragonNucleation(instance, player)) {
            DragonType type = AzathothHelper.scrolledDragon(instance, AzathothHelper.nucleationCandidates(instance, null));
            if (type != null) return Component.translatable(
                    "trnightmare.skill.mode.azathoth.true_dragon_nucleation.dragon", type.displayName());
        }
        // The translation key is built from the mode id, including the base id for unmatched
        // modes.
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    // ---------------------------------------------------------------- Tick ----
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) { }

    // -------------------------------------------------------------- Press -------
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses act only on the server.
        if (entity.level().isClientSide()) return;
        // Imaginary Space presses are handled only for server players.
        if (mode == AzathothHelper.modeImaginarySpace() && entity instanceof ServerPlayer player) {
            AzathothHelper.handleImaginarySpacePress(player, instance, mode);
            return;
        }
        // Only a sneaking press cycles the Soul Gluttony block mode; a plain press does nothing
        // here and the hold does the work.
        if (mode == AzathothHelper.modeSoulGluttony() && entity.isShiftKeyDown() && entity instanceof Player sneaker) {
            AzathothHelper.cycleSoulGluttonyBlockMode(instance, sneaker);
            return;
        }
        if (mode == AzathothHelper.modeDarkestVoid()) {
            // A Darkest Void press arms the effect; onHeld arms it too if this did not.
            AzathothHelper.onDarkestVoidPressed(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        Player player = entity instanceof Player p ? p : null;
        if (mode == AzathothHelper.modeSoulGluttony()) {
            // The cooldown check comes before the client check so both sides stop the hold while
            // cooling down.
            if (instance.onCoolDown(mode)) return false;
            // The client keeps the hold alive and leaves the effect to the server.
            if (entity.level().isClientSide()) return true;
            return AzathothHelper.tickSoulGluttony(instance, entity, heldTicks, mode);
        }
        if (entity.level().isClientSide()) return true;
        if (mode == AzathothHelper.modeDarkestVoid()) {
            // Holding can start without a prior press, so arming is repeated when the flag is not
            // set.
            if (!instance.getOrCreateTag().getBoolean("azathoth_darkness_armed")) {
                AzathothHelper.onDarkestVoidPressed(instance, entity); // arm if the press did not
            }
            return AzathothHelper.tickDarkestVoid(instance, entity, heldTicks);
        }
        // The nihility index is looked up with the player, unlike getModeId.
        int nihility = AzathothHelper.modeNihilityGen(instance, player);
        if (nihility >= 0 && mode == nihility) {
            return AzathothHelper.tickNihilityGeneration(instance, entity, heldTicks);
        }
        int release = AzathothHelper.modeTrueDragonRelease(instance, player);
        if (mode == release) {
            DragonType type = AzathothHelper.scrolledDragon(instance, entity);
            // Returning false ends the hold when no dragon is selected.
            if (type == null) return false;
            // The selection display refreshes every 10 ticks, at heldTicks 0, 10, 20 and so on.
            if (heldTicks % 10 == 0) AzathothHelper.showDragonScrollSelection(entity, type, false);
            return true;
        }
        int nucleation = AzathothHelper.modeTrueDragonNucleation(instance, player);
        if (mode == nucleation) {
            // Nucleation uses its own scrolled lookup, which is the same one used on release.
            DragonType nucleate = AzathothHelper.scrolledNucleationDragon(instance, entity);
            if (nucleate == null) return false;
            if (heldTicks % 10 == 0) AzathothHelper.showDragonScrollSelection(entity, nucleate, true);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The summon channel is reset on every release, whatever the mode.
        SkillHeldChannelHelper.reset(instance, "true_dragon_summon_channel");
        if (mode == AzathothHelper.modeSoulGluttony()) {
            // Releasing Soul Gluttony only resets its mist state.
            AzathothHelper.resetSoulGluttonyMist(instance);
            return;
        }
        if (mode == AzathothHelper.modeDarkestVoid()) {
            // Darkest Void finishing gets the held duration.
            AzathothHelper.finishDarkestVoidRelease(instance, entity, heldTicks);
            return;
        }
        Player player = entity instanceof Player p ? p : null;
        int release = AzathothHelper.modeTrueDragonRelease(instance, player);
        int nucleation = AzathothHelper.modeTrueDragonNucleation(instance, player);
        if (mode == release && entity instanceof ServerPlayer sp) {
            // Clearing the override returns later scrolls to the selected mode.
            instance.getOrCreateTag().remove("azathoth_dragon_channel_mode");
            instance.getOrCreateTag().remove("azathoth_pending_dragon");
            // A release at 39 ticks clears the channel but summons nothing; at 40 or more the
            // scrolled dragon is summoned.
            if (heldTicks >= 40) { // a full 40-tick channel summons
                DragonType type = AzathothHelper.scrolledDragon(instance, entity);
                // A null dragon skips the summon without error.
                if (type != null) TrueDragonHelper.tryInstantHumanSummon(sp, instance, type);
            }
            instance.markDirty();
        } else if (mode == nucleation && entity instanceof ServerPlayer nucleationPlayer) {
            instance.getOrCreateTag().remove("azathoth_dragon_channel_mode");
            instance.getOrCreateTag().remove("azathoth_pending_dragon");
            // The same 40-tick threshold applies to nucleation.
            if (heldTicks >= 40) {
                DragonType type = AzathothHelper.scrolledNucleationDragon(instance, entity);
                if (type != null) AzathothHelper.grantNucleationCore(nucleationPlayer, instance, type);
            }
            // The tag removals above are marked as changed whether or not the core was granted.
            instance.markDirty();
        }
        int nihility = AzathothHelper.modeNihilityGen(instance, player);
        // The cooldown is applied only after a hold of at least one tick, using the configured
        // release cooldown for that mode.
        if (nihility >= 0 && mode == nihility && heldTicks > 0) {
            instance.setCoolDown(cfg().nihilityGenReleaseCooldown, mode);
        }
    }

    // --------------------------------------------------------- Damage Hooks -------
    /**
     * Resolves an Imaginary Blade hit against the target.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // The result comes entirely from the helper, and the damage amount is not modified here.
        return AzathothHelper.imaginaryBladeHit(instance, owner, target, source);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // Always returns true and leaves the damage amount unchanged.
        return true;
    }

    // ---------------------------------------------------------- Spatial Storage ----
    @NotNull
    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // The container is built from the instance and the registry lookup on each request.
        return AzathothHelper.buildStorage(instance, provider);
    }

    // ----------------------------------------------------------- Acquirement ----
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the Azathoth section of the ultimate-skill config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azathoth;
    }
}
