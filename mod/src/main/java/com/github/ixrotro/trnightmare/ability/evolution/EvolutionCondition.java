/*
 * Decides whether an entity meets the requirements for an ultimate-skill evolution, and renders
 * those requirements as a checklist. Each condition reads one piece of entity state and answers
 * pass or fail through check(); the sources include vanilla statistics, skill-instance NBT,
 * persistent data, EP, race, nearby subordinates and event flags. Conditions built on
 * BaseEvolutionCondition carry a ResourceLocation id, which idOf uses to label them.
 * EvolutionUtil.checkAll first runs passesAll, which evaluates every condition through
 * checkWithoutEffects so items and one-shot flags stay untouched, and only then calls each real
 * check(). checklistLine pairs that side-effect-free result with text from detailForChecklist.
 * EvolutionRuntimeFlags holds static UUID sets that event code marks and that the four flag
 * conditions clear when their check() runs.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SyntheticMammonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron.ChironHerd;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ImitatorSkill;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.manascore.RaceTraitCompat;
import com.github.ixrotro.trnightmare.event.TantalusProgressionEvents;
import com.github.ixrotro.trnightmare.feature.amatsumara.GodlyCraftsmanEngraveTracker;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroCourageTracker;
import com.github.ixrotro.trnightmare.util.AkashicMemoryHelper;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** A requirement for ultimate-skill evolution. */
public interface EvolutionCondition {
    /**
     * Implementations may change state. InventoryItemCondition can remove items, and the flag
     * conditions clear the flag they read. Callers that only want an answer, such as the
     * checklist, therefore go through checkWithoutEffects rather than calling this directly.
     */
    boolean check(LivingEntity entity);

    /** Radius for nearby subordinate scans. */
    double SUBORDINATE_SCAN_RADIUS = 128.0D;

    /**
     * Shared base that stores the id shown in checklist lines and returned by idOf. Every concrete
     * condition in this interface extends it, directly or through BlockMinedStatCondition.
     */
    abstract class BaseEvolutionCondition implements EvolutionCondition {
        protected final ResourceLocation id;

        public BaseEvolutionCondition(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation getId() {
            return id;
        }
    }

    static ResourceLocation idOf(EvolutionCondition condition) {
        // A condition that implements EvolutionCondition without this base, such as a lambda, is
        // labelled with the fixed id unknown:condition. Several such conditions therefore look
        // identical in the checklist.
        return condition instanceof BaseEvolutionCondition base ? base.getId() : ResourceLocation.parse("unknown:condition");
    }

    /**
     * Reads a custom statistic by id for both check() and checklist text. A null id yields 0
     * without any lookup, and any Throwable raised by the stats lookup is swallowed and also
     * reported as 0. A bad stat id can therefore only make a count condition fail; it never aborts
     * the evaluation.
     */
    private static int safeCustomStat(ServerPlayer player, ResourceLocation statId) {
        if (statId == null) {
            return 0;
        }
        try {
            return player.getStats().getValue(Stats.CUSTOM.get(statId));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Vanilla "mobKills" custom stat.
    private static int vanillaMobKillScore(ServerPlayer player) {
        // The catch maps any failure in the stats lookup to 0. The mob-kill condition then simply
        // fails instead of throwing out of checkAll or the checklist.
        try {
            return player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.MOB_KILLS));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Human kill counter from the existence storage.
    private static int humanoidMobKillScore(ServerPlayer player) {
        // Existence storage is read through TensuraStorages. If that lookup or getHumanKill throws
        // for any reason, the catch reports 0 kills, so HumanKillsCountCondition fails rather than
        // propagating the error.
        try {
            return io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player).getHumanKill();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Reads the vanilla EAT_CAKE_SLICE custom stat. As with the other score helpers, any lookup
     * failure is mapped to 0.
     */
    private static int vanillaEatCakeSliceScore(ServerPlayer player) {
        try {
            return player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.EAT_CAKE_SLICE));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Resolves the numeric itemId through Item.byId on each call, then reads the ITEM_USED stat
     * for that item. A failure in either step returns 0, which makes EatItemCountCondition fail.
     */
    private static int essenceEatScore(ServerPlayer player, int itemId) {
        try {
            return player.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(net.minecraft.world.item.Item.byId(itemId)));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Optional progress text for the checklist. */
    interface Described {
        /**
         * Conditions implementing this render their own checklist detail. detailForChecklist
         * consults it before every type-specific branch, so implementing it replaces any built-in
         * text for that type.
         */
        net.minecraft.network.chat.Component describe(net.minecraft.world.entity.LivingEntity entity);
    }

    /** Evaluates a condition without consuming items or clearing runtime flags. */
    static boolean checkWithoutEffects(EvolutionCondition condition, LivingEntity entity) {
        // A consuming inventory condition is replaced by a copy with the same id, item and count
        // but consume set to false. The count is thus tested against the real inventory without
        // shrinking any stack.
        if (condition instanceof InventoryItemCondition inv && inv.isConsume()) {
            return new InventoryItemCondition(inv.getId(), inv.getItem(), inv.getRequired(), false).check(entity);
        }
        // The four flag conditions are answered by peeking at the shared sets with contains. Their
        // check() removes the UUID instead, so peeking here leaves the flag in place for the real
        // check that checkAll runs afterwards.
        UUID uuid = entity.getUUID();
        if (condition instanceof UsingMagiculesCondition) {
            return EvolutionRuntimeFlags.MAGICULE_DRAIN.contains(uuid);
        }
        if (condition instanceof UsingAuraCondition) {
            return EvolutionRuntimeFlags.AURA_DRAIN.contains(uuid);
        }
        if (condition instanceof SubordinateDeathCondition) {
            return EvolutionRuntimeFlags.SUBORDINATE_DIED.contains(uuid);
        }
        if (condition instanceof PlayerDeathCondition) {
            return EvolutionRuntimeFlags.PLAYER_DIED.contains(uuid);
        }
        // Every other condition is checked directly, on the assumption that its check() only reads
        // state. A new condition whose check() changes state needs its own branch above; otherwise
        // previewing it, in the checklist or in passesAll, would apply that change.
        return condition.check(entity);
    }

    /** One checklist line: pass mark, condition id and progress detail. */
    static net.minecraft.network.chat.MutableComponent checklistLine(EvolutionCondition condition, LivingEntity entity) {
        // The condition is evaluated without side effects, so showing it in the checklist neither
        // consumes items nor clears one-shot runtime flags.
        boolean pass = checkWithoutEffects(condition, entity);
        // The pass mark always comes from checkWithoutEffects, never from the detail text, so it
        // cannot disagree with what checkAll's first pass decides. The line is a green [OK] or red
        // [NO], then the gray id, a dark-gray separator and the detail.
        net.minecraft.ChatFormatting col = pass ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED;
        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.literal(pass ? "[OK] " : "[NO] ")
            .withStyle(col);
        line = line.append(net.minecraft.network.chat.Component.literal(idOf(condition).toString()).withStyle(net.minecraft.ChatFormatting.GRAY));
        line = line.append(net.minecraft.network.chat.Component.literal(" — ").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        line = line.append(detailForChecklist(condition, entity));
        return line;
    }

    /**
     * Picks progress text by the first matching instanceof branch, so order matters. Described
     * wins over every other branch. ZaganBedrockEvolutionCondition must stay above
     * BlockMinedStatCondition, its superclass, or the generic block-mined branch would render it.
     * Types without a branch fall through to a line naming their class.
     */
    private static net.minecraft.network.chat.MutableComponent detailForChecklist(EvolutionCondition c, LivingEntity entity) {
        if (c instanceof Described d) {
            // Copy so we never append onto a shared literal tree.
            return d.describe(entity).copy();
        }
        if (c instanceof HumanKillCountCondition hk) {
            // Reads existence storage directly for any entity and without a guard.
            // HumanKillsCountCondition below uses the player-only helper that maps failures to 0.
            int cur = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity).getHumanKill();
            return net.minecraft.network.chat.Component.literal("human kills: " + cur + " / " + hk.getRequired());
        }
        if (c instanceof LuciferUltimateAnalyzedSubmodesCondition lu) {
            int cur = LuciferUltimateAnalyzedSubmodesCondition.count(entity);
            return net.minecraft.network.chat.Component.literal(
                "Lucifer analyzed ultimate submodes: " + cur + " / " + lu.getRequired());
        }
        if (c instanceof MobKillsCountCondition mk) {
            // Entities that are not server players show 0, matching check(), which fails for them.
            int cur = entity instanceof ServerPlayer p ? vanillaMobKillScore(p) : 0;
            return net.minecraft.network.chat.Component.literal("mob kills (minecraft:global): " + cur + " / " + mk.getRequired());
        }
        if (c instanceof TrueDemonLordAwakenedCondition) {
            // The ServerPlayer test runs first, so any other entity shows false here.
            boolean awk = entity instanceof ServerPlayer p && TensuraPlayerCapability.isTrueDemonLord(entity);
            return net.minecraft.network.chat.Component.literal("Is True Demon Lord: " + awk);
        }
        if (c instanceof HumanKillsCountCondition humanKills) {
            int cur = entity instanceof ServerPlayer p ? humanoidMobKillScore(p) : 0;
            return net.minecraft.network.chat.Component.literal("Humanoid Kills: " + cur + " / " + humanKills.getRequired());
        }
        if (c instanceof EatCakeSliceCountCondition ec) {
            int cur = entity instanceof ServerPlayer p ? vanillaEatCakeSliceScore(p) : 0;
            return net.minecraft.network.chat.Component.literal(
                "cake slices (" + net.minecraft.stats.Stats.EAT_CAKE_SLICE + "): " + cur + " / " + ec.getRequired());
        }
        if (c instanceof StatCustomCountCondition s) {
            // A null custom stat id shows a count of 0 via safeCustomStat and prints as null in
            // the text.
            int cur = entity instanceof ServerPlayer p ? safeCustomStat(p, s.getCustomStat()) : 0;
            return net.minecraft.network.chat.Component.literal(
                "stat " + s.getCustomStat() + ": " + cur + " / " + s.getRequired());
        }
        if (c instanceof SkillTagDoubleMinCondition st) {
            // A missing skill shows 0. The tag is read as a double and both sides are truncated to
            // long for display, so a current value of 99.9 against a requirement of 100 shows 99 /
            // 100.
            double cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(st.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getDouble(st.getTag()))
                .orElse(0.0D);
            // If the skill has no registry id, the text uses the word skill in its place.
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(st.getSkill());
            return net.minecraft.network.chat.Component.literal(
                (sid != null ? sid : "skill") + " " + st.getTag() + ": " + (long) cur + " / " + (long) st.getRequired());
        }
        if (c instanceof ZaganBedrockEvolutionCondition zg) {
            // Bedrock is counted by AkashicRecordsHelper instead of the vanilla BLOCK_MINED stat.
            // This is the same split that BlockMinedStatCondition.check() makes, so the shown
            // count matches what is tested.
            int cur = 0;
            if (entity instanceof ServerPlayer p) {
                if (zg.getBlock() == net.minecraft.world.level.block.Blocks.BEDROCK) {
                    cur = AkashicRecordsHelper.bedrockMined(p);
                } else {
                    cur = p.getStats().getValue(net.minecraft.stats.Stats.BLOCK_MINED.get(zg.getBlock()));
                }
            }
            // zaganPlaceholderMet only chooses between the progress and hidden translation keys.
            // Both keys receive the same count and requirement arguments, so the translation alone
            // decides what the player sees.
            if (entity instanceof ServerPlayer zagPlayer && AkashicRecordsHelper.zaganPlaceholderMet(zagPlayer)) {
                return net.minecraft.network.chat.Component.translatable(
                    "trnightmare.evolution.zagan_bedrock.progress", cur, zg.getRequired());
            }
            return net.minecraft.network.chat.Component.translatable(
                "trnightmare.evolution.zagan_bedrock.hidden",
                cur,
                zg.getRequired());
        }
        if (c instanceof AkashicMemoryItemCondition) {
            // Mirrors AkashicMemoryItemCondition.check(): only a server player holding a valid
            // memory, as judged by AkashicMemoryHelper, shows ok.
            boolean has = entity instanceof ServerPlayer p && AkashicMemoryHelper.playerHasValidMemory(p);
            return net.minecraft.network.chat.Component.translatable(
                has ? "trnightmare.evolution.akashic_memory.ok" : "trnightmare.evolution.akashic_memory.missing");
        }
        if (c instanceof GodlyCraftsmanUniqueEngraveCondition gc) {
            // The displayed count comes from getCount, while check() asks meetsRequirement. These
            // are two separate calls into the tracker.
            int cur = GodlyCraftsmanEngraveTracker.getCount(entity);
            return net.minecraft.network.chat.Component.translatable(
                "trnightmare.evolution.godly_craftsman_engrave.progress",
                cur,
                gc.getRequired());
        }
        if (c instanceof BlockMinedStatCondition bm) {
            int cur = 0;
            if (entity instanceof ServerPlayer p) {
                // This branch is reached only by plain BlockMinedStatCondition instances, because
                // Zagan was handled above. Unlike check(), it has no bedrock case and always shows
                // the vanilla BLOCK_MINED stat.
                cur = p.getStats().getValue(net.minecraft.stats.Stats.BLOCK_MINED.get(bm.getBlock()));
            }
            return net.minecraft.network.chat.Component.literal(
                "block mined " + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(bm.getBlock()) + ": "
                    + cur + " / " + bm.getRequired());
        }
        if (c instanceof MinEpCondition me) {
            // Maximum EP and the requirement are both truncated to long for display.
            return net.minecraft.network.chat.Component.literal(
                "max EP: " + (long) io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(entity) + " / " + (long) me.getRequired());
        }
        if (c instanceof SoulPointsCondition sp) {
            // souls() divides stored soul points by 1000 with integer division, so 2,999 points
            // show as 2.
            return net.minecraft.network.chat.Component.literal(
                "souls: " + SoulPointsCondition.souls(entity) + " / " + sp.getRequiredSouls());
        }
        if (c instanceof SpiritLevelCondition sl) {
            // Any Player, client or server, gets a spirit level for the element. Other entities
            // show 0, matching check().
            int current = entity instanceof net.minecraft.world.entity.player.Player player
                ? com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat.getSpiritLevel(player, sl.getElement())
                : 0;
            return net.minecraft.network.chat.Component.literal(
                "spirit " + sl.getElement().name().toLowerCase(java.util.Locale.ROOT) + ": " + current + " / " + sl.getRequired());
        }
        if (c instanceof GreaterSpiritCountCondition gsc) {
            int count = 0;
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                // Walks every Element value and counts those whose spirit level is at least 3, the
                // same loop GreaterSpiritCountCondition.check() uses.
                for (io.github.manasmods.tensura.ability.magic.Element element : io.github.manasmods.tensura.ability.magic.Element.values()) {
                    if (com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat.getSpiritLevel(player, element) >= 3) {
                        count++;
                    }
                }
            }
            return net.minecraft.network.chat.Component.literal(
                "greater spirits (level 3+): " + count + " / " + gsc.getRequired());
        }
        if (c instanceof NoOtherUltimateCondition no) {
            // Shows how many ultimates are held besides the excepted skill. The condition passes
            // only when this is 0.
            return net.minecraft.network.chat.Component.literal(
                "other ultimates held: " + NoOtherUltimateCondition.count(entity, no.getExcept()) + " (need 0)");
        }
        if (c instanceof CurrentEpCondition ce) {
            // Uses current EP from existence storage, not maximum EP, truncated to long for
            // display.
            double cur = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity).getEP();
            return net.minecraft.network.chat.Component.literal("current EP: " + (long) cur + " / " + (long) ce.getRequired());
        }
        if (c instanceof AzathothEpRequirementCondition az) {
            // Entities that are not server players pass null to epRequirement here, whereas
            // check() fails for them without calling it.
            net.minecraft.server.level.ServerPlayer serverPlayer = entity instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
            double need = AzathothHelper.epRequirement(serverPlayer);
            return net.minecraft.network.chat.Component.literal(
                "max EP: " + (long) io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(entity) + " / " + (long) need);
        }
        if (c instanceof MasteredManasSkillCondition m) {
            // isMastered is given the entity, so mastery is judged for this holder. A skill that
            // is not learned reads as no.
            boolean mastered = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(m.getSkill())
                .map(skillInst -> skillInst.isMastered(entity))
                .orElse(false);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(m.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(sn + " mastered: " + (mastered ? "yes" : "no"));
        }
        if (c instanceof MasteredCurrentOrHistoricalSkillCondition mHist) {
            // Calls the same helper as MasteredCurrentOrHistoricalSkillCondition.check(), so the
            // text and the pass mark agree.
            boolean mastered = UltimateEvolutionHelper.hasMasteredOrHistorical(entity, mHist.getSkill());
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(mHist.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(sn + " mastered now/history: " + (mastered ? "yes" : "no"));
        }
        if (c instanceof LearnedManasSkillCondition l) {
            // Learned means a skill instance exists with mastery of at least 0, the same test
            // check() applies.
            boolean learned = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(l.getSkill())
                .map(skillInst -> skillInst.getMastery() >= 0.0D)
                .orElse(false);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(l.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(sn + " learned: " + (learned ? "yes" : "no"));
        }
        if (c instanceof InNetherDimensionCondition) {
            // The dimension key is compared by identity with Level.NETHER, exactly as in
            // InNetherDimensionCondition.check().
            boolean inNether = entity.level().dimension() == Level.NETHER;
            return net.minecraft.network.chat.Component.literal("in Nether: " + (inNether ? "yes" : "no"));
        }
        if (c instanceof MinHeightCondition height) {
            // Y is truncated to int for display, while check() compares the unrounded Y. For
            // example, Y 63.9 shows 63 / 64 and fails.
            return net.minecraft.network.chat.Component.literal(
                "height: Y " + (int) entity.getY() + " / " + height.getRequired());
        }
        if (c instanceof LearnedAnyManasSkillCondition any) {
            // Joins the candidate skill ids with or, using unknown_skill for unregistered ones.
            // The yes or no comes from check(), which only reads skill storage.
            StringBuilder names = new StringBuilder();
            for (ManasSkill skill : any.getSkills()) {
                net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(skill);
                if (names.length() > 0) {
                    names.append(" or ");
                }
                names.append(sid != null ? sid.toString() : "unknown_skill");
            }
            return net.minecraft.network.chat.Component.literal(
                names + ": " + (any.check(entity) ? "yes" : "no"));
        }
        if (c instanceof SkillInstanceIntTagGreaterThanCondition tagGt) {
            // A missing skill or tag reads 0. The text states the strict greater-than rule, so
            // with a threshold of 3 a value of 3 still fails.
            int cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(tagGt.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getInt(tagGt.getTag()))
                .orElse(0);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(tagGt.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(
                sn + " " + tagGt.getTag() + ": " + cur + " (need > " + tagGt.getThreshold() + ")");
        }
        if (c instanceof SkillInstanceIntTagCountCondition tagCount) {
            // Shows the int tag against the requirement. Unlike the greater-than variant above, a
            // value equal to the requirement passes.
            int cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(tagCount.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getInt(tagCount.getTag()))
                .orElse(0);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(tagCount.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(
                sn + " " + tagCount.getTag() + ": " + cur + " / " + tagCount.getRequired());
        }
        if (c instanceof SkillInstanceDoubleTagCondition doubleTag) {
            // The double tag and the requirement are both truncated to long for display. The test
            // in check() uses the full double values.
            double cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(doubleTag.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getDouble(doubleTag.getTag()))
                .orElse(0.0D);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(doubleTag.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(
                sn + " " + doubleTag.getTag() + ": " + (long) cur + " / " + (long) doubleTag.getRequired());
        }
        if (c instanceof SkillInstanceListCountCondition listCount) {
            // Shows the size of the list under the tag, fetched with the same type argument
            // check() passes. A missing skill gives 0.
            int cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(listCount.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getList(listCount.getTag(), 8).size())
                .orElse(0);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(listCount.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(
                sn + " " + listCount.getTag() + ": " + cur + " / " + listCount.getRequired());
        }
        if (c instanceof SkillInstanceBooleanTagCondition boolTag) {
            // A missing skill or tag shows false. Only a stored true passes.
            boolean cur = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                .getSkill(boolTag.getSkill())
                .map(skillInst -> skillInst.getOrCreateTag().getBoolean(boolTag.getTag()))
                .orElse(false);
            net.minecraft.resources.ResourceLocation sid = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().getId(boolTag.getSkill());
            String sn = sid != null ? sid.toString() : "unknown_skill";
            return net.minecraft.network.chat.Component.literal(
                sn + " " + boolTag.getTag() + ": " + cur + " (need true)");
        }
        if (c instanceof MaxMagiculeCapCondition cap) {
            // Shows both magicule sources and their maximum, because check() passes when either
            // the MAX_MAGICULE attribute or EnergyHelper's effective value reaches the
            // requirement.
            double effective = io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(entity);
            double attr = entity.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE);
            return net.minecraft.network.chat.Component.literal(
                "max MP max(effective, attr) = " + (long) Math.max(effective, attr)
                    + " (effective " + (long) effective + ", attr " + (long) attr + ") need >= " + (long) cap.getRequired());
        }
        if (c instanceof HPPercentCondition hp) {
            double max = entity.getMaxHealth();
            // A non-positive max health displays as a ratio of 100%. The requirement is stored as
            // a fraction and shown multiplied by 100.
            double ratio = max > 0.0 ? entity.getHealth() / max : 1.0;
            return net.minecraft.network.chat.Component.literal(
                String.format("HP ratio %.1f%% (need <= %.1f%%)", ratio * 100.0, hp.getPercent() * 100.0));
        }
        if (c instanceof StatusEffectCondition se) {
            net.minecraft.world.effect.MobEffectInstance inst = entity.getEffect(se.getEffect());
            // An absent effect is displayed as amplifier -999. Both effect conditions share this
            // text layout.
            int amp = inst != null ? inst.getAmplifier() : -999;
            return net.minecraft.network.chat.Component.literal(
                "effect amp " + amp + " (need >= " + se.getMinLevel() + ")");
        }
        if (c instanceof MobEffectMinAmplifierCondition effectMin) {
            net.minecraft.world.effect.MobEffectInstance inst = entity.getEffect(effectMin.getEffect());
            int amp = inst != null ? inst.getAmplifier() : -999;
            return net.minecraft.network.chat.Component.literal(
                "effect amp " + amp + " (need >= " + effectMin.getMinAmplifier() + ")");
        }
        if (c instanceof MasteredSkillCountCondition msc) {
            // Counts every learned skill that isMastered reports as mastered, the same tally
            // MasteredSkillCountCondition.check() makes.
            int n = 0;
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst :
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity)) {
                    n++;
                }
            }
            return net.minecraft.network.chat.Component.literal("mastered skills: " + n + " / " + msc.getRequired());
        }
        if (c instanceof BedStillCondition bed) {
            // Shows only the still-tick count. check() also requires standing still on a bed at
            // that moment, so a full count can appear next to a red mark.
            int cur = DesignerHelper.bedStillTicks(entity);
            return net.minecraft.network.chat.Component.literal("bed still ticks: " + cur + " / " + bed.getRequiredTicks());
        }
        if (c instanceof MasteredHolySpellCondition holy) {
            int n = 0;
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst :
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                // A skill counts only if it is both an ISpiritronAbility and a Magic, the same
                // pair of tests as MasteredHolySpellCondition.check().
                if (inst.isMastered(entity) && inst.getSkill() instanceof com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility
                    && inst.getSkill() instanceof io.github.manasmods.tensura.ability.magic.Magic) {
                    n++;
                }
            }
            return net.minecraft.network.chat.Component.literal("mastered holy spells: " + n + " / " + holy.getRequired());
        }
        if (c instanceof MasteredMagicCondition magic) {
            int n = 0;
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst :
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                // Any mastered Magic counts here, including those the holy-spell branch would also
                // count.
                if (inst.isMastered(entity) && inst.getSkill() instanceof io.github.manasmods.tensura.ability.magic.Magic) {
                    n++;
                }
            }
            return net.minecraft.network.chat.Component.literal("mastered magic spells: " + n + " / " + magic.getRequired());
        }
        if (c instanceof MasteredAspectualMagicCondition aspectual) {
            int n = 0;
            for (io.github.manasmods.manascore.skill.api.ManasSkillInstance inst :
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                // Only mastered AspectualMagic skills count.
                if (inst.isMastered(entity) && inst.getSkill() instanceof io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic) {
                    n++;
                }
            }
            return net.minecraft.network.chat.Component.literal("mastered aspectual magic spells: " + n + " / "
                + aspectual.getRequired());
        }
        if (c instanceof EatItemCountCondition eatItem) {
            int n = 0;
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                // Item.byId resolves the stored numeric id; the text prints that Item's toString.
                n = player.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(net.minecraft.world.item.Item.byId(eatItem.getItem())));
            }
            return net.minecraft.network.chat.Component.literal(
                net.minecraft.world.item.Item.byId(eatItem.getItem()) + " eaten: " + n + " / " + eatItem.getRequired());
        }
        if (c instanceof SubordinateCountCondition sc) {
            // Both subordinate counts rescan nearby entities on every call, and the scan runs
            // again when check() is evaluated.
            return net.minecraft.network.chat.Component.literal(
                "subordinates: " + getSubordinateCount(entity) + " / " + sc.getRequired());
        }
        if (c instanceof NamedSubordinateCountCondition nsc) {
            return net.minecraft.network.chat.Component.literal(
                "named subordinates: " + getNamedSubordinateCount(entity) + " / " + nsc.getRequired());
        }
        if (c instanceof AnimalBreedCountCondition ab) {
            // The same vanilla ANIMALS_BRED custom stat that AnimalBreedCountCondition.check()
            // compares.
            int v = entity instanceof ServerPlayer p
                ? p.getStats().getValue(Stats.CUSTOM.get(Stats.ANIMALS_BRED))
                : 0;
            return net.minecraft.network.chat.Component.literal("animals bred: " + v + " / " + ab.getRequired());
        }
        if (c instanceof VillagerTradeCountCondition vt) {
            int v = entity instanceof ServerPlayer p
                ? p.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER))
                : 0;
            return net.minecraft.network.chat.Component.literal("villager trades: " + v + " / " + vt.getRequired());
        }
        if (c instanceof HeroOfTheVillageCountCondition hv) {
            int v = entity instanceof ServerPlayer p ? p.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN)) : 0;
            return net.minecraft.network.chat.Component.literal("raid wins: " + v + " / " + hv.getRequired());
        }
        if (c instanceof InventoryItemCondition inv) {
            // Describes only the requirement, not the current count. Whether it is met shows only
            // through the pass mark from checkWithoutEffects.
            return net.minecraft.network.chat.Component.literal("inventory " + inv.getItem() + " x" + inv.getRequired()
                + (inv.isConsume() ? " (consume)" : ""));
        }
        if (c instanceof AttributeValueCondition av) {
            // Shows the current attribute value to two decimals against the raw requirement.
            double v = entity.getAttributeValue(av.getAttribute());
            return net.minecraft.network.chat.Component.literal(
                "attribute need >= " + av.getRequired() + " (current " + String.format("%.2f", v) + ")");
        }
        if (c instanceof RacialNodeCondition rn) {
            // Calls check(), which asks RacialProgressionService whether a player owns the node;
            // non-players always show not owned.
            return net.minecraft.network.chat.Component.literal(
                "skill tree " + rn.getTree() + " node " + rn.getNode() + (rn.check(entity) ? ": owned" : ": not owned"));
        }
        if (c instanceof NbtIntCountCondition ni) {
            // The label comes from TantalusProgressionEvents.actLabel for the tag name; the count
            // is the persistent int, with a missing key reading 0.
            int cur = entity.getPersistentData().getInt(ni.getTag());
            return net.minecraft.network.chat.Component.literal(
                TantalusProgressionEvents.actLabel(ni.getTag()) + ": " + cur + " / " + ni.getRequired());
        }
        if (c instanceof NbtNumberCondition nn) {
            // The persistent double and the requirement are both truncated to long for display.
            double v = entity.getPersistentData().getDouble(nn.getTag());
            return net.minecraft.network.chat.Component.literal(
                "nbt." + nn.getTag() + ": " + (long) v + " / " + (long) nn.getRequired());
        }
        if (c instanceof AstralLightPrecursorCondition ap) {
            // Reports each part of the precursor rule separately. The mark passes when Mammon is
            // mastered; otherwise the race test and the strict count test must both hold.
            boolean mam = com.github.ixrotro.trnightmare.ability.skill.ultimate.SyntheticMammonSkill.hasMasteredAnyMammon(entity);
            boolean human = meetsAstralLightRaceRequirement(entity);
            int n = entity.getPersistentData().getInt("trnightmare_anti_skill_creates");
            return net.minecraft.network.chat.Component.literal(
                "Mammon mastered (bypass race/Anti count): " + mam
                    + "; Human or Esper: " + human + "; Anti creates: " + n + " (need > " + ap.getAntiCreatesFloor() + ")");
        }
        if (c instanceof DivineRaceCondition) {
            // Calls check() directly; it only reads the entity's race.
            return net.minecraft.network.chat.Component.literal("divine race: " + c.check(entity));
        }
        if (c instanceof RaceInCondition ri) {
            // When the entity has no race or no id can be resolved, the text shows none.
            net.minecraft.resources.ResourceLocation race = RaceInCondition.raceOf(entity);
            return net.minecraft.network.chat.Component.literal(
                "race: " + (race != null ? race : "none") + " (need one of " + String.join(", ", ri.getRaces()) + ")");
        }
        if (c instanceof NbtBooleanCondition nb) {
            // read() is the same lookup check() performs, from the skill tag or persistent data.
            return net.minecraft.network.chat.Component.literal("nbt." + nb.getTag() + " = " + nb.read(entity));
        }
        if (c instanceof BiomeRequirementCondition br) {
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> holder =
                entity.level().getBiome(entity.blockPosition());
            // A biome holder without a registry key yields null, which prints as null.
            net.minecraft.resources.ResourceLocation cur = holder.unwrapKey()
                .map(net.minecraft.resources.ResourceKey::location)
                .orElse(null);
            return net.minecraft.network.chat.Component.literal(
                "biome: " + cur + " (need " + br.getRequiredBiome() + ")");
        }
        if (c instanceof ImitatorCatalogCountCondition ic) {
            // Counts completed records only when the player holds the Imitator skill, mirroring
            // check(). Otherwise the count shows 0.
            int cur = 0;
            if (entity instanceof ServerPlayer player) {
                io.github.manasmods.manascore.skill.impl.SkillStorage skills =
                    io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player);
                ImitatorSkill imitator =
                    com.github.ixrotro.trnightmare.registry.UniqueSkills.IMITATOR.get();
                Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> opt = skills.getSkill(imitator);
                if (opt.isPresent()) {
                    java.util.Map<String, com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord> all =
                        com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog.all(player, player.registryAccess());
                    for (com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord record : all.values()) {
                        if (record.isComplete(100)) {
                            cur++;
                        }
                    }
                }
            }
            return net.minecraft.network.chat.Component.literal(
                "imitations known: " + cur + " / " + ic.getRequired());
        }
        // Catch-all for types with no branch, such as MasteredBattlewillCondition and
        // SkillTypeCountCondition.
        return net.minecraft.network.chat.Component.literal("(see condition type " + c.getClass().getSimpleName() + ")");
    }

    /** Vanilla {@code minecraft:killed} counter for a specific entity type. */
    class EntityKillStatCondition extends BaseEvolutionCondition implements Described {
        /**
         * Entity type whose vanilla ENTITY_KILLED stat is counted.
         */
        private final EntityType<?> type;
        private final int required;

        public EntityKillStatCondition(ResourceLocation id, EntityType<?> type, int required) {
            super(id);
            this.type = type;
            this.required = required;
        }

        /**
         * Only server players have readable stats here. Other entities count 0, so they fail
         * unless required is 0 or less.
         */
        private int current(LivingEntity entity) {
            return entity instanceof ServerPlayer player
                ? player.getStats().getValue(Stats.ENTITY_KILLED.get(this.type))
                : 0;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return this.current(entity) >= this.required;
        }

        @Override
        public net.minecraft.network.chat.Component describe(LivingEntity entity) {
            // The translation receives the type's description, the current kill count and the
            // requirement, in that order.
            return net.minecraft.network.chat.Component.translatable(
                "trnightmare.evolution.condition.entity_kills",
                this.type.getDescription(),
                this.current(entity),
                this.required);
        }
    }

    /** Non-consuming counter in entity persistent data. */
    class ProgressCounterCondition extends BaseEvolutionCondition implements Described {
        /**
         * Name of the int counter in persistent data; a missing key reads 0.
         */
        private final String tag;
        /**
         * Translation key for the checklist text. It receives the current count and the
         * requirement as arguments.
         */
        private final String key;
        private final int required;

        public ProgressCounterCondition(ResourceLocation id, String tag, String key, int required) {
            super(id);
            this.tag = tag;
            this.key = key;
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return entity.getPersistentData().getInt(this.tag) >= this.required;
        }

        @Override
        public net.minecraft.network.chat.Component describe(LivingEntity entity) {
            return net.minecraft.network.chat.Component.translatable(
                this.key,
                entity.getPersistentData().getInt(this.tag),
                this.required);
        }
    }

    /** Chiron: how many beasts are currently in the herd. */
    class ChironBeastCondition extends BaseEvolutionCondition implements Described {
        private final int required;

        public ChironBeastCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Counts beasts through ChironHerd.count; describe() calls it again, so the text
            // reflects the herd at render time.
            return ChironHerd.count(entity) >= this.required;
        }

        @Override
        public net.minecraft.network.chat.Component describe(LivingEntity entity) {
            return net.minecraft.network.chat.Component.translatable(
                "trnightmare.evolution.condition.beasts", ChironHerd.count(entity), this.required);
        }
    }

    /** Minimum base max aura. */
    class MinBaseAuraCondition extends BaseEvolutionCondition implements Described {
        private final double required;

        public MinBaseAuraCondition(ResourceLocation id, double required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Compares EnergyHelper.getBaseMaxAura, not any other aura value, against the
            // requirement.
            return EnergyHelper.getBaseMaxAura(entity) >= this.required;
        }

        @Override
        public net.minecraft.network.chat.Component describe(LivingEntity entity) {
            // Both values are truncated to long for the translated text.
            return net.minecraft.network.chat.Component.translatable(
                "trnightmare.evolution.condition.aura",
                (long) EnergyHelper.getBaseMaxAura(entity),
                (long) this.required);
        }
    }

    /**
     * Entry points for evaluating a whole requirement list.
     */
    class EvolutionUtil {
        /**
         * Example: for a list with a consuming 5-item inventory condition and a
         * PlayerDeathCondition, passesAll confirms five items and the death flag without changing
         * either. The real pass then removes five items and clears the flag. If passesAll fails,
         * nothing is consumed.
         */
        public static boolean checkAll(LivingEntity entity, List<EvolutionCondition> conditions) {
            // Every condition is first evaluated without side effects; only when all pass does each
            // check() run, so items are consumed and flags cleared only when evolution succeeds.
            if (!passesAll(entity, conditions)) {
                return false;
            }
            // The real checks run in list order and stop at the first failure; changes already
            // made by earlier conditions in the list remain.
            for (EvolutionCondition cond : conditions) {
                if (!cond.check(entity)) {
                    return false;
                }
            }
            return true;
        }

        /** Same result as checkAll, but consumes no items and clears no runtime flags. */
        public static boolean passesAll(LivingEntity entity, List<EvolutionCondition> conditions) {
            // A null or empty list never passes, so a requirement list with no conditions cannot
            // succeed through either method.
            if (conditions == null || conditions.isEmpty()) {
                return false;
            }
            for (EvolutionCondition cond : conditions) {
                if (!checkWithoutEffects(cond, entity)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Counts living entities whose subordinate owner UUID equals the owner's. The search area is
     * the owner's bounding box grown by SUBORDINATE_SCAN_RADIUS on every axis, a box rather than a
     * sphere. Outside a ServerLevel the count is 0.
     */
    static int getSubordinateCount(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        UUID ownerUUID = owner.getUUID();
        AABB area = owner.getBoundingBox().inflate(SUBORDINATE_SCAN_RADIUS);

        int count = 0;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            // The owner is inside its own search box, so it is skipped explicitly.
            if (entity == owner) {
                continue;
            }

            UUID subOwner = SubordinateHelper.getSubordinateOwnerUUID(entity);
            if (subOwner != null && subOwner.equals(ownerUUID)) {
                count++;
            }
        }
        return count;
    }

    /**
     * All subordinate named by the owner ({@code TensuraStats.ENTITY_NAMED} for players; nearby scan for other holders).
     */
    static int getNamedSubordinateCount(LivingEntity owner) {
        // Players get the TensuraStats.ENTITY_NAMED custom stat returned as is, with no entity
        // scan. Other owners fall through to the nearby scan below.
        if (owner instanceof ServerPlayer player) {
            return player.getStats().getValue(Stats.CUSTOM.get(TensuraStats.ENTITY_NAMED));
        }
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        int count = 0;
        // Uses the same box-shaped area as getSubordinateCount, but each entity must pass
        // isNamedSubordinate.
        AABB area = owner.getBoundingBox().inflate(SUBORDINATE_SCAN_RADIUS);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (entity == owner) {
                continue;
            }
            if (!isNamedSubordinate(owner, entity)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Applies three tests in order: a non-blank name stored in existence data, a permanent owner
     * matching the owner's UUID according to OwnershipCompatHelper, and an entity type outside the
     * NO_EP_PLUNDER tag.
     */
    static boolean isNamedSubordinate(LivingEntity owner, LivingEntity entity) {
        io.github.manasmods.tensura.storage.ep.IExistence existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);

        // Entities without existence data are treated as unnamed.
        String customName = existence == null ? null : existence.getName();

        if (customName == null || customName.isBlank()) {
            return false;
        }
        if (!com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper.hasPermanentOwner(entity, owner.getUUID())) {
            return false;
        }

        // Entities excluded from EP plunder don't count.
        return !entity.getType().is(io.github.manasmods.tensura.data.TensuraEntityTags.NO_EP_PLUNDER);
    }

    /**
     * Passes when the nearby scan finds at least required subordinates. On a client level the scan
     * returns 0.
     */
    class SubordinateCountCondition extends BaseEvolutionCondition {
        private final int required;

        public SubordinateCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionCondition.getSubordinateCount(entity) >= required;
        }
    }

    /**
     * For players this compares the ENTITY_NAMED stat; for other owners it compares the nearby
     * named-subordinate scan.
     */
    class NamedSubordinateCountCondition extends BaseEvolutionCondition {
        private final int required;

        public NamedSubordinateCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionCondition.getNamedSubordinateCount(entity) >= required;
        }
    }

    /**
     * Compares the vanilla ANIMALS_BRED stat. Only server players can pass.
     */
    class AnimalBreedCountCondition extends BaseEvolutionCondition {
        private final int required;

        public AnimalBreedCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                int bred = player.getStats().getValue(Stats.CUSTOM.get(Stats.ANIMALS_BRED));
                return bred >= required;
            }
            return false;
        }
    }

    /**
     * Compares the vanilla TRADED_WITH_VILLAGER stat. Only server players can pass.
     */
    class VillagerTradeCountCondition extends BaseEvolutionCondition {
        private final int required;

        public VillagerTradeCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                int trades = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
                return trades >= required;
            }
            return false;
        }
    }

    /**
     * Compares the vanilla RAID_WIN stat. Only server players can pass.
     */
    class HeroOfTheVillageCountCondition extends BaseEvolutionCondition {
        private final int required;

        public HeroOfTheVillageCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                int trades = player.getStats().getValue(Stats.CUSTOM.get(Stats.RAID_WIN));
                return trades >= required;
            }
            return false;
        }
    }

    /**
     * Requires a number of one item across the main inventory and offhand, and optionally removes
     * that many when checked.
     */
    class InventoryItemCondition extends BaseEvolutionCondition {
        private final Item item;
        private final int required;
        private final boolean consume;

        public InventoryItemCondition(ResourceLocation id, Item item, int required, boolean consume) {
            super(id);
            this.item = item;
            this.required = required;
            this.consume = consume;
        }

        public Item getItem() {
            return item;
        }

        public int getRequired() {
            return required;
        }

        public boolean isConsume() {
            return consume;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof Player player) {
                // The new list copies references, not stacks, so shrink() below changes the real
                // inventory. Only the main items and the offhand are searched; armor slots are
                // not.
                List<net.minecraft.world.item.ItemStack> stacks =
                    new java.util.ArrayList<>(player.getInventory().items);
                stacks.addAll(player.getInventory().offhand);
                int count = 0;
                for (net.minecraft.world.item.ItemStack stack : stacks) {
                    if (stack.getItem() != item) {
                        continue;
                    }

                    // Counting stops once required is reached. Example: with required 5 and stacks
                    // of 3 and 4, the loop stops at 7.
                    count += stack.getCount();
                    if (count >= required) {
                        break;
                    }
                }
                if (count < required) {
                    return false;
                }
                // Consumption walks the same stacks in the same order, so earlier stacks are
                // drained first. Continuing the example, the 3-stack is emptied and 2 are taken
                // from the 4-stack, leaving 2.
                if (consume) {
                    int remaining = required;
                    for (net.minecraft.world.item.ItemStack stack : stacks) {
                        if (stack.getItem() == item) {
                            int take = Math.min(stack.getCount(), remaining);
                            stack.shrink(take);
                            remaining -= take;
                            if (remaining <= 0) {
                                break;
                            }
                        }
                    }
                }
                return true;
            }
            // Non-player entities have no inventory here and always fail.
            return false;
        }
    }

    class HPPercentCondition extends BaseEvolutionCondition {
        private final double percent;

        public HPPercentCondition(ResourceLocation id, double percent) {
            super(id);
            this.percent = percent;
        }

        public double getPercent() {
            return percent;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // percent is a fraction, not a value out of 100. With 10 of 40 health the ratio is
            // 0.25, which passes a percent of 0.25 or more.
            double hp = entity.getHealth();
            double max = entity.getMaxHealth();
            // Guards the division; a non-positive max health fails.
            if (max <= 0) {
                return false;
            }
            return (hp / max) <= percent;
        }
    }

    /**
     * Passes when at least required learned skills report isMastered for this entity, whatever
     * their type.
     */
    class MasteredSkillCountCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredSkillCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity)) {
                    mastered++;
                }
            }
            return mastered >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    class BedStillCondition extends BaseEvolutionCondition {
        private final int requiredTicks;

        public BedStillCondition(ResourceLocation id, int requiredTicks) {
            super(id);
            this.requiredTicks = requiredTicks;
        }

        public int getRequiredTicks() {
            return requiredTicks;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Both tests must hold together: DesignerHelper must report the player standing still
            // on a bed right now, and the accumulated still ticks must reach requiredTicks.
            if (entity instanceof ServerPlayer player) {
                return DesignerHelper.isStandingStillOnBed(player)
                    && DesignerHelper.bedStillTicks(player) >= requiredTicks;
            }
            return false;
        }
    }

    class MasteredHolySpellCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredHolySpellCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                // A skill counts only if it is mastered, an ISpiritronAbility and a Magic.
                if (inst.isMastered(entity)
                    && inst.getSkill() instanceof com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility
                    && inst.getSkill() instanceof Magic) {
                    mastered++;
                }
            }
            return mastered >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Counts mastered Battlewill skills. detailForChecklist has no branch for this type, so its
     * checklist line shows the class-name fallback.
     */
    class MasteredBattlewillCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredBattlewillCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity) && inst.getSkill() instanceof Battlewill) {
                    mastered++;
                }
            }
            return mastered >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Counts mastered skills of any Magic subtype.
     */
    class MasteredMagicCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredMagicCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity) && inst.getSkill() instanceof Magic) {
                    mastered++;
                }
            }
            return mastered >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Counts mastered AspectualMagic skills.
     */
    class MasteredAspectualMagicCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredAspectualMagicCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int mastered = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity) && inst.getSkill() instanceof AspectualMagic) {
                    mastered++;
                }
            }
            return mastered >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Passes only when this one skill is learned and mastered for the entity; an unlearned skill
     * fails.
     */
    class MasteredManasSkillCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;

        public MasteredManasSkillCondition(ResourceLocation id, ManasSkill skill) {
            super(id);
            this.skill = skill;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
        }
    }

    /** Mastered now or recorded as mastered in evolution history. */
    class MasteredCurrentOrHistoricalSkillCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;

        public MasteredCurrentOrHistoricalSkillCondition(ResourceLocation id, ManasSkill skill) {
            super(id);
            this.skill = skill;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // The helper accepts current mastery or a mastery recorded in evolution history, so
            // losing the skill after mastering it can still pass.
            return UltimateEvolutionHelper.hasMasteredOrHistorical(entity, this.skill);
        }
    }

    class LearnedManasSkillCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;

        public LearnedManasSkillCondition(ResourceLocation id, ManasSkill skill) {
            super(id);
            this.skill = skill;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Passes when an instance exists with mastery of at least 0.
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getMastery() >= 0.0D)
                .orElse(false);
        }
    }

    class InNetherDimensionCondition extends BaseEvolutionCondition {
        public InNetherDimensionCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Compares the dimension key by identity with Level.NETHER.
            return entity.level().dimension() == Level.NETHER;
        }
    }

    class MinHeightCondition extends BaseEvolutionCondition {
        private final int required;

        public MinHeightCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Inclusive comparison against the unrounded Y, so standing at exactly the required
            // height passes.
            return entity.getY() >= required;
        }
    }

    class LearnedAnyManasSkillCondition extends BaseEvolutionCondition {
        private final List<ManasSkill> skills;

        public LearnedAnyManasSkillCondition(ResourceLocation id, List<ManasSkill> skills) {
            super(id);
            // List.copyOf makes an unmodifiable snapshot and throws on null elements, so later
            // changes to the caller's list have no effect.
            this.skills = List.copyOf(skills);
        }

        public List<ManasSkill> getSkills() {
            return skills;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Returns on the first candidate found with mastery of at least 0; an empty list
            // always fails.
            for (ManasSkill skill : skills) {
                if (SkillAPI.getSkillsFrom(entity).getSkill(skill)
                    .map(inst -> inst.getMastery() >= 0.0D)
                    .orElse(false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Applies the same rule as MasteredAspectualMagicCondition. detailForChecklist has no branch
     * for this type, so its checklist line shows the class-name fallback.
     */
    class MasteredAspectualMagicCountCondition extends BaseEvolutionCondition {
        private final int required;

        public MasteredAspectualMagicCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int count = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity) && inst.getSkill() instanceof AspectualMagic) {
                    count++;
                }
            }
            return count >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Counts mastered skills whose instance reports membership in the given skill tag.
     */
    class MasteredTaggedSkillCountCondition extends BaseEvolutionCondition {
        private final TagKey<ManasSkill> tag;
        private final int required;

        public MasteredTaggedSkillCountCondition(ResourceLocation id, TagKey<ManasSkill> tag, int required) {
            super(id);
            this.tag = tag;
            this.required = required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            int count = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                if (inst.isMastered(entity) && inst.is(tag)) {
                    count++;
                }
            }
            return count >= required;
        }

        public int getRequired() {
            return required;
        }
    }

    /**
     * Passes when an int tag on the skill instance is strictly greater than the threshold.
     */
    class SkillInstanceIntTagGreaterThanCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;
        private final int threshold;

        public SkillInstanceIntTagGreaterThanCondition(
            ResourceLocation id,
            ManasSkill skill,
            String tag,
            int threshold
        ) {
            super(id);
            this.skill = skill;
            this.tag = tag;
            this.threshold = threshold;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        public int getThreshold() {
            return threshold;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // A missing tag reads 0, so a threshold of 0 needs at least 1; a missing skill fails
            // outright.
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getInt(tag) > threshold)
                .orElse(false);
        }
    }

    /**
     * Passes when an int tag on the skill instance is at least required.
     */
    class SkillInstanceIntTagCountCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;
        private final int required;

        public SkillInstanceIntTagCountCondition(
            ResourceLocation id,
            ManasSkill skill,
            String tag,
            int required
        ) {
            super(id);
            this.skill = skill;
            this.tag = tag;
            this.required = required;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getInt(tag) >= required)
                .orElse(false);
        }
    }

    /**
     * Passes when a double tag on the skill instance is at least required. Its check is the same
     * as SkillTagDoubleMinCondition's.
     */
    class SkillInstanceDoubleTagCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;
        private final double required;

        public SkillInstanceDoubleTagCondition(
            ResourceLocation id,
            ManasSkill skill,
            String tag,
            double required
        ) {
            super(id);
            this.skill = skill;
            this.tag = tag;
            this.required = required;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getDouble(tag) >= this.required)
                .orElse(false);
        }
    }

    /**
     * Passes when the list stored under the tag on the skill instance has at least required
     * entries.
     */
    class SkillInstanceListCountCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;
        private final int required;

        public SkillInstanceListCountCondition(
            ResourceLocation id,
            ManasSkill skill,
            String tag,
            int required
        ) {
            super(id);
            this.skill = skill;
            this.tag = tag;
            this.required = required;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // CompoundTag.getList returns an empty list when the key is missing or holds a list of
            // another element type, so either case counts as 0 entries.
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getList(tag, 8).size() >= required)
                .orElse(false);
        }
    }

    /**
     * Passes only when the skill is learned and its tag holds true.
     */
    class SkillInstanceBooleanTagCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;

        public SkillInstanceBooleanTagCondition(ResourceLocation id, ManasSkill skill, String tag) {
            super(id);
            this.skill = skill;
            this.tag = tag;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getBoolean(tag))
                .orElse(false);
        }
    }

    /** Vanilla mob kills stat. */
    class MobKillsCountCondition extends BaseEvolutionCondition {
        private final int required;

        public MobKillsCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Only server players pass. A failing stats lookup counts as 0 through
            // vanillaMobKillScore.
            if (entity instanceof ServerPlayer player) {
                return vanillaMobKillScore(player) >= required;
            }
            return false;
        }
    }

    /** Counts human kills from the existence storage. */
    class HumanKillsCountCondition extends BaseEvolutionCondition {
        private final int required;

        public HumanKillsCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Only server players pass, and storage failures count as 0. HumanKillCountCondition
            // reads the same counter for any entity, without that guard.
            if (entity instanceof ServerPlayer player) {
                return humanoidMobKillScore(player) >= required;
            }
            return false;
        }
    }

    /**
     * Compares the vanilla cake-slice stat; only server players pass.
     */
    class EatCakeSliceCountCondition extends BaseEvolutionCondition {
        private final int required;

        public EatCakeSliceCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                return vanillaEatCakeSliceScore(player) >= required;
            }
            return false;
        }
    }

    class EatItemCountCondition extends BaseEvolutionCondition {
        private final int required;
        private final int itemId;

        /**
         * The count comes before the numeric item id in this constructor; swapping them compiles
         * silently, because both are int.
         */
        public EatItemCountCondition(ResourceLocation id, int required, int itemId) {
            super(id);
            this.required = required;
            this.itemId = itemId;
        }

        public int getRequired() {
            return required;
        }

        public int getItem() {
            return itemId;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                return essenceEatScore(player, getItem()) >= required;
            }
            return false;
        }
    }

    /**
     * Compares any vanilla custom stat named by id; only server players pass.
     */
    class StatCustomCountCondition extends BaseEvolutionCondition {
        private final ResourceLocation customStat;
        private final int required;

        public StatCustomCountCondition(ResourceLocation id, ResourceLocation customStat, int required) {
            super(id);
            this.customStat = customStat;
            this.required = required;
        }

        public ResourceLocation getCustomStat() {
            return customStat;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                return safeCustomStat(player, customStat) >= required;
            }
            return false;
        }
    }

    class MaxMagiculeCapCondition extends BaseEvolutionCondition {
        private final double required;

        public MaxMagiculeCapCondition(ResourceLocation id, double required) {
            super(id);
            this.required = required;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            double attr = entity.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE);
            double effective = EnergyHelper.getMaxMagicule(entity);
            // The larger of the two sources is used, with a 1e-6 tolerance. For example,
            // 999.9999995 passes a requirement of 1000, because rounding in either source cannot
            // fall just short.
            return Math.max(attr, effective) + 1e-6 >= required;
        }
    }

    class AttributeValueCondition extends BaseEvolutionCondition {
        private final Holder<Attribute> attribute;
        private final double required;

        public AttributeValueCondition(ResourceLocation id, Holder<Attribute> attribute, double required) {
            super(id);
            this.attribute = attribute;
            this.required = required;
        }

        public Holder<Attribute> getAttribute() {
            return attribute;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Compares the entity's full attribute value, including modifiers, against required.
            return entity.getAttributeValue(attribute) >= required;
        }
    }

    /**
     * Runtime event flags used by claim requirements that cannot be polled as stats.
     * Each flag is cleared when it is read.
     */
    final class EvolutionRuntimeFlags {
        /**
         * Static sets shared across every level and entity, keyed by UUID and held in memory only.
         * An entry stays until one check() of the matching condition removes it. Marking again
         * before then has no extra effect, because a set holds each UUID once.
         */
        private static final java.util.Set<java.util.UUID> MAGICULE_DRAIN = new java.util.HashSet<>();
        private static final java.util.Set<java.util.UUID> AURA_DRAIN = new java.util.HashSet<>();
        private static final java.util.Set<java.util.UUID> SUBORDINATE_DIED = new java.util.HashSet<>();
        private static final java.util.Set<java.util.UUID> PLAYER_DIED = new java.util.HashSet<>();

        /**
         * Event code marks these; only the matching condition's check() or checkWithoutEffects
         * reads them.
         */
        public static void markMagiculeDrain(LivingEntity entity) {
            MAGICULE_DRAIN.add(entity.getUUID());
        }

        public static void markAuraDrain(LivingEntity entity) {
            AURA_DRAIN.add(entity.getUUID());
        }

        /**
         * Set.remove returns whether the UUID was present, so the read answers and clears in one
         * step. A second read returns false until the event is marked again.
         */
        public static boolean usedMagicules(LivingEntity entity) {
            return MAGICULE_DRAIN.remove(entity.getUUID());
        }

        public static boolean usedAura(LivingEntity entity) {
            return AURA_DRAIN.remove(entity.getUUID());
        }

        public static void markSubordinateDeath(LivingEntity owner) {
            SUBORDINATE_DIED.add(owner.getUUID());
        }

        public static boolean subordinateDied(LivingEntity entity) {
            return SUBORDINATE_DIED.remove(entity.getUUID());
        }

        public static void markPlayerDeath(LivingEntity player) {
            PLAYER_DIED.add(player.getUUID());
        }

        public static boolean playerDied(LivingEntity entity) {
            return PLAYER_DIED.remove(entity.getUUID());
        }
    }

    /**
     * Passes once per marked magicule drain, because check() consumes the flag.
     */
    class UsingMagiculesCondition extends BaseEvolutionCondition {
        public UsingMagiculesCondition(ResourceLocation id, double v) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.usedMagicules(entity);
        }
    }

    /**
     * Passes once per marked aura drain, because check() consumes the flag.
     */
    class UsingAuraCondition extends BaseEvolutionCondition {
        public UsingAuraCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.usedAura(entity);
        }
    }

    /**
     * Passes once per marked subordinate death, because check() consumes the flag.
     */
    class SubordinateDeathCondition extends BaseEvolutionCondition {
        public SubordinateDeathCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.subordinateDied(entity);
        }
    }

    /**
     * Passes once per marked death of this entity, because check() consumes the flag.
     */
    class PlayerDeathCondition extends BaseEvolutionCondition {
        public PlayerDeathCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return EvolutionRuntimeFlags.playerDied(entity);
        }
    }

    class StatusEffectCondition extends BaseEvolutionCondition {
        private Holder<MobEffect> effect = null;
        private final int minLevel;
        public StatusEffectCondition(ResourceLocation id, Holder<MobEffect> effect, int minLevel) {
            super(id);
            this.effect = effect;
            this.minLevel = minLevel;
        }
        public Holder<MobEffect> getEffect() {
            return effect;
        }
        public int getMinLevel() {
            return minLevel;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Amplifiers start at 0 for level I, so a minLevel of 1 needs level II or higher; an
            // absent effect fails.
            MobEffectInstance inst = entity.getEffect(effect);
            return inst != null && inst.getAmplifier() >= minLevel;
        }
    }

    class MobEffectMinAmplifierCondition extends BaseEvolutionCondition {
        private final Holder<MobEffect> effect;
        private final int minAmplifier;

        public MobEffectMinAmplifierCondition(ResourceLocation id, Holder<MobEffect> effect, int minAmplifier) {
            super(id);
            this.effect = effect;
            this.minAmplifier = minAmplifier;
        }

        public Holder<MobEffect> getEffect() {
            return effect;
        }

        public int getMinAmplifier() {
            return minAmplifier;
        }

        @Override
        public boolean check(LivingEntity entity) {
            MobEffectInstance inst = entity.getEffect(effect);
            // Same amplifier rule as StatusEffectCondition: an absent effect fails, and 0 is level
            // I.
            return inst != null && inst.getAmplifier() >= minAmplifier;
        }
    }

    /**
     * Counts learned Skill instances of one SkillType and stops as soon as required is reached.
     */
    class SkillTypeCountCondition extends BaseEvolutionCondition {
        private final Skill.SkillType type;
        private final int required;
        public SkillTypeCountCondition(ResourceLocation id, Skill.SkillType type, int required) {
            super(id);
            this.type = type;
            this.required = required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            int count = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                ManasSkill skill = inst.getSkill();
                if (skill instanceof Skill s && s.getType() == this.type) {
                    // True is returned only after a match has been counted, so a required of 0 or
                    // less still needs one skill of the type.
                    if (++count >= required) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    class BiomeRequirementCondition extends BaseEvolutionCondition {
        private final ResourceLocation requiredBiome;

        public BiomeRequirementCondition(ResourceLocation id, ResourceLocation biome) {
            super(id);
            this.requiredBiome = biome;
        }

        public ResourceLocation getRequiredBiome() {
            return requiredBiome;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Reads the biome at the entity's block position and compares its registry key with
            // the required id.
            Holder<Biome> biomeHolder = entity.level().getBiome(entity.blockPosition());
            return biomeHolder.is(requiredBiome);
        }
    }

    class TimeOfDayCondition extends BaseEvolutionCondition {
        private final long min;
        private final long max;

        public TimeOfDayCondition(ResourceLocation id, long min, long max) {
            super(id);
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Takes the day time modulo 24000, and both bounds are inclusive. For example, day
            // time 30000 becomes 6000, which passes a window of 0 to 12000. A window whose min
            // exceeds its max matches no time.
            long time = entity.level().getDayTime() % 24000L;
            return time >= min && time <= max;
        }
    }

    /**
     * Reads a boolean either from a skill instance's tag or, when no skill is given, from entity
     * persistent data.
     */
    class NbtBooleanCondition extends BaseEvolutionCondition {
        private final String tag;
        private final ManasSkill skill;

        public NbtBooleanCondition(ResourceLocation id, String tag) {
            this(id, null, tag);
        }

        public NbtBooleanCondition(ResourceLocation id, ManasSkill skill, String tag) {
            super(id);
            this.skill = skill;
            this.tag = tag;
        }

        public boolean read(LivingEntity entity) {
            // With a skill set, an unlearned skill reads false rather than falling back to
            // persistent data.
            if (this.skill != null) {
                return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity)
                    .getSkill(this.skill)
                    .map(inst -> inst.getOrCreateTag().getBoolean(this.tag))
                    .orElse(false);
            }
            return entity.getPersistentData().getBoolean(this.tag);
        }

        public String getTag() {
            return tag;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return read(entity);
        }
    }

    class NbtIntCountCondition extends BaseEvolutionCondition {
        private final String tag;
        private final int required;

        public NbtIntCountCondition(ResourceLocation id, String tag, int required) {
            super(id);
            this.tag = tag;
            this.required = required;
        }

        public String getTag() {
            return tag;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // A missing key reads 0, so a required of 0 or less passes without the tag ever being
            // written.
            return entity.getPersistentData().getInt(this.tag) >= required;
        }
    }

    class NbtNumberCondition extends BaseEvolutionCondition {
        private final String tag;
        private final double required;

        public NbtNumberCondition(ResourceLocation id, String tag, double required) {
            super(id);
            this.tag = tag;
            this.required = required;
        }

        public String getTag() {
            return tag;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Reads the persistent value as a double and compares it inclusively.
            return entity.getPersistentData().getDouble(this.tag) >= required;
        }
    }

    /**
     * Human races always qualify; other holders qualify only with the {@link SoulTrait#ESPER} soul trait.
     */
    static boolean meetsAstralLightRaceRequirement(LivingEntity entity) {
        // The race is checked for any entity through TensuraPlayerCapability; the ESPER soul-trait
        // fallback applies only to players.
        if ((Object) TensuraPlayerCapability.getRace(entity) instanceof io.github.manasmods.tensura.race.human.HumanRace) {
            return true;
        }
        return entity instanceof Player player
            && ISoulData.get(player).getSoulTrait() == SoulTrait.ESPER;
    }

    class ShubMethod1EvolutionCondition extends BaseEvolutionCondition {
        public ShubMethod1EvolutionCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Delegates entirely to ShubNiggurathHelper.method1Ready.
            return ShubNiggurathHelper.method1Ready(entity);
        }
    }

    class AstralLightPrecursorCondition extends BaseEvolutionCondition {
        private final int antiCreatesFloor;
        public AstralLightPrecursorCondition(ResourceLocation id, int antiCreatesFloor) {
            super(id);
            this.antiCreatesFloor = antiCreatesFloor;
        }
        public int getAntiCreatesFloor() {
            return antiCreatesFloor;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Mastering any Mammon skill bypasses both the race test and the count.
            if (SyntheticMammonSkill.hasMasteredAnyMammon(entity)) {
                return true;
            }
            if (!meetsAstralLightRaceRequirement(entity)) {
                return false;
            }
            // The count is strictly greater than the floor, so a floor of 4 needs at least 5
            // anti-skill creations.
            int creates = entity.getPersistentData().getInt("trnightmare_anti_skill_creates");
            return creates > antiCreatesFloor;
        }
    }

    class NbtStringCondition extends BaseEvolutionCondition {
        private final String tag;
        private final String expected;
        public NbtStringCondition(ResourceLocation id, String tag, String expected) {
            super(id);
            this.tag = tag;
            this.expected = expected;
        }
        @Override
        public boolean check(LivingEntity entity) {
            // Calls equals on the expected string, so a null expected would throw rather than
            // fail.
            return expected.equals(entity.getPersistentData().getString(tag));
        }
    }

    /**
     * Passes when a double tag on the skill instance is at least required; a missing skill fails.
     */
    class SkillTagDoubleMinCondition extends BaseEvolutionCondition {
        private final ManasSkill skill;
        private final String tag;
        private final double required;

        public SkillTagDoubleMinCondition(ResourceLocation id, ManasSkill skill, String tag, double required) {
            super(id);
            this.skill = skill;
            this.tag = tag;
            this.required = required;
        }

        public ManasSkill getSkill() {
            return skill;
        }

        public String getTag() {
            return tag;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getOrCreateTag().getDouble(this.tag) >= this.required)
                .orElse(false);
        }
    }

    class MinEpCondition extends BaseEvolutionCondition {
        private final double required;

        public MinEpCondition(ResourceLocation id, double required) {
            super(id);
            this.required = required;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Compares EnergyHelper.getMaxEP, the maximum, not current EP.
            return EnergyHelper.getMaxEP(entity) >= required;
        }
    }

    class SoulPointsCondition extends BaseEvolutionCondition {
        private final int requiredSouls;

        public SoulPointsCondition(ResourceLocation id, int requiredSouls) {
            super(id);
            this.requiredSouls = requiredSouls;
        }

        public int getRequiredSouls() {
            return requiredSouls;
        }

        public static int souls(LivingEntity entity) {
            io.github.manasmods.tensura.storage.ep.IExistence existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
            // Integer division by 1000 means 1,999 soul points count as 1 soul. Missing existence
            // data counts as 0.
            return existence == null ? 0 : existence.getSoulPoints() / 1000;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return souls(entity) >= requiredSouls;
        }
    }

    class CurrentEpCondition extends BaseEvolutionCondition {
        private final double required;

        public CurrentEpCondition(ResourceLocation id, double required) {
            super(id);
            this.required = required;
        }

        public double getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Current EP with a 1e-6 tolerance, matching MaxMagiculeCapCondition. Existence data
            // is read without a null check.
            return io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity).getEP() + 1e-6 >= required;
        }
    }

    class SpiritLevelCondition extends BaseEvolutionCondition {
        private final io.github.manasmods.tensura.ability.magic.Element element;
        private final int required;

        public SpiritLevelCondition(ResourceLocation id, io.github.manasmods.tensura.ability.magic.Element element, int required) {
            super(id);
            this.element = element;
            this.required = required;
        }

        public io.github.manasmods.tensura.ability.magic.Element getElement() {
            return element;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                // Any Player, client or server, can pass; other entities fail.
                return com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat.getSpiritLevel(player, element) >= required;
            }
            return false;
        }
    }

    class AzathothEpRequirementCondition extends BaseEvolutionCondition {
        public AzathothEpRequirementCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                // The requirement is computed per player by AzathothHelper on each check, and
                // compared with EnergyHelper.getMaxEP.
                return EnergyHelper.getMaxEP(entity) >= AzathothHelper.epRequirement(player);
            }
            return false;
        }
    }

    class HumanKillCountCondition extends BaseEvolutionCondition {
        private final int required;

        public HumanKillCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Reads the existence kill counter for any entity, without the player-only guard used
            // by HumanKillsCountCondition.
            return io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity).getHumanKill() >= required;
        }
    }

    class LuciferUltimateAnalyzedSubmodesCondition extends BaseEvolutionCondition {
        private final int required;

        public LuciferUltimateAnalyzedSubmodesCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        static int count(LivingEntity entity) {
            // Delegates to NodensHelper; the checklist uses this same count.
            return NodensHelper.countLuciferUltimateSubmodes(entity);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return count(entity) >= required;
        }
    }

    /**
     * Inherits check() from BlockMinedStatCondition, so bedrock reads the Akashic counter. It
     * exists as its own type so the checklist can choose its translated text.
     */
    class ZaganBedrockEvolutionCondition extends BlockMinedStatCondition {
        public ZaganBedrockEvolutionCondition(ResourceLocation id, Block block, int required) {
            super(id, block, required);
        }
    }

    class AkashicMemoryItemCondition extends BaseEvolutionCondition {
        public AkashicMemoryItemCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Only a server player holding a memory that AkashicMemoryHelper accepts passes.
            return entity instanceof ServerPlayer p && AkashicMemoryHelper.playerHasValidMemory(p);
        }
    }

    class GodlyCraftsmanUniqueEngraveCondition extends BaseEvolutionCondition {
        private final int required;

        public GodlyCraftsmanUniqueEngraveCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // The requirement test is left to the tracker rather than compared here.
            return GodlyCraftsmanEngraveTracker.meetsRequirement(entity, required);
        }
    }

    /** {@code Stats.BLOCK_MINED} for a specific block; bedrock uses the Akashic Records counter. */
    class BlockMinedStatCondition extends BaseEvolutionCondition {
        private final Block block;
        private final int required;

        public BlockMinedStatCondition(ResourceLocation id, Block block, int required) {
            super(id);
            this.block = block;
            this.required = required;
        }

        public Block getBlock() {
            return block;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                // Bedrock is matched by identity with Blocks.BEDROCK and counted by
                // AkashicRecordsHelper. Every other block uses the vanilla BLOCK_MINED stat.
                if (block == net.minecraft.world.level.block.Blocks.BEDROCK) {
                    return AkashicRecordsHelper.bedrockMined(player) >= required;
                }
                return player.getStats().getValue(Stats.BLOCK_MINED.get(block)) >= required;
            }
            return false;
        }
    }

    class DivineRaceCondition extends BaseEvolutionCondition {
        public DivineRaceCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Passes when the race carries the DIVINE tag or RaceTraitCompat marks it divine; an
            // entity with no race fails.
            return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.is(TensuraRaceTags.DIVINE) || RaceTraitCompat.isDivine(r.getRace()))
                .orElse(false);
        }
    }

    /**
     * Current Manas race id is one of {@code races}.
     */
    class RaceInCondition extends BaseEvolutionCondition {
        /**
         * Race ids are kept as strings and compared with the resolved id's toString form.
         */
        private final List<String> races;

        public RaceInCondition(ResourceLocation id, List<String> races) {
            super(id);
            this.races = List.copyOf(races);
        }

        public List<String> getRaces() {
            return races;
        }

        /**
         * Resolves the entity's race to its id through ManasRaceRegistryCompat. It returns null
         * when there is no race or no id can be found.
         */
        @Nullable
        public static net.minecraft.resources.ResourceLocation raceOf(LivingEntity entity) {
            return RaceAPI.getRaceFrom(entity).getRace()
                .map(ManasRaceInstance::getRace)
                .map(ManasRaceRegistryCompat::getId)
                .orElse(null);
        }

        @Override
        public boolean check(LivingEntity entity) {
            net.minecraft.resources.ResourceLocation race = raceOf(entity);
            // Exact string match, so the list must use the full namespace:path form.
            return race != null && races.contains(race.toString());
        }
    }

    class TrueHeroAwakenedCondition extends BaseEvolutionCondition {
        public TrueHeroAwakenedCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Only the True Hero capability is consulted.
            return TensuraPlayerCapability.isTrueHero(entity);
        }
    }

    class AwakenedCondition extends BaseEvolutionCondition {
        public AwakenedCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Either awakening, True Hero or True Demon Lord, is enough.
            return TensuraPlayerCapability.isTrueHero(entity) || TensuraPlayerCapability.isTrueDemonLord(entity);
        }
    }

    /** True if the player owns {@code node} in the given racial {@code tree}. */
    class RacialNodeCondition extends BaseEvolutionCondition {
        private final ResourceLocation tree;
        private final String node;

        public RacialNodeCondition(ResourceLocation id, ResourceLocation tree, String node) {
            super(id);
            this.tree = tree;
            this.node = node;
        }

        public ResourceLocation getTree() {
            return tree;
        }

        public String getNode() {
            return node;
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Non-player entities always fail; players are looked up in RacialProgressionService.
            return entity instanceof Player player
                && com.github.ixrotro.trnightmare.race.progression.RacialProgressionService.owns(player, tree, node);
        }
    }

    class TrueDemonLordAwakenedCondition extends BaseEvolutionCondition {
        public TrueDemonLordAwakenedCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            return TensuraPlayerCapability.isTrueDemonLord(entity);
        }
    }

    /** Requires True Hero Courage at step 3 or higher. */
    class TrueHeroCourageEvolutionCondition extends BaseEvolutionCondition {
        public TrueHeroCourageEvolutionCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                // Only server players can pass, and step 3 or any later step counts.
                return TrueHeroCourageTracker.getStep(player) >= 3;
            }
            return false;
        }
    }

    /** Requires True Hero True Love to be complete; always passes in singleplayer. */
    class TrueHeroTrueLoveEvolutionCondition extends BaseEvolutionCondition {
        public TrueHeroTrueLoveEvolutionCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                // A singleplayer server passes without consulting the tracker. On other servers
                // the tracker must report True Love complete.
                if (player.server.isSingleplayer()) {
                    return true;
                }
                return TrueHeroCourageTracker.isTrueLoveComplete(player);
            }
            return false;
        }
    }

    class ImitatorCatalogCountCondition extends BaseEvolutionCondition {
        private final int required;

        public ImitatorCatalogCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        @Override
        public boolean check(LivingEntity entity) {
            if (!(entity instanceof ServerPlayer player)) {
                return false;
            }
            io.github.manasmods.manascore.skill.impl.SkillStorage skills =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player);
            ImitatorSkill imitator =
                com.github.ixrotro.trnightmare.registry.UniqueSkills.IMITATOR.get();
            Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> opt = skills.getSkill(imitator);
            // Without the Imitator skill the condition fails, whatever the catalog holds.
            if (opt.isEmpty()) {
                return false;
            }
            java.util.Map<String, com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord> all =
                com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog.all(player, player.registryAccess());
            int complete = 0;
            for (com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord record : all.values()) {
                // Only records for which isComplete(100) holds are counted.
                if (record.isComplete(100)) {
                    complete++;
                }
            }
            return complete >= required;
        }
    }

    /**
     * True when the entity knows no ultimate skill other than {@code except}.
     */
    class NoOtherUltimateCondition extends BaseEvolutionCondition {
        private final ManasSkill except;

        public NoOtherUltimateCondition(ResourceLocation id, ManasSkill except) {
            super(id);
            this.except = except;
        }

        public static int count(LivingEntity entity, ManasSkill except) {
            int count = 0;
            for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
                // The excepted skill is skipped by identity, so it may be held.
                if (inst.getSkill() == except) continue;
                // Only Skill instances typed ULTIMATE count; other learned skills are ignored.
                if (inst.getSkill() instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) {
                    count++;
                }
            }
            return count;
        }

        public ManasSkill getExcept() {
            return except;
        }

        @Override
        public boolean check(LivingEntity entity) {
            return count(entity, except) == 0;
        }
    }

    class GreaterSpiritCountCondition extends BaseEvolutionCondition {
        private final int required;
        public GreaterSpiritCountCondition(ResourceLocation id, int required) {
            super(id);
            this.required = required;
        }
        public int getRequired() {
            return required;
        }
        @Override
        public boolean check(LivingEntity entity) {
            if (!(entity instanceof net.minecraft.world.entity.player.Player player)) {
                return false;
            }
            int count = 0;
            for (io.github.manasmods.tensura.ability.magic.Element element : io.github.manasmods.tensura.ability.magic.Element.values()) {
                // Counts elements whose spirit level is at least 3; the requirement is then
                // compared inclusively.
                if (com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat.getSpiritLevel(player, element) >= 3) {
                    count++;
                }
            }
            return count >= required;
        }
    }
}
