package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Sky Walk — a toggle that grants mid-air jumps. While toggled on, each airborne jump press grants
 * another upward kick, up to a configured number per airborne arc.
 *
 * <p>Two halves: {@link #tryAirJump} handles the jump key on the server, and {@link #tickEveryTick}
 * resets the jump counter once you're grounded, in water or flying.
 */
public class SkyWalkSkill extends Battlewill implements EveryTickSkill {

    /** Toggle flag persisted in the skill's NBT. */
    public static final String TAG_ON = "SkyWalkOn";
    /**
     * Air jumps used in the current airborne arc.
     */
    private static final String TAG_JUMPS = "SkyWalkJumps";
    /**
     * Game time of the last air jump; it reads 0 when unset, so the first jump is never held back
     * by spacing.
     */
    private static final String TAG_LAST = "SkyWalkLast";

    private static NightmareBattlewillArtsConfig.SkyWalk cfg() {
        return ArtSupport.cfg().SkyWalk;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("sky_walk");
    }

    @Override
    public double getAuraCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        // Cost is paid per extra midair jump (in tryAirJump), not on the toggle.
        return instance.getMastery() < 0 ? cfg().learningAuraCost : cfg().auraCostPerJump;
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Toggling either way resets the counter, so turning the art on always starts a full
        // chain.
        boolean on = !tag.getBoolean(TAG_ON);
        tag.putBoolean(TAG_ON, on);
        tag.putInt(TAG_JUMPS, 0);
        instance.markDirty();

        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable(on ? "trnightmare.skill.sky_walk.on"
                                    : "trnightmare.skill.sky_walk.off")
                            .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                    true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, on ? 1.5f : 0.9f);
    }

    /** True if the player has Sky Walk learned and toggled on. */
    public static boolean isOn(Player player) {
        // If the registry entry is unbound, this returns false rather than calling get().
        if (!BattlewillArts.SKY_WALK.isBound()) return false;
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) BattlewillArts.SKY_WALK.get()).orElse(null);
        // Negative mastery counts as not learned, even if the flag is set.
        return inst != null && inst.getMastery() >= 0 && inst.getOrCreateTag().getBoolean(TAG_ON);
    }

    /**
     * Called on the jump key (server side). If Sky Walk is on and the player is mid-air with jumps to
     * spare, fires an upward kick by setting {@code deltaMovement.y}.
     */
    public static void tryAirJump(ServerPlayer player) {
        if (!BattlewillArts.SKY_WALK.isBound() || !player.isAlive() || player.isSpectator()) return;
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) BattlewillArts.SKY_WALK.get()).orElse(null);
        if (inst == null || inst.getMastery() < 0 || !inst.canInteractSkill(player)) return;
        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.getBoolean(TAG_ON)) return;

        // Only chain while actually airborne and not riding/flying/climbing/in a fluid.
        if (player.onGround() || player.getAbilities().flying || player.isFallFlying()
                || player.isInWater() || player.isInLava() || player.onClimbable() || player.isPassenger()) return;

        NightmareBattlewillArtsConfig.SkyWalk c = cfg();
        long now = player.level().getGameTime();
        // Mastered users get their own cap.
        int cap = inst.isMastered(player) ? c.maxJumpsMastered : c.maxJumps;
        int used = tag.getInt(TAG_JUMPS);
        if (used >= cap) return;
        // The minimum gap between kicks, e.g. spacing 5 after a jump at tick 100 rejects tick 103
        // and allows tick 105.
        if (now - tag.getLong(TAG_LAST) < c.jumpSpacingTicks) return;
        // Out of aura ends the rest of the chain.
        if (EnergyHelper.isOutOfEnergy(player, c.auraCostPerJump, 0)) return;

        // The counter and timestamp are only written after every check passes, so a rejected press
        // uses no jump.
        tag.putInt(TAG_JUMPS, used + 1);
        tag.putLong(TAG_LAST, now);

        Vec3 v = player.getDeltaMovement();
        // Vertical speed is replaced, not added, so each kick gives the same lift however fast the
        // player is falling.
        player.setDeltaMovement(v.x, c.jumpVelocity, v.z);
        player.hurtMarked = true;
        // Fall damage on landing counts only from the height of the last kick.
        player.resetFallDistance();

        // Passes the 1-based number of this jump in the chain.
        ArtSupport.fx(player, 6, player.position(), Vec3.ZERO, used + 1);
        ArtSupport.playClip(player, "sky_walk_tuck");
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0f, 1.2f + 0.15f * used);
        inst.addMasteryPoint(player);
    }

    /** Reset the chain counter the moment the player touches down, lands in water or flies. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Skips all work while no jumps are used.
        if (tag.getInt(TAG_JUMPS) == 0) return;
        boolean canFly = entity instanceof Player p && p.getAbilities().flying;
        // Only ground, water or active flight resets the counter; lava, climbing and riding do
        // not.
        if (entity.onGround() || entity.isInWater() || canFly) {
            tag.putInt(TAG_JUMPS, 0);
        }
    }
}
