/*
 * Buffs the carrier with flat bonuses to max health, attack damage, land speed and swim speed.
 * While the effect has a player source, it also steers a pathfinding carrier toward the spot that
 * player is looking at. The four modifiers are registered in the constructor and applied by the
 * inherited effect logic. applyEffectTick does only the steering and looks up the owner through
 * TensuraEffectsCompat each time it runs.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForgeMod;

public class LeonidasEffect extends TensuraMobEffect {

    private static final ResourceLocation LEONIDAS_HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/max_health");
    private static final ResourceLocation LEONIDAS_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/attack_damage");
    private static final ResourceLocation LEONIDAS_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/movement_speed");
    private static final ResourceLocation LEONIDAS_SWIM =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/swim_speed");

    public LeonidasEffect(MobEffectCategory category, int color) {
        super(category, color);

        // ADD_VALUE adds flat amounts: at amplifier 0 a mob with 20 base max health reaches 70,
        // and a base attack of 2 becomes 27.
        this.addAttributeModifier(
                Attributes.MAX_HEALTH, LEONIDAS_HEALTH,
                50, AttributeModifier.Operation.ADD_VALUE
        );
        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE, LEONIDAS_ATTACK,
                25, AttributeModifier.Operation.ADD_VALUE
        );
        this.addAttributeModifier(
                Attributes.MOVEMENT_SPEED, LEONIDAS_SPEED,
                0.1, AttributeModifier.Operation.ADD_VALUE
        );
        this.addAttributeModifier(
                NeoForgeMod.SWIM_SPEED, LEONIDAS_SWIM,
                5, AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Null when no player source is found; the effect then stays on but nothing is steered.
        Player owner = TensuraEffectsCompat.getEffectSource(entity, this);
        if (owner != null) {
            // Carriers that are not pathfinding mobs, players included, get only the attribute
            // bonuses.
            if (entity instanceof PathfinderMob mob) {
                // A mob ordered to stay is not moved.
                if (LegacySkillHelper.isOrderedToStay(mob)) return true;
                // Ray cast from the owner's point of view with a reach argument of 3.0 and fluids
                // ignored, so water and lava surfaces do not stop it.
                BlockHitResult hitResult = LegacySkillHelper.getPlayerPOVHitResult(entity.level(), owner, ClipContext.Fluid.NONE, 3.0F);
                BlockPos pos = hitResult.getBlockPos();
                // The target is recomputed each time the tick runs, so the mob keeps following
                // where the owner looks, at a speed factor of 1.0.
                mob.getNavigation().moveTo(pos.getX(), pos.getY(), pos.getZ(), 1.0);
            }
        }
        return true;
    }

}
