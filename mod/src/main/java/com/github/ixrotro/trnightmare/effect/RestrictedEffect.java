package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.IntegritySoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.PerseveranceSoulSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;

import java.awt.Color;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Perseverance Soul's restriction: caps the subject's movement speed, freezes it in place for
 * part of every configured cycle, and keeps it from flying.
 *
 * <p>The anti-flight is split by body:
 * <ul>
 *   <li><b>Players</b> (non-creative, non-spectator) have their {@code mayfly}/{@code flying}
 *       abilities cleared and synced to the client, plus elytra flight cut.</li>
 *   <li><b>Flying mobs</b> have their Tensura flight toggled off and, while airborne, their
 *       vertical velocity pinned downward, without ever disabling gravity.</li>
 * </ul>
 * Flight handling is skipped while
 * {@link com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.IntegritySoulSkill}'s
 * flight lock holds; it is re-evaluated every tick.
 *
 * <p>While frozen, movement is suppressed both at the attribute level and by zeroing horizontal
 * and upward delta motion. The modifiers are stripped when the effect's attributes are removed.
 */
public class RestrictedEffect extends TensuraMobEffect {
    /**
     * Both ids are how isOwn, setMultiplier and clear recognise this effect's modifiers. They must
     * not collide with ids used by anything else on these attributes.
     */
    private static final ResourceLocation CAP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "restricted_speed_cap");
    private static final ResourceLocation FREEZE_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "restricted_freeze");

    /**
     * Downward velocity an airborne flyer is pinned to, so it settles to the ground instead of
     * hovering. Any upward motion is cancelled too.
     */
    private static final double FLYER_PULL_DOWN = -0.35D;
    /** Change threshold so unchanged state never marks the attribute dirty every tick. */
    private static final double EPSILON = 1.0E-6D;

    /** Pink-purple chains of light wrapping the frozen subject. */
    private static final DustParticleOptions CHAIN_DUST =
            new DustParticleOptions(new Vector3f(0.835F, 0.208F, 0.851F), 1.2F);

    public RestrictedEffect() {
        super(MobEffectCategory.HARMFUL, new Color(213, 53, 217).getRGB());
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true; // every tick, so the freeze follows the cycle exactly
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Attributes and motion are changed only on the server. The client tick returns true so
        // the effect is kept.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        NightmareIntrinsicSkillConfig.PerseveranceSoul cfg = PerseveranceSoulSkill.cfg();
        boolean frozen = isFrozen(entity, cfg);

        // Movement cap — scale the subject's speed down to the configured cap.
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Raw speed leaves out the cap and freeze modifiers, so the cap never measures its own
            // reduction. Example: raw 0.2 with cap 0.1 gives 0.1 / 0.2 - 1 = -0.5, which
            // multiplies the total by 0.5 and lands on 0.1. At or under the cap, or at raw <= 0,
            // the modifier is removed; the raw > 0 check also avoids dividing by zero.
            double raw = valueWithoutOwnModifiers(speed);
            double cap = cfg.movementSpeedCap;
            setMultiplier(speed, CAP_MODIFIER, raw > cap && raw > 0.0 ? cap / raw - 1.0 : null);
        }

        // The freeze profile owns all movement while it lasts: scale every movement
        // channel to zero and hold the body still.
        Double freeze = frozen ? -1.0 : null;
        setMultiplier(entity.getAttribute(Attributes.MOVEMENT_SPEED), FREEZE_MODIFIER, freeze);
        setMultiplier(entity.getAttribute(Attributes.JUMP_STRENGTH), FREEZE_MODIFIER, freeze);
        setMultiplier(entity.getAttribute(Attributes.FLYING_SPEED), FREEZE_MODIFIER, freeze);
        if (frozen) {
            Vec3 motion = entity.getDeltaMovement();
            // Kill every horizontal/upward drive: gravity resolves the rest (walkers
            // settle on the ground, flyers drift down). A rising jump is cancelled too.
            entity.setDeltaMovement(0, Math.min(motion.y, 0), 0);
            // Stops the current path so the mob does not keep steering toward it while frozen.
            if (entity instanceof Mob mob) mob.getNavigation().stop();

            // Chains of light around the frozen subject, every 5 ticks.
            if (entity.tickCount % 5 == 0) {
                // Spread is scaled to the bounding box so the particles wrap subjects of any size.
                level.sendParticles(CHAIN_DUST,
                        entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                        6, entity.getBbWidth() * 0.6, entity.getBbHeight() * 0.4, entity.getBbWidth() * 0.6,
                        0);
            }
        }

        // Runs every tick, frozen or not: anti-flight holds for the whole effect.
        groundFlight(entity);
        return true;
    }

    /** Whether the subject is in the frozen tail of its freeze cycle. */
    public static boolean isFrozen(LivingEntity entity, NightmareIntrinsicSkillConfig.PerseveranceSoul cfg) {
        // The cycle is clamped to at least 1 so the modulo never divides by zero. Example: cycle
        // 100 and freezeTicks 20 freeze while tickCount % 100 is 80 to 99. freezeTicks >= cycle is
        // frozen on every tick; 0 or less is never frozen. The phase follows each entity's own
        // tickCount.
        int cycle = Math.max(1, cfg.freezeCycleTicks);
        return (entity.tickCount % cycle) >= cycle - Math.min(cycle, cfg.freezeTicks);
    }

    /**
     * Keeps the subject grounded without ever touching {@code noGravity}. Players
     * have their fly capability cut (and any elytra flight stopped); flying mobs
     * have their flight toggled off and, while airborne, their descent pinned.
     */
    private static void groundFlight(LivingEntity entity) {
        // While the Integrity Soul flight lock holds, leave flight alone. Checked per-tick,
        // so this reasserts the moment that lock drops.
        if (IntegritySoulSkill.isFlightLocked(entity)) return;
        if (entity instanceof Player player) {
            // Creative/spectator flight is left alone — only the survival fly capability gets cut.
            if (player.isCreative() || player.isSpectator()) return;
            Abilities abilities = player.getAbilities();
            if (abilities.mayfly || abilities.flying) {
                abilities.mayfly = false;
                abilities.flying = false;
                player.onUpdateAbilities(); // push the correction to the client — no desync
            }
            if (player.isFallFlying()) {
                player.stopFallFlying();
            }
            return;
        }
        // Switch off Tensura's own flight toggle every tick so it can't reassert mid-freeze.
        if (entity instanceof IFlying flyingAbility && flyingAbility.isFlying()) {
            flyingAbility.setFlying(false);
        }
        // No-gravity entities count as flyers here, but only their velocity is changed; the
        // gravity flag stays as it is.
        boolean naturalFlyer = entity instanceof FlyingAnimal || entity instanceof FlyingMob
                || entity.isNoGravity();
        if (naturalFlyer && !entity.onGround()) {
            Vec3 motion = entity.getDeltaMovement();
            // Math.min keeps faster falls. Upward 0.1 becomes -0.35, while -0.8 stays. hurtMarked
            // makes the server send the new velocity to clients.
            entity.setDeltaMovement(motion.x, Math.min(motion.y,FLYER_PULL_DOWN), motion.z);
            entity.hurtMarked = true;
        }
    }

    /** Attribute total ignoring this effect's own modifiers. */
    private static double valueWithoutOwnModifiers(AttributeInstance instance) {
        // Follows the vanilla order: add values, then base multipliers on the summed base, then
        // total multipliers, then the attribute's range clamp. Example: base 0.1 with +0.05, +0.5
        // base and +0.2 total gives 0.15, then 0.225, then 0.27.
        double base = instance.getBaseValue();
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (!isOwn(modifier) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                base += modifier.amount();
            }
        }
        double value = base;
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (!isOwn(modifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += base * modifier.amount();
            }
        }
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (!isOwn(modifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0 + modifier.amount();
            }
        }
        return instance.getAttribute().value().sanitizeValue(value);
    }

    private static boolean isOwn(AttributeModifier modifier) {
        return modifier.id().equals(CAP_MODIFIER) || modifier.id().equals(FREEZE_MODIFIER);
    }

    /**
     * Keeps one modifier on an attribute at the desired multiplier, or removes it
     * when {@code null} is given. No-ops when the state is unchanged so nothing
     * dirties per tick.
     */
    private static void setMultiplier(@Nullable AttributeInstance instance, ResourceLocation id,
                                      @Nullable Double amount) {
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        if (amount == null) {
            if (existing != null) instance.removeModifier(id);
            return;
        }
        // Same amount within EPSILON: keep the modifier instead of re-adding it every tick.
        if (existing != null && Math.abs(existing.amount() - amount) < EPSILON) return;
        // Removed first, because vanilla rejects adding a modifier whose id is already present.
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void clear(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(CAP_MODIFIER);
            instance.removeModifier(FREEZE_MODIFIER);
        }
    }

    /**
     * Both ids are cleared from all three attributes, so no cap or freeze outlives the effect.
     */
    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        clear(entity, Attributes.MOVEMENT_SPEED);
        clear(entity, Attributes.JUMP_STRENGTH);
        clear(entity, Attributes.FLYING_SPEED);
    }
}
