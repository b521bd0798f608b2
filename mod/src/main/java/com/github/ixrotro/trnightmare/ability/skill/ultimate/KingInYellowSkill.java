package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The <b>King in Yellow</b> ultimate skill. Its action button has four modes (Carcosa,
 * Yellow Sign, Possession, Phantom of Truth), plus a fifth, Twin Suns, once the skill's
 * mastery reaches its maximum.
 */
public class KingInYellowSkill extends UltimateSkill {

    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "king_in_yellow");

    /**
     * These values are the mode indices. They must stay 0 to 4 in this order, because getModes
     * counts them and the mode names are looked up by index.
     */
    public static final int MODE_CARCOSA = 0;
    public static final int MODE_MIND_CONTROL = 1;   // Yellow Sign; with Shift it assigns an avatar
    public static final int MODE_POSSESSION = 2;
    public static final int MODE_PHANTOM_OF_TRUTH = 3;
    public static final int MODE_TWIN_SUNS = 4;

    /** {@link ManasSkillInstance} tag: the "All of Creation" line has already been spoken
     *  for this instance. */
    private static final String TAG_ALL_OF_CREATION = "king_in_yellow_all_of_creation";

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/king_in_yellow.png");

    public KingInYellowSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    private static NightmareUltSkillConfig.KingInYellow cfg() { return KingInYellowHelper.cfg(); }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getMaxMastery() {
        // The maximum mastery comes from the shared generic ultimate setting, not from this
        // skill's own config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryGenericUlt;
    }

    // ── acquisition ───────────────────────────────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return true;
    }

    /**
     * With automatic evolution and nightmare ultimates enabled, tries to evolve the player's
     * unique skill into King in Yellow via {@link UltimateEvolutionHelper#tryEvolveFromUnique}.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution needs both gamerules and the config switch to be on. Any one of them
        // being off stops it.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A player who already holds this skill is never evolved into it again.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, this,
                EvolutionConditions.KING_IN_YELLOW_ACQUIRE_CONDITIONS,
                Component.translatable("trnightmare.evolution.king_in_yellow")
                        .withStyle(ChatFormatting.GOLD));
    }

    /** Learns the given skill unless the entity already has it. */
    private static void grantIfMissing(LivingEntity entity, ManasSkill skill) {
        if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(entity, skill);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary or negative-mastery instances don't grant the companion skills.
        if (instance.isTemporarySkill() || instance.getMastery() < 0) return;

        // Skills the entity already has are left as they are and not learned again.
        grantIfMissing(entity, ExtraSkills.UNIVERSAL_PERCEPTION.get());
        grantIfMissing(entity, com.github.ixrotro.trnightmare.registry.ExtraSkills.SPACETIME_MANIPULATION.get());
        MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // be careful not to strand the reaction-speed bonus (toggled) or an open Carcosa session
        ThoughtAccelerationSkill.onToggle(instance, entity, SKILL_ID, false);
        // Only a server player can have a Carcosa session, so other entities skip this step.
        if (entity instanceof ServerPlayer sp) CarcosaSessionHelper.end(sp.getUUID(), sp.getServer());
    }

    // ── toggle ──────────────────────────────────────────────────────────────────────────

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // SKILL_ID is the key for this skill's reaction-speed bonus. Toggle-off and forget pass
        // the same id to remove it.
        ThoughtAccelerationSkill.onToggle(instance, entity, SKILL_ID, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, SKILL_ID, false);
    }

    // ── tick ────────────────────────────────────────────────────────────────────────────

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All grants and the one-time message run on the server only.
        if (entity.level().isClientSide()) return;
        awakenAllOfCreation(instance, entity);
        // The follow-on grants only come once the skill is mastered.
        if (!instance.isMastered(entity)) return;
        // Law Domination, plus Spacetime Domination once Spacetime Manipulation is mastered.
        SoulSkillGrants.learnFree(entity,
                com.github.ixrotro.trnightmare.registry.ExtraSkills.LAW_DOMINATION.get());
        // Spacetime Domination needs Spacetime Manipulation to be present and mastered. If it is
        // missing or not yet mastered, nothing is granted this tick.
        SkillAPI.getSkillsFrom(entity)
                .getSkill(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID)
                .filter(s -> s.isMastered(entity))
                .ifPresent(s -> grantIfMissing(entity,
                        com.github.ixrotro.trnightmare.registry.ExtraSkills.SPACETIME_DOMINATION.get()));
    }

    /**
     * The "All of Creation" line: each non-temporary instance held by a player speaks it exactly
     * once, stamped on the instance's own tag ({@link #TAG_ALL_OF_CREATION}) and marked dirty, and
     * voiced by {@link SolomonSkill#allOfCreation}.
     */
    private static void awakenAllOfCreation(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        if (instance.isTemporarySkill()) return;
        if (instance.getOrCreateTag().getBoolean(TAG_ALL_OF_CREATION)) return;

        // The flag is written before the line is spoken, so later ticks return early at the check
        // above and the line is never repeated for this instance.
        instance.getOrCreateTag().putBoolean(TAG_ALL_OF_CREATION, true);
        // Marks the instance as changed so the new flag is kept with it.
        instance.markDirty();
        SolomonSkill.allOfCreation(player, null);
        player.sendSystemMessage(Component.translatable("trnightmare.skill.king_in_yellow.all_of_creation")
                .withStyle(ChatFormatting.GOLD));
    }

    // ── modes ───────────────────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Twin Suns is mode index 4, so it only enters the cycle once mastery reaches the maximum.
        // Below that, only modes 0 to 3 are offered.
        return instance.getMastery() >= instance.getMaxMastery() ? 5 : 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions. With 4 modes, going back from 0 gives 3 and going
        // forward from 3 gives 0. With 5 modes, going forward from 3 gives 4.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The translation key ends in the raw mode index, for example ".mode.3" for Phantom of
        // Truth.
        return Component.translatable("trnightmare.skill.king_in_yellow.mode." + mode);
    }

    /** Declared cost so the skill HUD shows it; Carcosa's own drain is in {@link CarcosaSessionHelper}. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes without a listed cost report 0. Carcosa reports 0 here even though it drains while
        // running.
        return switch (mode) {
            case MODE_CARCOSA -> 0;
            case MODE_MIND_CONTROL, MODE_POSSESSION -> 0;
            case MODE_PHANTOM_OF_TRUTH -> cfg().phantomMagiculeCost;
            case MODE_TWIN_SUNS -> cfg().twinSunsMagiculeCost;
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses from clients or non-player entities do nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case MODE_CARCOSA -> CarcosaSessionHelper.toggle(player, instance, mode);
            case MODE_MIND_CONTROL -> {
                // A bare press casts the Yellow Sign; Sneak+press assigns the avatar instead.
                boolean done = player.isShiftKeyDown()
                        ? KingInYellowHelper.assignAvatar(player, instance)
                        : KingInYellowHelper.yellowSign(player, instance);
                // Mastery and cooldown apply only when the Sign or avatar assignment succeeds, so
                // a failed attempt can be retried at once.
                if (done) {
                    instance.addMasteryPoint(player);
                    instance.setCoolDown(cfg().yellowSignCooldown, mode);
                }
            }
            // No cooldown is set here, so a successful possession can be pressed again straight
            // away.
            case MODE_POSSESSION -> {
                // mastery on success
                if (KingInYellowHelper.possess(this, instance, player)) instance.addMasteryPoint(player);
            }
            case MODE_PHANTOM_OF_TRUTH -> {
                if (KingInYellowHelper.phantomOfTruth(instance, player, mode)) {
                    instance.addMasteryPoint(player);
                    instance.setCoolDown(cfg().phantomCooldown, mode);
                }
            }
            case MODE_TWIN_SUNS -> {
                // locked until the skill is mastered
                if (instance.isMastered(player) && KingInYellowHelper.twinSuns(instance, player, mode)) {
                    instance.setCoolDown(cfg().twinSunsCooldown, mode);
                }
            }
            default -> {}
        }
    }

}
