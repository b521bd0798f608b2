package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzModeProgressHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SkillStatusIndex;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rules for Lucifer's Countermeasures: while toggled, harmful effects that the holder's own skills
 * can inflict are blocked. Also answers which skills get past Lucifer's guard.
 */
public final class LuciferCountermeasureHelper {
    private static final ResourceLocation INFINITE_IMPRISONMENT = ResourceLocation.fromNamespaceAndPath("tensura", "infinite_imprisonment");

    private LuciferCountermeasureHelper() {
    }

    /**
     * Whether Lucifer's countermeasure blocks the incoming harmful effect.
     */
    public static boolean blocksEffect(LivingEntity entity, ManasSkillInstance lucifer, MobEffectInstance effect) {
        // Every early exit answers false, so the effect is allowed. This covers no effect, a
        // missing or untoggled Lucifer, a non-harmful effect, and an effect with no registry id.
        if (effect == null) {
            return false;
        } else if (lucifer != null && lucifer.isToggled()) {
            MobEffect mobEffect = effect.getEffect().value();
            if (mobEffect.getCategory() != MobEffectCategory.HARMFUL) {
                return false;
            } else {
                ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(mobEffect);
                if (effectId == null) {
                    return false;
                } else {
                    // Prefer the canonical Nodens copy as holder, falling back to the raw instance.
                    ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(lucifer);
                    // Infinite Imprisonment is blocked when the holder has a matching counter.
                    if (INFINITE_IMPRISONMENT.equals(effectId) && blocksInfiniteImprisonment(entity, holder)) {
                        return true;
                    }
                    // Effects inflicted by any owned skill are blocked.
                    Set<ManasSkill> owned = ownedSkills(entity, holder);
                    // With no owned skills, neither the provenance check nor the static index can
                    // match.
                    if (owned.isEmpty()) {
                        return false;
                    }
                    // Preferred: provenance read straight off the effect itself.
                    if (effect instanceof TensuraMobEffectInstance te) {
                        AbilitySlot src = te.tensura$getSourceAbility();
                        if (src != null && src.getSkill() != null && owned.contains(src.getSkill())) {
                            return true;
                        }
                    }
                    // Fallback: static data-driven mapping.
                    return SkillStatusIndex.anyInflicts(owned, effectId);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Whether Infinite Imprisonment is countered: any mode of the entity's Infinity Prison known on
     * the holder, Infinity Prison itself (owned, stored or slotted), or an Uriel line.
     */
    public static boolean blocksInfiniteImprisonment(LivingEntity entity, ManasSkillInstance lucifer) {
        ManasSkill infinityPrison = UniqueSkills.INFINITY_PRISON.get();
        // The mode check runs only with a holder, when Infinity Prison is a Tensura Skill that the
        // entity has learned. With a mode count of zero the loop never runs, and the checks below
        // decide.
        if (lucifer != null && infinityPrison instanceof Skill skill) {
            Optional<ManasSkillInstance> bar = SkillAPI.getSkillsFrom(entity).getSkill(infinityPrison);
            if (bar.isPresent()) {
                int modes = ArroganzModeProgressHelper.effectiveModeCount(bar.get(), skill, entity);
                for (int mode = 0; mode < modes; mode++) {
                    if (ArroganzModeProgressHelper.isModeKnownForArroganz(entity, lucifer, infinityPrison, mode)) {
                        return true;
                    }
                }
            }
        }
        // Falls through to owning, storing or slotting Infinity Prison, then to any Uriel line.
        if (hasSkillForCountermeasure(entity, lucifer, UniqueSkills.INFINITY_PRISON.getId())) {
            return true;
        }
        return hasUrielForCountermeasure(entity, lucifer);
    }

    /**
     * Whether skills that ignore Lucifer's absolute guard should still act: Absolute Severance,
     * Severer, or an Infinite Imprisonment counter.
     */
    public static boolean canBypassAbsoluteGuard(LivingEntity entity, ManasSkillInstance lucifer) {
        // Short-circuits, so the Infinite Imprisonment checks run only when neither severing skill
        // is found.
        return hasAnyCounterSkill(entity, lucifer, "tensura:absolute_severance", "tensura:severer")
                || blocksInfiniteImprisonment(entity, lucifer);
    }

    /**
     * Whether Lucifer is the toggled, mastered skill equipped in the ultimate slot — the state
     * in which Lucifer's Countermeasures is active.
     */
    public static boolean isLuciferCountermeasureActive(LivingEntity entity, ManasSkillInstance lucifer) {
        // All four must hold. The slot check looks up the registered Lucifer skill, not the passed
        // instance.
        return lucifer != null && lucifer.isToggled() && lucifer.isMastered(entity)
                && TensuraSkillCompat.isSkillInSlot(entity, UltimateSkills.LUCIFER.get());
    }

    /**
     * Whether the entity or its holder has both an Uriel line and Michael (self-owned, stored or
     * slotted).
     */
    public static boolean hasMichaelAndUriel(LivingEntity entity, ManasSkillInstance lucifer) {
        return hasUrielForCountermeasure(entity, lucifer)
                && (hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("tensura", "michael"))
                || hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("trnightmare", "michael")));
    }

    /**
     * Whether the entity or its holder has base Uriel or any Uriel progression line.
     */
    private static boolean hasUrielForCountermeasure(LivingEntity entity, ManasSkillInstance lucifer) {
        if (hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("tensura", "uriel"))) {
            return true;
        }
        return hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_lord_of_oath"))
                || hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_lord_of_vow"))
                || hasSkillForCountermeasure(entity, lucifer, ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel"));
    }

    /**
     * Whether the entity holds the skill directly, on Lucifer's augmented copy, or in its storage.
     */
    private static boolean hasSkillForCountermeasure(LivingEntity entity, ManasSkillInstance lucifer, ResourceLocation skillId) {
        // The registry lookup may return null. A null skill still allows the stored-id and
        // sub-slot id checks, which match by resource location.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill != null && SkillUtils.hasSkill(entity, skill)) {
            return true;
        }
        // Without a holder, only direct ownership counts.
        if (lucifer == null) {
            return false;
        }
        if (NodensHelper.hasStoredSkill(lucifer, skillId)) {
            return true;
        }
        if (skill != null) {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(lucifer)) {
                if (slot.getSkill() == skill) {
                    return true;
                }
            }
        }
        return ISubAbilityModeHolder.getSubSlots(lucifer).stream().anyMatch(s -> {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s.getSkill());
            return skillId.equals(id);
        });
    }

    /**
     * Whether the entity holds any skill in the given list accepted by
     * {@link #hasSkillForCountermeasure}.
     */
    private static boolean hasAnyCounterSkill(LivingEntity entity, ManasSkillInstance lucifer, String... skillIds) {
        for (String rawId : skillIds) {
            // Ids that fail to parse are skipped rather than thrown.
            ResourceLocation id = ResourceLocation.tryParse(rawId);
            if (id != null && hasSkillForCountermeasure(entity, lucifer, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skills counted as owned: the entity's learned skills plus the holder's slotted and stored
     * skills, so sources do not need to be physically learned to count.
     */
    public static Set<ManasSkill> ownedSkills(LivingEntity entity, ManasSkillInstance owner) {
        // A set, so a skill that is learned, slotted and stored counts once.
        Set<ManasSkill> out = new HashSet<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Learned skills with negative mastery are left out.
            if (inst.getMastery() < 0 || inst.getSkill() == null) continue;
            out.add(inst.getSkill());
        }
        // With a null owner, only learned skills count.
        if (owner != null) {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(owner)) {
                if (slot.getSkill() != null) out.add(slot.getSkill());
            }
            out.addAll(SkillStatusIndex.skillsFromIds(NodensHelper.readStorage(owner)));
        }
        return out;
    }
}
