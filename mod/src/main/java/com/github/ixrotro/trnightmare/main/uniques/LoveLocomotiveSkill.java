/*
 * Implements a unique skill with three modes: a reflective shield, explosive clones and
 * intangibility. Pressing the skill in mode 0 puts a boolean tag in the entity's persistent data,
 * and the next incoming damage event uses up that tag to grant the reflection effect. onHeld sends
 * mode 1 to clone summoning and mode 2 to a timed intangible effect, which a separate damage
 * listener enforces by cancelling damage. A critical-hit listener separately gives holders a
 * chance at a bonus hit. State passes between methods only through persistent-data tags and mob
 * effects on entities.
 */
package com.github.ixrotro.trnightmare.main.uniques;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public class LoveLocomotiveSkill extends Skill {

    private static final UUID DOUBLE_HIT_MODIFIER = UUID.fromString("a1234567-89ab-4cde-f012-3456789abcde");

    public LoveLocomotiveSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {

        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Modes 0, 1 and 2 match the shield, clone and intangibility branches used by onPressed
        // and onHeld.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.love_locomotive.shield");
            case 1 -> Component.translatable("trnightmare.skill.mode.love_locomotive.clone");
            case 2 -> Component.translatable("trnightmare.skill.mode.love_locomotive.intangibility");
            default -> Component.literal("None");
        };
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around at both ends using instance.getModes(); with 3 modes, reverse from 0 gives
        // 2 and forward from 2 gives 0.
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
            } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;

        }
    }

    @SubscribeEvent
    public static void onAttack(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = event.getEntity();
        if (!SkillUtils.hasSkill(player, UniqueSkills.LOVE_LOCOMOTIVE.get())) return;
        // Rolled on every CriticalHitEvent of a holder, before the target is checked. The extra
        // hit equals the full attack damage attribute, so 7 attack damage adds 7 more.
        if (player.level().random.nextFloat() < 0.15f) { // 15% chance
            // The target is checked only after the roll succeeds, so a successful roll against a
            // non-living target has no effect.
            if (!(event.getTarget() instanceof LivingEntity target)) return;
            player.level().scheduleTick(
                    player.blockPosition(), // Location to trigger the tick
                    player.level().getBlockState(player.blockPosition()).getBlock(), // Block type
                    1 // Delay (1 tick)
            );

            // Deals extra damage using the player's attack damage
            float extraDamage = (float)player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            target.hurt(player.damageSources().playerAttack(player), extraDamage);
            // The extra hurt call sets the target's invulnerability frames, and resetting them to
            // zero lets the following hit land.
            target.invulnerableTime = 0;
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only mode 0 primes the shield and starts the 3600-tick cooldown; in any other mode,
        // pressing returns before the tag or cooldown is set.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);

        if (activeMode != 0) return;

        // Apply the LoveReflectPrimed tag
        entity.getPersistentData().putBoolean("LoveReflectPrimed", true);

        // Set skill cooldown

        SkillInstanceCompat.setCooldownForInstance(instance, 3600);

        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield primed!"));
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Runs for any living entity that carries the tag, not just skill holders. The tag is
        // removed first, so the effect fires once per priming. The damage that triggers it is not
        // cancelled here.
        if (entity.getPersistentData().getBoolean("LoveReflectPrimed")) {
            entity.getPersistentData().remove("LoveReflectPrimed");
            // Apply the reflection mob effect
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 600));
            entity.sendSystemMessage(Component.literal("Love Locomotive: Reflective Love Shield activated!"));
        }
    }

    public void summonExplosiveClones(ManasSkillInstance skillInstance, Level level, LivingEntity summoner, Player player) {
        // Get summoner's EP; each of the 3 clones gets half of it
        double EP = TensuraEPCapability.getEP(summoner);

        for (int i = 0; i < 3; i++) {
            // X and Z offsets are Gaussian with a spread of 1.5 blocks, and Y is unchanged, so a
            // draw of 0.4 places a clone 0.6 blocks out. Each clone draws separately, so positions
            // differ.
            Vec3 offset = new Vec3(level.random.nextGaussian() * 1.5, 0, level.random.nextGaussian() * 1.5);
            Vec3 spawnPos = summoner.position().add(offset);

            // Clone each time takes in the location so they don't spawn at the same place
            CloneEntity clone = summonClone(skillInstance, summoner, level, EP * 0.5, spawnPos);
            // This tag is written after summonClone has already added the clone to the world.
            clone.getPersistentData().putBoolean("ExplodeOnTouch", true);
        }

        player.sendSystemMessage(Component.literal("Love Locomotive: Explosive Passion!"));
    }

    /**
     * Builds, configures and spawns one clone, then returns it so the caller can tag it further.
     */
    private CloneEntity summonClone(ManasSkillInstance skillInstance, LivingEntity entity, Level level, double EP, Vec3 position) {
        EntityType<CloneEntity> type = HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);

        // Ownership is set only when the summoner is a Player; other summoners leave the clone
        // untamed.
        if (entity instanceof Player) clone.tame((Player) entity);
        clone.setSkill(skillInstance);
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.ALL, true);

        // EP and health are set after the stats copy, so the given EP and the summoner's current
        // health win over whatever was copied.
        TensuraEPCapability.setLivingEP(clone, EP);
        clone.setHealth(entity.getHealth());

        clone.setPos(position); // use the provided position
        clone.setYRot(entity.getYRot());
        CloneEntity.copyRotation(entity, clone);

        level.addFreshEntity(clone); // spawning the clone
        // Inspiration lasts 300 ticks at amplifier 3, with particles hidden and the icon shown.
        clone.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 300, 3, false, false, true));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Smoke marks the summoner and cloud marks the clone.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SMOKE, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.CLOUD, 1.0D);

        return clone;
    }

    public void activateIntangibility(LivingEntity entity, ManasSkillInstance instance, Player player) {
        // Random duration between 100 and 199 ticks
        int duration = 100 + entity.getRandom().nextInt(100);

        entity.addEffect(new MobEffectInstance(NightmareMobEffects.INTANGIBLE, duration, 0));

        player.sendSystemMessage(Component.literal("Love Locomotive: Faded Desire!"));
    }

    @SubscribeEvent
    public static void onDamageTaken(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        if (entity.hasEffect(NightmareMobEffects.INTANGIBLE)) {
            // Cancels every incoming damage event, whatever its source, for any entity with the
            // effect. Players get the message once for each blocked hit.
            event.setCanceled(true); // Cancel all damage while intangible
            if (entity instanceof Player player) {
                player.sendSystemMessage(Component.literal("You are intangible!"));
            }
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, Player player) {
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);

        // Mode 1 summons clones, mode 2 grants intangibility, and any other mode does nothing.
        switch (activeMode) {
            case 1:
                summonExplosiveClones(instance, entity.level(), entity, player);
                break;
            case 2:
                activateIntangibility(entity, instance, player);
                break;
        }

        // Returns false whatever the mode.
        return false;
    }
}
