/*
 * Implements a two-mode unique skill built around stored damage and a one-shot counter. Damage
 * passed to onTakenDamage is added to the "Revenge" float in the instance tag, capped by echoCap.
 * Pressing outside Counter mode spends a share of that pool as an echo projectile; onScroll sets
 * the share as "scale", and a respawn after death empties the pool. Holding outside Revenge mode
 * applies the seven COUNTER modifiers. Their presence, with no cooldown running, arms
 * hasFullCounter, and the next deflected projectile or reflected attack removes them and starts a
 * cooldown. While toggled, the holder's physical or arrow hits also give the target HELLBLAZED.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.ReflectorEchoProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.text.DecimalFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class CoffinOfDarknessSkill extends Skill {
    /**
     * One id is shared by all seven held modifiers, and hasFullCounter treats its presence on
     * movement speed as the sign that the counter is armed.
     */
    protected static final ResourceLocation COUNTER = ResourceLocation.fromNamespaceAndPath("trnightmare", "coffin_of_darkness_counter");
    /**
     * Shows at most one decimal digit, for the remaining-echo and scale-percentage messages.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public CoffinOfDarknessSkill() {
        super(SkillType.UNIQUE);
        // An ADD_MULTIPLIED_TOTAL amount of -1 multiplies the final value by 1 + (-1) = 0, so at
        // full strength each of these attributes drops to zero.
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ATTACK_DAMAGE, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ATTACK_SPEED, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.JUMP_STRENGTH, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(NeoForgeMod.SWIM_SPEED, COUNTER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/coffin_of_darkness.png");
    }

    public double getObtainingEpCost() {
        return 100000.0D;
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * The current and forward arguments are ignored and the mode is read from the instance, so any
     * value other than 1, including an unset one, leads back to 1.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean forward) {
        // CoffinOfDarkness has two modes (1=Revenge, 2=Counter). Toggle between them.
        return (SkillInstanceCompat.getActiveMode(null, instance) == 1) ? 2 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.coffinofdarkness.revenge");
            case 2 -> Component.translatable("trnightmare.skill.mode.coffinofdarkness.counter");
            default -> Component.empty();
        };
    }

    /**
     * livingEntity is the one dealing the hit and event.getEntity() is the one struck. Nothing
     * happens unless the skill is toggled, outOfMagicule reports false for 5.0, and the hit is a
     * physical attack or comes directly from an arrow.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingIncomingDamageEvent event) {
        if (!instance.isToggled()) {
            return;
        }
        if (LegacySkillHelper.outOfMagicule(livingEntity, 5.0)) {
            return;
        }
        if (!TensuraDamageHelper.isPhysicalAttack(event.getSource()) && !(event.getSource().getDirectEntity() instanceof AbstractArrow)) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Mastery raises the HELLBLAZED amplifier from 0 to 1; either way it lasts 200 ticks, ten
        // seconds at the normal 20 ticks per second.
        int level = instance.isMastered(livingEntity) ? 1 : 0;
        // Use addEffectWithSource when livingEntity is a Player
        if (livingEntity instanceof Player player) {
            LegacySkillHelper.addEffectWithSource(target, player, NightmareMobEffects.HELLBLAZED, 200, level);
        } else {
            // Non-player holders apply the effect directly, with the ambient, visible and icon
            // flags all false.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.HELLBLAZED, 200, level, false, false, false));
        }
        livingEntity.level().playSound((Player)null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.PLASMA_FIRE.get(), 1.0);
        LegacySkillHelper.outOfMagicule(livingEntity, 5.0);
    }

    /**
     * True only while no cooldown runs and movement speed carries the COUNTER modifier, which
     * addHeldAttributeModifiers adds only outside mode 1 and off cooldown. The null check covers
     * entities without that attribute.
     */
    private boolean hasFullCounter(ManasSkillInstance instance, LivingEntity entity) {
        return !SkillInstanceCompat.onCooldownAny(instance) && entity.getAttribute(Attributes.MOVEMENT_SPEED) != null && entity.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(COUNTER) != null;
    }

    /**
     * When armed, the projectile is turned back instead of landing. It is placed at the impact
     * point, its velocity is reversed and multiplied by 4, so (1, 0, 0.5) becomes (-4, 0, -2), and
     * the holder becomes its owner.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity livingEntity, ProjectileImpactEvent event) {
        if (this.hasFullCounter(instance, livingEntity)) {
            Projectile projectile = event.getProjectile();
            Vec3 loc = event.getRayTraceResult().getLocation();
            projectile.setPos(loc);
            Vec3 reverse = projectile.getDeltaMovement().reverse().scale(4.0);
            projectile.setDeltaMovement(reverse);
            projectile.setOwner(livingEntity);
            // Cancelling the impact keeps the projectile from striking the holder, so it flies on
            // with the new velocity.
            event.setCanceled(true);
            // The cooldown and the removal of the COUNTER modifiers each make hasFullCounter
            // false, so one armed hold deflects one projectile. Holding again re-adds the
            // modifiers only after the cooldown ends.
            SkillInstanceCompat.setCooldownForInstance(instance, 5);
            this.removeAttributeModifiers(instance, livingEntity, SkillInstanceCompat.getActiveMode(null, instance));
            TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
            TensuraParticleHelper.spawnServerParticles(livingEntity.level(), (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
            livingEntity.swing(InteractionHand.MAIN_HAND, true);
            livingEntity.level().playSound((Player)null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

    }

    /**
     * When armed, the attacker is hurt for 2.5 times the incoming amount, so 8 damage sends back
     * 20, and the hit on the holder is cancelled.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (this.hasFullCounter(instance, entity)) {
            DamageSource source = event.getSource();
            // A source with no attacker entity passes through untouched and leaves the counter
            // armed.
            if (source.getEntity() != null) {
                source.getEntity().hurt(LegacySkillHelper.turnTensura(source, entity), event.getAmount() * 2.5F);
                event.setCanceled(true);
                SkillInstanceCompat.setCooldownForInstance(instance, 5);
                // As with projectiles, the cooldown and the modifier removal use up the counter
                // after one reflection.
                this.removeAttributeModifiers(instance, entity, SkillInstanceCompat.getActiveMode(null, instance));
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
                entity.swing(InteractionHand.MAIN_HAND, true);
                entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

    }

    /**
     * Returns the modifier's own amount before mastery and zero once mastered. For the -1
     * modifiers from the constructor, that is -1 (attribute multiplied by 0) versus 0 (no change).
     */
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, AttributeModifier modifier) {
        return modifier.amount() * (double)(instance.isMastered(entity) ? 0 : 1);
    }

    /**
     * The held modifiers, and with them the armed counter, are added only outside Revenge mode and
     * while no cooldown runs.
     */
    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int ticksHeld) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1 && !SkillInstanceCompat.onCooldownAny(instance)) {
            super.addHeldAttributeModifiers(instance, entity, ticksHeld);
        }

    }

    /**
     * Reports true under the same condition as addHeldAttributeModifiers. A flying player is
     * forced out of flight, and onUpdateAbilities sends the changed abilities to the client.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int cooldown) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1 && !SkillInstanceCompat.onCooldownAny(instance)) {
            if (entity instanceof Player player) {
                if (player.getAbilities().flying) {
                    ((Player)entity).getAbilities().flying = false;
                    ((Player)entity).onUpdateAbilities();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Banks the damage left after reductions (getNewDamage), where a missing tag entry reads as 0.
     * The sum is clamped to echoCap, so with a cap of 100,100, a pool of 100,050 hit for 80 stays
     * at 100,100.
     */
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent.Pre dmgPre) {
        CompoundTag tag = instance.getOrCreateTag();
        float newEcho = tag.getFloat("Revenge") + dmgPre.getNewDamage();
        tag.putFloat("Revenge", Math.min(newEcho, this.echoCap(dmgPre.getEntity())));
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int cooldown, int mode) {
        // Fires in any mode except Counter, and only while the holder is not sneaking.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2 && !entity.isShiftKeyDown()) {
            CompoundTag tag = instance.getOrCreateTag();
            float echoPoints = tag.getFloat("Revenge");
            // An empty pool only shows 0 remaining to a player and fires nothing, so no mastery
            // point is earned.
            if (echoPoints <= 0.0F) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.reflector.remaining_echo", 0).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
                return;
            }
            this.addMasteryPoint(instance, entity);
            double scale = tag.getDouble("scale");
            // An unset scale reads 0.0 and so falls back to 1.0. A pool of 1 point or less also
            // falls back to 1.0 and is spent whole.
            if (scale < 0.1 || echoPoints <= 1.0F) {
                scale = 1.0;
            }

            ReflectorEchoProjectile echo = new ReflectorEchoProjectile(entity.level(), entity);
            echo.setSize(5.0F);
            echo.setNoGravity(true);
            // A pool of 400 at scale 0.3 gives a base of 120, a projectile dealing 600 before
            // mastery or 1200 after, and 280 left in the pool.
            float baseDamage = echoPoints * (float)scale;
            float multiplier = instance.isMastered(entity) ? 10.0F : 5.0F;
            echo.setDamage(baseDamage * multiplier);
            echo.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            echo.setSkill(instance);
            echo.setPosAndShoot(entity);
            entity.level().addFreshEntity(echo);
            // Only the base share is subtracted, not the multiplied damage, so at scale 1.0 the
            // pool drops to exactly 0.
            tag.putFloat("Revenge", echoPoints - baseDamage);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.reflector.remaining_echo", this.decimalFormat.format(echoPoints - baseDamage)).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
            instance.markDirty();
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

    }

    /**
     * The cap rises one point per 1000 EP above a floor of 100,000, so 2,000,000 EP gives 102,000.
     */
    public float echoCap(LivingEntity entity) {
        return (float)(100000.0 + TensuraEPCapability.getEP(entity) / 1000.0);
    }

    /**
     * A respawn after death clears the pool, while returning from the End (isEndConquered) keeps
     * it.
     */
    public void onRespawn(ManasSkillInstance instance, PlayerEvent.PlayerRespawnEvent event) {
        if (!event.isEndConquered()) {
            instance.getOrCreateTag().putFloat("Revenge", 0.0F);
            instance.markDirty();
        }
    }

    /**
     * In Revenge mode while sneaking, each scroll step moves the share by 0.1 times delta and
     * wraps within 0.1 to 1.0. So 1.0 plus a step becomes 0.1, and 0.1 minus a step becomes 1.0.
     * An unset 0.0 goes to 0.1 on an upward step and to 1.0 on a downward one.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta) {
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1 && entity.isShiftKeyDown()) {
            CompoundTag tag = instance.getOrCreateTag();
            double scale = tag.getDouble("scale") + delta * 0.1;
            if (scale > 1.0) {
                scale = 0.1;
            } else if (scale < 0.1) {
                scale = 1.0;
            }

            // A zero delta leaves the value equal, so nothing is written or shown. The message
            // gives the share as a percentage, with 0.3 shown as "30%".
            if (scale != tag.getDouble("scale")) {
                tag.putDouble("scale", scale);
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.power_scale", this.decimalFormat.format(scale * 100.0) + "%").setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)), true);
                }
                instance.markDirty();
            }
        }

    }
}
