/*
 * Wires six modes: Invasion, Herritt and Lost Memory reuse InvasionActions with the tier from
 * HerrittLordPowers, Doll Army and Grand Illusion go to HerrittDolls and HerrittIllusions, and
 * Nightmare Teller runs only through hold and release in HerrittNightmare. Mode costs come from
 * InvasionConfig and HerrittLordConfig rather than the ult config. On the server, each tick for a
 * player holder runs the Invasion passives and then the doll and illusion upkeep. Forgetting the
 * skill releases dolls, removes illusions and drops the per-UUID state kept by HerrittLordPowers.
 * Effects that HerrittLordPowers matches are refused and trigger its ward.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt.HerrittDolls;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt.HerrittIllusions;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt.HerrittLordPowers;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt.HerrittNightmare;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionActions;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionPassives;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Herritt, Lord of the Mind — ultimate of the unique skill Invasion.
 *
 * Modes:
 *   0  Invasion         — cast the Invasion; scrolling picks its sub-option
 *   1  Nightmare Teller — hold
 *   2  Doll Army
 *   3  Grand Illusion
 *   4  Herritt
 *   5  Lost Memory
 * Effects that {@link HerrittLordPowers#immune} matches are blocked.
 */
public class HerrittLordOfTheMindSkill extends UltimateSkill implements EveryTickSkill {

    public static final int MODE_INVASION = 0;
    public static final int MODE_NIGHTMARE = 1;
    public static final int MODE_DOLL_ARMY = 2;
    public static final int MODE_GRAND_ILLUSION = 3;
    public static final int MODE_HERRITT = 4;
    public static final int MODE_LOST_MEMORY = 5;
    /**
     * MODES must equal the number of mode constants, since getModes returns it and nextMode wraps
     * with it.
     */
    public static final int MODES = 6;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/herritt_lord_of_the_mind.png");

    public HerrittLordOfTheMindSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * The HerrittLordOfTheMind section of the registered NightmareUltSkillConfig is read again on
     * every call.
     */
    public static NightmareUltSkillConfig.HerrittLordOfTheMind cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).HerrittLordOfTheMind;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    /**
     * Invasion is looked up by its registry id each time; it is both the learning prerequisite and
     * the unique skill handed to the evolution helper.
     */
    private static ManasSkill invasion() {
        return SkillAPI.getSkillRegistry().get(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "invasion"));
    }

    /* ------------------------------------------------------------------ */
    /* Evolution                                                           */
    /* ------------------------------------------------------------------ */

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, invasion());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Acquisition is refused when any learned skill instance already refers to this skill.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, invasion())) return false;
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && cfg().enableUltimateEvolution) {
            if (EvolutionConditions.INVASION_TO_HERRITT == null) return false;
            // This skill is the evolution target, and the announcement is passed without extra
            // styling.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, this,
                    EvolutionConditions.INVASION_TO_HERRITT,
                    Component.translatable("trnightmare.evolution.herritt_lord_of_the_mind"),
                    invasion());
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* Modes & costs                                                       */
    /* ------------------------------------------------------------------ */

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // This wraps across MODES: reversing from 0 gives 5, and going forward from 5 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes 0, 4 and 5 reuse Invasion's translation keys, while 1-3 use Herritt keys;
        // out-of-range modes fall back to the superclass id.
        return switch (mode) {
            case MODE_INVASION -> "invasion.invasion";
            case MODE_NIGHTMARE -> "herritt_lord_of_the_mind.nightmare_teller";
            case MODE_DOLL_ARMY -> "herritt_lord_of_the_mind.doll_army";
            case MODE_GRAND_ILLUSION -> "herritt_lord_of_the_mind.grand_illusion";
            case MODE_HERRITT -> "invasion.twin_bow_herritt";
            case MODE_LOST_MEMORY -> "invasion.lost_memory";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The Invasion mode's name comes from InvasionSkill.invasionName with the instance instead
        // of a fixed translation key; every other mode uses its mode id.
        if (mode == MODE_INVASION) return InvasionSkill.invasionName(instance);
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        InvasionConfig t = InvasionConfig.get();
        HerrittLordConfig l = HerrittLordConfig.get();
        // The default branch covers mode 5 and any out-of-range value, pricing them all at the
        // Lost Memory cost.
        return switch (mode) {
            case MODE_INVASION -> t.invasion.cost;
            case MODE_NIGHTMARE -> l.nightmare.cost;
            case MODE_DOLL_ARMY -> l.dollArmy.cost;
            case MODE_GRAND_ILLUSION -> l.grandIllusion.cost;
            case MODE_HERRITT -> t.herritt.cost;
            default -> t.lostMemory.cost;
        };
    }

    /* ------------------------------------------------------------------ */
    /* Invasion (mode 0) — scroll sub-options                              */
    /* ------------------------------------------------------------------ */

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling is claimed only while the Invasion mode is selected, leaving the scroll free
        // for other modes.
        return mode == MODE_INVASION;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int mode) {
        // The sub-option change runs only on the server, through InvasionSkill.scrollSub with the
        // raw scroll delta.
        if (entity.level().isClientSide() || mode != MODE_INVASION) return;
        InvasionSkill.scrollSub(instance, entity, scrollDelta);
    }

    /* ------------------------------------------------------------------ */
    /* Effect immunity                                                     */
    /* ------------------------------------------------------------------ */

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Returning false blocks the effect after ward is called on the entity; an empty
        // Changeable is let through unchanged.
        if (effect.isPresent() && HerrittLordPowers.immune(effect.get().getEffect())) {
            HerrittLordPowers.ward(entity);
            return false;
        }
        return true;
    }

    /* ------------------------------------------------------------------ */
    /* Continuous duties                                                   */
    /* ------------------------------------------------------------------ */

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only players on the server are handled; the Invasion passives run first with the Herritt
        // authority, then dolls and illusions are ticked.
        if (!(entity instanceof Player player) || player.level().isClientSide()) return;
        InvasionPassives.tick(instance, player, HerrittLordPowers.authority());
        HerrittDolls.tick(player);
        HerrittIllusions.tick(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // super runs first on both sides, but doll, illusion and per-UUID cleanup happen only for
        // a player on the server.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        HerrittDolls.releaseAll(player);
        HerrittIllusions.vanishAll(player);
        HerrittLordPowers.forget(player.getUUID());
    }

    /* ------------------------------------------------------------------ */
    /* Modes in action                                                     */
    /* ------------------------------------------------------------------ */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        switch (mode) {
            // HerrittDolls.HOOK is passed into the shared invade action so that Invasion can work
            // with the doll logic.
            case MODE_INVASION -> InvasionActions.invade(instance, player, MODE_INVASION,
                    HerrittLordPowers.tier(), HerrittDolls.HOOK);
            case MODE_DOLL_ARMY -> HerrittDolls.army(instance, player, MODE_DOLL_ARMY,
                    HerrittLordPowers.tier());
            case MODE_GRAND_ILLUSION -> HerrittIllusions.cast(instance, player, MODE_GRAND_ILLUSION);
            case MODE_HERRITT -> InvasionActions.herritt(instance, player, MODE_HERRITT,
                    HerrittLordPowers.tier());
            case MODE_LOST_MEMORY -> InvasionActions.lostMemory(instance, player, MODE_LOST_MEMORY,
                    HerrittLordPowers.tier());
            // Nightmare Teller (mode 1) and any unknown mode do nothing on press; mode 1 is driven
            // by onHeld and onRelease.
            default -> { }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdTicks, int mode) {
        // Holding does nothing for non-players or any mode other than Nightmare Teller; on the
        // client, true is returned so the input is consumed while the server runs the hold.
        if (!(entity instanceof Player player) || mode != MODE_NIGHTMARE) return false;
        if (entity.level().isClientSide()) return true; // consume the tap
        return HerrittNightmare.hold(instance, player, holdTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int holdTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        // Release only ends a Nightmare Teller hold; other modes ignore it.
        if (mode == MODE_NIGHTMARE) HerrittNightmare.release(player);
    }

}
