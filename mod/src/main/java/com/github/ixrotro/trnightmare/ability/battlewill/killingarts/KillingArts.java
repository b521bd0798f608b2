package com.github.ixrotro.trnightmare.ability.battlewill.killingarts;

import com.github.ixrotro.trnightmare.ability.battlewill.KillingArtsStyleSkill;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gates the Killing Arts style's two arts. Burning Bullet needs a greater flame spirit
 * or mastery of Flame Domination.
 * Draconic Burst needs mastery of demon lord haki or sacred haki and at
 * least three mastered battlewills.
 */
public final class KillingArts {

    /**
     * Each id is looked up in the skill registry on every check. If it is not registered, the gate
     * that uses it fails instead of throwing.
     */
    private static final ResourceLocation FLAME_DOMINATION =
            ResourceLocation.fromNamespaceAndPath("tensura", "flame_domination");
    private static final ResourceLocation DEMON_LORD_HAKI =
            ResourceLocation.fromNamespaceAndPath("tensura", "demon_lord_haki");
    private static final ResourceLocation SACRED_HAKI =
            ResourceLocation.fromNamespaceAndPath("tensura", "sacred_haki");

    /**
     * Mastered Killing Arts style skills are not counted towards this, so only other battlewills
     * reach it.
     */
    private static final int DRACONIC_BURST_BATTLEWILLS = 3;

    /**
     * An art: the skill and mode it takes on the style, its unlock gate and the translation key of its requirement.
     */
    public record Art(Supplier<? extends ManasSkill> skill, int mode,
                      Predicate<LivingEntity> unlocked, String requirementKey) {
        /**
         * Translated from the key each time, so the text follows the client's language.
         */
        public Component requirement() {
            return Component.translatable(requirementKey);
        }
    }

    /**
     * The arts in unlock order, each on mode 0.
     */
    public static final List<Art> ARTS = List.of(
            new Art(BattlewillArts.BURNING_BULLET, 0, KillingArts::burningBulletReady,
                    "trnightmare.skill.killing_arts_style.requires.burning_bullet"),
            new Art(BattlewillArts.DRACONIC_BURST, 0, KillingArts::draconicBurstReady,
                    "trnightmare.skill.killing_arts_style.requires.draconic_burst"));

    private KillingArts() {
    }

    /**
     * A missing spirit storage only skips the spirit check, and Flame Domination is still tried.
     * Any flame spirit level whose id is at or above greater's id passes.
     */
    public static boolean burningBulletReady(LivingEntity entity) {
        // greater flame spirit
        ISpiritWielder spirit = TensuraStorages.getSpiritFrom(entity);
        if (spirit != null) {
            if (spirit.getSpiritLevelId(Element.FLAME) >= SpiritualMagic.SpiritLevel.GREATER.getId()) return true;
        }
        // or mastery of flame domination
        ManasSkill flameDomination = SkillAPI.getSkillRegistry().get(FLAME_DOMINATION);
        // False if Flame Domination is unregistered, not learned, or learned but not mastered.
        return flameDomination != null && SkillAPI.getSkillsFrom(entity).getSkill(flameDomination)
                .map(instance -> instance.isMastered(entity)).orElse(false);
    }

    public static boolean draconicBurstReady(LivingEntity entity) {
        // mastery of demon lord haki or sacred haki
        if (!mastered(entity, DEMON_LORD_HAKI) && !mastered(entity, SACRED_HAKI)) return false;
        // at least three mastered battlewills
        int battlewills = 0;
        // Only reached after one haki passed. Every learned battlewill counts except any Killing
        // Arts style skill, which would otherwise count towards its own gate.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // skip the Killing Arts style itself
            if (instance.getSkill() instanceof Battlewill
                    && !(instance.getSkill() instanceof KillingArtsStyleSkill)
                    && instance.isMastered(entity)) battlewills++;
        }
        return battlewills >= DRACONIC_BURST_BATTLEWILLS;
    }

    /**
     * False when the skill is unregistered or the entity has not learned it.
     */
    private static boolean mastered(LivingEntity entity, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> instance.isMastered(entity)).orElse(false);
    }

    /**
     * True if this art is already occupying its own sub-slot on the style
     */
    public static boolean isUnlocked(ManasSkillInstance style, Art art) {
        ManasSkill skill = art.skill().get();
        // Matches on skill identity and mode together. The same skill in a sub-slot with another
        // mode does not count.
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(style)) {
            if (slot.getSkill() == skill && slot.getMode() == art.mode()) return true;
        }
        return false;
    }

    /**
     * Unlocks every art whose gate is passed into its sub-slot, returns true if anything was added.
     */
    public static boolean unlockReady(ManasSkillInstance style, LivingEntity entity) {
        // A style whose skill cannot hold sub-skills unlocks nothing and reports no change.
        if (!(style.getSkill() instanceof ISubAbilityModeHolder holder)) return false;
        boolean changed = false;
        for (Art art : ARTS) {
            // Skipping arts already in a sub-slot keeps repeated calls from adding them twice.
            if (isUnlocked(style, art)) continue;
            if (!art.unlocked().test(entity)) continue;
            // The compound assignment still calls learnSubSkill for every ready art after the
            // first success.
            changed |= holder.learnSubSkill(style, entity, art.skill().get(), art.mode(),
                    100.0);
        }
        // The style and the entity's skill storage are marked dirty only when a sub-skill was
        // actually added.
        if (changed) {
            style.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
        return changed;
    }
}
