package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.effect.NecroticEffect;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.MemoryDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The shared spine every Asriel mechanic stands on: awakening, hyper death, the form clock, the
 * impenetrable-damage rules and the small woven effects.
 *
 * <p>Time is server game time.
 */
public final class AsrielCore {
    /**
     * Length in ticks of the current form period, used as the denominator of the overlay ring. It
     * is 6000 on awakening and reset when hyper death extends the clock.
     */
    private static final String TAG_FORM_TOTAL = "AsrielFormTotal";
    /**
     * Game time of the last hit penalty. It is cleared when the form ends, so the first hit of the
     * next form always costs time.
     */
    private static final String TAG_HIT_PENALTY_AT = "AsrielHitPenaltyAt";

    /**
     * One modifier id shared by all four energy attributes. Its presence on MAX_MAGICULE is what
     * hasEnergyBoost treats as "boost applied".
     */
    private static final ResourceLocation EP_BOOST = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "asriel_hyper_death_energy");
    private static final List<Holder<Attribute>> BOOSTED_ENERGY = List.of(
            TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA,
            TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE, TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA);

    /** Slow Fall granted when the mode ends, so Asriel lands softly instead of plunging. */
    private static final int LANDING_SLOW_FALL_TICKS = 200;
    /** Per-side inflate of the sweep box when picking the entity the aim lands on. */
    private static final double AIM_ENTITY_INFLATE = 1.0D;

    private AsrielCore() {
    }

    /** Current server game time - the single clock for every Asriel duration. */
    public static long now(LivingEntity entity) {
        MinecraftServer server = entity.getServer();
        // Reads the overworld clock so every dimension sees the same time. It falls back to the
        // entity's own level only when there is no server.
        return server != null ? server.overworld().getGameTime() : entity.level().getGameTime();
    }

    public static long remainingTicks(ManasSkillInstance instance, LivingEntity entity) {
        // A missing tag reads as 0, so a dormant skill reports 0. For example, an end of 12000 at
        // now 11000 leaves 1000 ticks, and a past end clamps to 0.
        return Math.max(0L, instance.getOrCreateTag().getLong("AsrielAwakenUntil") - now(entity));
    }

    /**
     * Pushes the awake form's end {@code ticks} closer without firing anything; clamps to "now" so a form
     * ticks down to zero and {@link #tick} ends it on the next pass. A no-op while dormant.
     */
    public static void shortenForm(ManasSkillInstance instance, LivingEntity entity, long ticks) {
        // Zero or negative amounts and a dormant skill leave the tag untouched.
        if (ticks <= 0 || AsrielDreemurrSkill.phase(instance) == 0) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The end never drops below now. For example, with 100 ticks left, a 400-tick cut leaves
        // 0, and the next tick ends the form.
        tag.putLong("AsrielAwakenUntil",
                Math.max(now(entity), tag.getLong("AsrielAwakenUntil") - ticks));
        instance.markDirty();
    }

    // --- Awakening --------------------------------------------------------

    /**
     * Being hit costs the awake form time. Rate-limited so a burst of hits stacks to one penalty, and
     * harmless while dormant.
     */
    public static void onAttacked(LivingEntity asriel, @Nullable Entity attacker) {
        if (attacker == null || attacker == asriel || asriel.level().isClientSide()) {
            return;
        }
        ManasSkillInstance instance = AsrielDreemurrSkill.instance(asriel);
        if (instance == null || AsrielDreemurrSkill.phase(instance) == 0) {
            return;
        }
        NightmareUltSkillConfig.AsrielDreemurr cfg = AsrielDreemurrSkill.cfg();
        CompoundTag tag = instance.getOrCreateTag();
        long now = now(asriel);
        // Rate-limited internally: a burst of hits in one instant lands as a single penalty.
        if (tag.contains(TAG_HIT_PENALTY_AT)
                && now - tag.getLong(TAG_HIT_PENALTY_AT) < cfg.hitTimePenaltyCooldownSeconds * 20L) {
            return;
        }
        // The timestamp is written before shortening, so a re-entrant hit within the window is
        // ignored.
        tag.putLong(TAG_HIT_PENALTY_AT, now);
        shortenForm(instance, asriel, cfg.hitTimePenaltySeconds * 20L);
    }

    /** Awakens unless already awake or out of energy; an awake player is told the time left. */
    public static void tryAwaken(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Awakening again would reset the clock, so an awake form only reports its remaining
        // seconds.
        if (AsrielDreemurrSkill.phase(instance) != 0) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.skill.asriel_dreemurr.already_awake", remainingTicks(instance, entity) / 20L)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        awaken(instance, entity);
    }

    /** Flips the form on. */
    public static void awaken(ManasSkillInstance instance, LivingEntity entity) {
        // 6000 ticks is 5 minutes at 20 ticks per second.
        AsrielDreemurrSkill.setPhase(instance, 1, now(entity) + 6000L);
        // This must match the 6000 above so the ring starts at exactly 1.0.
        instance.getOrCreateTag().putInt(TAG_FORM_TOTAL, 6000);
        SkillAPI.getSkillsFrom(entity).markDirty();
        AsrielDreemurrSkill.reslotModes(instance, entity);

        // Only awakening refills energy to the raised maxima. The per-tick call only keeps the
        // modifiers present.
        applyEnergyBoost(entity, true);
        enforceFlight(entity);
        restoreLife(entity);
        AsrielPresence.tick(entity, instance, true);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.4F);
        rainbowBurst(entity, 80, 2.5D);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.asriel_dreemurr.awakened")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), true);
        }
    }

    /** Hyper death may only be entered out of the awake form; it extends the form clock. */
    public static void enterHyperDeath(ManasSkillInstance instance, LivingEntity entity) {
        if (AsrielDreemurrSkill.phase(instance) == 0) {
            return;
        }
        // The extension counts from the later of the stored end and now. With 1000 ticks left the
        // new end is 3400 ticks away, and with an expired clock it is 2400 ticks away.
        long until = Math.max(
                instance.getOrCreateTag().getLong("AsrielAwakenUntil"),
                now(entity)) + 2400L;
        AsrielDreemurrSkill.setPhase(instance, 2, until);
        // Reset the progress total so the ring starts full again.
        instance.getOrCreateTag().putInt(TAG_FORM_TOTAL,
                (int) Math.min(Integer.MAX_VALUE, until - now(entity)));
        SkillAPI.getSkillsFrom(entity).markDirty();
        AsrielDreemurrSkill.reslotModes(instance, entity);

        AsrielArsenal.removeChaosBusters(entity);
        AsrielPresence.tick(entity, instance, true);
        rainbowBurst(entity, 60, 1.5D);
    }

    /** Ends hyper death the same way the form ends. */
    public static void endHyperDeath(ManasSkillInstance instance, LivingEntity entity) {
        // Shares endForm, so hyper death also starts the 1200-tick rest.
        endForm(instance, entity);
    }

    /** Reverts to No Skill and starts the long rest. */
    public static void endForm(ManasSkillInstance instance, LivingEntity entity) {
        dismissForm(instance, entity);
        // 1200 ticks is 60 seconds of rest.
        instance.setCoolDown(1200, 0);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /** Unwinds the form entirely WITHOUT resting — the shared half of {@link #endForm}. */
    public static void dismissForm(ManasSkillInstance instance, LivingEntity entity) {
        AsrielDreemurrSkill.setPhase(instance, 0, 0L);
        // Removing the total lets formProgress fall back to 6000 while dormant.
        instance.getOrCreateTag().remove(TAG_FORM_TOTAL);
        instance.getOrCreateTag().remove(TAG_HIT_PENALTY_AT);
        SkillAPI.getSkillsFrom(entity).markDirty();
        AsrielDreemurrSkill.reslotModes(instance, entity);

        AsrielArsenal.removeChaosBusters(entity);
        // The boost is stripped before flight is released. removeEnergyBoost divides current
        // energy only when a modifier was actually removed.
        removeEnergyBoost(entity);
        releaseFlight(entity);
        AsrielPresence.stop(entity);
    }

    // --- Per-tick upkeep (duration scheduler / passive trigger) -----------

    public static void tick(ManasSkillInstance instance, LivingEntity entity, boolean refreshPresence) {
        if (AsrielDreemurrSkill.phase(instance) == 0) {
            // Covers a dormant skill that still carries the modifier, for example after the phase
            // was cleared elsewhere.
            if (hasEnergyBoost(entity)) { // leftover boost from a form that has already ended
                removeEnergyBoost(entity);
            }
            return;
        }
        // The expiry check runs before the boost and flight are reapplied, so an ended form is
        // never re-boosted for a tick.
        if (remainingTicks(instance, entity) <= 0) {
            endForm(instance, entity);
            return;
        }
        // Idempotent: modifiers already present are skipped and no refill happens.
        applyEnergyBoost(entity, false);
        enforceFlight(entity);

        // Impenetrable life: body restored when dying, spiritual health refilled when nearly gone.
        if (entity.isDeadOrDying()) {
            restoreLife(entity);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // A value below 1 counts as nearly gone and is refilled to the attribute maximum.
        if (existence.getSpiritualHealth() < 1.0D) {
            existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            existence.markDirty();
        }

        AsrielPresence.tick(entity, instance, refreshPresence);
    }

    /** Remaining form fraction for the scheduler's overlay ring. */
    static float formProgress(ManasSkillInstance instance, LivingEntity entity) {
        int total = instance.getOrCreateTag().getInt(TAG_FORM_TOTAL);
        // A missing or zero total would divide by zero, so it falls back to the awakening length.
        if (total <= 0) {
            total = 6000;
        }
        // For example, 1500 ticks left of 6000 gives 0.25.
        return Mth.clamp(remainingTicks(instance, entity) / (float) total, 0.0F, 1.0F);
    }

    /** Effectively-infinite HP: whatever the body took, it comes back. */
    public static void restoreLife(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        // Resetting deathTime stops an in-progress death animation from continuing after health
        // returns.
        entity.deathTime = 0;
        entity.clearFire();
        // Refill spiritual health as well.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
    }

    // --- Energy boost -----------------------------------------------------

    private static boolean hasEnergyBoost(LivingEntity entity) {
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        return magicule != null && magicule.getModifier(EP_BOOST) != null;
    }

    /**
     * Raises every energy maximum by {@code awakenEpMultiplier} for the form.
     *
     * @param refill also fills magicule and aura to the raised maxima; only set on awaken
     */
    private static void applyEnergyBoost(LivingEntity entity, boolean refill) {
        // ADD_MULTIPLIED_TOTAL scales by 1 plus the amount, so the bonus is multiplier minus 1. A
        // multiplier of 3 gives a bonus of 2, and a max of 1000 becomes 3000.
        double bonus = AsrielDreemurrSkill.cfg().awakenEpMultiplier - 1.0D;
        for (Holder<Attribute> attribute : BOOSTED_ENERGY) {
            AttributeInstance instance = entity.getAttribute(attribute);
            // The modifier is skipped when already present, since adding an id that is already
            // applied throws.
            if (instance != null && instance.getModifier(EP_BOOST) == null) {
                instance.addPermanentModifier(new AttributeModifier(
                        EP_BOOST, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        if (refill) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            // The refill reads the maxima after the modifiers are added, so it fills to the
            // boosted values.
            existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
            existence.setAura(EnergyHelper.getMaxAura(entity));
            existence.markDirty();
        }
    }

    /**
     * Strips the boost, divides the current energy by the SAME multiplier and clamps it to the
     * lowered maxima.
     */
    private static void removeEnergyBoost(LivingEntity entity) {
        boolean stripped = false;
        for (Holder<Attribute> attribute : BOOSTED_ENERGY) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null && instance.removeModifier(EP_BOOST)) {
                stripped = true;
            }
        }
        // With nothing stripped, energy is left alone, so repeated calls never divide twice.
        if (!stripped) {
            return;
        }
        // Floored at 1 so dividing can never raise current energy.
        double multiplier = Math.max(1.0D, AsrielDreemurrSkill.cfg().awakenEpMultiplier);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // For example, 2400 magicule divided by 3 gives 800. It would then be clamped to a lowered
        // max below 800.
        existence.setMagicule(Math.min(existence.getMagicule() / multiplier, EnergyHelper.getMaxMagicule(entity)));
        existence.setAura(Math.min(existence.getAura() / multiplier, EnergyHelper.getMaxAura(entity)));
        existence.markDirty();
    }

    // --- Flight -----------------------------------------------------------

    /** Keeps the entity free of fall distance and, for players, flying. */
    private static void enforceFlight(LivingEntity entity) {
        entity.fallDistance = 0.0F;
        if (entity instanceof Player player && !player.isSpectator()) {
            // Abilities are only updated when a flag actually changed, avoiding a sync every tick.
            if (!player.getAbilities().mayfly || !player.getAbilities().flying) {
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        }
    }

    private static void releaseFlight(LivingEntity entity) {
        // Hidden particles with the icon shown. Every entity gets this, not just players.
        entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, LANDING_SLOW_FALL_TICKS, 0, false, false, true));
        // Creative players keep their own flight. Spectators are left untouched.
        if (entity instanceof Player player && !player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    // --- Impenetrable damage to others ------------------------------------

    /** True when the attacker is an awakened Asriel. */
    public static boolean isUnstoppableAttacker(@Nullable Entity attacker) {
        return attacker instanceof LivingEntity living && AsrielDreemurrSkill.isAwakened(living);
    }

    /** Applies the unstoppable-damage bypasses to any source, keeping its original damage type. */
    public static DamageSource makeUnstoppable(DamageSource source) {
        // Mutates the given source and returns that same object.
        MemoryDamageHelper.applyBypasses(source);
        return source;
    }

    /**
     * Builds a damage source that bypasses everything, attributed to Asriel and, when he has the skill,
     * to its instance and mode.
     *
     * @param direct       the projectile/entity doing the hit, or {@code null} to use the owner
     * @param damageType   the damage type key
     * @param abilityMode  the mode stored on the source
     */
    public static DamageSource spellSource(LivingEntity owner, @Nullable Entity direct,
                                           ResourceKey<DamageType> damageType,
                                           int abilityMode) {
        DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(
                owner.level(), damageType, owner, direct != null ? direct : owner);
        ManasSkillInstance instance = AsrielDreemurrSkill.instance(owner);
        // Without the skill, the source carries no ability instance or mode but still gets the
        // bypasses.
        if (instance != null) {
            ((TensuraDamageSource) source).tensura$setAbilityInstance(instance);
            ((TensuraDamageSource) source).tensura$setAbilityMode(abilityMode);
        }
        return makeUnstoppable(source);
    }

    /** Damages one target. Invulnerability is stripped so rapid hits never eat each other. */
    public static boolean spellHit(LivingEntity owner, @Nullable Entity direct,
                                   LivingEntity target, ResourceKey<DamageType> damageType,
                                   int abilityMode, float amount) {
        // Clearing invulnerability lets a second hit in the same window land at full amount.
        target.invulnerableTime = 0;
        return target.hurt(spellSource(owner, direct, damageType, abilityMode), amount);
    }

    /** Damages every living enemy inside a radius of the center. */
    public static void spellBlast(LivingEntity owner, @Nullable Entity direct,
                                  Vec3 center, double radius,
                                  ResourceKey<DamageType> damageType,
                                  int abilityMode, float amount) {
        // A cube of half-side radius; the predicate below narrows it.
        AABB area = new AABB(center, center).inflate(radius);
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && isEnemy(owner, entity)
                        && entity.distanceToSqr(center) <= radius * radius + entity.getBbWidth())) {
            spellHit(owner, direct, target, damageType, abilityMode, amount);
        }
    }

    /** Debuffs a target when Asriel actually lands a hit on it. */
    public static void applyAttackDebuffs(LivingEntity target) {
        int duration = AsrielDreemurrSkill.cfg().attackDebuffTicks;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.SPIRITUAL_ANTI_HEAL, duration, 0, false, true, true));
        // Necrotic is only added if that effect id is registered.
        BuiltInRegistries.MOB_EFFECT
                .getHolder(NecroticEffect.ID)
                .ifPresent(necrotic -> target.addEffect(new MobEffectInstance(necrotic, duration, 0, false, true, true)));
        // Runs after the effects are added, so any regeneration the target already had is stripped
        // too.
        NecroticEffect.stripRegeneration(target);
    }

    // --- Helpers shared by the forms --------------------------------------

    /** An enemy for Asriel's purposes: not himself, not a spectator, not an ally. */
    public static boolean isEnemy(LivingEntity owner, LivingEntity other) {
        if (other == owner || other.isSpectator()) {
            return false;
        }
        // Two players are compared by team alliance. Every other pair goes through
        // SubordinateHelper.
        if (owner instanceof Player ownerPlayer
                && other instanceof Player otherPlayer) {
            return !ownerPlayer.isAlliedTo(otherPlayer);
        }
        return !SubordinateHelper.isAlly(owner, other);
    }

    /**
     * Where the Aim spells land: the first living enemy along the look ray, otherwise the first block
     * hit or the end of the ray.
     */
    public static Vec3 aimPoint(LivingEntity entity, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        HitResult block = entity.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // Entities are only searched up to the first solid block, so the aim never passes through
        // walls.
        Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        // The owner's box is stretched along the ray and grown by 1 on each side to find
        // candidates.
        AABB sweep = entity.getBoundingBox().expandTowards(limit.subtract(eye)).inflate(AIM_ENTITY_INFLATE);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(entity.level(), entity, eye, limit, sweep,
                candidate -> candidate instanceof LivingEntity living && living.isAlive() && isEnemy(entity, living),
                0.3F);
        // Returns the target's feet position, not the point where the ray met it.
        return hit != null ? hit.getEntity().position() : limit;
    }

    /** Rainbow dust colour used by the presence cycle and every burst. */
    static Vector3f rainbow(float hue) {
        // frac wraps any hue into 0 to 1, so callers may pass hues above 1.
        int rgb = Mth.hsvToRgb(Mth.frac(hue), 0.85F, 1.0F);
        return new Vector3f(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F);
    }

    static void rainbowBurst(LivingEntity entity, int count, double radius) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Evenly spaced, so 80 particles sit 4.5 degrees apart. The hue i/count runs once
            // through the spectrum around the ring.
            double angle = Math.PI * 2.0D * i / count;
            // One particle per point, spread only vertically by 0.3, with zero speed.
            level.sendParticles(new DustParticleOptions(rainbow(i / (float) count), 2.0F),
                    entity.getX() + Math.cos(angle) * radius, entity.getY() + entity.getBbHeight() * 0.5D,
                    entity.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.3D, 0.0D, 0.0D);
        }
    }
}
