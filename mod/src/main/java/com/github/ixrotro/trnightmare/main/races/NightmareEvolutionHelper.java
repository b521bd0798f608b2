/*
 * Builds the weighted requirement maps that decide when a race may evolve, pairing an EP threshold
 * with item-consumption, boss-kill, spirit-level or ability conditions. Most builders read their
 * counts from NightmareRacesConfig at call time. Item counts pass through ceilCount, and every EP
 * threshold passes through safeEpRequirement. minOf folds two requirements into one whose progress
 * is the slower of the pair, and nesting it gives a three-way gate; the private triple-item class
 * does the same for three consumed items in one object. The helper keeps no fields, so each call
 * yields fresh requirement objects.
 */
package com.github.ixrotro.trnightmare.main.races;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Shared {@link EvolutionRequirement} assembly for Nightmare-only races.
 */
public final class NightmareEvolutionHelper
{
    /**
     * The class has only static members, and this private constructor stops instances from being
     * made.
     */
    private NightmareEvolutionHelper()
    {
    }

    /**
     * Turns a fractional config count into a whole item count. Non-positive values give 0, which
     * epAndConsumedItem and the triple-item requirement treat as no item needed. Anything above
     * zero is rounded up, so 0.2 becomes 1 and 2.3 becomes 3.
     */
    public static int ceilCount(double configValue)
    {
        if (configValue <= 0.0D)
        {
            return 0;
        }
        // A value beyond the int range saturates at Integer.MAX_VALUE through the double-to-int
        // cast.
        return Math.max(1, (int) Math.ceil(configValue));
    }

    /**
     * Replaces a zero or negative EP threshold with 1 so no EPRequirement gets a non-positive
     * target; a config of -5 or 0 yields 1, while 250.5 passes unchanged.
     */
    public static double safeEpRequirement(double ep)
    {
        return ep <= 0.0D ? 1.0D : ep;
    }

    /**
     * A single EP gate carrying the whole 100% weight; epAndConsumedItem also falls back here when
     * its item count rounds to zero.
     */
    public static Map<EvolutionRequirement, Float> epOnly(double epRequired)
    {
        return Map.of(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 100.0F);
    }

    /**
     * EP carries 70% and boss kills 30%; a boss count of 0 or below is raised to 1, so the boss
     * part is always present.
     */
    public static Map<EvolutionRequirement, Float> epAndBoss(double epRequired, int bosses)
    {
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 70.0F,
                new EvolutionRequirement.BossRequirement(Math.max(1, bosses)), 30.0F);
    }

    /**
     * General two-part builder that most item-plus-EP races go through; the caller picks both
     * weights, and every caller shown passes 50 and 50.
     */
    public static Map<EvolutionRequirement, Float> epAndConsumedItem(double epRequired, float epWeight, Item item, double consumeCount,
                                                                     float itemWeight)
    {
        // If the configured count is zero or negative, the item gate is left out and EP becomes
        // the only requirement at weight 100, ignoring epWeight and itemWeight; a consumeCount of
        // 0 returns epOnly(epRequired).
        int need = ceilCount(consumeCount);
        if (need <= 0)
        {
            return epOnly(epRequired);
        }
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), epWeight,
                new EvolutionRequirement.ItemConsumeRequirement(item, need), itemWeight);
    }

    /** EP + soul essence, scaled from the demon clan base count (50% / 50%). */
    public static Map<EvolutionRequirement, Float> epAndDemonSouls(double epRequired, double soulMultiplier)
    {
        // The multiplier scales the base before rounding, so a base of 20 with a multiplier of 0.5
        // asks for 10 soul essence, and a multiplier of 0 drops the item gate through
        // epAndConsumedItem.
        double base = NightmareRacesConfig.INSTANCE.DemonClanSouls.get();
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.SOUL_ESSENCE.get(),
                base * soulMultiplier, 50.0F);
    }

    public static Map<EvolutionRequirement, Float> epAndHarpyElemental(double epRequired)
    {
        // The config value goes in unrounded and epAndConsumedItem rounds it up, so 2.4 here means
        // 3 elemental essence.
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.HarpyElementalCost.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> epAndGiantElemental(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.GiantClanElemental.get(), 50.0F);
    }

    /** EP + {@link NightmareMobDrops#LIFE_ESSENCE} (50% / 50%). */
    public static Map<EvolutionRequirement, Float> epAndFairyLife(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.LIFE_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.FairyLifeEssence.get(), 50.0F);
    }

    /** EP + {@link NightmareMobDrops#HOLY_ESSENCE}, same style as Fairy Life (50% / 50%). */
    public static Map<EvolutionRequirement, Float> epAndGoddessHoly(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.HOLY_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get(), 50.0F);
    }

    /** EP + daemon essence (50% / 50%). */
    public static Map<EvolutionRequirement, Float> epAndApewolfDaemon(double epRequired, double demonCostMultiplier)
    {
        // As in epAndDemonSouls, the config cost is scaled first and then rounded up, so a cost of
        // 3 with a multiplier of 1.5 needs ceil(4.5) = 5 daemon essence.
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DAEMON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ApewolfDemonCost.get() * demonCostMultiplier, 50.0F);
    }

    /** EP + boss kills at equal weight (50% / 50%). */
    public static Map<EvolutionRequirement, Float> epAndBossEqualWeight(double epRequired, int bosses)
    {
        // Same shape as epAndBoss but split evenly; a boss count at or below zero still becomes 1.
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F,
                new EvolutionRequirement.BossRequirement(Math.max(1, bosses)), 50.0F);
    }

    /** Same requirements as {@link #godVampire(double)}. */
    public static Map<EvolutionRequirement, Float> soulElementalElderMinThenEp(double epRequired)
    {
        // Delegates, so any change to godVampire's gate also changes the requirements built here.
        return godVampire(epRequired);
    }

    public static Map<EvolutionRequirement, Float> soulSlimeElderMinThenEp(double epRequired)
    {
        // Nested minOf makes one requirement whose progress is the lowest of the three item gates;
        // with soul at 0.9, slime core at 0.4 and elder at 0.7 the gate shows 0.4, so all three
        // must be done before this half is done.
        EvolutionRequirement gate = minOf(
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())),
                        new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.SLIME_CORE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSlimeCoreReq.get()))),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                        ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())));
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F);
    }

    /** Spirits (Wind+Light+Darkness level 2) + mastered Possession + elemental essence + elder essence + EP, 20% each. */
    public static Map<EvolutionRequirement, Float> chaosElf(double epRequired)
    {
        // All-or-nothing gate: progress jumps from 0 to 1 only when the wind, light and darkness
        // spirits all reach level 2, so partial spirit levels show no progress.
        EvolutionRequirement spirits = new EvolutionRequirement()
        {
            @Override
            public float getProgress(ManasRaceInstance instance, LivingEntity entity)
            {
                // Spirit levels are read only from players; any other living entity reports 0 for
                // this gate.
                if (entity instanceof Player p)
                {
                    int w = TensuraSkillCompat.getSpiritLevel(p, Element.WIND);
                    int l = TensuraSkillCompat.getSpiritLevel(p, Element.LIGHT);
                    int d = TensuraSkillCompat.getSpiritLevel(p, Element.DARKNESS);
                    return (w >= 2 && l >= 2 && d >= 2) ? 1.0F : 0.0F;
                }
                return 0.0F;
            }

            @Override
            public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity)
            {
                return Component.translatable("trnightmare.evolution_menu.chaos_elf_spirits");
            }
        };
        // A LinkedHashMap keeps these five entries in insertion order when the map is iterated,
        // whereas Map.of gives no fixed order; five equal 20% weights add up to 100.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(spirits, 20.0F);
        map.put(new EvolutionRequirement.AbilityRequirement(IntrinsicSkills.POSSESSION.get(), true), 20.0F);
        // The elemental essence count here is read from ExtendedElementalReq.
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get())), 20.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 20.0F);
        // EP goes in last, after the spirit, ability and item gates, which is the order the map
        // yields.
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 20.0F);
        return map;
    }

    /** EP + soul + elemental essence + elder essence, 25% each (Elemental Soul Oni). */
    public static Map<EvolutionRequirement, Float> elementalSoulOniEpAndItems(double epRequired)
    {
        // Four 25% entries whose counts come from the same Extended config values as
        // extendedEpAndItems, so both methods build matching requirements.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 25.0F);
        return map;
    }

    /** EP + soul, elemental and elder essence @ 25% each. */
    public static Map<EvolutionRequirement, Float> extendedEpAndItems(double epRequired)
    {
        // Each item count is rounded up on its own, so an ExtendedSoulReq of 7.1 asks for 8 soul
        // essence.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 25.0F);
        return map;
    }

    /**
     * Minimum of soul / elemental / elder gathering AND EP (two {@link EvolutionRequirement}s, 50% / 50%).
     */
    public static Map<EvolutionRequirement, Float> godVampire(double epRequired)
    {
        // The three Extended values are read anew on each call, so the counts are fixed when the
        // map is built and a later config change affects only maps built after it. The gate's
        // progress is the lowest of the three item gates.
        EvolutionRequirement essenceGate = minOf(
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())),
                        new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get()))),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                        ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())));

        // Map.of builds an immutable map, so callers cannot add or remove entries from the result.
        return Map.of(
                essenceGate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /** EP + slime cores (50% / 50%). */
    public static Map<EvolutionRequirement, Float> imitationSlime(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.SLIME_CORE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedSlimeCoreReq.get(), 50.0F);
    }

    /** EP + daemon essence (50% / 50%). */
    public static Map<EvolutionRequirement, Float> mirrorDemonoid(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DAEMON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get(), 50.0F);
    }

    /** EP + dragon essence (50% / 50%). */
    public static Map<EvolutionRequirement, Float> slimeDrake(double epRequired)
    {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DRAGON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get(), 50.0F);
    }

    /**
     * 50% EP + 50% one bulk chain: minimum(soul×2, Zane’s blood×2, elder×2) as a single requirement.
     */
    public static Map<EvolutionRequirement, Float> lordOfDarkness(double epRequired)
    {
        // Each config value is doubled before rounding up, not after: a soul requirement of 2.3
        // becomes ceil(4.6) = 5 items, where doubling the rounded count would give 6.
        EvolutionRequirement triple = minOf(
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get() * 2.0D)),
                        new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ZANE_BLOOD.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedBloodReq.get() * 2.0D))),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                        ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get() * 2.0D)));
        return Map.of(
                triple, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F);
    }

    /**
     * Minimum(soul, dragon, elder) + EP (50% / 50%).
     */
    public static Map<EvolutionRequirement, Float> soulDragonElderMinThenEp(double epRequired)
    {
        // The same three-way minimum as godVampire, with dragon essence counted by
        // ExtendedDragonReq in place of elemental essence.
        EvolutionRequirement gate = minOf(
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())),
                        new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get()))),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                        ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())));
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /**
     * Soul, daemon and elder essence with the same counts that diableChevaliers uses, but combined
     * through nested minOf instead of the triple-item class.
     */
    public static Map<EvolutionRequirement, Float> soulDaemonElderMinThenEp(double epRequired)
    {
        EvolutionRequirement gate = minOf(
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())),
                        new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get()))),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                        ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())));
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /**
     * Four equal gates @ 25%: EP + soul + daemon item + elder item (Grim Reaper).
     */
    public static Map<EvolutionRequirement, Float> grimReaper(double epRequired)
    {
        // Four separate 25% entries rather than one minimum, so each item carries its own share of
        // the weight.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(),
                ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 25.0F);
        return map;
    }

    /** Mastered ability (34%) + minimum(soul essence, EP) (66%) (Ten Commandment). */
    public static Map<EvolutionRequirement, Float> tenCommandment(ManasSkill comboStar)
    {
        // The soul count is four times DemonClanSouls, rounded up (a base of 12.5 needs 50), and
        // EP comes from EPToTenCommandment rather than an argument. Souls and EP share one minOf
        // gate worth 66%, beside the ability at 34%.
        return Map.of(
                new EvolutionRequirement.AbilityRequirement(comboStar, true), 34.0F,
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(),
                                ceilCount(NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * 4.0D)),
                        new EvolutionRequirement.EPRequirement(safeEpRequirement(
                                NightmareRacesConfig.INSTANCE.EPToTenCommandment.get()))), 66.0F
        );
    }

    /**
     * The ability has its own weight, while items and EP merge through minOf, so the second gate
     * moves only as fast as the lagging one; if souls report 0.8 and EP 0.5, that gate shows 0.5.
     */
    public static Map<EvolutionRequirement, Float> abilityMinSoulsAndEp(ManasSkill skill, boolean mastered, Item soulItem,
                                                                         double soulCount, double epRequired,
                                                                         float abilityWeight, float minGateWeight)
    {
        EvolutionRequirement minGate = minOf(
                new EvolutionRequirement.ItemConsumeRequirement(soulItem, ceilCount(soulCount)),
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)));

        return Map.of(
                new EvolutionRequirement.AbilityRequirement(skill, mastered), abilityWeight,
                minGate, minGateWeight);
    }

    /**
     * Overload that always uses soul essence, scaling DemonClanSouls by soulMultiplier before
     * rounding: a base of 10 with a multiplier of 1.5 gives 15.
     */
    public static Map<EvolutionRequirement, Float> abilityMinSoulsAndEp(ManasSkill skill, boolean mastered,
                                                                         double soulMultiplier, double epRequired,
                                                                         float abilityWeight, float minGateWeight)
    {
        double souls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * soulMultiplier;
        return abilityMinSoulsAndEp(skill, mastered, NightmareMobDrops.SOUL_ESSENCE.get(), souls, epRequired,
                abilityWeight, minGateWeight);
    }

    public static EvolutionRequirement minOf(EvolutionRequirement first, EvolutionRequirement second)
    {
        return new EvolutionRequirement()
        {
            @Override
            public float getProgress(ManasRaceInstance instance, LivingEntity entity)
            {
                // Both sides are evaluated on every call and the smaller wins, so a finished first
                // gate at 1.0 and a second at 0.3 report 0.3.
                return Math.min(first.getProgress(instance, entity), second.getProgress(instance, entity));
            }

            @Override
            public net.minecraft.network.chat.Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity)
            {
                // The label joins the two child labels with " · "; nested minOf calls nest the
                // joins, so three gates read as A · B · C.
                return net.minecraft.network.chat.Component.literal("")
                        .append(first.getRequirementComponent(instance, entity))
                        .append(net.minecraft.network.chat.Component.literal(" · "))
                        .append(second.getRequirementComponent(instance, entity));
            }
        };
    }

    // ── Diable Chevaliers ────────────────────────────────────────────────────

    /** 50 % EP + 50 % (soul AND demon AND elder, each at its configured count). */
    public static Map<EvolutionRequirement, Float> diableChevaliers(double epRequired)
    {
        // The counts are rounded once here and stored in the requirement, so they stay fixed for
        // the life of the returned map.
        int nSoul   = NightmareEvolutionHelper.ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        int nDemon  = NightmareEvolutionHelper.ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get());
        int nElder  = NightmareEvolutionHelper.ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());

        EvolutionRequirement triple = new TripleItemMinConsumeRequirement(
                NightmareMobDrops.SOUL_ESSENCE.get(), nSoul,
                TensuraMobDropItems.DAEMON_ESSENCE.get(), nDemon,
                NightmareMobDrops.ELDER_ESSENCE.get(), nElder);

        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F,
                triple, 50.0F);
    }

    /**
     * Minimum-progress requirement for three different item consume requirements.
     * Progress is read from the player's item-used stats.
     */
    private static final class TripleItemMinConsumeRequirement extends EvolutionRequirement
    {
        /**
         * Items and their needed counts, fixed at construction; diableChevaliers passes soul,
         * daemon and elder essence, but the class works with any three items.
         */
        private final Item soulItem;
        private final int  soulNeed;
        private final Item demonItem;
        private final int  demonNeed;
        private final Item elderItem;
        private final int  elderNeed;

        TripleItemMinConsumeRequirement(Item soulItem, int soulNeed,
                                        Item demonItem, int demonNeed,
                                        Item elderItem, int elderNeed)
        {
            this.soulItem  = soulItem;  this.soulNeed  = soulNeed;
            this.demonItem = demonItem; this.demonNeed = demonNeed;
            this.elderItem = elderItem; this.elderNeed = elderNeed;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity)
        {
            // Item statistics are read only from players; other entities report 0.
            if (entity instanceof Player player)
            {
                return Math.min(itemConsumeProgress(player, soulItem, soulNeed),
                        Math.min(itemConsumeProgress(player, demonItem, demonNeed),
                                 itemConsumeProgress(player, elderItem, elderNeed)));
            }
            return 0.0F;
        }

        /**
         * Progress for one item is its ITEM_USED statistic divided by the need, so 5 uses against
         * a need of 20 gives 0.25. The statistic is the player's running total of uses for that
         * item.
         */
        private static float itemConsumeProgress(Player player, Item item, int need)
        {
            // A need of 0, which ceilCount gives for a non-positive config value, counts that item
            // as met, so it cannot hold the minimum down.
            if (need <= 0)
                return 1.0F;
            int used;
            // Stats are reached through the server or client player type; any other Player
            // subclass reports 0.
            if (player instanceof ServerPlayer sp)
                used = sp.getStats().getValue(Stats.ITEM_USED.get(item));
            else if (player instanceof LocalPlayer lp)
                used = lp.getStats().getValue(Stats.ITEM_USED.get(item));
            else
                return 0.0F;
            return (float) used / need;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity)
        {
            // Builds "hint (Item ×n, Item ×n, Item ×n)" from the translated hint key and each
            // item's default display name, in the soul, daemon, elder order passed to the
            // constructor.
            return Component.literal("")
                    .append(Component.translatable("trnightmare.evolution_menu.diable_triple_hint"))
                    .append(Component.literal(" ("))
                    .append(soulItem.getDefaultInstance().getHoverName())
                    .append(Component.literal(" ×" + soulNeed + ", "))
                    .append(demonItem.getDefaultInstance().getHoverName())
                    .append(Component.literal(" ×" + demonNeed + ", "))
                    .append(elderItem.getDefaultInstance().getHoverName())
                    .append(Component.literal(" ×" + elderNeed + ")"));
        }
    }
}
