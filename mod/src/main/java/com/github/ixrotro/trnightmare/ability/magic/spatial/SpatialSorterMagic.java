/*
 * Once the key has been held for the cast time, a server player's spatial storages are emptied
 * into containers within 8 blocks. A sound, a mastery point and a cooldown follow only when that
 * transfer succeeds. The spell costs no magicules and can be learned only after Spatial Vault is
 * mastered.
 */
package com.github.ixrotro.trnightmare.ability.magic.spatial;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SpatialSorterMagic extends AspectualMagic {
    private static final int CAST_TIME = 80;

    public SpatialSorterMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    /**
     * An absent vault skill maps to false through orElse, so the entity needs the skill and needs
     * it mastered.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) NightmareAspectualMagics.SPATIAL_VAULT.get()).map(skill -> skill.isMastered(entity)).orElse(false);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // With the default 80-tick cast, a release at 79 held ticks returns here and nothing
        // happens.
        if (heldTicks < getCastingTime(instance, entity)) return;
        // The transfer helper takes a ServerPlayer, so other entities stop here.
        if (!(entity instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) entity;
        // When the helper returns false, the cast ends without a sound, mastery gain or cooldown.
        if (!SpatialStorageTransferHelper.depositAllStoragesIntoNearbyContainers(player, 8.0D)) return;
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 20);
    }
}
