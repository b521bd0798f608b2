/*
 * Static helpers for the Vanity skill line (Vanity, Vainglory and Luzbel), covering instance
 * lookup, the learn/forget/tick/death/respawn hooks, the appraisal toggle and forward evolution.
 * Learning and every tick both bind the ego and make sure the law skills are present, and ticking
 * also trims equipped creations and may start the next evolution. Per-skill state lives in two
 * places: VanityData flags on the instance, and plain booleans in the instance tag (TAG_APPRAISAL,
 * TAG_EVOLVING). evolve sets TAG_EVOLVING on the old instance before forgetting it, and onForget
 * checks that tag to decide whether to remove the granted law skills.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class VanityHelper {
    private VanityHelper() {
    }

    /**
     * Instance-tag boolean meaning appraisal is switched on. It is read on forget, death, respawn
     * and evolution, and by appraisalEpRatio.
     */
    public static final String TAG_APPRAISAL = "vanity_appraisal";
    /**
     * Instance-tag long holding the game time at which appraisal last granted a mastery point.
     */
    private static final String TAG_APPRAISAL_MASTERY = "vanity_appraisal_mastery";
    /**
     * Cooldown for the appraisal mastery point, in game ticks (1200 ticks is one minute at the
     * normal 20 ticks per second).
     */
    private static final long APPRAISAL_MASTERY_TICKS = 1200L;
    /**
     * Set on the outgoing instance while evolve runs. evolve removes it again only if learning the
     * new form is refused.
     */
    public static final String TAG_EVOLVING = "vanity_evolving";
    /**
     * Each law skill has a CHECKED key and a GRANTED key in VanityData. CHECKED records that the
     * first check has happened, and GRANTED records that this skill line supplied the law skill.
     */
    private static final String LAW_GRANTED = "lawGranted";
    private static final String LAW_CHECKED = "lawChecked";
    private static final String DOM_GRANTED = "domGranted";
    private static final String DOM_CHECKED = "domChecked";
    /**
     * VanityData flag that keeps the first-learn voice line to one play per instance. evolve
     * clears it on the new form.
     */
    private static final String GREETED = "greeted";

    /**
     * The Vainglory (or, if {@code vainglory} is false, Vanity) instance the entity holds, if any.
     */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity, boolean vainglory) {
        // The holder's get() is only reached once isBound() is true. An instance whose mastery is
        // negative counts as not held.
        if (!(vainglory ? UniqueSkills.VAINGLORY : UniqueSkills.VANITY).isBound()) return null;
        ManasSkill skill = vainglory ? UniqueSkills.VAINGLORY.get() : UniqueSkills.VANITY.get();
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .filter(i -> i.getMastery() >= 0.0).orElse(null);
    }

    /**
     * The Luzbel instance, if held.
     */
    @Nullable
    public static ManasSkillInstance luzbel(LivingEntity entity) {
        // Same bound check and negative-mastery filter as held, applied to Luzbel.
        if (!UltimateSkills.LUZBEL.isBound()) return null;
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.LUZBEL.get())
                .filter(i -> i.getMastery() >= 0.0).orElse(null);
    }

    /**
     * The Vanity-line skill the player holds (Luzbel, else Vainglory, else
     * Vanity), or {@code null}.
     */
    @Nullable
    public static ManasSkillInstance any(LivingEntity entity) {
        // The highest form wins. An entity holding both Vainglory and Vanity returns Vainglory,
        // and Luzbel beats both.
        ManasSkillInstance l = luzbel(entity);
        if (l != null) return l;
        ManasSkillInstance v = held(entity, true);
        return v != null ? v : held(entity, false);
    }

    /**
     * Mark both the skill instance and its owner's skill storage dirty.
     */
    public static void sync(ManasSkillInstance instance, LivingEntity entity) {
        // Callers use this after changing an instance's tag or VanityData, so both the instance
        // and its skill storage are flagged.
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    /**
     * Learner bonus granted by the held Vanity-line skill's tier
     * (0 if none is held, or it is toggled off).
     */
    public static double learnerBonus(LivingEntity entity) {
        ManasSkillInstance instance = any(entity);
        // A held skill that is toggled off, or that is not an AbstractVanitySkill, falls through
        // to 0.0.
        if (instance != null && instance.isToggled()
                && instance.getSkill() instanceof AbstractVanitySkill skill) {
            return skill.tier(instance, entity).learnerBonus();
        }
        return 0.0;
    }

    /**
     * Announce a Vanity-line skill turning on/off (so the action bar confirms it).
     */
    public static void learnerToggled(LivingEntity entity, boolean on) {
        if (entity instanceof Player player) {
            // The trailing true sends the message to the action bar instead of chat.
            player.displayClientMessage(Component
                            .translatable(on ? "trnightmare.vanity.learner.on" : "trnightmare.vanity.learner.off")
                            .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY),
                    true);
        }
    }

    /**
     * Binds the ego first, then the law skills, then plays the greeting, so the ego already exists
     * when VanityEgo.say runs.
     */
    public static void onLearn(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        VanityData data = VanityData.of(instance);
        bindEgo(skill, instance, entity);
        ensureLaws(skill, instance, entity, data);
        // one-time first-learn line
        if (!data.flag(GREETED)) {
            data.setFlag(GREETED, true);
            // The line depends on the form: "ascend" for Luzbel, "evolve" for Vainglory, "learn"
            // for Vanity.
            VanityEgo.say(entity, skill.luzbel() ? "ascend" : skill.vainglory() ? "evolve" : "learn");
        }
        sync(instance, entity);
    }

    public static void onForget(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        // The analysis attributes are only removed when this skill had appraisal switched on, and
        // only for server players.
        if (instance.getOrCreateTag().getBoolean(TAG_APPRAISAL) && entity instanceof ServerPlayer player) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
        }
        // Mining and casting are always ended, even during evolution, because these steps come
        // before the TAG_EVOLVING check.
        VanityMining.end(entity, false);
        VanityCasting.drop(entity);
        // Evolving (Vanity→Vainglory/Luzbel): the granted law skills stay learned.
        if (instance.getOrCreateTag().getBoolean(TAG_EVOLVING)) return;
        VanityData data = VanityData.of(instance);
        // A law skill is only forgotten if this line granted it. A law skill the player already
        // had at the first check is left alone.
        if (data.flag(LAW_GRANTED)) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(ExtraSkills.LAW_MANIPULATION.get());
        }
        if (data.flag(DOM_GRANTED)) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(
                    com.github.ixrotro.trnightmare.registry.ExtraSkills.LAW_DOMINATION.get());
        }
    }

    /**
     * Acquire Vanity's ego once for the player, bound to whichever skill is held
     * (Vanity or its evolutions).
     */
    public static void bindEgo(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        // With grantEgo off in the config, no ego is created or re-pointed.
        if (!VanityConfig.get().grantEgo) return;
        EgoInstance existing = VanityEgo.find(entity);
        // An existing Vanity ego always ends the method, so this path never creates a second one.
        if (existing != null) {
            // Re-point an existing ego that has lost its skill instance at this skill.
            if (existing.getSkill() != instance.getSkill()
                    && existing.getSkillInstance(entity) == null) {
                existing.setSkill(instance);
                existing.setLabel(existing.getDisplayName().getString());
                existing.markDirty();
                EgoAPI.getFrom(entity).markDirty();
            }
            return;
        }
        // the instance is already bound to another ego
        if (EgoAPI.getFrom(entity)
                .getEgo(instance).isPresent()) return;
        EgoAPI.getFrom(entity)
                .acquireEgo(PersonalityRegistry.VANITY
                        .get().createInstance(instance, entity));
    }

    private static void ensureLaws(AbstractVanitySkill skill, ManasSkillInstance instance,
                                   LivingEntity entity, VanityData data) {
        // Law Manipulation is ensured for every form while enabled. Law Domination is ensured only
        // when vainglory() is true and its own config switch is on.
        VanityConfig cfg = VanityConfig.get();
        if (cfg.grantLawManipulation) {
            ensure(entity, data, ExtraSkills.LAW_MANIPULATION.get(), LAW_CHECKED, LAW_GRANTED);
        }
        if (skill.vainglory() && cfg.grantLawDomination) {
            ensure(entity, data,
                    com.github.ixrotro.trnightmare.registry.ExtraSkills.LAW_DOMINATION.get(),
                    DOM_CHECKED, DOM_GRANTED);
        }
    }

    /**
     * On the first check, record whether the law skill was missing (and so is
     * granted by this skill); while granted, learn it again whenever it is missing.
     */
    private static void ensure(LivingEntity entity, VanityData data, ManasSkill law,
                               String checked, String granted) {
        // Example: at the first check the law skill is missing, so checked and granted both become
        // true and the skill is learned. If it is lost later, the next tick learns it again. If
        // the player already had it at the first check, granted stays false and it is never
        // relearned or forgotten here.
        boolean has = SkillAPI.getSkillsFrom(entity).getSkill(law).isPresent();
        if (!data.flag(checked)) {
            data.setFlag(checked, true);
            data.setFlag(granted, !has);
        }
        // Only a TensuraSkill can be re-granted, because a TensuraSkillInstance is built for it.
        if (data.flag(granted) && !has && law instanceof TensuraSkill) {
            TensuraSkillInstance learned = new TensuraSkillInstance(law);
            SkillHelper.learnSkill(entity, learned);
        }
    }

    /**
     * Order matters: the forge runs first (Vainglory on a server player), then ego and law upkeep,
     * then slot trimming, then the evolution checks.
     */
    public static void tick(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (skill.vainglory() && entity instanceof ServerPlayer player) {
            VanityForge.tick(skill, instance, player);
        }
        VanityData data = VanityData.of(instance);
        bindEgo(skill, instance, entity);
        ensureLaws(skill, instance, entity, data);
        trimEquipped(skill, instance, entity, data);
        if (entity instanceof ServerPlayer player) {
            // Vanity looks for Vainglory, and a vainglory() skill that is not Luzbel looks for
            // Luzbel. Luzbel tries neither.
            if (!skill.vainglory()) tryEvolve(instance, player);
            else if (!skill.luzbel()) tryLuzbel(instance, player);
        }
    }

    public static void trimEquipped(AbstractVanitySkill skill, ManasSkillInstance instance,
                                    LivingEntity entity, VanityData data) {
        // The equip-slot count comes from the current tier, so dropping a tier shrinks the
        // equipped list on the next tick.
        int slots = skill.tier(instance, entity).equipSlots();
        List<String> equipped = data.equipped();
        List<String> kept = new ArrayList<>();
        // The first ids are kept in order, up to the slot count, skipping ids with no creation and
        // duplicates. Example: slots 2 and [a, a, x (no creation), b, c] gives [a, b]. A slot
        // count of 0 or less empties the list.
        for (String id : equipped) {
            if (kept.size() < slots && data.creation(id) != null && !kept.contains(id)) {
                kept.add(id);
            }
        }
        // Data is written and synced only when the list actually changed, so a steady tick writes
        // nothing.
        if (!kept.equals(equipped)) {
            data.setEquipped(kept);
            sync(instance, entity);
        }
    }

    /**
     * Toggle appraisal (the analysis attributes, sized by the skill's tier).
     */
    public static void appraisal(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Shift-use cycles the analysis mode.
        if (player.isShiftKeyDown()) {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            String key;
            // The cycle is 1 (entity) to 2 (block) to 0 (both) to 1. Any other stored value goes
            // to 1.
            switch (data.getAnalysisMode()) {
                case 1 -> { data.setAnalysisMode(2); key = "tensura.skill.analytical.analyzing_mode.block"; }
                case 2 -> { data.setAnalysisMode(0); key = "tensura.skill.analytical.analyzing_mode.both"; }
                default -> { data.setAnalysisMode(1); key = "tensura.skill.analytical.analyzing_mode.entity"; }
            }
            player.displayClientMessage(Component.translatable(key)
                            .withStyle(ChatFormatting.DARK_AQUA), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(),
                    SoundSource.PLAYERS, 1F, 1F);
            data.markDirty();
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        AttributeInstance level = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        // Appraisal turns off only if the tag says on and the ANALYSIS modifier is present. A tag
        // that says on with the modifier gone takes the else branch, which reapplies the
        // attributes.
        if (tag.getBoolean(TAG_APPRAISAL) && level != null
                && level.hasModifier(TensuraGlobalAttributeIds.ANALYSIS)) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            tag.putBoolean(TAG_APPRAISAL, false);
        } else {
            VanityTier tier = skill.tier(instance, player);
            // Level and range come from the current tier, so switching appraisal off and on picks
            // up a new tier.
            AttributeHelper.addAnalysisAttributes(player, tier.appraisalLevel(), tier.appraisalRange());
            tag.putBoolean(TAG_APPRAISAL, true);
            // Switching it on grants mastery at most once per APPRAISAL_MASTERY_TICKS
            // (or again if the game time went backwards).
            long now = player.level().getGameTime();
            // Example: last grant at 5000, now 5800 gives 800, which is under 1200, so no point;
            // at 6200 a point is granted. The stored value starts at 0, so toggling before game
            // time 1200 grants nothing.
            if (now - tag.getLong(TAG_APPRAISAL_MASTERY) >= APPRAISAL_MASTERY_TICKS
                    || now < tag.getLong(TAG_APPRAISAL_MASTERY)) {
                tag.putLong(TAG_APPRAISAL_MASTERY, now);
                instance.addMasteryPoint(player);
            }
        }
        // Both the on branch and the off branch sync and play the cast sound.
        sync(instance, player);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS, 1F, 1F);
    }

    /**
     * The appraisal EP ratio of the held skill's tier, or negative when
     * appraisal isn't active.
     */
    public static float appraisalEpRatio(Player player) {
        ManasSkillInstance instance = any(player);
        // A negative value means inactive. It is returned when no Vanity-line skill is held, when
        // the appraisal tag is off, or when the held skill is not an AbstractVanitySkill.
        if (instance == null || !instance.getOrCreateTag().getBoolean(TAG_APPRAISAL)
                || !(instance.getSkill() instanceof AbstractVanitySkill skill)) {
            return -1F;
        }
        AttributeInstance level = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        // The tag alone is not enough: the ANALYSIS modifier must also be present, for example
        // after a death that stripped it.
        if (level == null || !level.hasModifier(TensuraGlobalAttributeIds.ANALYSIS)) {
            return -1F;
        }
        return (float) skill.tier(instance, player).appraisalEpRatio();
    }

    /**
     * Called on owner death: clears the appraisal flag when the analysis
     * modifier is no longer present, and ends any mining.
     */
    public static void onDeath(ManasSkillInstance instance, LivingEntity owner) {
        AttributeInstance level = owner.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        // The flag is cleared only if the modifier is already gone. If the modifier survives,
        // appraisal stays marked on.
        if (level != null && !level.hasModifier(TensuraGlobalAttributeIds.ANALYSIS)) {
            instance.getOrCreateTag().putBoolean(TAG_APPRAISAL, false);
        }

        VanityMining.end(owner, false);
    }

    /**
     * Re-apply a player's analysis attributes after respawn if appraisal is
     * still toggled on.
     */
    public static void onRespawn(AbstractVanitySkill skill, ManasSkillInstance instance, ServerPlayer player) {
        // Uses the tier as it is at respawn, which may differ from when appraisal was switched on.
        if (instance.getOrCreateTag().getBoolean(TAG_APPRAISAL)) {
            VanityTier tier = skill.tier(instance, player);
            AttributeHelper.addAnalysisAttributes(player, tier.appraisalLevel(), tier.appraisalRange());
        }
    }

    /**
     * Evolve Vanity into Vainglory once it is mastered and enough sources are
     * complete.
     */
    private static void tryEvolve(ManasSkillInstance vanity, ServerPlayer player) {
        // Skipped when evolution is disabled or Vainglory is already held. The Vanity instance may
        // stay held until evolve forgets it.
        if (!VanityConfig.get().enableEvolution || held(player, true) != null) return;
        if (!EvolutionCondition.EvolutionUtil.checkAll(player, VANITY_TO_VAINGLORY)) return;
        evolve(player, vanity, UniqueSkills.VAINGLORY.get(),
                Component.translatable("trnightmare.vanity.evolved"));
    }

    private static void tryLuzbel(ManasSkillInstance vainglory, ServerPlayer player) {
        VanityConfig cfg = VanityConfig.get();
        if (!cfg.enableLuzbelEvolution) return;
        // tryParse gives null for a malformed id. An unknown id yields a null registry entry, and
        // either case makes the evolution silently skip.
        ResourceLocation id = ResourceLocation
                .tryParse(cfg.luzbelSkillId);
        ManasSkill luzbel = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (luzbel == null || SkillAPI.getSkillsFrom(player).getSkill(luzbel).isPresent()) return;
        if (!EvolutionCondition.EvolutionUtil.checkAll(player, VAINGLORY_TO_LUZBEL)) return;
        evolve(player, vainglory, luzbel,
                Component.translatable("trnightmare.vanity.evolved.luzbel"));
    }

    /**
     * Shared forward-evolution plumbing: carry the data tag to a fresh instance
     * of {@code into}, forget the previous form, and play the evolution animation.
     * <p>
     * Forgetting replays {@link #onForget}, so it's bracketed by {@link
     * #TAG_EVOLVING} to keep the law skills.
     */
    public static boolean evolve(ServerPlayer player, ManasSkillInstance from, ManasSkill into,
                                 Component message) {
        // Returns false before any state has changed if the target is not a TensuraSkill.
        if (!(into instanceof TensuraSkill tensura)) return false;
        TensuraSkillInstance next = tensura.createDefaultInstance();
        // The whole "vanity" compound is copied, so sources, creations and flags carry over.
        // GREETED is then cleared so the new form plays its own learn line.
        next.getOrCreateTag().put("vanity", VanityData.of(from).root().copy());
        VanityData.of(next).setFlag(GREETED, false);
        next.setToggled(from.isToggled());

        // The flag is set before cleanup and learning, so the later forget of the old form keeps
        // the law skills.
        from.getOrCreateTag().putBoolean(TAG_EVOLVING, true);
        VanityMining.end(player, false);
        VanityCasting.drop(player);
        // The analysis attributes come off with the old form. The new instance does not copy
        // TAG_APPRAISAL, because it lives outside the "vanity" compound.
        if (from.getOrCreateTag().getBoolean(TAG_APPRAISAL)) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
        }
        // The ego is looked up before learning so it can be re-pointed at the new form afterwards.
        EgoInstance ego = VanityEgo.find(player);

        if (!SkillHelper.learnSkill(player, next)) {
            // On refusal the flag is cleared and the old form stays learned. Mining, casting and
            // the analysis attributes have already been ended above.
            from.getOrCreateTag().remove(TAG_EVOLVING);
            return false; // the learn was refused, so the evolution is blocked
        }
        // Falls back to the locally built instance if the storage lookup finds nothing.
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(into).orElse(next);
        // Re-point the already-acquired ego at the new form.
        if (ego != null) {
            ego.setSkill(into);
            ego.setLabel(ego.getDisplayName().getString());
            ego.markDirty();
            EgoAPI.getFrom(player).markDirty();
        }

        ManasSkill old = from.getSkill();
        // The old form is forgotten only after the new one is learned. TAG_EVOLVING is still set
        // on it at this point.
        SkillAPI.getSkillsFrom(player).forgetSkill(old);
        UltimateEvolutionHelper
                .playEvolutionAnimation(player, into, List.of(old));
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7F, 0.6F);
        // The learned instance is synced last, after the ego and old-form changes.
        sync(learned, player);
        return true;
    }

    /**
     * Both conditions must pass through checkAll: Vanity mastered, and complete sources at or
     * above the configured evolutionSources.
     */
    public static final List<EvolutionCondition> VANITY_TO_VAINGLORY = List.of(
            e -> held(e, false) != null && held(e, false).isMastered(e),
            e -> {
                ManasSkillInstance v = held(e, false);
                return v != null && VanityData.of(v).completeSources() >= VanityConfig.get().evolutionSources;
            });

    /**
     * Vainglory -> Luzbel: enabled in the config, Vainglory mastered, enough
     * complete sources, plus the optional custom-skill, usurpation and
     * awakening requirements.
     */
    public static final List<EvolutionCondition> VAINGLORY_TO_LUZBEL = List.of(
            e -> VanityConfig.get().enableLuzbelEvolution,
            e -> held(e, true) != null && held(e, true).isMastered(e),
            e -> {
                // Uses the Luzbel sub-config's own source threshold, not the Vanity-to-Vainglory
                // one.
                ManasSkillInstance v = held(e, true);
                return v != null && VanityData.of(v).completeSources()
                        >= VanityConfig.get().luzbel.evolutionSources;
            },
            e -> {
                // Each optional requirement passes outright when its config switch is off.
                if (!VanityConfig.get().luzbel.evolutionNeedsCustomSkill) return true;
                ManasSkillInstance v = held(e, true);
                // Needs at least one entry in the Vainglory instance's custom list.
                return v != null && !VanityData.of(v).custom().isEmpty();
            },
            e -> {
                if (!VanityConfig.get().luzbel.evolutionNeedsUsurpation) return true;
                ManasSkillInstance v = held(e, true);
                // Read from the Vainglory instance's VanityData flags.
                return v != null && VanityData.of(v).flag("luzbelUsurped");
            },
            e -> {
                if (!VanityConfig.get().luzbel.evolutionNeedsAwakening) return true;
                // Either awakening, true demon lord or true hero, satisfies the requirement.
                return TensuraPlayerCapability.isTrueDemonLord(e)
                        || TensuraPlayerCapability.isTrueHero(e);
            });
}
