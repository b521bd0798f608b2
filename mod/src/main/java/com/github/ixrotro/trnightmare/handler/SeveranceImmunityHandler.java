package com.github.ixrotro.trnightmare.handler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Cthulhu-exclusive immunity to severance.
 *
 * A living entity that holds the Cthulhu skill cannot accumulate severance. This handler:
 *
 * <ol>
 *   <li>Fires every {@value CHECK_INTERVAL} ticks on the logical server.</li>
 *   <li>Checks for the <code>trnightmare:cthulhu</code> skill on the entity.</li>
 *   <li>If found, wipes severance amount and removal timer from
 *       {@link io.github.manasmods.tensura.storage.effect.IEffect} and the
 *       {@link EffectStorage} map.</li>
 * </ol>
 *
 * <p><strong>Client safety:</strong>
 * The check is gated on {@code !level.isClientSide()} so no client-side work happens.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SeveranceImmunityHandler {

    /**
     * How often (in ticks) to re-check for the immunity skill and clear severance.
     * 10 ticks = 0.5 seconds.
     */
    private static final int CHECK_INTERVAL = 10;

    /**
     * Set of skill {@link ResourceLocation IDs} that grant severance immunity.
     * Contains the {@code trnightmare:cthulhu} skill.
     */
    private static final Set<ResourceLocation> IMMUNE_SKILL_IDS = new HashSet<>(Set.of(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu")
    ));

    private SeveranceImmunityHandler() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Skill and effect state are only changed on the logical server.
        if (living.level().isClientSide()) return;
        // Each entity's own tickCount spreads the checks across ticks. For example, tickCount 20
        // checks, 25 skips, and tick 0 also checks.
        if (living.tickCount % CHECK_INTERVAL != 0) return;
        // The cheap tick filters run first, so the registry and skill lookups happen only every
        // tenth tick.
        if (!hasAnyImmunitySkill(living)) return;

        clearSeverance(living);
    }

    /**
     * Returns {@code true} if {@code entity} has at least one learned skill in
     * {@link #IMMUNE_SKILL_IDS} with mastery ≥ 0 (i.e. the skill instance exists).
     */
    public static boolean hasAnyImmunitySkill(LivingEntity entity) {
        // An empty set grants immunity to nobody.
        if (IMMUNE_SKILL_IDS.isEmpty()) return false;

        for (ResourceLocation id : IMMUNE_SKILL_IDS) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // An ID missing from the registry is skipped, and the remaining IDs are still checked.
            if (skill == null) continue;

            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                    .getSkill(skill)
                    .orElse(null);

            // Only an existing instance with mastery of zero or more grants immunity.
            if (instance != null && instance.getMastery() >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes both the severance amount / removal timer on the
     * {@link io.github.manasmods.tensura.storage.effect.IEffect} attachment, marking it
     * dirty when something changed, and the severance state held by {@link EffectStorage}.
     */
    private static void clearSeverance(LivingEntity entity) {
        IEffect effect = TensuraStorages.getEffectFrom(entity);
        // The fields are written and marked dirty only when one of them is nonzero, so an
        // already-clear entity is not flagged on every check.
        if (effect.getSeveranceAmount() > 0F || effect.getSeveranceRemoveTime() > 0) {
            effect.setSeveranceAmount(0F);
            effect.setSeveranceRemoveTime(0);
            effect.markDirty();
        }

        // This runs on every check, even when the attachment was already zero, so the storage map
        // is cleared on its own.
        EffectStorage.clearSeverance(entity);
    }
}
