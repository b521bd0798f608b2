/*
 * Holds a catalogue of skill ids and spell gambits for sentient bosses. The grant methods pass a
 * blessing name and one of the id lists to the boss's grantTrueDragonMagic. The gambit methods
 * build immutable lists of SentientBossSpellCaster.Spell entries, each setting a skill id, a mode,
 * range bounds, a cooldown, a weight and optionally a health condition. with() joins such lists.
 * killingArts reads the style skill that grantKillingArts creates and fills, so it returns gambits
 * only once the boss holds that style.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.ability.battlewill.KillingArtsStyleSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.KillingArts;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Mob;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class TrueDragonBossSpells {
    /**
     * Each id list is built with List.of, so it is unmodifiable, can be shared across bosses and
     * would throw on a null entry.
     */
    public static final List<String> STAR_SKILLS = List.of("trnightmare:stardust_production",
            "trnightmare:drago_nova", "trnightmare:drago_buster", "trnightmare:invisible_barrier");
    public static final List<String> SCORCH_SKILLS = List.of("trnightmare:bloody_lava",
            "trnightmare:burning_breath", "trnightmare:burning_embrace", "trnightmare:cardinal_cage");
    public static final List<String> STORM_SKILLS = List.of("trnightmare:dark_lightning",
            "trnightmare:destruction_storm", "trnightmare:ruin_tempest");
    public static final List<String> HEADWIND_SKILLS = List.of("trnightmare:crimson_lightning",
            "trnightmare:devastating_storm", "trnightmare:life_exorcising_wind");
    public static final List<String> FROST_SKILLS = List.of("trnightmare:true_dragon_blizzard",
            "trnightmare:true_dragon_freezing_breath");
    /**
     * Each of these nine ids has exactly one gambit in earthstar().
     */
    public static final List<String> EARTHSTAR_SKILLS = List.of("trnightmare:gravity_break",
            "trnightmare:meteor_drop", "trnightmare:tectonic_quake", "trnightmare:gravity_press",
            "trnightmare:repulse", "trnightmare:graviton_bullet", "trnightmare:orbital_debris",
            "trnightmare:heaven_drop", "trnightmare:crushing_domain");

    private TrueDragonBossSpells() {}

    /**
     * Grants all nine earthstar ids at once under the name "earthstar_blessing".
     */
    public static void grantEarthstar(AbstractTrNightmareSentientBossEntity boss) {
        boss.grantTrueDragonMagic("earthstar_blessing", EARTHSTAR_SKILLS);
    }

    public static List<SentientBossSpellCaster.Spell> earthstar() {
        // The builder's second argument is the skill mode. tectonic_quake is the only entry here
        // gated by a health condition.
        return List.of(
                SentientBossSpellCaster.Spell.chant("trnightmare:gravity_press", 0).range(0.0, 24.0).cooldown(140).weight(12),
                SentientBossSpellCaster.Spell.chant("trnightmare:graviton_bullet", 0).range(4.0, 28.0).cooldown(100).weight(12),
                SentientBossSpellCaster.Spell.chant("trnightmare:repulse", 0).range(0.0, 8.0).noSight().cooldown(220).weight(9),
                SentientBossSpellCaster.Spell.chant("trnightmare:orbital_debris", 0).range(0.0, 24.0).noSight().cooldown(320).weight(8),
                SentientBossSpellCaster.Spell.chant("trnightmare:heaven_drop", 0).range(6.0, 32.0).cooldown(280).weight(9),
                SentientBossSpellCaster.Spell.chant("trnightmare:crushing_domain", 0).range(0.0, 14.0).noSight().cooldown(520).weight(6),
                SentientBossSpellCaster.Spell.hold("trnightmare:gravity_break", 0, 80).range(0.0, 28.0).noSight().cooldown(480).weight(7),
                SentientBossSpellCaster.Spell.chant("trnightmare:meteor_drop", 0).range(8.0, 48.0).cooldown(600).weight(7),
                // Only below half health
                SentientBossSpellCaster.Spell.chant("trnightmare:tectonic_quake", 0).range(0.0, 30.0).noSight()
                        .cooldown(720).weight(5).when(below(0.5F)));
    }

    /** Only available below the given health fraction. */
    public static Predicate<Mob> below(float fraction) {
        // Uses a strict comparison against the current health on each call. With a max of 400 and
        // a fraction of 0.5, the spell unlocks below 200 and stays locked at exactly 200.
        return mob -> mob.getHealth() < mob.getMaxHealth() * fraction;
    }

    // — blessing grants —

    public static void grantStar(AbstractTrNightmareSentientBossEntity boss) {
        // Each grant below differs only in the blessing name and the list passed in.
        boss.grantTrueDragonMagic("star_blessing", STAR_SKILLS);
    }

    public static void grantScorch(AbstractTrNightmareSentientBossEntity boss) {
        boss.grantTrueDragonMagic("scorch_blessing", SCORCH_SKILLS);
    }

    public static void grantStorm(AbstractTrNightmareSentientBossEntity boss) {
        boss.grantTrueDragonMagic("storm_blessing", STORM_SKILLS);
    }

    public static void grantHeadwind(AbstractTrNightmareSentientBossEntity boss) {
        boss.grantTrueDragonMagic("headwind_blessing", HEADWIND_SKILLS);
    }

    public static void grantFrost(AbstractTrNightmareSentientBossEntity boss) {
        boss.grantTrueDragonMagic("frost_blessing", FROST_SKILLS);
    }

    // — spell gambits drawn from the granted blessings —

    public static List<SentientBossSpellCaster.Spell> star() {
        // In hold entries, the third argument is an extra number given to the builder, here 40 or
        // 60. invisible_barrier uses below(0.6F), so a boss with 500 max health can pick it only
        // under 300 health.
        return List.of(SentientBossSpellCaster.Spell.hold("trnightmare:drago_nova", 0, 40).range(4.0, 48.0).cooldown(360).weight(8),
                SentientBossSpellCaster.Spell.hold("trnightmare:drago_buster", 0, 40).range(6.0, 48.0).cooldown(260).weight(10),
                // Only below 60% health
                SentientBossSpellCaster.Spell.hold("trnightmare:invisible_barrier", 0, 60).range(0.0, 64.0).noSight()
                        .cooldown(500).weight(14).when(below(0.6F)));
    }

    public static List<SentientBossSpellCaster.Spell> scorch() {
        // burning_embrace has no entry of its own. It is attached through then() to bloody_lava
        // with mode 0 and 40, and cardinal_cage uses press rather than hold.
        return List.of(SentientBossSpellCaster.Spell.hold("trnightmare:burning_breath", 0, 60).range(0.0, 36.0).cooldown(240).weight(12),
                SentientBossSpellCaster.Spell.hold("trnightmare:bloody_lava", 0, 120).range(0.0, 12.0).noSight()
                        .cooldown(500).weight(8).then("trnightmare:burning_embrace", 0, 40),
                SentientBossSpellCaster.Spell.press("trnightmare:cardinal_cage", 0).range(4.0, 38.0).cooldown(900).weight(6));
    }

    public static List<SentientBossSpellCaster.Spell> storm() {
        // dark_lightning appears twice as separate gambits. Mode 0 covers 0 to 30 and mode 1
        // covers 8 to 46, each with its own cooldown and weight.
        return List.of(SentientBossSpellCaster.Spell.press("trnightmare:dark_lightning", 0).range(0.0, 30.0).cooldown(100).weight(12),
                SentientBossSpellCaster.Spell.press("trnightmare:dark_lightning", 1).range(8.0, 46.0).cooldown(160).weight(10),
                SentientBossSpellCaster.Spell.hold("trnightmare:destruction_storm", 0, 100).range(0.0, 20.0).noSight().cooldown(600).weight(6),
                // Only below half health
                SentientBossSpellCaster.Spell.hold("trnightmare:ruin_tempest", 0, 100).range(0.0, 30.0).noSight()
                        .cooldown(1200).weight(4).when(below(0.5F)));
    }

    public static List<SentientBossSpellCaster.Spell> headwind() {
        // Same layout as storm(), with crimson_lightning in the two mode slots and
        // devastating_storm in the hold slot; life_exorcising_wind adds a chant entry.
        return List.of(SentientBossSpellCaster.Spell.press("trnightmare:crimson_lightning", 0).range(0.0, 30.0).cooldown(100).weight(12),
                SentientBossSpellCaster.Spell.press("trnightmare:crimson_lightning", 1).range(8.0, 46.0).cooldown(160).weight(10),
                SentientBossSpellCaster.Spell.chant("trnightmare:life_exorcising_wind", 0).range(0.0, 34.0).cooldown(220).weight(9),
                SentientBossSpellCaster.Spell.hold("trnightmare:devastating_storm", 0, 100).range(0.0, 20.0).noSight().cooldown(600).weight(6));
    }

    /**
     * Velgrynd's fire: ranged balls and lances, fire storms, and the Flare
     * Circle at point-blank.
     */
    public static List<SentientBossSpellCaster.Spell> velgryndFire() {
        // These ids use the tensura namespace and appear in none of the id lists above. fire_storm
        // is listed in modes 0 and 1 with different ranges, and flare_circle uses the
        // three-argument chant.
        return List.of(SentientBossSpellCaster.Spell.chant("tensura:fire_ball", 0).range(0.0, 32.0).cooldown(120).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:fire_lance", 0).range(0.0, 32.0).cooldown(140).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:fire_storm", 0).range(0.0, 20.0).cooldown(200).weight(6),
                SentientBossSpellCaster.Spell.chant("tensura:fire_storm", 1).range(10.0, 32.0).cooldown(200).weight(5),
                SentientBossSpellCaster.Spell.chant("tensura:flare_circle", 0, 60).range(0.0, 16.0).noSight()
                        .cooldown(400).weight(5));
    }

    /**
     * Velzard's ice: rain and lances at range, an ice wall up close, and the
     * blizzard at point-blank.
     */
    public static List<SentientBossSpellCaster.Spell> velzardIce() {
        // ice_blizzard is the only entry here marked noSight and the only one using the
        // three-argument chant.
        return List.of(SentientBossSpellCaster.Spell.chant("tensura:icicle_rain", 0).range(0.0, 32.0).cooldown(140).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:ice_wall", 0).range(0.0, 10.0).cooldown(300).weight(4),
                SentientBossSpellCaster.Spell.chant("tensura:icicle_lance", 0).range(0.0, 32.0).cooldown(120).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:ice_blizzard", 0, 60).range(0.0, 16.0).noSight()
                        .cooldown(400).weight(5));
    }

    /**
     * Veldora's black lightning: three modes at rising range, the middle one
     * cast as a charging hold.
     */
    public static List<SentientBossSpellCaster.Spell> veldoraLightning() {
        // Modes 2, 3 and 4 of one skill, with ranges overlapping between 8 and 12 and between 16
        // and 24, so two entries can both qualify at those ranges.
        return List.of(SentientBossSpellCaster.Spell.press("tensura:black_lightning", 2).range(0.0, 12.0).cooldown(100).weight(8),
                SentientBossSpellCaster.Spell.hold("tensura:black_lightning", 3, 25).range(8.0, 24.0).cooldown(120).weight(8),
                SentientBossSpellCaster.Spell.press("tensura:black_lightning", 4).range(16.0, 48.0).cooldown(300).weight(6));
    }

    /**
     * Grants the Killing Arts style mastered, learns every art that is not yet
     * unlocked and raises each art to its maximum mastery.
     */
    public static void grantKillingArts(AbstractTrNightmareSentientBossEntity boss) {
        // The style must be granted first; otherwise the lookup below finds nothing and ifPresent
        // skips every step.
        boss.grantMasteredSkills(List.of("trnightmare:killing_arts_style"));
        SkillAPI.getSkillsFrom(boss).getSkill((ManasSkill) BattlewillArts.KILLING_ARTS_STYLE.get()).ifPresent(style -> {
            // If the registered style is not a KillingArtsStyleSkill, the method returns with no
            // art learned and no markDirty call.
            if (!(style.getSkill() instanceof KillingArtsStyleSkill holder)) return;
            for (KillingArts.Art art : KillingArts.ARTS) {
                // Only arts still locked are learned, with 100.0 as the last argument. Arts
                // already unlocked keep their instance and are only raised in mastery.
                if (!KillingArts.isUnlocked(style, art))
                    holder.learnSubSkill(style, boss, (ManasSkill) art.skill().get(), art.mode(), 100.0);
                // The sub-instance is looked up by the art's skill. The null check skips any art
                // that still has no instance after learning.
                ManasSkillInstance inst = style.getSubInstances().get(art.skill().get());
                if (inst != null) inst.setMastery(inst.getMaxMastery());
            }
            // Called once after the loop, so a single change flag covers every learned or raised
            // art.
            style.markDirty();
        });
    }

    /**
     * Spell gambits for each Killing Arts art slotted in the boss's style,
     * cast through {@code trnightmare:killing_arts_style} with the art's mode.
     * Empty if the style is absent.
     */
    public static List<SentientBossSpellCaster.Spell> killingArts(Mob boss) {
        // Unlike with(), this returns a mutable list, which is empty when the style is absent or
        // no slot holds a recognised art.
        List<SentientBossSpellCaster.Spell> spells = new ArrayList<>();
        SkillAPI.getSkillsFrom(boss).getSkill((ManasSkill) BattlewillArts.KILLING_ARTS_STYLE.get())
                .ifPresent(style -> {
                    if (!(style.getSkill() instanceof KillingArtsStyleSkill holder)) return;
                    // The slot index decides the mode. Modes start at the holder's offset, so with
                    // an offset of 3, slot 0 casts mode 3 and slot 2 casts mode 5.
                    List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(style);
                    for (int i = 0; i < slots.size(); i++) {
                        int mode = holder.getSubModeOffset(style) + i;
                        // Slots are matched by identity against registry objects. Slots holding
                        // any other skill, or nothing, add no gambit.
                        if (slots.get(i).getSkill() == BattlewillArts.BURNING_BULLET.get()) {
                            // Ranged art
                            spells.add(SentientBossSpellCaster.Spell
                                    .press("trnightmare:killing_arts_style", mode)
                                    .range(4.0, 30.0).cooldown(160).weight(8));
                        } else if (slots.get(i).getSkill() == BattlewillArts.DRACONIC_BURST.get()) {
                            // Close-quarters burst — only within nine blocks
                            spells.add(SentientBossSpellCaster.Spell
                                    .press("trnightmare:killing_arts_style", mode)
                                    .range(0.0, 9.0).cooldown(400).weight(9));
                        }
                    }
                });
        // Both cases cast through the style skill, never through the art's own id.
        return spells;
    }

    /** Concatenates two gambit lists into an immutable list. */
    public static List<SentientBossSpellCaster.Spell> with(
            List<SentientBossSpellCaster.Spell> base,
            List<SentientBossSpellCaster.Spell> extra) {
        // Keeps base entries first and appends extra in order, so 3 base and 2 extra give 5
        // entries. List.copyOf makes the result unmodifiable and would throw on a null element.
        List<SentientBossSpellCaster.Spell> all = new ArrayList<>(base);
        all.addAll(extra);
        return List.copyOf(all);
    }

    public static List<SentientBossSpellCaster.Spell> frost() {
        // Covers both FROST_SKILLS ids: freezing_breath as a short-range press and blizzard as a
        // 100-argument hold that needs no sight.
        return List.of(
                SentientBossSpellCaster.Spell.press("trnightmare:true_dragon_freezing_breath", 0).range(0.0, 13.0).cooldown(160).weight(12),
                SentientBossSpellCaster.Spell.hold("trnightmare:true_dragon_blizzard", 0, 100).range(0.0, 24.0).noSight().cooldown(600).weight(7));
    }
}
