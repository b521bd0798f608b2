// Stand-in for Tensura's SkillHelper: learning skills (with the learning event and a remove time) and a few shared skill actions.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SkillHelper {
    private SkillHelper() {}

    /** Learns the instance unless the entity already has the skill; {@code removeTime} -1 keeps it forever. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime) {
        if (SkillUtils.hasSkill(entity, instance.getSkill())) return false;
        instance.setRemoveTime(removeTime);
        boolean learned = SkillAPI.getSkillsFrom(entity).learnSkill(instance);
        if (learned) SkillAPI.getSkillsFrom(entity).markDirty();
        return learned;
    }

    /** As above, telling a player {@code message} when learned. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, net.minecraft.network.chat.Component message) {
        boolean learned = learnSkill(entity, instance, removeTime);
        if (learned && entity instanceof net.minecraft.world.entity.player.Player player) player.displayClientMessage(message, false);
        return learned;
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) { return learnSkill(entity, instance, instance.getRemoveTime()); }
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int removeTime) { return learnSkill(entity, skill.createDefaultInstance(), removeTime); }
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) { return learnSkill(entity, skill.createDefaultInstance()); }

    /** Slows the entity for a while after a failed learning attempt. */
    public static void applyLearningPenalty(LivingEntity entity) {
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 200, 0));
    }

    public static void knockBack(LivingEntity attacker, LivingEntity target, float strength) {
        Vec3 dir = target.position().subtract(attacker.position()).normalize();
        target.push(dir.x * strength, 0.2 * strength, dir.z * strength);
        target.hurtMarked = true;
    }

    /** Throws up to {@code count} blocks around {@code center} (within {@code radius}) that pass both filters. */
    public static void launchBlock(LivingEntity entity, Vec3 center, int radius, int count, float upward, float spread,
                                   Predicate<BlockState> stateFilter, Predicate<BlockPos> posFilter, ManasSkillInstance instance) {
        BlockPos origin = BlockPos.containing(center);
        int launched = 0;
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -1, -radius), origin.offset(radius, -1, radius))) {
            if (launched >= count) break;
            BlockState state = entity.level().getBlockState(pos);
            if (state.isAir() || !stateFilter.test(state) || !posFilter.test(pos)) continue;
            FallingBlockEntity falling = FallingBlockEntity.fall(entity.level(), pos.immutable(), state);
            falling.setDeltaMovement((entity.getRandom().nextDouble() - 0.5) * spread, upward, (entity.getRandom().nextDouble() - 0.5) * spread);
            launched++;
        }
    }
}
