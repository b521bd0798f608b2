package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSeekers;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityLuzbel;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.RuleBreakerImmunity;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Performs a compiled spell. Depending on its form the spell is delivered as
 * <ul>
 *   <li>{@link SpellForm#PROJECTILE projectile} – one or more projectiles fired along the launch vector;</li>
 *   <li>{@link SpellForm#BEAM beam} – an instant ray stopped by blocks or by a countering entity;</li>
 *   <li>{@link SpellForm#BURST burst} – an area strike at the cast centre, optionally delayed;</li>
 *   <li>{@link SpellForm#FIELD field} – a zone on the ground at the cast centre;</li>
 *   <li>{@link SpellForm#SIGIL sigil} – a planted trap on the ground at the cast centre.</li>
 * </ul>
 * The {@link SpellAnchor anchor} redirects the launch vector and the cast centre.
 * Damage, healing, buffs and knockback are applied through {@link #affect};
 * visuals are sent to clients as FX payloads.
 */
public final class SpellExecutor {
    /** Default aim distance (blocks). */
    static final double AIM_RANGE = 24.0;
    private static final int BEAM_LIFE = 14, BURST_LIFE = 22, ARC_LIFE = 10;

    /** Default spread in degrees between projectiles of one cast. */
    private static final float SPREAD_DEGREES = 9f;
    /** Base reach of a chain hop. */
    private static final double CHAIN_REACH = 6.0;
    /** Power share of each chain hop. */
    private static final float CHAIN_POWER = 0.6f;
    /** Echo delay in ticks. */
    private static final int ECHO_DELAY = 20;
    /** Power share, size share and range of split shards. */
    private static final float SPLIT_POWER = 0.4f, SPLIT_SIZE = 0.6f, SPLIT_RANGE = 10f;
    /** Minimum look alignment (dot product) for seeking without Magic Sense. */
    private static final double SEEK_CONE = 0.5;

    private SpellExecutor() {
    }

    /** Casts the spell. */
    public static void cast(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        // Modifiers run before the technique check, so their cast hook fires for technique designs
        // too.
        for (SpellModifier modifier : ctx.modifiers) modifier.cast(ctx);
        // Technique designs take over the cast entirely;
        // everything past here is the ordinary form-based delivery.
        if (ctx.design.technique != null) {
            SpellTechniques.cast(ctx, ctx.design.technique);
            return;
        }
        switch (ctx.design.form) {
            case PROJECTILE -> {
                Vec3 look = direction(ctx);
                // The muzzle sits 0.8 blocks along the raw look and 0.15 below the eye.
                // Projectiles still fly along the anchor-corrected vector, so under SEEK or MARKED
                // they can leave at an angle to the gaze.
                Vec3 muzzle = caster.getEyePosition().add(caster.getLookAngle().scale(0.8)).add(0, -0.15, 0);
                int count = Math.max(1, ctx.spell.count);
                // A negative spread selects the default of 9 degrees. A spread of zero stacks
                // every projectile on one line.
                float spread = ctx.spell.spread >= 0 ? ctx.spell.spread : SPREAD_DEGREES;
                for (int i = 0; i < count; i++) {
                    // The fan is centred on the launch vector and turns about the vertical axis
                    // only. With count 3 and spread 9 the yaws are -9, 0 and +9 degrees. With
                    // count 2 they are -4.5 and +4.5.
                    float yaw = (i - (count - 1) * 0.5f) * spread * Mth.DEG_TO_RAD;
                    SpellcraftProjectile.spawn(ctx, muzzle, look.yRot(yaw));
                }
            }
            case BEAM -> beam(ctx);
            case BURST -> {
                Vec3 centre = center(ctx, false);
                // Only primary casts are delayed; secondary bursts strike at once.
                if (ctx.spell.fall > 0 && !ctx.secondary) {
                    // Delayed fall: FX announce the strike, which lands after
                    // the delay if the cast is still valid.
                    send(ctx, 5, centre, centre, ctx.spell.radius, ctx.spell.fall + 4);
                    send(ctx, 6, centre.add(0, 18, 0), centre,
                            ctx.spell.radius, ctx.spell.fall + 2);
                    // The centre is fixed at cast time, so the delayed strike lands there even if
                    // the anchor target has moved.
                    SpellcraftTasks.later(ctx.level, ctx.spell.fall, () -> {
                        if (SpellTechniques.alive(ctx)) {
                            burst(ctx, centre, ctx.spell.radius, 1f, true);
                            impact(ctx, centre);
                        }
                    });
                } else {
                    burst(ctx, centre, ctx.spell.radius, 1f, true);
                    impact(ctx, centre);
                }
            }
            case FIELD -> {
                Vec3 centre = center(ctx, true);
                SpellcraftField.spawn(ctx, centre);
                impact(ctx, centre);
            }
            case SIGIL -> SpellcraftField.spawnSigil(ctx, center(ctx, true));
            default -> { }
        }
    }

    /** Launch vector: the look, or—under SEEK/MARKED—towards the anchor target. */
    static Vec3 direction(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        if (ctx.design.anchor == SpellAnchor.SEEK || ctx.design.anchor == SpellAnchor.MARKED) {
            // Launch seeking looks at least AIM_RANGE far, or further for long-range spells. The
            // cast centre always seeks with AIM_RANGE alone.
            LivingEntity target = anchorTarget(ctx, Math.max(AIM_RANGE, ctx.spell.range));
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(caster.getEyePosition());
                // This avoids normalizing a near-zero vector when the target's centre coincides
                // with the caster's eye.
                if (to.lengthSqr() > 0.0001) return to.normalize();
            }
        }
        return caster.getLookAngle();
    }

    /**
     * Cast centre: the aim point (dropped to the ground when grounded),
     * redirected by the anchor. SELF centres on the caster; SEEK/MARKED on
     * the anchor target if one is found; NATURAL centres ally-helping forms
     * on the caster, except sigils.
     */
    static Vec3 center(SpellContext ctx, boolean grounded) {
        LivingEntity caster = ctx.caster;
        // Grounded forms start from the caster's feet, others from mid-height.
        Vec3 self = grounded ? caster.position() : caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        switch (ctx.design.anchor) {
            case SELF -> {
                return self;
            }
            // Arrow cases do not fall through. If no target is found, control leaves the switch
            // and uses the aim point.
            case SEEK, MARKED -> {
                LivingEntity target = anchorTarget(ctx, AIM_RANGE);
                if (target != null) {
                    return grounded ? ground(ctx, target.position()) : target.getBoundingBox().getCenter();
                }
            }
            case NATURAL -> {
                if (ctx.design.type.helpsAllies() && ctx.design.form != SpellForm.SIGIL) return self;
            }
            default -> { }
        }
        Vec3 aim = aim(ctx, AIM_RANGE);
        return grounded ? ground(ctx, aim) : aim;
    }

    /** Anchor target: SEEK looks for an affected entity in the look cone, MARKED uses the caster's mark. */
    @Nullable
    static LivingEntity anchorTarget(SpellContext ctx, double range) {
        return switch (ctx.design.anchor) {
            case SEEK -> seek(ctx, range);
            case MARKED -> SpellMarks.marked(ctx.level, ctx.caster);
            default -> null;
        };
    }

    /**
     * Affected entities in the look cone with line of sight, scored by
     * distance weighted towards the gaze. Magic Sense widens both the reach
     * and the cone.
     */
    @Nullable
    static LivingEntity seek(SpellContext ctx, double range) {
        LivingEntity caster = ctx.caster;
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        boolean sense = SpellProgression.magicSense(caster);
        double reach = sense ? range * 1.5 : range;
        // A dot of 0.5 is a cone of about 60 degrees from the gaze; Magic Sense's 0.25 widens it
        // to about 75.5 degrees.
        double cone = sense ? 0.25 : SEEK_CONE;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(reach), e -> affects(ctx, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            // The search box is a cube, so its corners reach past the sphere of radius reach;
            // those entities are dropped here. Entities centred on the eye are skipped to avoid
            // dividing by zero.
            if (dist < 0.001 || dist > reach) continue;
            double dot = to.scale(1.0 / dist).dot(look);
            if (dot < cone || !caster.hasLineOfSight(e)) continue;
            // Example: at 10 blocks straight ahead (dot 1) the score is 10. At 8 blocks with dot
            // 0.5 it is 12, so the entity nearer the gaze wins.
            double score = dist * (2.0 - dot); // distance, biased towards the gaze
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** How near an enemy must stand to trip a sigil: grows with level and size. */
    public static float sigilTrigger(CompiledSpell spell, int level) {
        // Example: level 3 and size 1 give 1.8 blocks.
        return (1.2f + 0.2f * level) * spell.size;
    }

    /** Sigil detonation: the planted blast at the sigil's centre. */
    public static void detonate(SpellContext ctx, Vec3 at) {
        burst(ctx, at, ctx.spell.radius, 1f, true);
        impact(ctx, at);
    }

    /** Plays the cast sound at the caster. */
    public static void playCast(SpellContext ctx, float volume) {
        SpellVisual v = ctx.design.visual;
        SoundEvent sound = SpellSounds.resolve(SpellSounds.cast(v.castSound()));
        if (sound != null) {
            LivingEntity caster = ctx.caster;
            ctx.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    sound, TensuraSkill.ABILITY_SOUND, volume, v.pitch());
        }
    }

    /**
     * Impact at a point: the impact sound, progression for utility spells,
     * then (for primary casts only) modifier impacts and the echo.
     */
    static void impact(SpellContext ctx, Vec3 at) {
        // Secondary strikes are quieter (0.45 of full volume).
        sound(ctx, at, ctx.secondary ? 0.45f : 1f);
        if (ctx.design.type == SpellType.UTILITY) SpellProgression.landed(ctx);
        if (ctx.secondary) return; // secondary strikes skip modifiers and echoes
        for (SpellModifier modifier : ctx.modifiers) modifier.impact(ctx, at);
        // Echo: a weaker repeat of the impact after a delay.
        if (ctx.spell.echo > 0) {
            SpellContext echo = ctx.derive(ctx.spell.echo, 1f);
            // The echo covers at least 2.5 blocks per unit of size. Radius 0, explode 0 and size
            // 1.2 give 3.0.
            float radius = Math.max(Math.max(ctx.spell.radius, ctx.spell.explode), 2.5f * ctx.spell.size);
            SpellcraftTasks.later(ctx.level, ECHO_DELAY, () -> {
                // The echo is dropped if the caster died or changed level during the 20-tick
                // delay.
                if (!echo.caster.isAlive() || echo.caster.level() != echo.level) return;
                burst(echo, at, radius, 1f, true);
                sound(echo, at, 0.7f);
            });
        }
    }

    /** Impact sound, pitch-jittered so stacked impacts vary. */
    static void sound(SpellContext ctx, Vec3 at, float volume) {
        SpellVisual v = ctx.design.visual;
        SoundEvent sound = SpellSounds.resolve(SpellSounds.impact(v.impactSound()));
        if (sound != null) {
            // The jitter spans 0.92 to 1.08 of the visual's pitch; secondary strikes sound 15%
            // higher.
            float pitch = v.pitch() * (0.92f + ctx.level.getRandom().nextFloat() * 0.16f)
                    * (ctx.secondary ? 1.15f : 1f);
            ctx.level.playSound(null, at.x, at.y, at.z, sound,
                    TensuraSkill.ABILITY_SOUND, volume * (0.6f + 0.1f * ctx.design.level), pitch);
        }
    }

    /** Aim point: nearest entity hit along the look (inflated box), else the block hit, at most {@code range}. */
    static Vec3 aim(SpellContext ctx, double range) {
        LivingEntity caster = ctx.caster;
        Vec3 eye = caster.getEyePosition();
        Vec3 reach = eye.add(caster.getLookAngle().scale(range));
        BlockHitResult block = ctx.level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.5), e -> e != caster && e.isAlive() && !e.isSpectator())) {
            if (e.getBoundingBox().inflate(0.5).clip(eye, end).isPresent()) {
                // The nearest entity is ranked by its position's distance from the eye, not by
                // where the ray enters it.
                double d = e.distanceToSqr(eye);
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
        }
        return best != null ? best.getBoundingBox().getCenter() : end;
    }

    /** Drops a point to the floor below it (within 16 blocks). */
    static Vec3 ground(SpellContext ctx, Vec3 from) {
        // The ray starts half a block above the point, so a floor at the point's own height is
        // still found. If nothing lies within 16 blocks below, the point is returned unchanged.
        BlockHitResult down = ctx.level.clip(new ClipContext(
                from.add(0, 0.5, 0), from.add(0, -16, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctx.caster));
        return down.getType() == HitResult.Type.MISS ? from : down.getLocation();
    }

    /** Applies one strike to a target; returns the amount dealt or granted. */
    public static float affect(SpellContext ctx, LivingEntity target, float scale) {
        if (!target.isAlive() || target.isSpectator()) return 0;
        boolean friend = ctx.friendly(target);
        // Rule breakers ignore spells that are not friendly to them.
        if (!friend && RuleBreakerImmunity.active(target)) return 0;
        // An active counter on the target turns the spell back.
        if (SpellCounters.harmful(ctx, target)) {
            SpellCounters.Counter counter = SpellCounters.active(target);
            if (counter != null) {
                counterSpell(ctx, target, counter);
                return 0;
            }
        }
        CompiledSpell s = ctx.spell;
        float power = s.power * scale;
        float amount = 0; // actual effect dealt/granted; 0 means the strike had no effect
        switch (ctx.design.type) {
            case OFFENSIVE -> {
                if (friend) return 0; // offensive spells skip allies
                // Judgement spells only strike targets that GrimoireSeekers reports as hostile to
                // the caster.
                if (s.judgement && !GrimoireSeekers.hostile(ctx.caster, target)) return 0;
                power *= SpellMarks.hexBonus(ctx.caster, target);
                power *= SpellMarks.resonance(ctx.caster, target);
                if (s.hexer > 0 && afflicted(target)) power *= 1.2f; // bonus against afflicted targets
                if (SpellSlayers.prey(ctx.design.school, target)) {
                    // A negative config bonus is floored at zero, so it can never weaken the hit.
                    power *= 1f + (float) Math.max(0, NightmareSpellcraftConfig.get().slayerPreyBonus);
                }
                boolean surpass = VanityLuzbel.surpasses(ctx, target);
                float surpassPower = surpass ? VanityLuzbel.surpassPower(ctx) : 1f;
                power *= surpassPower;
                float before = target.getHealth();
                int bypass = s.bypass;
                // Surpassing raises the bypass level while the damage sources
                // are built, then the original level is restored.
                if (surpassPower > 1f) s.bypass = Math.max(s.bypass, 2);
                List<DamageSource> sources = ctx.damageSources();
                s.bypass = bypass;
                // Power is split evenly over the sources. Power 12 over 3 sources deals 4 per
                // source.
                float share = power / sources.size();
                float spirit = 0;
                for (DamageSource source : sources) {
                    // Once the target dies, the remaining sources are not applied.
                    if (!target.isAlive()) break; // stop once the target is dead
                    if (source instanceof TensuraDamageSource tensura && tensura.tensura$isSpiritual()) {
                        float soul = SpellDamageCap.clamp(source, share);
                        if (TensuraDamageHelper.directSpiritualHurt(target, ctx.caster, source, soul)) spirit += soul;
                    } else {
                        // Resetting invulnerability frames lets every source land. Without it,
                        // each hurt after the first would be blocked.
                        target.invulnerableTime = 0;
                        target.hurt(source, share);
                    }
                }
                // The dealt amount is health actually lost (never negative) plus the spiritual
                // damage that landed.
                amount = Math.max(0, before - target.getHealth()) + spirit;
                // Devil Slayer ice chills the target.
                if (ctx.design.school == SpellSchool.DEVIL_SLAYER
                        && ctx.design.element == SpellElement.ICE) {
                    SlayerArts.chill(target, ctx.effectTicks(3f), 0);
                }
                // Time spells apply their effect on a damaging hit.
                if (ctx.design.element == SpellElement.TIME && amount > 0) SpellTime.hit(ctx, target);
                if (surpass && !target.isAlive()) VanityLuzbel.usurped(ctx, target);
                // Higher hexer tiers spread the victim's harmful effects on death.
                if (s.hexer > 1 && !target.isAlive()) spreadAfflictions(ctx, target);
            }
            case DEFENSIVE -> {
                if (!friend) return 0;
                int ticks = ctx.effectTicks(s.duration * 2.5f);
                // Example: power 12 gives round(3) - 1 = amplifier 2. Power below 6 gives
                // amplifier 0. The cap is 63.
                int absorption = Mth.clamp(Math.round(power / 4f) - 1, 0, 63);
                // Example: level 3 with ward 1 gives 1 + 1 = amplifier 2. The amplifier never
                // exceeds 3.
                int resistance = Mth.clamp(ctx.design.level / 2 + s.ward, 0, 3);
                target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, absorption, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, ticks, resistance, false, true, true));
                amount = power;
            }
            case SUPPORTIVE -> {
                if (!friend) return 0;
                target.heal(power);
                amount = power;
            }
            case UTILITY -> {
                // This is a break, not a return. The amount stays 0, but the modifier hit hooks
                // below still run, unlike the other cases that return early.
                if (friend) break; // utility only pushes or pulls non-friends
                Vec3 away = target.position().subtract(ctx.caster.position());
                // If the target stands on the caster, the push follows the caster's look instead
                // of normalizing a zero vector.
                away = away.lengthSqr() < 1e-4 ? ctx.caster.getLookAngle() : away.normalize();
                // Pull only reverses the horizontal push; the vertical lift is always upward.
                // Power 4 gives 2 horizontally and 0.8 upward.
                Vec3 impulse = (s.pull ? away.scale(-1) : away).scale(power * 0.5);
                target.setDeltaMovement(target.getDeltaMovement().add(impulse.x, 0.2 + 0.15 * power, impulse.z));
                target.hurtMarked = true; // force the velocity to the client
                amount = power;
            }
        }
        // Marks and progression come only from strikes that had an effect.
        if (amount > 0) {
            SpellMarks.mark(ctx.caster, target);
            SpellProgression.landed(ctx);
            if (ctx.design.type == SpellType.OFFENSIVE && !target.isAlive()) SpellProgression.killed(ctx, target);
        }
        // Modifiers see every strike that passed the gates above, including ones with amount 0.
        for (SpellModifier modifier : ctx.modifiers) modifier.hit(ctx, target, amount);
        return amount;
    }

    /** Whether the target has any harmful effect. */
    private static boolean afflicted(LivingEntity target) {
        for (MobEffectInstance effect : target.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
        }
        return false;
    }

    /** Copies the dead target's harmful effects onto affected entities within 5 blocks. */
    private static void spreadAfflictions(SpellContext ctx, LivingEntity dead) {
        List<MobEffectInstance> carried = dead.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .toList();
        if (carried.isEmpty()) return;
        for (LivingEntity near : ctx.level.getEntitiesOfClass(LivingEntity.class,
                dead.getBoundingBox().inflate(5.0), e -> e != dead && affects(ctx, e))) {
            for (MobEffectInstance effect : carried) {
                near.addEffect(new MobEffectInstance(effect), ctx.caster);
            }
        }
    }

    /**
     * Reflection: the counterer answers the spell and, unless the chain of
     * reflections is already three deep, sends it back at the original
     * caster, scaled by the counter's multiplier. The reflected strike runs
     * through {@link #affect} like any other.
     */
    private static void counterSpell(SpellContext ctx, LivingEntity counterer, SpellCounters.Counter counter) {
        // Set.add returns false for an entity already in the cast's countered set, so each entity
        // answers a given cast only once.
        if (!ctx.credit.countered.add(counterer.getUUID())) return; // each entity counters a cast once
        counter.onCountered(counterer, ctx);
        LivingEntity origin = ctx.caster;
        // Reflection stops at three levels. It is also skipped when the counterer is the caster
        // itself, or when the caster is dead or in another level.
        if (ctx.reflections >= 3 || origin == counterer || !origin.isAlive() || origin.level() != ctx.level) return;
        SpellContext reflected = ctx.reflected(counterer, counter.multiplier(counterer));
        Vec3 from = counterer.getBoundingBox().getCenter();
        Vec3 to = origin.getBoundingBox().getCenter();
        // Ray from the counterer to the original caster, then a hit at the caster.
        send(reflected, 1, from, to, Math.max(0.25f, 0.35f * ctx.spell.size), 14);
        send(reflected, 2, to, to, 1f + 0.2f * ctx.design.level, 16);
        affect(reflected, origin, 1f);
    }

    /** Direct hit: affect the target, record it and chain onwards. */
    public static void strike(SpellContext ctx, LivingEntity target, Set<LivingEntity> struck) {
        affect(ctx, target, 1f);
        // The target is recorded before chaining so the chain cannot hop back onto it.
        struck.add(target);
        chain(ctx, target, struck);
    }

    /** Applicability gate: helpers affect allies, other spells non-allies; never the caster. */
    public static boolean affects(SpellContext ctx, LivingEntity entity) {
        boolean friend = ctx.friendly(entity);
        // Helper spells require a friend and other spells a non-friend. The caster is always
        // excluded.
        return entity != ctx.caster && entity.isAlive() && !entity.isSpectator()
                && ctx.design.type.helpsAllies() == friend
                // Rule breakers are immune unless friendly.
                && (friend || !RuleBreakerImmunity.active(entity));
    }

    private static void chain(SpellContext ctx, LivingEntity from, Set<LivingEntity> struck) {
        // Secondary casts never chain, which keeps chains from starting new chains.
        if (ctx.secondary || ctx.spell.chain <= 0) return;
        LivingEntity current = from;
        // The reach scales with size but never below half. Size 0.3 gives 3 blocks and size 2
        // gives 12.
        double reach = CHAIN_REACH * Math.max(0.5f, ctx.spell.size);
        for (int hop = 0; hop < ctx.spell.chain; hop++) {
            Vec3 at = current.getBoundingBox().getCenter();
            LivingEntity next = null;
            // Starting at reach squared limits candidates to a sphere, not the query cube.
            double best = reach * reach;
            for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                    current.getBoundingBox().inflate(reach),
                    e -> affects(ctx, e) && !struck.contains(e))) {
                double d = e.getBoundingBox().getCenter().distanceToSqr(at);
                if (d < best) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) return;
            Vec3 to = next.getBoundingBox().getCenter();
            send(ctx, 1, at, to, Math.max(0.15f, 0.25f * ctx.spell.size), ARC_LIFE);
            // Each hop's target is recorded before it is struck, so no entity is hit twice in one
            // chain.
            struck.add(next);
            // Every hop deals 0.6 of full power; the share does not compound across hops.
            affect(ctx, next, CHAIN_POWER);
            current = next; // the next hop starts from the entity just struck
        }
    }

    /** Periodic area pulse without detonation FX. */
    public static void pulse(SpellContext ctx, Vec3 center, float radius) {
        burst(ctx, center, radius, 1f, false);
    }

    /** Projectile terminus: explosion or hit FX, then split, linger and impact. */
    public static void projectileEnd(SpellContext ctx, Vec3 at) {
        if (ctx.spell.explode > 0) {
            // An explosion deals half power and replaces the plain hit FX.
            burst(ctx, at, ctx.spell.explode, 0.5f, true);
        } else {
            send(ctx, 2, at, at, (0.8f + 0.1f * ctx.design.level) * (ctx.secondary ? 0.6f : 1f), 14);
        }
        split(ctx, at);
        linger(ctx, at);
        impact(ctx, at);
    }

    /** Lingering quality: the impact remains as a small bounded field. */
    private static void linger(SpellContext ctx, Vec3 at) {
        if (ctx.secondary || ctx.spell.linger <= 0) return;
        // The power share is 0.35; size is unchanged.
        SpellContext field = ctx.derive(0.35f, 1f); // the afterglow ticks softer than the strike
        field.spell.radius = Math.max(1f, ctx.spell.lingerRadius);
        field.spell.duration = ctx.spell.linger;
        field.spell.pulse = Math.max(field.spell.pulse, 10);
        SpellcraftField.spawn(field, ground(ctx, at));
    }

    /** Ricochet hop: marks the bounce point with a small FX before flight resumes. */
    public static void ricochet(SpellContext ctx, Vec3 at) {
        send(ctx, 2, at, at, 0.35f + 0.05f * ctx.design.level, 8);
    }

    /** Split: weaker shards fanned out evenly around the impact point. */
    private static void split(SpellContext ctx, Vec3 at) {
        if (ctx.secondary || ctx.spell.split <= 0) return;
        SpellContext shard = ctx.derive(SPLIT_POWER, SPLIT_SIZE);
        shard.spell.range = SPLIT_RANGE;
        shard.spell.pierce = 0;
        shard.spell.bounce = 0;
        Vec3 origin = at.add(0, 0.4, 0);
        // A random starting angle varies the fan between casts; 6.2831855 is 2π. Split 4 gives
        // shards 90 degrees apart.
        float offset = ctx.level.getRandom().nextFloat() * 6.2831855f;
        for (int i = 0; i < ctx.spell.split; i++) {
            float ang = offset + i * 6.2831855f / ctx.spell.split;
            // Shards rise slightly (y 0.35); the direction is not normalized.
            SpellcraftProjectile.spawn(shard, origin, new Vec3(Mth.cos(ang), 0.35, Mth.sin(ang)));
        }
    }

    /** Instant beam: a thick ray through entities near the axis, stopped by solid blocks. */
    private static void beam(SpellContext ctx) {
        LivingEntity caster = ctx.caster;
        Vec3 look = direction(ctx);
        // The beam starts from the raw look offset but travels along the anchor-corrected vector.
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.6)).add(0, -0.2, 0);
        Vec3 reach = start.add(look.scale(ctx.spell.range));
        BlockHitResult block = ctx.level.clip(new ClipContext(start, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();
        double half = ctx.spell.width * 0.5;
        // The ray collects every entity along its length up to the block hit.
        // The nearest entity with an active counter stops it: the ray is cut
        // there and entities beyond it are dropped.
        Set<LivingEntity> struck = new HashSet<>();
        for (LivingEntity target : ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(half + 1), e -> e != caster && e.isAlive() && !e.isSpectator())) {
            // An entity is hit when its centre lies within half the beam width plus half its own
            // width of the ray.
            if (distanceToSegment(target.getBoundingBox().getCenter(), start, end) <= half + target.getBbWidth() * 0.5) {
                struck.add(target);
            }
        }
        LivingEntity wall = null;
        double wallDist = Double.MAX_VALUE;
        for (LivingEntity target : struck) {
            double d = target.getBoundingBox().getCenter().distanceToSqr(start);
            if (d < wallDist && SpellCounters.harmful(ctx, target)
                    && SpellCounters.active(target) != null) {
                wallDist = d;
                wall = target;
            }
        }
        if (wall != null) {
            double cut = Math.sqrt(wallDist);
            // The ray is cut at the counterer's near side, at least 0.5 blocks from the start.
            end = start.add(look.scale(Math.max(0.5, cut - wall.getBbWidth() * 0.5)));
            LivingEntity stop = wall;
            // The counterer itself is kept; anything centred farther than it is dropped.
            struck.removeIf(e -> e != stop && e.getBoundingBox().getCenter().distanceTo(start) > cut);
        }
        // A clash with another beam ends this one here.
        if (SpellClash.tryBeam(ctx, start, end)) return;
        send(ctx, 1, start, end, ctx.spell.width, BEAM_LIFE);
        // The beam iterates a copy because chaining adds to struck. Entities first reached by a
        // chain do not also take the beam's own strike.
        for (LivingEntity target : List.copyOf(struck)) {
            affect(ctx, target, 1f);
            // Chains only start from targets this spell applies to.
            if (affects(ctx, target)) chain(ctx, target, struck);
        }
        // The landing is pulled half a block back along the beam so it sits in front of the
        // surface it hit.
        Vec3 landing = end.subtract(look.scale(0.5));
        if (ctx.spell.explode > 0) burst(ctx, landing, ctx.spell.explode, 0.5f, true);
        linger(ctx, landing);
        impact(ctx, landing);
    }

    /** Area strike; optionally sends the detonation FX. */
    static void burst(SpellContext ctx, Vec3 center, float radius, float scale, boolean fx) {
        if (fx) send(ctx, 2, center, center, radius, BURST_LIFE);
        for (LivingEntity target : ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 1), e -> e.isAlive() && !e.isSpectator())) {
            // The test measures from the entity's centre, allowing half its width beyond the
            // radius.
            if (target.getBoundingBox().getCenter().distanceTo(center) <= radius + target.getBbWidth() * 0.5) {
                affect(ctx, target, scale);
            }
        }
    }

    /** Segment versus point distance (beam hit test). */
    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // A zero-length segment would divide by zero; it is treated as a point instead.
        if (len < 1e-8) return p.distanceTo(a);
        // k is the projection clamped onto the segment. With a=(0,0,0), b=(10,0,0) and p=(15,3,0),
        // k clamps to 1 and the distance is measured from b.
        double k = Mth.clamp(p.subtract(a).dot(ab) / len, 0, 1);
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /** Sends an FX payload with the spell's look to clients. */
    static void send(SpellContext ctx, int kind, Vec3 a, Vec3 b, float value, int duration) {
        // The look tag carries the material resolved for the caster's school and element.
        CompoundTag look = ctx.design.lookTag();
        look.putString("material", SpellSlayers.material(ctx.caster, ctx.design.school, ctx.design.element));
        SpellcraftFxPayload.send(ctx.level, a, new SpellcraftFxPayload(kind, ctx.caster.getId(),
                a, b, value, duration, look, ctx.level.getRandom().nextLong()));
    }
}
