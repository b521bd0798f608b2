/*
 * Tracks and completes the naming evolution of mobs in two steps, keeping its state in each
 * entity's persistent data. markPendingEvolution flags a mob of a listed vanilla type and records
 * its type id. finalizeNamingEvolution then consumes those tags, marks the mob as evolved, stops
 * its EP drop and keeps it from despawning. It also gives a former magma cube that is now a slime
 * the Fire Breath skill at full mastery. The remaining methods derive effect amplifiers from a
 * pack's EP, apply the ally and inspiration effects, and add a permanent law degradation modifier.
 */
package com.github.ixrotro.trnightmare.feature.naming;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class NamingEvolutionHelper {
    /**
     * Persistent-data keys. The evolved flag stays, while the pending flag and source id exist
     * only between marking and finalizing.
     */
    public static final String TAG_NAMING_EVOLVED = "trnightmare.naming_evolved";
    public static final String TAG_EVOLVE_PENDING = "trnightmare.naming_evolve_pending";
    public static final String TAG_EVOLVE_SOURCE = "trnightmare.naming_evolve_source";
    public static final String TAG_MAGMA_SLIME = "trnightmare.magma_slime";

    /**
     * Modifier id for the law degradation bonus added by applyLawDegradation.
     */
    public static final ResourceLocation PACK_BUFF_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "naming_evolved_pack_buff");

    /**
     * Matched against the entity type's registry id, so only these vanilla types can be marked.
     */
    private static final Set<ResourceLocation> EVOLUTION_SOURCES = Set.of(
            ResourceLocation.fromNamespaceAndPath("minecraft", "wolf"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "spider"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "armadillo"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "piglin"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "piglin_brute"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "chicken"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "frog"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "cave_spider"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "bat"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "slime"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "magma_cube"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "cat"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "dolphin"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "horse"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "bee"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "cow"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "polar_bear"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "rabbit"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "tropical_fish"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "donkey"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "mule"));

    private NamingEvolutionHelper() {
    }

    public static boolean isEvolutionSource(EntityType<?> type) {
        return EVOLUTION_SOURCES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    public static void markPendingEvolution(LivingEntity entity) {
        // Other types get no tags, so a later finalizeNamingEvolution does nothing for them.
        if (!isEvolutionSource(entity.getType())) return;
        entity.getPersistentData().putBoolean(TAG_EVOLVE_PENDING, true);
        // The source type is stored as a string id so it persists and can still be compared after
        // the mob changes type.
        entity.getPersistentData().putString(TAG_EVOLVE_SOURCE, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    public static void finalizeNamingEvolution(LivingEntity entity) {
        if (!entity.getPersistentData().getBoolean(TAG_EVOLVE_PENDING)) return;
        // Read before the tags are removed; a value that cannot be parsed gives null and skips the
        // magma check.
        ResourceLocation source = ResourceLocation.tryParse(entity.getPersistentData().getString(TAG_EVOLVE_SOURCE));
        // Removing the pending tags makes any second call return early, so each evolution is
        // finalized once.
        entity.getPersistentData().remove(TAG_EVOLVE_PENDING);
        entity.getPersistentData().remove(TAG_EVOLVE_SOURCE);
        entity.getPersistentData().putBoolean(TAG_NAMING_EVOLVED, true);
        TensuraStorages.getExistenceFrom(entity).setSkippingEPDrop(true);
        TensuraStorages.getExistenceFrom(entity).markDirty();
        // Evolved mobs are marked persistent so they are not despawned.
        if (entity instanceof Mob mob) mob.setPersistenceRequired();

        // Only paths are compared: the mob must have been marked as a magma cube and be a slime
        // now, meaning its type changed between the two steps.
        if (source != null && source.getPath().equals("magma_cube") && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath().equals("slime")) {
            entity.getPersistentData().putBoolean(TAG_MAGMA_SLIME, true);
            grantMasteredSkill(entity, SpiritualMagics.FIRE_BREATH.getId());
        }
    }

    public static boolean isNamingEvolved(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_NAMING_EVOLVED);
    }

    public static void grantMasteredSkill(LivingEntity entity, ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return;

        // Round-trips the skill's default instance through NBT to obtain a TensuraSkillInstance.
        ManasSkillInstance inst = TensuraSkillInstance.fromNBT(skill.createDefaultInstance().toNBT());
        // Sets mastery to its maximum, clamped to at least 0.
        inst.setMastery(Math.max(0.0D, inst.getMaxMastery()));
        inst.setRemoveTime(-2);
        SkillHelper.learnSkill(entity, inst, -2);
        // A toggleable skill is switched on and its toggle-on hook runs at once, so it is active
        // without player input.
        if (skill.canBeToggled(inst, entity)) {
            inst.setToggled(true);
            skill.onToggleOn(inst, entity);
        }
        // Flags the skill storage as changed after learning and toggling.
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static void applyAllyInspiration(LivingEntity entity, int allyAmp, int inspirationAmp) {
        if (allyAmp >= 0) {
            // Each effect lasts 20 * 12 = 240 ticks (12 seconds), is not ambient, shows no
            // particles and shows its icon. A negative amplifier skips that effect.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST), 20 * 12, allyAmp, false, false, true));
        }
        if (inspirationAmp >= 0) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 20 * 12, inspirationAmp, false, false, true));
        }
    }

    /**
     * Returns -1 for an unmastered pack, so applyAllyInspiration adds nothing. Otherwise it
     * returns 0, or 1 from 100,000 EP up: 99,999 EP gives 0 and 100,000 gives 1.
     */
    public static int allyAmp(boolean mastered, double packEp) {
        if (!mastered) return -1;
        if (packEp >= 100_000.0D) return 1;
        return 0;
    }

    public static int inspirationAmp(boolean mastered, double packEp) {
        // Uses the same thresholds as allyAmp, so both effects always share one level.
        return allyAmp(mastered, packEp);
    }

    public static void applyLawDegradation(LivingEntity entity) {
        // Adds a permanent +1 to LAW_DEGRADATION, keyed by PACK_BUFF_MOD.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, PACK_BUFF_MOD, 1.0D, AttributeModifier.Operation.ADD_VALUE);
    }
}
