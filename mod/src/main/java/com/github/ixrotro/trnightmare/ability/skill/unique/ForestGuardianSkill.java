/*
 * Implements a three-mode unique skill and hands its combat work to ForestGuardianCombat and
 * ForestGuardianPhotosynther. On the server, onTick turns the owner's acquired nodes of the
 * progression tree into a bitmask stored in the instance tag. has() reads that mask on the client
 * but asks the progression service directly on the server. The slam mode is a flag in the same
 * tag: onPressed flips it and onDamageEntity checks it on every hit. The cannon runs as a
 * hold-then-release sequence through onHeld and onRelease, with onTick checking for stale charges
 * each tick, while the stampede fires on press.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.unique.forestguardian.ForestGuardianCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.forestguardian.ForestGuardianPhotosynther;
import com.github.ixrotro.trnightmare.config.ability.skill.ForestGuardianConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Forest Guardian (unique). Three modes: slot 0 toggles the passive Shockwave Slam,
 * slot 1 charges the photosynthesis cannon while held and fires it on release, slot 2
 * releases the Sequoia Stampede immediately.
 *
 * The upgrade bitmask is refreshed server-side onTick from the player's acquired nodes
 * of the forest_guardian tree and stored in the instance tag, so the client can read it.
 */
public class ForestGuardianSkill extends Skill {

    public static final int MODE_SLAM = 0;      // toggle passive Shockwave Slam
    public static final int MODE_CANNON = 1;    // hold to charge, fire on release
    public static final int MODE_STAMPEDE = 2;  // instant full sequoia

    /**
     * Progression tree queried for upgrade ownership, together with each Upgrade's node path.
     */
    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian");

    /**
     * Boolean tag key for the slam toggle; onPressed flips it and slamActive reads it.
     */
    public static final String TAG_SLAM = "ForestGuardianSlam";
    /**
     * Int bitmask key that only onTick writes, on the server, and that has() reads on the client.
     */
    private static final String TAG_UPGRADES = "ForestGuardianUpgrades";

    /** Maps each node of the forest_guardian tree to a bit in the TAG_UPGRADES mask. */
    public enum Upgrade {
        BIG_THORN_SLAM("big_thorn_shockwave_slam"),
        SUPER_STAMPEDE("super_stampede"),
        TREEFOLK_TRIPLESHOT("treefolk_tripleshot"),
        LIGHTFOOTED("lightfooted"),
        SUPER_CHARGED_VAPORIZER("super_charged_vaporizer"),
        SUN_SKEWER("sun_skewer"),
        ULTIMATE_STAMPEDE("ultimate_stampede");

        private final String node;
        Upgrade(String node) { this.node = node; }
        public String node() { return node; }
        /**
         * Bit value is 1 << ordinal, so SUN_SKEWER (ordinal 5) is 32 and all seven upgrades
         * together give 127; reordering the constants changes each node's bit, though onTick
         * rewrites the whole mask on the next server tick.
         */
        private int bit() { return 1 << ordinal(); }
    }

    public ForestGuardianSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Non-player entities get false on both sides; on the server the answer comes straight from
     * progression, so it is current even before onTick has refreshed the mask.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        if (!(entity instanceof Player player)) return false;
        // On the client, read the mask onTick wrote into the instance's synced tag.
        if (entity.level().isClientSide()) {
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        return RacialProgressionService.owns(player, TREE, upgrade.node());
    }

    public static boolean slamActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SLAM);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/forest_guardian.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ForestGuardianConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance skillInstance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // floorMod keeps the result within 0..2 when stepping backward: from MODE_SLAM in reverse,
        // 0 - 1 = -1 wraps to 2, MODE_STAMPEDE.
        return Math.floorMod(current + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance skillInstance, int mode) {
        return switch (mode) {
            case MODE_SLAM -> "forest_guardian.shockwave_slam";
            case MODE_CANNON -> "forest_guardian.photosynthesis_cannon";
            case MODE_STAMPEDE -> "forest_guardian.sequoia_stampede";
            default -> super.getModeId(skillInstance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No magicule cost is charged for any mode.
        return 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (entity instanceof Player player) {
            int mask = 0;
            for (Upgrade upgrade : Upgrade.values())
                if (RacialProgressionService.owns(player, TREE, upgrade.node())) mask |= upgrade.bit();
            // Writes and marks dirty only when the mask changed, so the instance is not resynced
            // on every tick.
            if (tag.getInt(TAG_UPGRADES) != mask) {
                tag.putInt(TAG_UPGRADES, mask);
                instance.markDirty();
            }
        }
        // Called every server tick, for non-player owners too, after the mask update.
        ForestGuardianCombat.checkStaleCharge(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // super runs first, then the cleanup, which happens only on the server.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            // end an active cannon charge and clear the entity's photosynthers
            ForestGuardianCombat.endCharge(instance, entity);
            ForestGuardianPhotosynther.clear(entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (entity.level().isClientSide()) return;
        // MODE_CANNON presses do nothing here; the cannon acts only through onHeld and onRelease.
        if (mode == MODE_SLAM) {
            CompoundTag tag = instance.getOrCreateTag();
            // A missing key reads as false, so the first press turns the slam on.
            boolean active = !tag.getBoolean(TAG_SLAM);
            tag.putBoolean(TAG_SLAM, active);
            instance.markDirty();
            message(entity, Component.translatable(active
                            ? "trnightmare.forest_guardian.slam.on"
                            : "trnightmare.forest_guardian.slam.off")
                    .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            // A null player argument sends the sound to every nearby player, owner included; pitch
            // is 1.2 when turning on and 0.8 when turning off.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    active ? SoundEvents.AZALEA_LEAVES_PLACE : SoundEvents.AZALEA_LEAVES_BREAK,
                    SoundSource.PLAYERS, 1.0F, active ? 1.2F : 0.8F);
        } else if (mode == MODE_STAMPEDE) {
            ForestGuardianCombat.stampede(this, instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only the cannon mode uses holding; the client always reports true and leaves the real
        // decision to the server.
        if (mode != MODE_CANNON) return false;
        if (entity.level().isClientSide()) return true;
        // the server-side charge decides whether the hold continues
        return ForestGuardianCombat.chargeTick(this, instance, entity, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int key, int mode) {
        if (mode == MODE_CANNON && !entity.level().isClientSide())
            ForestGuardianCombat.release(this, instance, entity, heldTicks);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (owner.level().isClientSide()) return true;
        // Slam receives the current amount via damage.get(); this method never changes the damage
        // and returns true on every path.
        if (slamActive(instance))
            ForestGuardianCombat.slam(this, instance, owner, target, source, damage.get());
        return true;
    }

    public static void message(LivingEntity entity, Component text) {
        // Passing true shows the text in the action bar above the hotbar; non-player entities get
        // no message.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
