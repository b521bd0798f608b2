/*
 * Passive that turns contact with fire into magicule: onHeld refuses activation, and on the
 * server, while the Appetite config is enabled, tickEveryTick clears burning and feeds every 20
 * ticks while the body touches flame. feed passes the amount through
 * DragonSlayerProgression.appetite before restoring it, and shows the mouth effect and drink sound
 * only when the restore returns true. onTick handles non-player entities in bulk, clearing fire
 * and feeding five times the per-second amount per call.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fire Dragon's Appetite. Fire is food: the slayer's burning is put out, and while standing
 * in fire or lava it is converted into restored magicule.
 */
public class FireDragonAppetiteMagic extends AbstractFireDragonMagic implements EveryTickSkill {
    public FireDragonAppetiteMagic() {
        super("fire_dragon_appetite");
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false; // A passive, not anything you cast.
    }

    /** Whether the body is currently touching flame — fire tile, soul fire, or lava. */
    public static boolean inFire(LivingEntity entity) {
        if (entity.isInLava()) {
            return true;
        }
        // Shrinking by 0.001 keeps a box that ends exactly on a block edge from counting the next
        // block; e.g. maxY 2.0 would otherwise reach block row 2.
        AABB box = entity.getBoundingBox().deflate(1.0E-3);
        // Visits every block the shrunken box overlaps and stops at the first one in the fire tag.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (entity.level().getBlockState(pos).is(BlockTags.FIRE)) {
                return true;
            }
        }
        return false;
    }

    private static void feed(ServerLevel level, LivingEntity entity, double amount) {
        // The effects below run only when restoreMagicule returns true.
        if (DragonSlayerKit.restoreMagicule(entity,
                DragonSlayerProgression.appetite(entity, DragonElement.FIRE, amount))) {
            // Feeding effect just in front of the mouth.
            Vec3 look = entity.getLookAngle();
            Vec3 mouth = entity.getEyePosition().add(look.scale(0.35)).add(0.0, -0.15, 0.0);
            // The last argument mixes game time and entity id so each feeding gets its own value;
            // e.g. tick 100 and id 7 give 1307.
            DragonSlayerKit.fx(level, mouth, new DragonSlayerFxPacket(
                    9, entity.getId(), -1, mouth, look, 0, 0.8f, 0.0f,
                    level.getGameTime() * 13L + entity.getId()));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.6f, 0.6f);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareFireDragonMagicConfig.Appetite cfg = config().Appetite;
        if (!cfg.enabled) {
            return;
        }
        // Burning is always put out; standing in fire feeds once a second.
        boolean burning = inFire(entity);
        // Fire is cleared both when touching flame and when burning from any other cause, but
        // feeding needs actual contact.
        if (burning || entity.isOnFire()) {
            entity.clearFire();
        }
        // Runs on ticks 0, 20, 40 and so on of the entity's life, once a second at 20 ticks per
        // second.
        if (burning && entity.tickCount % 20 == 0) {
            feed(level, entity, cfg.magiculePerSecondInFire);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities are fed five seconds' worth per call.
        if (entity instanceof ServerPlayer || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareFireDragonMagicConfig.Appetite cfg = config().Appetite;
        if (!cfg.enabled || !inFire(entity)) {
            return;
        }
        entity.clearFire();
        // For example, 2.0 per second feeds 10.0 in one call.
        feed(level, entity, cfg.magiculePerSecondInFire * 5.0);
    }
}
