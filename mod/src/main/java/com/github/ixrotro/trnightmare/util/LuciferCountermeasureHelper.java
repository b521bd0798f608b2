/*
 * Decides whether a harmful mob effect aimed at an entity is blocked while a given skill instance
 * is toggled, and answers related countermeasure questions. blocksEffect first maps specific
 * effect ids and path fragments to the counter skills that stop them. It then falls back to
 * blocking effects whose source skill or path matches a skill the entity counts as owning.
 * hasSkillForCountermeasure accepts a learned skill, a skill stored in the holder through
 * NodensHelper, or one in the holder's sub-ability slots. The holder is the canonical copy holder
 * from LuciferNodensCopyHelper when one exists, else the toggled instance itself.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.arroganz.ArroganzModeProgressHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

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

public final class LuciferCountermeasureHelper {

    /**
     * Effects with dedicated counter rules; they are matched by exact registry id before any
     * path-based check.
     */
    private static final ResourceLocation INFINITE_IMPRISONMENT = ResourceLocation.fromNamespaceAndPath("tensura", "infinite_imprisonment");
    private static final ResourceLocation FREEZING_BURN = ResourceLocation.fromNamespaceAndPath("trnightmare", "freezing_burn");
    private static final ResourceLocation CURSED_POISON = ResourceLocation.fromNamespaceAndPath("trnightmare", "cursed_poison");
    private static final ResourceLocation SEVERANCE_BLADE = ResourceLocation.fromNamespaceAndPath("tensura", "severance_blade");
    private static final ResourceLocation ANTI_SKILL_EFFECT = ResourceLocation.fromNamespaceAndPath("tensura", "anti_skill");

    private LuciferCountermeasureHelper() {
    }

    public static boolean blocksEffect(LivingEntity entity, ManasSkillInstance owner, MobEffectInstance incoming) {
        if (incoming == null) {
            return false;
        }
        // The countermeasure applies only while the owner skill is toggled on; otherwise every
        // effect passes.
        if (owner == null || !owner.isToggled()) {
            return false;
        }

        MobEffect effect = incoming.getEffect().value();
        // Only HARMFUL effects are ever blocked; beneficial and neutral ones pass.
        if (effect.getCategory() != MobEffectCategory.HARMFUL) {
            return false;
        }

        ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        if (effectId == null) {
            return false;
        }

        // owner is non-null at this point, so holder is the canonical copy holder if present, or
        // owner itself.
        ManasSkillInstance holder = owner != null
                ? LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).orElse(owner)
                : null;

        // Each exact-id branch returns its own answer, so a listed effect never reaches the
        // generic fallback below, even when the entity owns its source skill.
        if (INFINITE_IMPRISONMENT.equals(effectId)) {
            return holder != null && blocksInfiniteImprisonment(entity, holder);
        }
        if (FREEZING_BURN.equals(effectId)) {
            return hasAnyCounterSkill(entity, holder, "tensura:freezing_flame", "trnightmare:freezing_flame");
        }
        if (CURSED_POISON.equals(effectId)) {
            return hasAnyCounterSkill(entity, holder, "tensura:deadly_poison", "trnightmare:deadly_poison", "trnightmare:samael");
        }
        if (SEVERANCE_BLADE.equals(effectId)) {
            return hasAnyCounterSkill(entity, holder, "tensura:absolute_severance", "tensura:severer");
        }
        if (ANTI_SKILL_EFFECT.equals(effectId)) {
            return hasAnyCounterSkill(entity, holder, "tensura:creator");
        }

        String path = effectId.getPath();
        // Substring checks on the path: for example, any effect whose path contains mind_control
        // is countered by the listed skills. These branches also return without reaching the
        // fallback.
        if (path.contains("mind_control")) {
            return hasAnyCounterSkill(entity, holder, "tensura:bewilder", "tensura:commander", "tensura:greed",
                    "tensura:tempter", "trnightmare:tempter");
        }
        if (path.contains("infection")) {
            return hasAnyCounterSkill(entity, holder, "tensura:healer");
        }
        if (path.contains("chaotic_fate")) {
            return hasAnyCounterSkill(entity, holder, "tensura:cook", "trnightmare:susanoo");
        }

        // Fallback for every other harmful effect; with no owned skills, nothing can match.
        Set<ResourceLocation> owned = collectOwnedSkillIds(entity, holder);
        if (owned.isEmpty()) {
            return false;
        }

        // Blocks when the effect records its source ability and that skill's id is among the owned
        // ones.
        if (incoming instanceof TensuraMobEffectInstance tensura) {
            AbilitySlot src = tensura.tensura$getSourceAbility();
            if (src != null && src.getSkill() != null) {
                ResourceLocation srcId = SkillAPI.getSkillRegistry().getId(src.getSkill());
                if (srcId != null && owned.contains(srcId)) {
                    return true;
                }
            }
        }

        // Name-based match with namespaces ignored: for an owned skill path deadly_poison, an
        // effect whose path contains deadly_poison or deadly poison is blocked.
        for (ResourceLocation sid : owned) {
            if (path.contains(sid.getPath().replace('_', ' ')) || path.contains(sid.getPath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any mode of the entity's own prison skill is known to the holder (the mode count
     * comes from ArroganzModeProgressHelper), or when the prison skill itself or any Uriel variant
     * counts as owned.
     */
    public static boolean blocksInfiniteImprisonment(LivingEntity entity, ManasSkillInstance holder) {
        ManasSkill prison = UniqueSkills.INFINITY_PRISON.get();
        if (holder != null && prison instanceof Skill s) {
            Optional<ManasSkillInstance> bar = SkillAPI.getSkillsFrom(entity).getSkill(prison);
            if (bar.isPresent()) {
                int modes = ArroganzModeProgressHelper.effectiveModeCount(bar.get(), s, entity);
                for (int m = 0; m < modes; m++) {
                    if (ArroganzModeProgressHelper.isModeKnownForArroganz(entity, holder, prison, m)) {
                        return true;
                    }
                }
            }
        }
        if (hasSkillForCountermeasure(entity, holder, UniqueSkills.INFINITY_PRISON.getId())) {
            return true;
        }
        return hasUrielForCountermeasure(entity, holder);
    }

    public static boolean canBypassAbsoluteGuard(LivingEntity entity, ManasSkillInstance holder) {
        // True with either severance skill, or whenever infinite imprisonment would be blocked.
        return hasAnyCounterSkill(entity, holder, "tensura:absolute_severance", "tensura:severer")
                || blocksInfiniteImprisonment(entity, holder);
    }

    public static boolean isLuciferCountermeasureActive(LivingEntity entity, ManasSkillInstance lucifer) {
        // Requires both the toggle and the skill occupying an ability slot on the entity.
        return lucifer != null && lucifer.isToggled()
                && TensuraSkillCompat.isSkillInSlot(entity, UltimateSkills.LUCIFER.get());
    }

    public static boolean hasMichaelAndUriel(LivingEntity entity, ManasSkillInstance holder) {
        // Requires a Uriel variant plus michael from either namespace.
        return hasUrielForCountermeasure(entity, holder)
                && (hasSkillForCountermeasure(entity, holder, ResourceLocation.fromNamespaceAndPath("tensura", "michael"))
                || hasSkillForCountermeasure(entity, holder, ResourceLocation.fromNamespaceAndPath("trnightmare", "michael")));
    }

    private static boolean hasUrielForCountermeasure(LivingEntity entity, ManasSkillInstance holder) {
        // Accepts tensura:uriel or any of three trnightmare Uriel ids.
        if (hasSkillForCountermeasure(entity, holder, ResourceLocation.fromNamespaceAndPath("tensura", "uriel"))) {
            return true;
        }
        return hasSkillForCountermeasure(entity, holder,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_lord_of_oath"))
                || hasSkillForCountermeasure(entity, holder,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel_lord_of_vow"))
                || hasSkillForCountermeasure(entity, holder,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "uriel"));
    }

    private static boolean hasSkillForCountermeasure(LivingEntity entity, ManasSkillInstance holder, ResourceLocation skillId) {
        // Checks in order: learned by the entity, then stored in the holder through NodensHelper,
        // then the holder's sub-ability slots, first by instance and then by registry id. Without
        // a holder, only the first check runs.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill != null && SkillUtils.hasSkill(entity, skill)) {
            return true;
        }
        if (holder == null) {
            return false;
        }
        if (NodensHelper.hasStoredSkill(holder, skillId)) {
            return true;
        }
        if (skill != null) {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
                if (slot.getSkill() == skill) {
                    return true;
                }
            }
        }
        // The identity check above needs a registered skill; this id comparison runs even when
        // skillId has no registered skill.
        return ISubAbilityModeHolder.getSubSlots(holder).stream().anyMatch(s -> {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(s.getSkill());
            return skillId.equals(id);
        });
    }

    private static boolean hasAnyCounterSkill(LivingEntity entity, ManasSkillInstance holder, String... skillIds) {
        for (String rawId : skillIds) {
            // Malformed ids parse to null and are skipped; the loop stops at the first id the
            // entity counts as owning.
            ResourceLocation id = ResourceLocation.tryParse(rawId);
            if (id != null && hasSkillForCountermeasure(entity, holder, id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<ResourceLocation> collectOwnedSkillIds(LivingEntity entity, ManasSkillInstance owner) {
        Set<ResourceLocation> out = new HashSet<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Learned skills with negative mastery are left out of the owned set.
            if (inst.getMastery() < 0D) {
                continue;
            }
            ManasSkill sk = inst.getSkill();
            if (sk != null) {
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(sk);
                if (id != null) {
                    out.add(id);
                }
            }
        }
        // With an owner, its sub-slot skills and the parsed NodensHelper storage entries also
        // count as owned; entries that fail to parse are dropped.
        if (owner != null) {
            for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(owner)) {
                if (slot.getSkill() != null) {
                    ResourceLocation id = SkillAPI.getSkillRegistry().getId(slot.getSkill());
                    if (id != null) {
                        out.add(id);
                    }
                }
            }
            for (String raw : NodensHelper.readStorage(owner)) {
                ResourceLocation id = ResourceLocation.tryParse(raw);
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }
}
