/*
 * A unique skill that slows nearby creatures on a press and heals its owner from damage recorded
 * earlier. onBeingDamaged adds each incoming damage amount to a float in the instance tag. After
 * 1200 onTick calls, timeWinder adds the stored total to health, removes two max-health modifiers
 * and zeroes its counters. A press applies slowness to the caster and to living entities in a cube
 * around it, with one mastery point per entity slowed.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraLegacyAttributeIds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class StasisSkill extends Skill {
    public static final UUID STASIS_UUID = UUID.fromString("a87c5a6d-b1a2-41f4-9020-d4c3a1120020");

    public StasisSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/stasis.png");

    }


    public double learningCost() {
        return 1000;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public double getObtainingEpCost (){return 70000;}


    public int getModes(ManasSkillInstance skill) {
        return 1;
    }

    public void onTick(LivingEntity entity, ManasSkillInstance instance) {
        timeWinder(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

            // Slowness with amplifier 3 for 35 ticks, with no ambient flag, no particles and no
            // icon. The caster is slowed as well as the targets.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, 3, false, false, false));

            // Players are included, so they are slowed and count toward mastery like any other
            // living entity.
            for (Entity e : DrawCircle(entity, 160, true)) {
                if (!(e instanceof LivingEntity living) || living == entity) continue;
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, 3, false, false, false));
                // Mastery grows with crowd size. Example: five creatures in range give five points
                // from one press.
                instance.addMasteryPoint(entity);
            }

            // Mastery halves the cooldown from 120 to 60.
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 60 : 120);

    }

    private Entity[] DrawCircle(LivingEntity center, double radius, boolean includePlayers) {
        Level level = center.level();
        // A one-block box at the centre's block grown by the radius on every side: a cube 2 ×
        // radius + 1 blocks across, not a circle. Example: radius 160 gives 321 blocks.
        AABB area = new AABB(center.blockPosition()).inflate(radius);

        // Build entity list excluding the center, dead entities and, unless includePlayers is set, players
        List<Entity> entities = level.getEntities((Entity) null, area, e ->
                        e != center && e.isAlive() && (includePlayers || !(e instanceof Player))
        );

        return entities.toArray(new Entity[0]);
    }

    /**
     * Damage adds up until the next wind-back. Example: hits of 4 and 6 store 10. A missing key
     * reads as 0, so the first hit simply stores its amount.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        CompoundTag tag = instance.getOrCreateTag();
        float prev = tag.getFloat("TimeWinderHP");
        float taken = event.getAmount();
        tag.putFloat("TimeWinderHP", prev + taken);
    }

    private void timeWinder(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Counts calls in the instance tag. A missing key reads as 0, so the first call stores 1.
        int ticks = tag.getInt("TimeWinderTicks") + 1;
        tag.putInt("TimeWinderTicks", ticks);

        if (ticks >= 1200) {
            tag.putInt("TimeWinderTicks", 0);
            float hpHeal = tag.getFloat("TimeWinderHP");
            // Healing is capped at max health, and any excess is lost when the stored total is
            // zeroed below. Example: health 10, stored 15, max 20 gives 20.
            entity.setHealth(Math.min(entity.getHealth() + hpHeal, entity.getMaxHealth()));

            // The heal above used the max health from before these two modifiers are removed.
            AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                if (health.getModifier(CookSkill.COOK) != null)
                    health.removeModifier(CookSkill.COOK);
                if (health.getModifier(TensuraLegacyAttributeIds.SUSANOO) != null)
                    health.removeModifier(TensuraLegacyAttributeIds.SUSANOO);
            }

            // The stored damage and both totals go back to zero together with the tick counter, so
            // each 1200-call window starts empty.
            tag.putFloat("TimeWinderHP", 0);
            tag.putDouble("WinderCookTotal", 0);
            tag.putDouble("WinderSevTotal", 0);

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHEST_LOCKED, SoundSource.PLAYERS, 1f, 1.5f);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.HAPPY_VILLAGER, 1);
            addMasteryPoint(instance, entity);
        }
    }
}
