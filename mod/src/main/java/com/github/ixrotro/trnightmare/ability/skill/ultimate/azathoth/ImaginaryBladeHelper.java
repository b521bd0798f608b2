/*
 * Sends a non-player living target into the owning player's imaginary-space dimension and can
 * later bring it back. banishToImaginarySpace checks the side, the target and that the player
 * holds Azathoth, then copies the target's Extra and Resistance skills to the player, records the
 * target's dimension, position and rotation in its persistent data, lowers its health and
 * teleports it to the space's spawn point. tryReturnFromBanish reads that record back, teleports
 * the entity to the recorded spot and deletes the record. The persistent-data keys are the only
 * state the two calls share.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.ImaginarySpaceDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraEntityTags;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Banish logic for Azathoth's Imaginary Blade.
 */
public final class ImaginaryBladeHelper {
    /**
     * Keys written by storeBanishReturn and read and removed by tryReturnFromBanish. Only the
     * dimension key is tested for presence, so all six are always written together.
     */
    private static final String BANISH_RETURN_DIM = "azathoth_banish_return_dim";
    private static final String BANISH_RETURN_X = "azathoth_banish_return_x";
    private static final String BANISH_RETURN_Y = "azathoth_banish_return_y";
    private static final String BANISH_RETURN_Z = "azathoth_banish_return_z";
    private static final String BANISH_RETURN_YROT = "azathoth_banish_return_yrot";
    private static final String BANISH_RETURN_XROT = "azathoth_banish_return_xrot";

    private ImaginaryBladeHelper() {
    }

    /**
     * Copies the target's Extra and Resistance skills to the owner, stores the target's return position
     * and sends it into the owner's imaginary space.
     */
    public static void banishToImaginarySpace(LivingEntity owner, LivingEntity target) {
        // A ServerPlayer owner is required because its server, UUID and skill storage are all used
        // below.
        if (owner.level().isClientSide() || !(owner instanceof ServerPlayer player)) {
            return;
        }
        if (target instanceof Player || target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return;
        }
        // A target already inside an imaginary space is skipped, so its stored return point is
        // never overwritten with a position inside the space.
        if (NightmareDimensions.isImaginarySpace(target.level())) {
            return;
        }
        // The Azathoth instance is only checked for presence and is not used afterwards.
        Optional<ManasSkillInstance> opt =
                SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AZATHOTH.get());
        if (opt.isEmpty()) {
            return;
        }

        copyResistAndExtra(player, target);
        // This must run before the teleport because it reads the target's current level and
        // coordinates. After the teleport they would point into the imaginary space.
        storeBanishReturn(target);

        // Health is set to 1% of max with a floor of 1. A max of 40 gives 0.4, which becomes 1.0,
        // and a max of 500 gives 5.0.
        target.setHealth(Math.max(1.0F, target.getMaxHealth() * 0.01F));
        // The space is looked up or created per owner UUID, so each player banishes into their own
        // dimension.
        ServerLevel space = ImaginarySpaceDimensionService.getOrCreate(player.getServer(), player.getUUID());
        ImaginarySpaceSessionHelper.teleportEntity(
                target,
                space,
                ImaginarySpaceDimensionService.spawnX(),
                ImaginarySpaceDimensionService.spawnY(),
                ImaginarySpaceDimensionService.spawnZ());

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.6F, 0.8F);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.azathoth.imaginary_blade.banish", target.getName())
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void storeBanishReturn(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        tag.putString(BANISH_RETURN_DIM, target.level().dimension().location().toString());
        tag.putDouble(BANISH_RETURN_X, target.getX());
        tag.putDouble(BANISH_RETURN_Y, target.getY());
        tag.putDouble(BANISH_RETURN_Z, target.getZ());
        tag.putFloat(BANISH_RETURN_YROT, target.getYRot());
        tag.putFloat(BANISH_RETURN_XROT, target.getXRot());
    }

    /**
     * Returns a banished entity to its stored dimension and position.
     */
    public static boolean tryReturnFromBanish(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        // Nothing is changed and false is returned when no banish record exists or the level has
        // no server.
        if (!tag.contains(BANISH_RETURN_DIM)
                || !(target.level().getServer() instanceof MinecraftServer server)) {
            return false;
        }
        ResourceLocation dimId = ResourceLocation.parse(tag.getString(BANISH_RETURN_DIM));
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel level = server.getLevel(key);
        // If the stored dimension cannot be resolved, the record is kept, so a later call can try
        // again.
        if (level == null) {
            return false;
        }
        ImaginarySpaceSessionHelper.teleportEntity(target, level,
                tag.getDouble(BANISH_RETURN_X),
                tag.getDouble(BANISH_RETURN_Y),
                tag.getDouble(BANISH_RETURN_Z));
        // Rotation is set after the teleport because teleportEntity receives only coordinates.
        target.setYRot(tag.getFloat(BANISH_RETURN_YROT));
        target.setXRot(tag.getFloat(BANISH_RETURN_XROT));
        // The record is removed only after a successful teleport, so further calls return false
        // until the entity is banished again.
        tag.remove(BANISH_RETURN_DIM);
        tag.remove(BANISH_RETURN_X);
        tag.remove(BANISH_RETURN_Y);
        tag.remove(BANISH_RETURN_Z);
        tag.remove(BANISH_RETURN_YROT);
        tag.remove(BANISH_RETURN_XROT);
        return true;
    }

    /**
     * Only Tensura Skill instances of type EXTRA or RESISTANCE that the owner lacks are learned.
     * Nothing is removed from the target.
     */
    private static void copyResistAndExtra(Player owner, LivingEntity target) {
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!(learned.getSkill() instanceof Skill skill)) {
                continue;
            }
            Skill.SkillType type = skill.getType();
            if ((type == Skill.SkillType.EXTRA
                    || type == Skill.SkillType.RESISTANCE)
                    && !SkillUtils.hasSkill(owner, skill)) {
                SkillHelper.learnSkill(owner, skill);
            }
        }
    }

}
