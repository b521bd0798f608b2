package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BurningBreathMagic;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.event.AccelerationBloodyLavaHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unique skill with three held modes: Burning Breath, Bloody Lava and
 * Superheating. Toggling it on grants a flat Scorching Flames boost; learning
 * it grants Heat Nullification and Flame Attack Nullification.
 */
public class AccelerationSkill extends Skill {
    /**
     * Fixed id shared by onToggleOn and onToggleOff, so toggling on again replaces the boost
     * instead of stacking a second one.
     */
    private static final ResourceLocation SCORCHING_FLAMES = ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_scorching_flames");
    /** Magicule-regen multiplier modifier applied while Superheating is held. */
    private static final ResourceLocation SUPERHEAT_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_superheat");
    /**
     * Used when the config is not registered or has no acceleration section, so cfg() never
     * returns null.
     */
    private static final NightmareUniqueSkillConfig.Acceleration FALLBACK = new NightmareUniqueSkillConfig.Acceleration();
    /** Flat Scorching Flames boost while the skill is toggled on (not scaled by mastery). */
    private static final double SCORCHING_FLAME_BOOST = 4.0;
    /** Flame particle count while Superheating. */
    private static final int PARTICLE_AMOUNT = 15;
    /**
     * Mode indices must stay 0..2 to match getModes() returning 3 and the modulo-3 cycling in
     * nextMode.
     */
    private static final int M_BURNING_BREATH = 0;
    private static final int M_BLOODY_LAVA = 1;
    private static final int M_SUPERHEATING = 2;

    /** Temporary max-magicule ceiling raise while Superheating. */
    private static final ResourceLocation SUPERHEAT_CAP = ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration_superheat_cap");
    /**
     * Must equal 1 + the 1.56 ADD_MULTIPLIED_TOTAL amount used in holdSuperheating.
     * normalMaxMagicule divides by it to undo the raise, e.g. 2560 / 2.56 = 1000.
     */
    private static final double SUPERHEAT_CAP_MULTIPLIER = 2.56;
    /** Game time of the last Superheating hold tick, so the cap/regen can be
     *  cleared once the mode is no longer held and, for the cap, once
     *  {@link #SUPERHEAT_LINGER_TICKS} have passed. */
    private static final String TAG_SUPERHEAT_HELD = "trnightmareSuperheatHeld";
    /** Ticks the superheat ceiling may linger after you stop holding
     *  Superheating. */
    private static final long SUPERHEAT_LINGER_TICKS = 600L;
    /** Burning Breath ray hit radius. */
    private static final double BREATH_HIT_RADIUS = 1.0;
    /**
     * One-element array so pickAnimated can advance the frame counter in place. It belongs to this
     * skill object, not to each entity.
     */
    private static final ResourceLocation[] ICON_FRAMES = SkillIconFrames.build("accel", 20);
    private final int[] iconTick = {0};

    /**
     * Config is read on every call, so changes to the registered config take effect on later
     * calls.
     */
    private static NightmareUniqueSkillConfig.Acceleration cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root == null || root.acceleration == null ? FALLBACK : root.acceleration;
    }

    public AccelerationSkill() {
        super(SkillType.UNIQUE);
    }

    @Override public ResourceLocation getSkillIcon() { return SkillIconFrames.pickAnimated(ICON_FRAMES, iconTick); }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    @Override public int getMaxMastery() { return cfg().maxMastery; }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Adding 2 steps backward without going negative: 0 goes to 2, 2 to 1 and 1 to 0.
        return reverse ? (mode + 2) % 3 : (mode + 1) % 3;
    }

    /** Scrolling between modes is always allowed. */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case M_BURNING_BREATH -> Component.translatable("trnightmare.skill.mode.acceleration.burning_breath");
            case M_BLOODY_LAVA -> Component.translatable("trnightmare.skill.mode.acceleration.bloody_lava");
            case M_SUPERHEATING -> Component.translatable("trnightmare.skill.mode.acceleration.superheating");
            default -> Component.empty();
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onLearnSkill(instance, living);
        if (instance.getMastery() < 0.0 || instance.isTemporarySkill()) return;
        // Placeholder and temporary copies grant no resistances.
        LegacySkillHelper.learnSkill(living, ResistanceSkills.HEAT_NULLIFICATION.get());
        LegacySkillHelper.learnSkill(living, ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
    }

    /** Only toggleable with non-negative mastery. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity living) {
        AttributeInstance boost = living.getAttribute(TensuraAttributes.FLAME_BOOST);
        if (boost != null) {
            // A permanent modifier stays on the entity until removed, so onToggleOff and
            // onForgetSkill must take it off by the same id.
            boost.addOrReplacePermanentModifier(new AttributeModifier(SCORCHING_FLAMES, SCORCHING_FLAME_BOOST,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.1F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity living) {
        AttributeInstance boost = living.getAttribute(TensuraAttributes.FLAME_BOOST);
        if (boost != null) boost.removeModifier(SCORCHING_FLAMES);
        living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /**
     * Blocks the magicule poison effect while the skill is mastered or the
     * entity's magicule is within the Superheat ceiling.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity living, Entity source, Changeable<MobEffectInstance> effect) {
        // Returning false cancels the effect. Anything other than magicule poison is always let
        // through.
        if (!shieldsPoison(instance, living)) return true;
        Holder<MobEffect> type = effect.get().getEffect();
        return !type.is(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
    }

    /** Max magicule without the Superheating ceiling raise. */
    private static double normalMaxMagicule(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double max = EnergyHelper.getMaxMagicule(entity);
        // If the cap modifier is present, the current max is 2.56× the normal one, so 2560 gives
        // back 1000. Without the modifier the max is returned as is.
        return attr != null && attr.getModifier(SUPERHEAT_CAP) != null ? max / SUPERHEAT_CAP_MULTIPLIER : max;
    }

    /** One point of slack over the 2.56× Superheat ceiling. */
    private static boolean withinSuperheatCap(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        // Example: normal max 1000 gives a ceiling of 2560, and magicule up to 2561 still counts
        // as within it. The 1.0 absorbs rounding.
        return ex.getMagicule() <= normalMaxMagicule(entity) * SUPERHEAT_CAP_MULTIPLIER + 1.0;
    }

    /** Whether magicule poison is shielded: mastered, or magicule within the
     *  Superheat ceiling ({@link #withinSuperheatCap}). */
    private static boolean shieldsPoison(ManasSkillInstance instance, LivingEntity entity) {
        // A mastered skill short-circuits, so the magicule lookup only runs when not mastered.
        return instance.isMastered(entity) || withinSuperheatCap(entity);
    }

    /** Magicule poison damage follows the same shielding rule as the effect. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Non-poison damage always passes. Poison damage is cancelled (false) under the same rule
        // as the effect.
        if (!source.is(TensuraDamageTypes.MAGICULE_POISON)) return true;
        return !shieldsPoison(instance, entity);
    }

    /** Ticks always, so Superheating state is cleaned up after the hold ends. */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Attribute and magicule changes are made only on the server.
        if (entity.level().isClientSide()) return;
        // Regen boost applies only while Superheating is actively held; the
        // ceiling may linger after release until it is no longer needed.
        long held = instance.getOrCreateTag().getLong(TAG_SUPERHEAT_HELD);
        long now = entity.level().getGameTime();
        // A stamp from this tick or the previous one counts as still held, which tolerates either
        // call order of onHeld and onTick. A missing tag reads as 0, which counts as not held.
        boolean superheating = held >= now - 1L;
        if (!superheating) {
            // Harmless if nothing was applied.
            removeSuperheatRegen(entity);
        }

        AttributeInstance max = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Nothing more to clean up without the cap. While still held, the cap must stay.
        if (max == null || max.getModifier(SUPERHEAT_CAP) == null) return;
        if (superheating) return;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double normal = normalMaxMagicule(entity);
        // Clear the ceiling once magicule is back at or below normal, the
        // linger time has passed, or the time stamp is in the future.
        if (ex.getMagicule() <= normal || now - held > SUPERHEAT_LINGER_TICKS || held > now) {
            clearSuperheatCap(entity);
        }
    }

    /** Drop the Superheating magicule-cap modifier, clamping magicule to the
     *  resulting max. No-op when the modifier is absent. */
    public static void clearSuperheatCap(LivingEntity entity) {
        AttributeInstance max = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (max == null || max.getModifier(SUPERHEAT_CAP) == null) return;
        // Removed before reading the max, so base below is the normal max and not the raised one.
        max.removeModifier(SUPERHEAT_CAP);
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double base = EnergyHelper.getMaxMagicule(entity);
        // Magicule gained above the normal max is discarded when the ceiling drops, e.g. 1800 with
        // a normal max of 1000 becomes 1000.
        if (ex.getMagicule() > base) {
            ex.setMagicule(base);
            ex.markDirty();
        }
    }

    /** Full superheat teardown — cap modifier plus the regen modifier. */
    public static void clearSuperheat(LivingEntity entity) {
        clearSuperheatCap(entity);
        AttributeInstance regen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) regen.removeModifier(SUPERHEAT_REGEN);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int mode) {
        if (living.level().isClientSide() || !isInSlot(living, instance)) return false;
        // Auto-drop when magicule runs dry.
        if (ticksHeld % 20 == 0 && EnergyHelper.isOutOfEnergy(living, instance, mode)) return false;
        return switch (mode) {
            case M_BURNING_BREATH -> holdBurningBreath(instance, living, ticksHeld, mode);
            case M_BLOODY_LAVA -> holdBloodyLava(instance, living, ticksHeld, mode);
            case M_SUPERHEATING -> holdSuperheating(instance, living, ticksHeld, mode);
            default -> false;
        };
    }

    /**
     * Burning Breath: keeps the {@link NightmareMobEffects#BURNING_BREATH}
     * effect refreshed, deals flame damage along the breath every 0.5s and
     * spiritual damage to the targeted entity. Grows mastery by hold time.
     */
    private boolean holdBurningBreath(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int mode) {
        // One mastery point per 20 ticks held. The press tick (0) grants none.
        if (ticksHeld % 20 == 0 && ticksHeld > 0) {
            instance.addMasteryPoint(living);
        }
        float hitDamage = instance.isMastered(living)
                ? cfg().burningBreathFlameDamageMastered : cfg().burningBreathFlameDamage;
        float soulDamage = instance.isMastered(living)
                ? cfg().burningBreathSpiritDamageMastered : cfg().burningBreathSpiritDamage;
        // The effect's amplifier carries the breath range.
        int range = (int) Math.max(1, cfg().burningBreathRange);

        // Refresh only when it is about to lapse or the range changed.
        MobEffectInstance cur = living.getEffect(NightmareMobEffects.BURNING_BREATH);
        // A 5-tick effect renewed once under 3 ticks left stays continuous while held and lapses
        // within a few ticks after.
        if (cur == null || cur.getDuration() < 3 || cur.getAmplifier() != range) {
            // Removed first so a lower range actually replaces a higher one. A lower amplifier
            // alone would not override the active effect.
            if (cur != null && cur.getAmplifier() != range) {
                living.removeEffect(NightmareMobEffects.BURNING_BREATH);
            }
            living.addEffect(new MobEffectInstance(NightmareMobEffects.BURNING_BREATH, 5, range,
                    true, false, false));
        }

        // Breath fire damage every 0.5s.
        if (ticksHeld % 10 == 0) {
            breathDamage(instance, living, mode, hitDamage, range);
        }

        // One spiritual hit on the targeted entity every 0.5s.
        if (ticksHeld % 10 == 0) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(living, cfg().burningBreathRange, false);
            if (target != null && target.isAlive() && !target.isAlliedTo(living)) {
                TensuraDamageHelper.directSpiritualHurt(target, living, soulDamage);
            }
        }

        // Cast sound plays once, on the first tick after the press.
        if (ticksHeld == 1) {
            living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                    TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 0.8F, 1.2F);
        }
        return true;
    }

    /**
     * Bloody Lava: fire damage to every non-allied entity within the radius,
     * keeps the {@link NightmareMobEffects#BLOODY_LAVA} effect in sync with the
     * radius and converts blocks around you. Grows mastery by hold time.
     */
    private boolean holdBloodyLava(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int mode) {
        if (ticksHeld % 20 == 0 && ticksHeld > 0) {
            instance.addMasteryPoint(living);
        }
        Level level = living.level();
        double radius = cfg().bloodyLavaRadius;

        AABB area = living.getBoundingBox().inflate(radius);
        DamageSource lavaDamage = LegacyTensuraDamageSources.heatWave(living);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (entity == living || !entity.isAlive() || entity.isAlliedTo(living)) continue;
            // Applied on every held tick at one sixth of the configured damage, e.g. 12 deals 2
            // per hit.
            entity.hurt(lavaDamage, cfg().bloodyLavaFlameDamage / 6.0F);
            // Fire is reset to 80 ticks (4 s) each tick, so targets keep burning for 4 s after
            // leaving the radius.
            entity.setRemainingFireTicks(80);
        }

        // Keep the effect's amplifier equal to the current radius; a changed
        // amplifier replaces the effect.
        int shownRadius = Math.max(1, Math.min(63, (int) Math.ceil(radius)));
        MobEffectInstance cur = living.getEffect(NightmareMobEffects.BLOODY_LAVA);
        if (cur == null || cur.getDuration() < 3 || cur.getAmplifier() != shownRadius) {
            if (cur != null && cur.getAmplifier() != shownRadius) {
                living.removeEffect(NightmareMobEffects.BLOODY_LAVA);
            }
            // No particles or icon.
            living.addEffect(new MobEffectInstance(NightmareMobEffects.BLOODY_LAVA, 6, shownRadius,
                    true, false, false));
        }

        // Ten block conversion steps per tick (see
        // AccelerationBloodyLavaHandler.tickConversion).
        if (level instanceof ServerLevel serverLevel) {
            // Conversion uses the radius rounded up without the 63 limit applied to the effect.
            int r = (int) Math.ceil(radius);
            for (int i = 0; i < 10; i++) {
                AccelerationBloodyLavaHandler.tickConversion(serverLevel, living.position(), r, living.getRandom());
            }
        }

        if (ticksHeld == 1) {
            level.playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 1.0F, 0.7F);
        } else if (ticksHeld >= 20) {
            level.playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 0.85F, 0.65F + living.getRandom().nextFloat() * 0.2F);
        }
        return true;
    }

    /**
     * One breath damage tick: damages and ignites every living entity close
     * enough to the breath ray from the mouth to the first wall.
     */
    private void breathDamage(ManasSkillInstance instance, LivingEntity living, int mode,
                              float hitDamage, double reach) {
        Vec3 look = living.getLookAngle().normalize();
        Vec3 origin = BurningBreathMagic.mouth(living, look);
        // The ray ends at the first wall.
        BlockHitResult blockHit = living.level().clip(new ClipContext(
                origin, origin.add(look.scale(reach)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, living));
        // Ray length is the full reach unless a collider block is hit first, in which case it
        // stops at the hit point.
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? origin.add(look.scale(reach))
                : blockHit.getLocation();
        double len = origin.distanceTo(end);
        // The 2.0 margin covers BREATH_HIT_RADIUS plus half an entity width for the precise test
        // below.
        AABB overallBox = new AABB(origin, end).inflate(2.0);
        DamageSource breath = TensuraDamageTypes.getEntityDamageSource(living.level(), TensuraDamageTypes.FIRE_ELEMENTAL, living);
        if (breath instanceof TensuraDamageSource tds) {
            tds.tensura$setAbilityInstance(instance);
            tds.tensura$setAbilityMode(mode);
        }
        List<LivingEntity> hit = living.level().getEntitiesOfClass(LivingEntity.class, overallBox,
                t -> t != living && t.isAlive() && !t.isSpectator() && !t.isAlliedTo(living));
        for (LivingEntity ent : hit) {
            AABB box = ent.getBoundingBox();
            Vec3 c = box.getCenter();
            // Since look is normalized, t is the distance of the entity centre along the ray.
            // Entities behind the mouth or past the end (plus width) are skipped.
            double t = c.subtract(origin).dot(look);
            if (t < 0 || t > len + ent.getBbWidth()) continue;
            // Perpendicular distance from the centre to the ray must not exceed 1.0 + half width,
            // e.g. 1.3 for a 0.6-wide entity.
            if (origin.add(look.scale(t)).distanceTo(c) > BREATH_HIT_RADIUS + ent.getBbWidth() * 0.5) continue;
            // Hurt cooldown is reset so each breath tick lands even if the entity was just hit.
            ent.invulnerableTime = 0;
            ent.hurt(breath, hitDamage);
            ent.igniteForSeconds(3.0f);
        }
    }

    /**
     * Superheating: on press applies the magicule-regen modifier, stamps the
     * hold time, raises the max-magicule ceiling to 2.56× while held and shows
     * flame particles. Grows mastery by hold time.
     */
    private boolean holdSuperheating(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int mode) {
        // Regen is applied only on the press tick. Releasing or the onTick check removes it.
        if (ticksHeld == 0) applySuperheatRegen(living, instance); // press
        // Stamp the hold time for onTick's cleanup.
        instance.getOrCreateTag().putLong(TAG_SUPERHEAT_HELD, living.level().getGameTime());
        // Add the 2.56× ceiling once; onTick removes it after the hold ends.
        AttributeInstance surgeCap = living.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (surgeCap != null && surgeCap.getModifier(SUPERHEAT_CAP) == null) {
            // Adds 1.56 × total, so the max becomes 2.56×. The transient modifier is not saved
            // with the entity.
            surgeCap.addTransientModifier(new AttributeModifier(SUPERHEAT_CAP,
                    1.56,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (ticksHeld % 20 == 0 && ticksHeld > 0) {
            instance.addMasteryPoint(living);
        }
        // Particles are spawned every other tick.
        if (ticksHeld % 2 == 0) {
            TensuraParticleHelper.addServerParticlesAroundSelf(living, ParticleTypes.FLAME, 2.0, PARTICLE_AMOUNT);
        }
        return true;
    }

    /** Applies the configured Superheating magicule-regen multiplier
     *  (mastered or not). */
    private void applySuperheatRegen(LivingEntity living, ManasSkillInstance instance) {
        AttributeInstance regen = living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen == null) return;
        double mult = instance.isMastered(living) ? cfg().superheatMpRegenMultiplierMastered : cfg().superheatMpRegenMultiplier;
        // The old modifier is removed first so re-applying with the same id does not collide with
        // it, and the current mastered multiplier is used.
        regen.removeModifier(SUPERHEAT_REGEN);
        // Transient: re-applied on hold; all teardown paths remove it.
        regen.addTransientModifier(new AttributeModifier(SUPERHEAT_REGEN,
                mult - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeSuperheatRegen(LivingEntity living) {
        AttributeInstance regen = living.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) regen.removeModifier(SUPERHEAT_REGEN);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int keyNumber, int mode) {
        // Superheat's regen modifier ends with the hold.
        if (mode == M_SUPERHEATING) removeSuperheatRegen(living);
        // Burning Breath's effect ends with the hold.
        if (mode == M_BURNING_BREATH) living.removeEffect(NightmareMobEffects.BURNING_BREATH);
        // Bloody Lava's effect ends with the hold.
        if (mode == M_BLOODY_LAVA) living.removeEffect(NightmareMobEffects.BLOODY_LAVA);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity living) {
        super.onForgetSkill(instance, living);
        // Remove every modifier we applied so unlearning doesn't leave
        // Scorching Flames or the superheat modifiers behind.
        onToggleOff(instance, living);
        clearSuperheat(living);
    }

    /**
     * Once mastered, magicule poison damage dealt by this entity is cancelled.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource src, Changeable<Float> amount) {
        // Returning false cancels. Only magicule poison damage, and only once mastered, is
        // blocked.
        return !(instance.isMastered(entity) && src.is(TensuraDamageTypes.MAGICULE_POISON));
    }
}
