package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies Alternative Parallel rules to body double clones: the template entity, EP and
 * current magicule passed to {@code summonClone} are resolved through the parallel helper,
 * and clones summoned by a parallel spawner are configured for the root owner.
 */
@Mixin(value = BodyDoubleSkill.class, remap = false)
public class BodyDoubleSkillParallelMixin {

    /** Target descriptor of {@code summonClone}. */
    private static final String SUMMON =
            "summonClone(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;" +
            "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;DD" +
            "Lio/github/manasmods/tensura/entity/human/CloneEntity$CopySkill;" +
            "Lnet/minecraft/world/phys/Vec3;)Lio/github/manasmods/tensura/entity/human/CloneEntity;";

    /** Spawner of the current {@code summonClone} call, cleared when the call returns. */
    @Unique
    private static final ThreadLocal<LivingEntity> TRNIGHTMARE_PARALLEL_SPAWNER = new ThreadLocal<>();

    /** Remembers the spawner and swaps in the entity the body double is copied from. */
    @ModifyVariable(method = SUMMON, at = @At("HEAD"), index = 1, remap = false)
    private static LivingEntity trnightmare$useParallelOwnerTemplate(LivingEntity spawner) {
        // The EP and magicule modifiers cannot see the original spawner, because they only receive
        // their own argument. It is kept here so they can read it before the template replaces it.
        TRNIGHTMARE_PARALLEL_SPAWNER.set(spawner);
        return AlternativeParallelHelper.resolveBodyDoubleTemplate(spawner);
    }

    @ModifyVariable(method = SUMMON, at = @At("HEAD"), index = 3, remap = false)
    private static double trnightmare$parallelEp(double originalEp) {
        LivingEntity spawner = TRNIGHTMARE_PARALLEL_SPAWNER.get();
        // With no tracked spawner on this thread, the EP is passed through unchanged.
        if (spawner == null) return originalEp;
        return AlternativeParallelHelper.parallelBodyDoubleEp(spawner, originalEp);
    }

    @ModifyVariable(method = SUMMON, at = @At("HEAD"), index = 5, remap = false)
    private static double trnightmare$parallelMagicule(double originalCurrent) {
        LivingEntity spawner = TRNIGHTMARE_PARALLEL_SPAWNER.get();
        // With no tracked spawner, the current magicule is passed through unchanged.
        if (spawner == null) return originalCurrent;
        return AlternativeParallelHelper.parallelBodyDoubleCurrentMagicule(spawner, originalCurrent);
    }

    /**
     * Configures the returned clone as a parallel clone of the root owner when it was
     * summoned by a parallel spawner, then clears the tracked spawner.
     */
    @Inject(method = SUMMON, at = @At("RETURN"), remap = false)
    private static void trnightmare$tagParallelChild(ManasSkillInstance parallelBodyDouble, LivingEntity spawner, Level level, double mana, double currentManalessness, CloneEntity.CopySkill type, Vec3 teleportTarget, CallbackInfoReturnable<CloneEntity> cir) {
        // The finally block clears the thread-local even if a helper throws. Otherwise a stale
        // spawner would carry over into the next summon on this thread.
        try {
            CloneEntity child = cir.getReturnValue();
            // The argument slot now holds the template, so the spawner remembered at HEAD is used.
            LivingEntity tracked = TRNIGHTMARE_PARALLEL_SPAWNER.get();
            if (tracked != null) spawner = tracked;
            // Null clones and clones from non-parallel spawners get no parallel setup.
            if (child == null || !AlternativeParallelHelper.isParallelSpawner(spawner)) return;
            // A skill already set by summonClone is kept, and it is only filled in when missing.
            if (child.getSkill() == null) child.setSkill(parallelBodyDouble);
            Player root = AlternativeParallelHelper.resolveRootOwner(spawner);
            // Without a root owner, the clone stays as summoned.
            if (root == null) return;
            AlternativeParallelHelper.configureParallelClone(child, root, level);
        } finally {
            TRNIGHTMARE_PARALLEL_SPAWNER.remove();
        }
    }
}
