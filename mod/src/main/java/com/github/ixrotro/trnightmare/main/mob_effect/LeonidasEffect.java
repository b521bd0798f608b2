/*
 * Strengthens summoned allies with flat modifiers to health, attack, movement speed and swim
 * speed. On each effect tick, it also steers a pathfinding holder toward the block its owning
 * player is looking at. The owner comes from the effect's recorded source. Without an owner, or
 * for an entity that is not a PathfinderMob, only the stat modifiers apply.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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

public class LeonidasEffect extends TensuraMobEffect{

    private static final ResourceLocation LEONIDAS_HEALTH = ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/max_health");
    private static final ResourceLocation LEONIDAS_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/attack_damage");
    private static final ResourceLocation LEONIDAS_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/movement_speed");
    private static final ResourceLocation LEONIDAS_SWIM = ResourceLocation.fromNamespaceAndPath("trnightmare", "leonidas/swim_speed");

    public LeonidasEffect(MobEffectCategory category, int color) {
        super(category, color);

        // increase health for summon
        this.addAttributeModifier(Attributes.MAX_HEALTH,
                LEONIDAS_HEALTH,
                50.0,
                AttributeModifier.Operation.ADD_VALUE);

        this.addAttributeModifier(Attributes.ATTACK_DAMAGE,
                LEONIDAS_ATTACK,
                25.0,
                AttributeModifier.Operation.ADD_VALUE);

        this.addAttributeModifier(Attributes.MOVEMENT_SPEED,
                LEONIDAS_SPEED,
                0.1,
                AttributeModifier.Operation.ADD_VALUE);

        this.addAttributeModifier(NeoForgeMod.SWIM_SPEED,
                LEONIDAS_SWIM,
                5,
                AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // order the summoned allies to the block that is pointed at
        Player owner = TensuraEffectsCompat.getEffectSource(entity, this);
        if (owner != null) {
            if (entity instanceof PathfinderMob mob) {
                // A mob that has been ordered to stay keeps its position, and the effect still
                // continues.
                if (LegacySkillHelper.isOrderedToStay(mob)) return true;

                // Traces a ray from the owner's view with a reach of 3.0, ignoring fluids. The
                // block position of the hit becomes the mob's destination.
                BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(entity.level(), owner,
                        ClipContext.Fluid.NONE, 3.0F);

                BlockPos pos = result.getBlockPos();
                // Navigation is reissued on every effect tick, so the mob follows as the owner's
                // aim moves. The speed factor of 1.0 is the mob's normal pace.
                mob.getNavigation().moveTo(pos.getX(), pos.getY(), pos.getZ(), 1.0);
            }
        }
        // Returns true on every path, so ticking never ends the effect.
        return true;
    }
}
