/*
 * Water spirit magic that delivers a delayed ice hit to one target instead of spawning a
 * projectile entity. Once the cast time is reached, onHeld picks a target: the entity the caster
 * is looking at, or else a mob caster's own target within range. launch then queues a Shiver with
 * its landing tick in the static SHIVERS list and sends a visual packet to nearby players. tickAll
 * must be called with the running server to apply damage and the effect when each entry's landing
 * tick arrives. SHIVERS is the only state shared between launch and tickAll.
 */
package com.github.ixrotro.trnightmare.ability.magic.water;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SpiritMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Hurls a spell-ball at a targeted foe; on impact it deals ice elemental damage and
 * encases them with the Ice Encased effect.
 */
public class HatefulShiverMagic extends SpiritualMagic {

    /// Minimum travel time, and the extra ticks after travel before the shiver lands.
    public static final int COLLAPSE_TICKS = 6;
    /**
     * Blocks per tick assumed for the flight, used only to turn distance into travel ticks.
     */
    private static final double SPEED = 1.6;
    /**
     * Players within this many blocks of the launch point receive the visual packet.
     */
    private static final double FX_RANGE = 192.0;

    /// In-flight shivers, resolved server-side in [tickAll].
    private static final List<Shiver> SHIVERS = new ArrayList<>();

    public HatefulShiverMagic() {
        super(Element.WATER, SpiritLevel.LORD);
    }

    private static NightmareWaterMagicConfig.HatefulShiver cfg() {
        return ConfigRegistry.getConfig(NightmareWaterMagicConfig.class).HatefulShiver;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Config seconds times 20 ticks per second.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The cooldown gate, the first-tick block check and the client-side early return mirror
        // the other holds; the client keeps holding while the server decides.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        int castTime = getCastingTime(instance, entity);

        Vec3 circleOffset = new Vec3(0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(2.0F, 25, MagicCircleVariant.WATER, entity,
                instance.getOrCreateTag(), 0.5F, circleOffset, instance, mode,
                Pair.of(0D, getMagiculeCost(entity, instance, mode)));

        // Holding before the cast time only plays casting visuals and keeps the hold alive.
        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }

        // The target the caster is aiming at within spellRadius is tried first.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, cfg().spellRadius, 1.5, true, true, true);
        // Fallback for mob casters: their current AI target, if it is within spellRadius.
        if (target == null && entity instanceof Mob mob
                && mob.getTarget() != null && mob.getTarget().distanceTo(entity) <= cfg().spellRadius)
            target = mob.getTarget();
        // With no target the cast fails with a sound and, for players, a red message; no energy is
        // spent and no cooldown starts.
        if (target == null) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.magic.hateful_shiver.no_target")
                        .withStyle(ChatFormatting.RED), true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1f);
            return false;
        }
        // Out of energy means nothing is launched and no cooldown or mastery is applied; either
        // way the hold ends.
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) launch(level, entity, instance, target, mode);
        return false;
    }

    private void launch(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
                        LivingEntity target, int mode) {
        NightmareWaterMagicConfig.HatefulShiver cfg = cfg();
        // Start just in front of and slightly below the caster's eyes.
        Vec3 start = entity.getEyePosition().add(entity.getLookAngle().scale(1.2)).add(0, -0.3, 0);
        // Aim at the center of the target's body.
        Vec3 end = target.getBoundingBox().getCenter();
        // Travel ticks are distance / SPEED rounded up and kept in 6..40: 16 blocks gives 10, 4
        // blocks gives 2.5 → 3 → 6, and 100 blocks gives 63 → 40.
        int travel = Mth.clamp(Mth.ceil(start.distanceTo(end) / SPEED), COLLAPSE_TICKS, 40);
        // A zero or negative encaseSeconds still yields one tick of effect.
        int encase = Math.max(1, cfg.encaseSeconds * 20);

        DamageSource source = createSource(instance, entity, TensuraDamageTypes.ICE_ELEMENTAL, mode);
        // The damage source is built now with the caster, and the hit lands travel +
        // COLLAPSE_TICKS after the current game time, e.g. 10 + 6 = 16 ticks later.
        SHIVERS.add(new Shiver(level, target, source, cfg.damage, encase, level.getGameTime() + travel + COLLAPSE_TICKS));

        // The client effect gets the start point, target id, the same travel and encase tick
        // counts, and a random long.
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, FX_RANGE,
                new SpiritMagicFxPacket(0, start,
                        target.getId(), travel, encase, entity.getRandom().nextLong()));

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_WATER.get(), TensuraSkill.ABILITY_SOUND, 1.5F, 0.7f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0F, 0.6f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.cooldown, mode);
    }

    /// Lands any in-flight shivers whose travel time elapsed.
    public static void tickAll(MinecraftServer server) {
        // Skips creating an iterator on the common empty case.
        if (SHIVERS.isEmpty()) return;
        Iterator<Shiver> it = SHIVERS.iterator();
        while (it.hasNext()) {
            Shiver shiver = it.next();
            // The static list can hold shivers from another server instance; those of a stopped
            // server are dropped.
            if (shiver.level.getServer() != server) {
                // Entries of another server are left alone while it runs and purged once it stops.
                if (!shiver.level.getServer().isRunning()) it.remove();
                continue;
            }
            // Not yet due; the entry stays for a later tick.
            if (shiver.level.getGameTime() < shiver.lands) continue;
            // The entry is removed before the target checks, so a dead target or one in another
            // level is dropped, not retried.
            it.remove();
            LivingEntity target = shiver.target;
            // A target that died or left the level loses the hit, with no damage, effect or sound.
            if (!target.isAlive() || target.level() != shiver.level) continue;
            // A fresh melee hit can overlap this projectile and invuln-block the magic hit.
            // Clear the i-frame window so the spell always connects.
            target.invulnerableTime = 0;
            target.hurt(shiver.source, shiver.damage);
            // The encase effect only goes on a target that survived the damage.
            if (target.isAlive())
                target.addEffect(new MobEffectInstance(NightmareMobEffects.ICE_ENCASED,
                        shiver.encase, 0, false, false, false));
            // Both impact sounds play at the target's position, even when the hit was absorbed.
            shiver.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 2.0F, 0.6f);
            shiver.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 2.0F, 0.5f);
        }
    }

    /// One in-flight ball: its target, the damage and encase duration to apply on impact,
    /// and the server game-tick it impacts.
    private record Shiver(ServerLevel level, LivingEntity target, DamageSource source,
                          float damage, int encase, long lands) {}
}
