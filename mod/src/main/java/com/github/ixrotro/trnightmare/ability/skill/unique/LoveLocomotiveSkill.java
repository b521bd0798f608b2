/*
 * Implements a toggleable unique skill with three modes, which nextMode cycles and
 * SkillInstanceCompat reports back as the active mode. Pressing in mode 0 sets a
 * "LoveReflectPrimed" flag in the entity's persistent data. The static onDamage handler consumes
 * that flag on the next incoming damage and grants a 30-second REFLECTION effect. Holding in mode
 * 1 spawns three clones through summonExplosiveClones and summonClone, and holding in mode 2
 * grants INTANGIBLE. A separate static critical-hit handler gives holders a chance at an extra
 * player-attack hit that also resets the target's invulnerability.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public class LoveLocomotiveSkill extends Skill {
    private static final UUID DOUBLE_HIT_MODIFIER = UUID.fromString("a1234567-89ab-4cde-f012-3456789abcde");

    public LoveLocomotiveSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance skillInstance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.love_locomotive.shield");
            case 1 -> Component.translatable("trnightmare.skill.mode.love_locomotive.clone");
            case 2 -> Component.translatable("trnightmare.skill.mode.love_locomotive.intangibility");
            default -> Component.literal("None");
        };
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Steps one mode forward, or back with shift, wrapping at both ends: with three modes, forward
     * from 2 gives 0 and shift from 0 gives 2.
     */
    @Override
    public int nextMode(LivingEntity sender, ManasSkillInstance instance, int currentMode, boolean shift) {
        if (shift) {
            return currentMode == 0 ? instance.getModes() - 1 : currentMode - 1;
        }
        return currentMode == instance.getModes() - 1 ? 0 : currentMode + 1;
    }

    @SubscribeEvent
    public static void onAttack(CriticalHitEvent event) {

        if (!(event.getEntity() instanceof Player)) return;
        Player attacker = event.getEntity();
        if (!SkillUtils.hasSkill(attacker, UniqueSkills.LOVE_LOCOMOTIVE.get())) return;
        // Roughly a 15% chance per critical-hit event of a holder. The roll happens before the
        // target check, so it is spent even when the target is not living.
        if (!(attacker.level().random.nextFloat() < 0.15f)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;

        Level world = attacker.level();
        BlockPos match = attacker.blockPosition();
        Block blocky = world.getBlockState(match).getBlock();
        world.scheduleTick(match, blocky, 1);

        // Deals an extra hit equal to the attacker's full ATTACK_DAMAGE attribute value, then
        // zeroes invulnerableTime so this hit's immunity window does not shield the target from
        // the next damage.
        target.hurt(attacker.damageSources().playerAttack(attacker), (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE));
        target.invulnerableTime = 0;

    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The active mode is read from the instance and the mode parameter is ignored, so the
        // shield is primed only while mode 0 is the active one.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);

        if (activeMode != 0) return;

        // The flag is stored on the entity rather than the instance, so onDamage, which only gets
        // the event, can find it; pressing again while primed just rewrites true.
        entity.getPersistentData().putBoolean("LoveReflectPrimed", true);
        // The 60 * 60 = 3600 cooldown starts as soon as the shield is primed, not when it
        // triggers.
        SkillInstanceCompat.setCooldownForInstance(instance, 60 * 60);

        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield primed!"));
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Any incoming damage to a primed entity triggers the shield, whatever its source or
        // amount, and this handler does not cancel the event.
        if (!entity.getPersistentData().getBoolean("LoveReflectPrimed")) return;


        // The flag is removed before the effect is added, so each priming fires the shield once.
        entity.getPersistentData().remove("LoveReflectPrimed");
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 20 * 30)); // 30 seconds of reflection

        entity.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield activated!"));
    }

    public void summonExplosiveClones(ManasSkillInstance skillInstance,Level level, LivingEntity summoner, Player player) {

        // EP is read once before the loop, so each of the three clones gets half of the starting
        // value; together they hold 1.5 times it, e.g. 1000 EP gives 500 each.
        double EP = TensuraEPCapability.getEP(summoner);

        for (int i = 0; i < 3; i++) {
            // Offsets are Gaussian with a standard deviation of 1.5 blocks on X and Z and none on
            // Y.
            Vec3 offset = new Vec3(
                    level.random.nextGaussian() * 1.5,
                    0,
                    level.random.nextGaussian() * 1.5
            );

            Vec3 spawnPos = summoner.position().add(offset);
            CloneEntity clone = summonClone(skillInstance, summoner, level, EP * 0.5, spawnPos); // 50% of the summoner's EP

            clone.getPersistentData().putBoolean("ExplodeOnTouch", true);
        }

        player.sendSystemMessage(Component.literal("Love Locomotive: Explosive Passion!"));
    }

    /**
     * Builds one clone of entity, tamed to it when it is a player, with all of its stats and
     * skills and its current health. The clone gets the EP passed in, is placed at position with
     * the entity's facing, and is then added to the level. After spawning it gets 300 ticks of
     * INSPIRATION at amplifier 3, while sound and smoke play at the summoner and cloud particles
     * at the clone.
     */
    private CloneEntity summonClone(ManasSkillInstance skillInstance, LivingEntity entity, Level level, double EP, Vec3 position) {
        EntityType<CloneEntity> type = HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);
        if (entity instanceof Player player) {
            clone.tame(player);
        }
        clone.setSkill(skillInstance);
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);
        TensuraEPCapability.setLivingEP(clone, EP);
        clone.setHealth(entity.getHealth());
        clone.setPos(position);
        clone.setYRot(entity.getYRot());
        CloneEntity.copyRotation(entity, clone);
        level.addFreshEntity(clone);
        clone.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 300, 3, false, false, true));
        level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SMOKE, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.CLOUD, 1.0);
        return clone;
    }

    public void activateIntangibility(LivingEntity entity, ManasSkillInstance instance, Player player) {
        // Apply intangibility effect for 5–10 seconds


        int duration = 100 + entity.getRandom().nextInt(100);
        // nextInt(100) yields 0 to 99, so the duration is 100 to 199 ticks at amplifier 0.
        entity.addEffect(new MobEffectInstance(
                NightmareMobEffects.INTANGIBLE, duration, 0));

        player.sendSystemMessage(Component.literal("Love Locomotive: Faded Desire!"));
    }

    /**
     * Active mode 1 summons clones and 2 applies intangibility. Mode 0's shield is primed on
     * press, so it does nothing here. Always returns false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof Player player)) return false;
        // Like onPressed, branches on the instance's active mode, and any value other than 1 or 2
        // does nothing; there is no cooldown check, so the action runs on every call.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 1 -> summonExplosiveClones(instance, entity.level(), entity, player);
            case 2 -> activateIntangibility(entity, instance, player);
        }

        return false;
    }


}
