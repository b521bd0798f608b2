/*
 * Instant spell that starts a fire storm. echo centres it on the aimed entity's position if there
 * is one, otherwise on the ground beneath the aim point, and passes the cast's power to
 * startStorm.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireStormMagic extends AbstractMerlinMagic {
    @Override protected double baseCost() { return cfg().stormMagiculeCost; }
    @Override protected int cooldownSeconds() { return cfg().stormCooldown; }
    @Override protected double castRange() { return cfg().stormRange; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        castInstant(instance, entity, mode);
    }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        Vec3 spot = cast.aimed() != null ? cast.aimed().position() : ground(cast.body().level(), cast.aim());
        MerlinMagicHelper.startStorm(this, instance, cast.caster(), spot, cast.power());
    }

    /**
     * Walks down at most 12 cells from the cell holding the point until the block below has a
     * collision shape, then keeps the aim's x and z at that cell's y, the solid block's top. Aim y
     * 70.3 over solid ground at 66 returns y 67; with nothing found, the aim point is returned
     * unchanged.
     */
    private static Vec3 ground(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        for (int i = 0; i < 12; i++) {
            if (!level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty())
                return new Vec3(at.x, pos.getY(), at.z);
            pos = pos.below();
        }
        return at;
    }
}
