/*
 * Builds the weighted evolution-requirement maps that race definitions use, pairing each
 * requirement object with a float weight. Each builder takes counts from NightmareRacesConfig
 * (read on every call) or uses fixed numbers, then normalizes them through ceilCount and
 * safeEpRequirement. Simple builders pair an EP requirement with a boss count or one consumed
 * item. Composite builders use minOf or TripleItemMinConsumeRequirement to fold several items into
 * one entry whose progress is the lowest of its parts. Two-entry results use immutable Map.of, and
 * most builders with more entries use LinkedHashMap so the entries keep their insertion order.
 */
package com.github.ixrotro.trnightmare.race;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public final class NightmareEvolutionHelper {
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private NightmareEvolutionHelper() {}

    /**
     * Turns a fractional config amount into a whole item count. Zero or negative gives 0, which
     * callers treat as "no item needed". Any positive value rounds up, so 2.3 gives 3 and 0.2
     * gives 1. NaN fails the <= 0 test, and the (int) cast of NaN yields 0, which the max raises
     * to 1. Very large values saturate at Integer.MAX_VALUE through the cast.
     */
    public static int ceilCount(double configValue) {
        if (configValue <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil(configValue));
    }

    /**
     * Replaces a zero or negative EP target with 1.0, so a misconfigured value still produces a
     * requirement with a positive target. NaN is not <= 0 and passes through unchanged.
     */
    public static double safeEpRequirement(double ep) {
        return ep <= 0 ? 1.0 : ep;
    }

    /**
     * EP is the sole entry and carries the whole weight of 100.
     */
    public static Map<EvolutionRequirement, Float> epOnly(double epRequired) {
        return Map.of(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 100.0F);
    }

    /**
     * EP is weighted 70 and bosses 30. Any boss count below 1 is raised to 1, so bosses = 0 still
     * asks for one boss.
     */
    public static Map<EvolutionRequirement, Float> epAndBoss(double epRequired, int bosses) {
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 70.0F,
                new EvolutionRequirement.BossRequirement(Math.max(1, bosses)), 30.0F
        );
    }

    /**
     * The caller supplies both weights, so they only total 100 when the caller passes matching
     * values. Every builder in this class passes 50 and 50.
     */
    public static Map<EvolutionRequirement, Float> epAndConsumedItem(double epRequired, float epWeight, Item item, double consumeCount, float itemWeight) {
        var need = ceilCount(consumeCount);
        // A config of 0 or less drops the item entry and falls back to epOnly. In that case
        // epWeight and itemWeight are ignored, and EP alone gets 100.
        if (need <= 0) {
            return epOnly(epRequired);
        }
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), epWeight,
                new EvolutionRequirement.ItemConsumeRequirement(item, need), itemWeight
        );
    }

    /**
     * The soul count is the DemonClanSouls config times the multiplier, rounded up later. For
     * example, a base of 5 with multiplier 1.5 gives 7.5, which becomes 8 soul essences.
     */
    public static Map<EvolutionRequirement, Float> epAndDemonSouls(double epRequired, double soulMultiplier) {
        var base = NightmareRacesConfig.INSTANCE.DemonClanSouls.get();
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.SOUL_ESSENCE.get(), base * soulMultiplier, 50.0F);
    }

    /**
     * This and the following essence builders pass the raw config value through. The rounding and
     * the zero-count fallback to EP-only happen in epAndConsumedItem.
     */
    public static Map<EvolutionRequirement, Float> epAndHarpyElemental(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.HarpyElementalCost.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> epAndGiantElemental(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.ELEMENTAL_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.GiantClanElemental.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> epAndFairyLife(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.LIFE_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.FairyLifeEssence.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> epAndGoddessHoly(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, NightmareMobDrops.HOLY_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get(), 50.0F);
    }

    /**
     * The Apewolf cost config is scaled before rounding. A cost of 3 with a multiplier of 0.5
     * gives 1.5, which becomes 2 daemon essences.
     */
    public static Map<EvolutionRequirement, Float> epAndApewolfDaemon(double epRequired, double demonCostMultiplier) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DAEMON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ApewolfDemonCost.get() * demonCostMultiplier, 50.0F);
    }

    /**
     * Same shape as epAndBoss, but EP and bosses are weighted 50/50 instead of 70/30.
     */
    public static Map<EvolutionRequirement, Float> epAndBossEqualWeight(double epRequired, int bosses) {
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F,
                new EvolutionRequirement.BossRequirement(Math.max(1, bosses)), 50.0F
        );
    }

    /**
     * ソウルライン系汎用: Soul + Elemental + Elder essence の最小値と EP の要件（godVampire と同一）。
     */
    public static Map<EvolutionRequirement, Float> soulElementalElderMinThenEp(double epRequired) {
        return godVampire(epRequired);
    }

    /**
     * Soul + Slime Core + Elder essence の段階要件。
     * EPも条件に含まれる。
     */
    public static Map<EvolutionRequirement, Float> soulSlimeElderMinThenEp(double epRequired) {
        // Each config amount is rounded up separately before the three item requirements are
        // built.
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var needSlime = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSlimeCoreReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // The nested minOf calls make a three-way minimum. Soul 0.8, slime 0.3 and elder 1.0 give
        // a gate progress of 0.3, so the least-complete item holds back the whole 50% share.
        var gate = minOf(
                minOf(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.SLIME_CORE.get(), needSlime)),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder)
        );
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /**
     * カオスエルフ: 風・光・闇の「精霊」Lv.2以上 + 「憑依」(mastered) + エレメンタル/エルダーエッセンス消費 + EP の5要素を各20%で評価。
     */
    public static Map<EvolutionRequirement, Float> chaosElf(double epRequired) {
        // A config of 0 gives a count of 0 here, and that count is handed to
        // ItemConsumeRequirement unchanged.
        var needElement = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // Requirement with no partial credit. Its progress is 1 only when the wind, light and
        // darkness spirit levels read through TensuraSkillCompat are all at least 2, and 0
        // otherwise.
        EvolutionRequirement spirits = new EvolutionRequirement() {
            @Override
            public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
                if (entity instanceof Player p) {
                    int w = TensuraSkillCompat.getSpiritLevel(p, Element.WIND);
                    int l = TensuraSkillCompat.getSpiritLevel(p, Element.LIGHT);
                    int d = TensuraSkillCompat.getSpiritLevel(p, Element.DARKNESS);
                    // Wind 3, light 2 and darkness 1 give 0.0, because one element short fails the
                    // whole check. Non-player entities always score 0.
                    return (w >= 2 && l >= 2 && d >= 2) ? 1.0F : 0.0F;
                }
                return 0.0F;
            }
            @Override
            public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
                return Component.translatable("trnightmare.evolution_menu.chaos_elf_spirits");
            }
        };
        // Insertion order is kept, so the five 20% entries stay in the order they are put here.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(spirits, 20.0F);
        // The true flag asks for the Possession skill in its mastered state, as the doc comment
        // above describes.
        map.put(new EvolutionRequirement.AbilityRequirement(IntrinsicSkills.POSSESSION.get(), true), 20.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), needElement), 20.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder), 20.0F);
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 20.0F);
        return map;
    }

    /**
     * ソウル系統（ソウルライン系汎用が使用する素材）多数が必要になるパターン。
     * Soul + Elemental essence + Elder essence + EPの進化要件。
     */
    public static Map<EvolutionRequirement, Float> elementalSoulOniEpAndItems(double epRequired) {
        // Builds the same four 25% entries, in the same order, as extendedEpAndItems. Each item
        // counts on its own, so partial progress on one item adds to the total without waiting for
        // the others.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 25.0F);
        return map;
    }

    /**
     * Soul + Elemental + Elder essence + EPの進化要件（各25%）。
     */
    public static Map<EvolutionRequirement, Float> extendedEpAndItems(double epRequired) {
        // Unlike the min-gated builders, each essence is a separate weighted entry here, so 10 of
        // 10 souls alone already contributes its full 25%.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get())), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get())), 25.0F);
        return map;
    }




    /**
     * Soul + Elemental + Elder essence の最小値（50%）と EP（50%）の進化要件。
     * @param epRequired 必要EP
     * @return Map of evolution requirements to their weights
     */
    public static Map<EvolutionRequirement, Float> godVampire(double epRequired) {
        // All three counts come from the same Extended* config keys that
        // soulElementalElderMinThenEp relies on through delegation.
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var needElement = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // The three essences share one 50% entry whose progress is their minimum, so having extra
        // of one essence cannot make up for another.
        var essenceGate = minOf(
                minOf(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), needElement)),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder)
        );
        // Map.of leaves iteration order unspecified, so the two 50% entries may come out in either
        // order.
        return Map.of(
                essenceGate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /**
     * This and the next two builders each pair EP with one Extended* item config at 50/50, going
     * through epAndConsumedItem for rounding and the zero-count fallback.
     */
    public static Map<EvolutionRequirement, Float> imitationSlime(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.SLIME_CORE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedSlimeCoreReq.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> mirrorDemonoid(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DAEMON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> slimeDrake(double epRequired) {
        return epAndConsumedItem(epRequired, 50.0F, TensuraMobDropItems.DRAGON_ESSENCE.get(),
                NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get(), 50.0F);
    }

    public static Map<EvolutionRequirement, Float> lordOfDarkness(double epRequired) {
        // Each config amount is doubled before rounding, not after. An ExtendedSoulReq of 2.5
        // gives ceil(5.0) = 5 rather than ceil(2.5) × 2 = 6.
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get() * 2);
        var needBlood = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedBloodReq.get() * 2);
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get() * 2);
        // Zane blood takes the slot that other triple gates give to elemental or demon essence.
        // The gate's progress is the lowest of the three item progresses.
        var triple = minOf(
                minOf(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ZANE_BLOOD.get(), needBlood)),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder)
        );
        return Map.of(
                triple, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /** Soul + Dragon essence + Elder essence と必要EP。min(各素材進捗) 50%、EP 50%。 */
    public static Map<EvolutionRequirement, Float> soulDragonElderMinThenEp(double epRequired) {
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var needDragon = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // Dragon essence fills the middle slot of the three-way minimum, so all three materials
        // must advance together for this 50% share to grow.
        var gate = minOf(
                minOf(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), needDragon)),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder)
        );
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /** Soul + Demon essence + Elder essence と必要EP。min(各素材進捗) 50%、EP 50%。 */
    public static Map<EvolutionRequirement, Float> soulDaemonElderMinThenEp(double epRequired) {
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var needDaemon = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // Uses the same inputs as diableChevaliers, but builds the gate from nested minOf wrappers
        // instead of TripleItemMinConsumeRequirement, so each part's text is joined with " · ".
        var gate = minOf(
                minOf(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), needDaemon)),
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder)
        );
        return Map.of(
                gate, 50.0F,
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F
        );
    }

    /**
     * グリム・リーパーの複合進化条件。 ExtendedSoulReq/ExtendedDemonReq/ExtendedElderReq と必要EP を各25%均等加重で評価。
     */
    public static Map<EvolutionRequirement, Float> grimReaper(double epRequired) {
        // The same three configs as soulDaemonElderMinThenEp, but weighted as independent 25%
        // entries instead of one min gate.
        var needSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var needDaemon = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get());
        var needElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), needSoul), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), needDaemon), 25.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.ELDER_ESSENCE.get(), needElder), 25.0F);
        return map;
    }


    /**
     * The combo skill must be mastered for its 34%. The other 66% is the lower of two progresses:
     * soul essence equal to four times DemonClanSouls (3 gives 12) and the EPToTenCommandment
     * target from config.
     */
    public static Map<EvolutionRequirement, Float> tenCommandment(io.github.manasmods.manascore.skill.api.ManasSkill comboStar) {
        return Map.of(
                new EvolutionRequirement.AbilityRequirement(comboStar, true), 34.0F,
                minOf(
                        new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.SOUL_ESSENCE.get(), ceilCount(NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * 4.0)),
                        new EvolutionRequirement.EPRequirement(safeEpRequirement(NightmareRacesConfig.INSTANCE.EPToTenCommandment.get()))
                ), 66.0F
        );
    }

    /**
     * The soul count is rounded up and the EP target is floored at 1, and the two are combined so
     * the minGate share only grows as fast as the slower of the two.
     */
    public static Map<EvolutionRequirement, Float> abilityMinSoulsAndEp(io.github.manasmods.manascore.skill.api.ManasSkill skill, boolean mastered, net.minecraft.world.item.Item soulItem, double soulCount, double epRequired, float abilityWeight, float minGateWeight) {
        var minGate = minOf(
                new EvolutionRequirement.ItemConsumeRequirement(soulItem, ceilCount(soulCount)),
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired))
        );
        return Map.of(
                new EvolutionRequirement.AbilityRequirement(skill, mastered), abilityWeight,
                minGate, minGateWeight
        );
    }

    /**
     * Convenience overload that fixes the item to soul essence and scales the DemonClanSouls
     * config. A multiplier of 2 on a base of 4 asks for 8 souls.
     */
    public static Map<EvolutionRequirement, Float> abilityMinSoulsAndEp(io.github.manasmods.manascore.skill.api.ManasSkill skill, boolean mastered, double soulMultiplier, double epRequired, float abilityWeight, float minGateWeight) {
        double souls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * soulMultiplier;
        return abilityMinSoulsAndEp(skill, mastered, NightmareMobDrops.SOUL_ESSENCE.get(), souls, epRequired, abilityWeight, minGateWeight);
    }

    public static Map<EvolutionRequirement, Float> serpentSlime() {
        // Fixed numbers that ignore config: 150,000 EP and 10 dragon essence, split 50/50. Because
        // 10 is positive, the EP-only fallback never applies.
        return epAndConsumedItem(150_000.0, 50.0F, TensuraMobDropItems.DRAGON_ESSENCE.get(), 10, 50.0F);
    }

    public static Map<EvolutionRequirement, Float> serpentZinniaSlime() {
        // Has no EP entry at all. One kill of the tensura:ifrit entity is worth 34, and ten each
        // of elemental and dragon essence are worth 33 apiece, for a total of 100.
        Map<EvolutionRequirement, Float> map = new LinkedHashMap<>();
        map.put(new EntityKillRequirement(ResourceLocation.fromNamespaceAndPath("tensura", "ifrit"), 1), 34.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.ELEMENTAL_ESSENCE.get(), 10), 33.0F);
        map.put(new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DRAGON_ESSENCE.get(), 10), 33.0F);
        return map;
    }

    /** 指定EntityTypeのキル数による要件。 */
    private static final class EntityKillRequirement extends EvolutionRequirement {
        /**
         * Registry id of the entity type to count. It is resolved at each use instead of being
         * stored as an EntityType.
         */
        private final ResourceLocation entityId;
        private final int need;

        EntityKillRequirement(ResourceLocation entityId, int need) {
            this.entityId = entityId;
            // A need below 1 is raised to 1, which keeps the division in getProgress from being by
            // zero.
            this.need = Math.max(1, need);
        }

        /**
         * Looks up the type by id. Callers check containsKey first, so only registered ids reach
         * this lookup.
         */
        private net.minecraft.world.entity.EntityType<?> type() {
            return BuiltInRegistries.ENTITY_TYPE.get(entityId);
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Checking registration first makes an unknown id report 0 progress rather than
            // counting kills of whatever the lookup returns.
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)) return 0F;
            if (!(entity instanceof Player)) return 0F;
            // Reads the vanilla "entity killed" statistic for that type through PlayerStats.
            int kills = com.github.ixrotro.trnightmare.util.PlayerStats.value(
                    entity, net.minecraft.stats.Stats.ENTITY_KILLED.get(type()));
            // Clamped to 1. With a need of 1, zero kills give 0 and any kill gives 1. With a need
            // of 4, two kills give 0.5.
            return Math.min(1F, (float) kills / need);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            // If the id is not registered, the raw id string stands in for the entity's display
            // name.
            Component name = BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)
                    ? type().getDescription() : Component.literal(entityId.toString());
            return Component.translatable("trnightmare.evolution_menu.kill_entity", name, need);
        }
    }

    /** 2つの EvolutionRequirement の進捗は `Math.min`（全条件AND semantics）。 */
    public static EvolutionRequirement minOf(EvolutionRequirement a, EvolutionRequirement b) {
        return new EvolutionRequirement() {
            @Override
            public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
                // Both progresses are recomputed on every call, and the result is the lower one.
                // Nesting two calls gives a three-way minimum.
                return Math.min(a.getProgress(instance, entity), b.getProgress(instance, entity));
            }

            @Override
            public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
                // The two parts' texts are joined with a " · " separator, so nested gates show
                // every part in order.
                return Component.literal("")
                        .append(a.getRequirementComponent(instance, entity))
                        .append(Component.literal(" · "))
                        .append(b.getRequirementComponent(instance, entity));
            }
        };
    }

    /**
     * Diable Chevaliers の進化要件: Soul + Demon エッセンス + Elder エッセンスの最小値（50%）と EP（50%）。
     */
    public static Map<EvolutionRequirement, Float> diableChevaliers(double epRequired) {
        // Counts are rounded up here. A config of 0 yields 0, which
        // TripleItemMinConsumeRequirement treats as already satisfied.
        var nSoul = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
        var nDemon = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get());
        var nElder = ceilCount(NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());
        // A single requirement object covers all three items and shows one combined hint text,
        // unlike the nested minOf gates.
        var triple = new TripleItemMinConsumeRequirement(
                NightmareMobDrops.SOUL_ESSENCE.get(), nSoul,
                TensuraMobDropItems.DAEMON_ESSENCE.get(), nDemon,
                NightmareMobDrops.ELDER_ESSENCE.get(), nElder
        );
        return Map.of(
                new EvolutionRequirement.EPRequirement(safeEpRequirement(epRequired)), 50.0F,
                triple, 50.0F
        );
    }

    /** 3種のアイテム消費進捗（使用回数 / 必要数）の min。 */
    private static final class TripleItemMinConsumeRequirement extends EvolutionRequirement {
        /**
         * The three item/count pairs are fixed at construction. The names only label the slots,
         * because any items can be passed in.
         */
        private final net.minecraft.world.item.Item soulItem;
        private final int soulNeed;
        private final net.minecraft.world.item.Item demonItem;
        private final int demonNeed;
        private final net.minecraft.world.item.Item elderItem;
        private final int elderNeed;

        TripleItemMinConsumeRequirement(net.minecraft.world.item.Item soulItem, int soulNeed,
                                        net.minecraft.world.item.Item demonItem, int demonNeed,
                                        net.minecraft.world.item.Item elderItem, int elderNeed) {
            this.soulItem = soulItem;
            this.soulNeed = soulNeed;
            this.demonItem = demonItem;
            this.demonNeed = demonNeed;
            this.elderItem = elderItem;
            this.elderNeed = elderNeed;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Only players have item-use statistics to read. Any other entity scores 0.
            if (entity instanceof Player player) {
                return Math.min(
                        itemConsumeProgress(player, soulItem, soulNeed),
                        Math.min(
                                itemConsumeProgress(player, demonItem, demonNeed),
                                itemConsumeProgress(player, elderItem, elderNeed)
                        )
                );
            }
            return 0.0F;
        }

        private static float itemConsumeProgress(Player player, net.minecraft.world.item.Item item, int need) {
            // A need of 0 or less counts as complete, which also avoids dividing by zero.
            if (need <= 0) return 1.0F;
            int used = com.github.ixrotro.trnightmare.util.PlayerStats.value(
                    player, net.minecraft.stats.Stats.ITEM_USED.get(item));
            // Not clamped. 15 uses against a need of 10 gives 1.5, so the minimum can exceed 1
            // when all three items pass their needs.
            return (float) used / (float) need;
        }

        @Override
        public net.minecraft.network.chat.Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            // Renders the translated hint followed by each item's default display name and needed
            // count, for example "(Name ×3, Name ×2, Name ×1)".
            return net.minecraft.network.chat.Component.literal("")
                    .append(net.minecraft.network.chat.Component.translatable("trnightmare.evolution_menu.diable_triple_hint"))
                    .append(net.minecraft.network.chat.Component.literal(" ("))
                    .append(soulItem.getDefaultInstance().getHoverName())
                    .append(net.minecraft.network.chat.Component.literal(" ×" + soulNeed + ", "))
                    .append(demonItem.getDefaultInstance().getHoverName())
                    .append(net.minecraft.network.chat.Component.literal(" ×" + demonNeed + ", "))
                    .append(elderItem.getDefaultInstance().getHoverName())
                    .append(net.minecraft.network.chat.Component.literal(" ×" + elderNeed + ")"));
        }
    }
}
