package com.github.ixrotro.trnightmare.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a demon lord seed holding Gluttony with enough raw soul points acquire Merciless.
 */
@Mixin(value = TensuraSkill.class, remap = false)
public class MercilessDemonSeedMixin {

    /** Raw soul point threshold for the demon seed gate. */
    private static final int DEMON_SEED_MERCILESS_SOUL_RAW = 11_000_000;

    /**
     * Used by both hooks so the mastery and acquisition checks always agree. Both parts must hold.
     */
    private static boolean demonSeedMercilessGate(LivingEntity entity) {
        // Must have a Gluttony instance that is neither a directive ego nor an Akashic imprint.
        boolean hasGluttony = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .anyMatch(s -> s.getSkill() == UniqueSkills.GLUTTONY.get()
                        && !s.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                        && !s.getOrCreateTag().getBoolean("AkashicStarOrderImprint"));
        // The soul point check is skipped unless a qualifying Gluttony instance exists.
        if (!hasGluttony) return false;
        // Demon-seed identity + raw SP >= 11M.
        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        // The comparison is >=, so exactly 11,000,000 soul points already passes.
        return ep.isDemonLordSeed() && ep.getSoulPoints() >= DEMON_SEED_MERCILESS_SOUL_RAW;
    }

    /**
     * For Merciless, returns -100 as the acquirement mastery when the demon seed gate is met.
     */
    @ModifyReturnValue(method = "getAcquirementMastery", at = @At("RETURN"))
    private int trnightmare$mercilessDemonSeedMastery(int original, LivingEntity entity) {
        // The target is TensuraSkill, so this runs for every skill. The instanceof check leaves
        // all other skills' mastery unchanged.
        if ((Object) this instanceof MercilessSkill) {
            if (demonSeedMercilessGate(entity)) return -100;
        }
        return original;
    }

    /**
     * For Merciless, the acquiring requirement is met whenever the demon seed gate is met.
     */
    @ModifyReturnValue(method = "checkAcquiringRequirement", at = @At("RETURN"))
    private boolean trnightmare$mercilessDemonSeedAcquire(boolean original, Player entity, double newEP) {
        // When the gate fails, the original result stands and the normal requirement still
        // applies.
        if ((Object) this instanceof MercilessSkill) {
            if (demonSeedMercilessGate(entity)) return true;
        }
        return original;
    }
}
