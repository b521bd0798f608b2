/*
 * Space-aspect spell that sends the holder's spatial storage contents into nearby containers. It
 * can be acquired only once Spatial Vault is learned and mastered, and it costs no magicules. The
 * cast runs only after the inherited casting time and only for a server player. Sound, a mastery
 * point and a 20-tick cooldown follow only when the transfer helper reports success.
 */
package com.github.ixrotro.trnightmare.main.magic.spatial;

import com.github.ixrotro.trnightmare.ability.magic.spatial.SpatialStorageTransferHelper;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SpatialSorterMagic extends AspectualMagic {
    private static final int CAST_TIME = 80; // 4 seconds

    public SpatialSorterMagic() {
        super(AspectualType.SPACE);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Returns false both when Spatial Vault is not learned and when it is learned but not yet
        // mastered.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(NightmareAspectualMagics.SPATIAL_VAULT.get())
                .map(skill -> skill.isMastered(entity))
                .orElse(false);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // An early release does nothing, and no cooldown is applied.
        if (heldTicks < getCastingTime(instance, entity))
            return;

        if (!(entity instanceof ServerPlayer player))
            return;

        // A failed transfer returns before the sound, mastery gain and cooldown, so the spell can
        // be retried at once.
        if (!SpatialStorageTransferHelper.depositAllStoragesIntoNearbyContainers(player, 8)) {
            return;
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1f);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }
}
