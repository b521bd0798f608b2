/*
 * Runs a three-mode unique skill through mode-driven actions and static event handlers that share
 * state only through the entity. Mode 1 on press sets a persistent-data flag that onDamage later
 * consumes to grant Reflection. Mode 2 spawns three half-EP clones each time the three-argument
 * onHeld runs, and mode 3 applies Intangible, which onDamageTaken uses to cancel attacks.
 * Separately, onAttack gives any holder of the skill a chance to land a bonus hit on critical
 * hits.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class LoveLocomotiveSkill extends Skill {

    private static final UUID DOUBLE_HIT_MODIFIER = UUID.fromString("a1234567-89ab-4cde-f012-3456789abcde");

    public LoveLocomotiveSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public Component getModeName(int modeNum) {
        MutableComponent component;
        // Modes 1 to 3 map to translation keys; any other number, including 0, falls to a literal
        // "None" text.
        switch (modeNum) {
            case 1 ->
                    component = Component.m_237115_("trnightmare.skill.mode.love_locomotive.shield");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.love_locomotive.clone");
            case 3 ->
                    component = Component.m_237115_("trnightmare.skill.mode.love_locomotive.intangibility");
            default -> component = Component.m_237113_("None");
        }

        return component;
    }

    public int modes() {
        return 3;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean sneaking) {
        // Cycles with wrap-around, 1 → 2 → 3 → 1 forward and 3 → 2 → 1 → 3 when sneaking; a mode
        // of 0 goes unchecked, becoming 1 forward or -1 sneaking.
        return sneaking
                ? (instance.getMode() == 1 ? 3 : instance.getMode() - 1)
                : (instance.getMode() == 3 ? 1 : instance.getMode() + 1);
    }

    /**
     * Static, so it filters every critical hit itself, acting for any skill owner whatever the
     * toggle state or mode.
     */
    @SubscribeEvent
    public static void onAttack(CriticalHitEvent event) {
        // Ensure the event is for a Player
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();  // Cast entity to Player

        // Check if the player has the Love Locomotive skill

        if (!SkillUtils.hasSkill(player, UniqueSkills.LOVE_LOCOMOTIVE.get())) {
            return;
        }

        // 15% chance to trigger on a living target
        if (player.f_19853_.f_46441_.m_188501_() < 0.15F && event.getTarget() instanceof LivingEntity target) {
            player.f_19853_.m_186460_(player.m_20183_(), player.f_19853_.m_8055_(player.m_20183_()).m_60734_(), 1);  // Schedule a block tick at the player's position
            // This hit lands while the critical-hit event is still being handled, ahead of the
            // swing's own damage, which is why the reset below must follow it.
            target.m_6469_(DamageSource.m_19344_(player), (float) player.m_21133_(Attributes.f_22281_));  // Deal extra damage equal to the player's attack damage
            target.f_19802_ = 0;  // Let the main hit land in full
        }
    }

    public void onPressed(ManasSkillInstance skill, LivingEntity entity) {
        // Only mode 1 acts on press; modes 2 and 3 act in onHeld. The flag has no expiry and stays
        // until onDamage removes it.
        if (skill.getMode() != 1) {
            return;
        }

        // Reflective Shield functionality.
        entity.getPersistentData().m_128379_("LoveReflectPrimed", true);
        skill.setCoolDown(3600);
        if (entity instanceof Player player) {
            player.m_213846_(Component.m_237113_("Love Locomotive: Reflective Love Shield primed!"));
        }
    }

    /**
     * Acts only when the flag from onPressed is present. Removing it before applying the effect
     * makes one priming fire on exactly one hurt event, and that hit's amount is left unchanged.
     */
    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getPersistentData().m_128471_("LoveReflectPrimed")) {
            entity.getPersistentData().m_128473_("LoveReflectPrimed");
            // Apply Reflection effect, Duration: 30 seconds (600 ticks)
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.REFLECTION.get(), 600));
            entity.m_213846_(Component.m_237113_("Love Locomotive: Reflective Love Shield activated!"));
        }
    }

    /**
     * EP is read once before the loop, so a summoner with 1000 EP yields three clones at 500 each.
     */
    public void summonExplosiveClones(Level instance, LivingEntity summoner, Player player) {
        Level level = summoner.f_19853_;
        double EP = TensuraEPCapability.getEP(summoner);

        // Spawn three clones at half EP, flagged to explode on touch
        for (int i = 0; i < 3; i++) {
            Vec3 offset = new Vec3(level.f_46441_.m_188583_() * 1.5, 0, level.f_46441_.m_188583_() * 1.5);
            Vec3 spawnPos = summoner.m_20182_().m_82549_(offset);
            CloneEntity clone = summonClone(summoner, level, EP * 0.5, spawnPos);
            clone.getPersistentData().m_128379_("ExplodeOnTouch", true);
        }


        player.m_213846_(Component.m_237113_("Love Locomotive: Explosive Passion!"));
    }

    /**
     * The clone type depends on m_6144_ of the summoner, and ownership is set only for players.
     * The EP override follows copyStatsAndSkills, so the passed EP is the value kept.
     */
    private CloneEntity summonClone(LivingEntity entity, Level level, double EP, Vec3 position) {
        EntityType<CloneEntity> typeCloneDefault =
                entity.m_6144_() ?
                        (EntityType) TensuraEntityTypes.CLONE_SLIM.get()
                        : (EntityType) TensuraEntityTypes.CLONE_DEFAULT.get();
        CloneEntity clone = new CloneEntity(typeCloneDefault, level);
        if (entity instanceof Player) {
            Player player = (Player) entity;
            clone.m_21828_(player);
        }

        clone.setSkill(this);
        clone.copyStatsAndSkills(entity, true);
        TensuraEPCapability.setLivingEP(clone, EP);
        clone.m_21153_(entity.m_21223_());
        clone.m_146884_(position);
        clone.m_146922_(entity.m_146908_());
        CloneEntity.copyRotation(entity, clone);
        level.m_7967_(clone);

        // Add Inspiration effect to the clone
        clone.m_7292_(new MobEffectInstance(TensuraMobEffects.INSPIRATION.get(), 300, 3, false, false, true));

        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123762_, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(clone, ParticleTypes.f_123796_, 1.0);
        return clone;
    }

    public void activateIntangibility(LivingEntity entity, ManasSkillInstance skill, Player player) {
        // Rolled anew on each call; at 20 ticks per second that is 5 to just under 10 seconds.
        int duration = 100 + entity.m_217043_().m_188503_(100);  // Random duration of 100–199 ticks
        entity.m_7292_(new MobEffectInstance(NightmareMobEffects.INTANGIBLE.get(), duration));  // Apply Intangible effect
        player.m_213846_(Component.m_237113_("Love Locomotive: Faded Desire!"));
    }

    /**
     * Static, so it covers any entity with Intangible, whatever applied it. Cancelling at the
     * attack stage stops the hit before hurt handlers such as onDamage run.
     */
    @SubscribeEvent
    public static void onDamageTaken(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_21023_(NightmareMobEffects.INTANGIBLE.get())) {
            event.setCanceled(true);  // Cancel all incoming attacks
            if (entity instanceof Player) {
                Player player = (Player) entity;
                player.m_213846_(Component.m_237113_("You are intangible!"));
            }
        }
    }

    /**
     * Mode 1 acts on press instead. Every call in mode 2 spawns three more clones, and the result
     * is false in every mode.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, Player player) {
        switch (instance.getMode()) {
            case 2 -> {
                summonExplosiveClones(entity.f_19853_, entity, player);
            }
            case 3 -> {
                // Faded Desire (Intangibility)
                activateIntangibility(entity, instance, player);
            }
        }

        return false;
    }
}
