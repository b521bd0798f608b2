/*
 * Keeps each player's Take Over transformation on the server in static maps keyed by entity UUID,
 * and grants or strips what a worn form confers: attribute modifiers, ambient effects and flight.
 * activate builds a Form from a soul, stores it in ACTIVE, applies stats and then traits, and
 * writes the soul type into the tier skill's tag; end undoes those steps and can start a cooldown.
 * tick must run for each player every server tick: it handles the fall grace, re-adds flight, and
 * once a second refreshes effects, drains energy and grants mastery. special fires the form's
 * special by its profile bit, while outgoing and blocksIncoming adjust damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.takeover;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTakeOverMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.TakeOverFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state of every Take Over form currently worn.
 *
 * <p>Stats are granted as transient attribute modifiers derived from the captured
 * mob's default attributes, scaled by the tier's share. Traits and specials are
 * selected by bits of the form's trait profile. Nothing here is persisted.</p>
 */
public final class TakeOverForms {
    /**
     * Animation clip name that activate passes to ArtSupport.playClip.
     */
    public static final String CLIP = "take_over_stance";

    private static final ResourceLocation HEALTH = id("take_over_health");
    private static final ResourceLocation ATTACK = id("take_over_attack");
    private static final ResourceLocation ARMOR = id("take_over_armor");
    private static final ResourceLocation TOUGHNESS = id("take_over_toughness");
    private static final ResourceLocation SPEED = id("take_over_speed");
    private static final ResourceLocation KNOCKBACK = id("take_over_knockback");
    private static final ResourceLocation FLIGHT = id("take_over_flight");
    private static final ResourceLocation SWIM = id("take_over_swim");
    private static final ResourceLocation JUMP = id("take_over_jump");
    private static final ResourceLocation SAFE_FALL = id("take_over_safe_fall");
    /**
     * Index-for-index parallel to the attribute list in removeStats, so the two must be reordered
     * together; FLIGHT is left out because removeTraits handles it with its own landing logic.
     * SWIM, JUMP and SAFE_FALL are trait modifiers, so removeStats also clears them.
     */
    private static final ResourceLocation[] STAT_IDS = {
            HEALTH, ATTACK, ARMOR, TOUGHNESS, SPEED, KNOCKBACK, SWIM, JUMP, SAFE_FALL};

    /**
     * Sixteen seconds. refreshEffects runs once a second and keepEffect renews below 280 ticks, so
     * a worn effect stays between 280 and 320 ticks; dropEffect only strips ambient effects at or
     * under this length.
     */
    private static final int EFFECT_TICKS = 320;

    /**
     * Player UUID to the worn Form. An entry means the player is transformed, and it is the only
     * source form, special and the damage hooks read.
     */
    private static final Map<UUID, Form> ACTIVE = new HashMap<>();
    /**
     * Game time before which onCooldown reports true. It is written by end when a cooldown is
     * requested, and cleared only by forget and clearAll.
     */
    private static final Map<UUID, Long> NEXT_FORM = new HashMap<>();
    /**
     * Game time from which specialReady reports true. It is set by specialUsed.
     */
    private static final Map<UUID, Long> NEXT_SPECIAL = new HashMap<>();
    /**
     * Game time until which tick keeps zeroing fall distance after flight was lost. The entry can
     * outlive the form itself.
     */
    private static final Map<UUID, Long> SAFE_FALL_UNTIL = new HashMap<>();

    /** One transformation, frozen at the moment it took hold. */
    public record Form(TakeOverTier tier, TakeOverSoul soul, TakeOverTraits.Profile profile,
                       double strength, long started) {}

    private TakeOverForms() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    private static NightmareTakeOverMagicConfig cfg() {
        return NightmareTakeOverMagicConfig.get();
    }

    // ------------------------------------------------------------------ API
    /**
     * The active form, present while the entity is transformed. Authoritative on the server
     * only; the client always gets null and relies on the state mirrored into the skill tag.
     */
    @Nullable
    public static Form form(LivingEntity entity) {
        return entity.level().isClientSide() ? null : ACTIVE.get(entity.getUUID());
    }

    /**
     * False on the client or with no form. The tier is compared by identity and the soul by its
     * type string.
     */
    public static boolean wearing(LivingEntity entity, TakeOverTier tier, String type) {
        Form form = form(entity);
        return form != null && form.tier() == tier && form.soul().type().equals(type);
    }

    /**
     * The depth multiplier for a soul, growing logarithmically with its capture worth.
     * Clamped at the top so the deepest essence is dangerous, not unanswerable.
     */
    public static double strength(double ep) {
        NightmareTakeOverMagicConfig.General g = cfg().General;
        double ref = Math.max(1.0, g.strengthReferenceEP);
        // Worked example: reference 10000 EP, scale 0.5, ep 90000 gives log10(1 + 9) = 1, so 1.5.
        // Negative ep counts as 0 and gives exactly 1.0.
        double mult = 1.0 + Math.log10(1.0 + Math.max(0.0, ep) / ref) * g.strengthScale;
        // The lower bound of 1 holds even with a negative scale, and a configured maximum below 1
        // collapses the range to exactly 1.
        return Mth.clamp(mult, 1.0, Math.max(1.0, g.maxStrengthMultiplier));
    }

    /** Activation cost for a tier & soul, with the mastery discount applied. */
    public static double activationCost(TakeOverTier tier, double ep, boolean mastered) {
        // Cost scales linearly with strength: a base of 100 at strength 1.5 costs 150, and a
        // mastered multiplier of 0.5 brings it to 75.
        double cost = tier.config().activationCost * strength(ep);
        return mastered ? cost * cfg().General.masteredCostMultiplier : cost;
    }

    public static boolean onCooldown(LivingEntity entity) {
        // No entry means the player was never put on cooldown. The stored time is compared with
        // the entity's current level game time.
        Long next = NEXT_FORM.get(entity.getUUID());
        return next != null && entity.level().getGameTime() < next;
    }

    // ------------------------------------------------------------- Forms
    /**
     * Put a soul on as a second body. Any form already worn is cast off first, so
     * exactly one is ever active and {@link #end} stays the one thing that undoes it.
     */
    public static void activate(ServerPlayer player, ServerLevel level, TakeOverTier tier,
                                TakeOverSoul soul, ManasSkillInstance instance) {
        Form previous = ACTIVE.get(player.getUUID());
        if (previous != null) {
            // Ends the old form with no feedback and no cooldown, so switching souls doesn't lock
            // the player out. It also clears the old modifiers and effects before the new ones are
            // added.
            end(player, false, false);
        }

        EntityType<?> type = soul.entityType();
        // A sample entity for the trait profile to inspect; never added to the world.
        LivingEntity sample = type == null ? null : sample(type, level);
        // Souls with no entity type take their profile straight from the soul's stored traits and
        // family. Otherwise the profile comes from the type, the sample (which may be null) and
        // the tier.
        TakeOverTraits.Profile profile = type == null
                ? new TakeOverTraits.Profile(soul.traits(), soul.family())
                : TakeOverTraits.of(type, sample, tier);
        // Strength is fixed at activation from the soul's EP, so tick's drain and the special
        // damage use this value for the whole session.
        Form form = new Form(tier, soul, profile, strength(soul.ep()), level.getGameTime());

        // Must come before mirrorActive, which reads ACTIVE to write the special bit; without it,
        // the tag would get 0 for non-Satan tiers.
        ACTIVE.put(player.getUUID(), form);
        // applyStats must run before applyTraits, because its removeStats pass also clears the
        // swim, jump and safe-fall modifiers that traits add.
        applyStats(player, form, type);
        applyTraits(player, form);
        TakeOverSouls.setFocus(player, tier, soul.type());
        mirrorActive(player, tier, soul);

        ArtSupport.playClip(player, CLIP, 26);
        fx(level, player, 1, player.position(), player.position(), tier, soul, 1.0F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.PLAYERS, 0.9F, tier == TakeOverTier.SATAN ? 0.6F : 1.1F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        player.displayClientMessage(Component.translatable("trnightmare.magic.take_over.transformed",
                soul.formName(tier)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    @Nullable
    private static LivingEntity sample(EntityType<?> type, ServerLevel level) {
        // If the entity cannot be built, the method falls back to null rather than letting the
        // exception abort activation.
        try {
            Entity created = type.create(level);
            return created instanceof LivingEntity living ? living : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Take the soul off. Every session modifier is removed in one pass, the active-form
     * tag clears, and a cooldown is applied when requested.
     */
    public static void end(ServerPlayer player, boolean feedback, boolean cooldown) {
        // Removing first makes a second end call a no-op, including the nested call from activate
        // when no form is worn.
        Form form = ACTIVE.remove(player.getUUID());
        if (form == null) {
            return;
        }

        removeStats(player);
        removeTraits(player, form);
        // A null soul clears both replication keys from the tier's skill tag.
        mirrorActive(player, form.tier(), null);

        if (cooldown) {
            // A negative configured cooldown counts as zero, which makes the player ready again at
            // once.
            NEXT_FORM.put(player.getUUID(), player.level().getGameTime()
                    + Math.max(0, cfg().General.formCooldownTicks));
        }

        if (player.level() instanceof ServerLevel level) {
            // Kind 2 is the end effect; its value is 0.
            fx(level, player, 2, player.position(),
                    player.position(), form.tier(), form.soul(), 0.0F);
            if (feedback) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
        }
    }

    /** Drops all tracked state without touching any player. */
    public static void clearAll() {
        ACTIVE.clear();
        NEXT_FORM.clear();
        NEXT_SPECIAL.clear();
        SAFE_FALL_UNTIL.clear();
    }

    /** Drops all tracked state for one entity without touching it. */
    public static void forget(UUID id) {
        ACTIVE.remove(id);
        NEXT_FORM.remove(id);
        NEXT_SPECIAL.remove(id);
        SAFE_FALL_UNTIL.remove(id);
    }

    /** Keep the replication tag in step with reality, in both directions. */
    private static void mirrorActive(ServerPlayer player, TakeOverTier tier,
                                     @Nullable TakeOverSoul soul) {
        // Does nothing if the player has no instance of the tier skill. Satan always writes -1 as
        // its special, other tiers write the profile's special bit, or 0 when ACTIVE holds no
        // form.
        tier.instance(player).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            if (soul == null) {
                tag.remove("TakeOverActive");
                tag.remove("TakeOverSpecial");
            } else {
                tag.putString("TakeOverActive", soul.type());
                Form form = ACTIVE.get(player.getUUID());
                tag.putInt("TakeOverSpecial", tier == TakeOverTier.SATAN
                        ? -1
                        : form == null ? 0 : form.profile().special());
            }
            instance.markDirty();
        });
    }

    // ------------------------------------------------------------ Stats
    private static void applyStats(ServerPlayer player, Form form, @Nullable EntityType<?> type) {
        // Clears any earlier stat modifiers first. This matters because add skips near-zero
        // amounts, so an old modifier for that attribute would otherwise be left in place.
        removeStats(player);
        // Souls without an entity type or default attributes grant no stat modifiers.
        if (type == null || !DefaultAttributes.hasSupplier(type)) {
            return;
        }
        // The unchecked cast is backed by the hasSupplier check above.
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        NightmareTakeOverMagicConfig.Stats s = cfg().Stats;
        // Share is limited to 0 through 2 of the mob's base values.
        double share = Mth.clamp(form.tier().config().statShare, 0.0, 2.0);

        // Example: a mob with 20 base health at share 0.5 gives +10 max health, cut to
        // maxHealthBonus. A non-positive configured bonus grants nothing.
        add(player, Attributes.MAX_HEALTH, HEALTH,
                clamp(base(supplier, Attributes.MAX_HEALTH) * share, s.maxHealthBonus),
                AttributeModifier.Operation.ADD_VALUE);
        add(player, Attributes.ATTACK_DAMAGE, ATTACK,
                clamp(base(supplier, Attributes.ATTACK_DAMAGE) * share, s.attackBonus),
                AttributeModifier.Operation.ADD_VALUE);
        add(player, Attributes.ARMOR, ARMOR,
                clamp(base(supplier, Attributes.ARMOR) * share, s.armorBonus),
                AttributeModifier.Operation.ADD_VALUE);
        add(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS,
                clamp(base(supplier, Attributes.ARMOR_TOUGHNESS) * share, s.toughnessBonus),
                AttributeModifier.Operation.ADD_VALUE);
        add(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK,
                clamp(base(supplier, Attributes.KNOCKBACK_RESISTANCE) * share, s.knockbackBonus),
                AttributeModifier.Operation.ADD_VALUE);

        // Bleed the player's speed toward the mob's: a slower capture slows you,
        // a faster one speeds you, by a capped fraction of the difference.
        double mobSpeed = base(supplier, Attributes.MOVEMENT_SPEED);
        if (mobSpeed > 0.0) {
            // Example: mob speed 0.35 against a reference of 0.25 gives ratio 1.4; at share 0.5
            // that is +0.2, or +20% of base speed after the min/max clamp. A 0.2 mob gives -10%.
            double ratio = mobSpeed / Math.max(0.01, s.referenceMobSpeed);
            add(player, Attributes.MOVEMENT_SPEED, SPEED,
                    Mth.clamp((ratio - 1.0) * share, s.speedBonusMin, s.speedBonusMax),
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        // A lower max health, or one that has only just been applied, could leave current health
        // above the cap, so it is pulled down.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static double base(AttributeSupplier supplier, Holder<Attribute> attribute) {
        // A mob without the attribute counts as 0, which add then treats as no modifier at all.
        return supplier.hasAttribute(attribute) ? supplier.getBaseValue(attribute) : 0.0;
    }

    private static double clamp(double value, double max) {
        return Mth.clamp(value, 0.0, Math.max(0.0, max));
    }

    private static void add(Player player, Holder<Attribute> attribute, ResourceLocation id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Amounts under 1e-4 in size are skipped entirely, and so is any attribute the player
        // lacks.
        if (instance == null || Math.abs(amount) < 1.0E-4) {
            return;
        }
        // The old modifier is taken off first, so a repeat call with the same id replaces the
        // value rather than stacking it.
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void removeStats(Player player) {
        List<Holder<Attribute>> attributes = List.of(
                Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE,
                NeoForgeMod.SWIM_SPEED, Attributes.JUMP_STRENGTH, Attributes.SAFE_FALL_DISTANCE);
        // Uses STAT_IDS[i] for attributes.get(i); the two sequences are parallel.
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInstance instance = player.getAttribute(attributes.get(i));
            if (instance != null) {
                instance.removeModifier(STAT_IDS[i]);
            }
        }
        // Removing health bonuses can leave current health above the new maximum, so it is
        // clamped.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    // ----------------------------------------------------------- Traits
    private static void applyTraits(ServerPlayer player, Form form) {
        TakeOverTraits.Profile p = form.profile();
        // Trait bit 1: flight.
        if (p.has(1)) {
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            // Adds the modifier only if it is absent, so a flight modifier already present is not
            // duplicated.
            if (flight != null && flight.getModifier(FLIGHT) == null) {
                flight.addTransientModifier(new AttributeModifier(FLIGHT, 1.0,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // Flying again; any pending fall grace is no longer needed.
            SAFE_FALL_UNTIL.remove(player.getUUID());
        }
        // Trait bit 2: swimming.
        if (p.has(2)) {
            // Adds +100% of base swim speed, which doubles it.
            add(player, NeoForgeMod.SWIM_SPEED, SWIM, 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        // Trait bit 16: leaping.
        if (p.has(16)) {
            // Jump strength goes up by half its base, and safe fall distance by 4 blocks.
            add(player, Attributes.JUMP_STRENGTH, JUMP, 0.5,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            add(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL, 4.0,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        // Effects are applied at once; otherwise they would first appear on tick's first
        // once-a-second pass.
        refreshEffects(player, form);
    }

    private static void removeTraits(ServerPlayer player, Form form) {
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // Captured before removal so the landing logic below only runs for a form that really
        // granted flight.
        boolean had = flight != null && flight.getModifier(FLIGHT) != null;
        if (flight != null) {
            flight.removeModifier(FLIGHT);
        }
        // Stop flying unless something else still grants flight.
        if (had && !player.isCreative() && !player.isSpectator()
                && player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT) < 1.0
                && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        if (had) {
            // Grace the fall after losing flight; tick() keeps the fall distance at zero
            // until the player lands or the grace window lapses.
            SAFE_FALL_UNTIL.put(player.getUUID(), player.level().getGameTime()
                    + Math.max(0, cfg().General.fallImmunityTicks));
            player.fallDistance = 0.0F;
        }
        // Remove the form's own ambient effects.
        TakeOverTraits.Profile p = form.profile();
        // Each bit here mirrors refreshEffects, so only effects the form would have kept are
        // dropped.
        if (p.has(8)) {
            dropEffect(player, MobEffects.NIGHT_VISION);
        }
        if (p.has(2)) {
            dropEffect(player, MobEffects.WATER_BREATHING);
        }
        if (p.has(4)) {
            dropEffect(player, MobEffects.FIRE_RESISTANCE);
        }
    }

    private static void dropEffect(Player player, Holder<MobEffect> effect) {
        MobEffectInstance current = player.getEffect(effect);
        // Only ambient effects no longer than one refresh length are removed, so a longer or
        // non-ambient effect from elsewhere survives the form ending.
        if (current != null && current.isAmbient() && current.getDuration() <= EFFECT_TICKS) {
            player.removeEffect(effect);
        }
    }

    private static void refreshEffects(ServerPlayer player, Form form) {
        TakeOverTraits.Profile p = form.profile();
        // Trait bit 8: night vision.
        if (p.has(8)) {
            keepEffect(player, MobEffects.NIGHT_VISION);
        }
        if (p.has(2)) {
            keepEffect(player, MobEffects.WATER_BREATHING);
        }
        // Trait bit 4: heat resistance.
        if (p.has(4)) {
            keepEffect(player, MobEffects.FIRE_RESISTANCE);
        }
    }

    private static void keepEffect(Player player, Holder<MobEffect> effect) {
        MobEffectInstance current = player.getEffect(effect);
        // Hidden, ambient: a real body does not flash a potion icon at itself.
        if (current == null || (current.isAmbient() && current.getDuration() < EFFECT_TICKS - 40)) {
            player.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, 0, true, false, true));
        }
    }

    // --------------------------------------------------------------- Tick
    /**
     * Per-tick update of an active form: fall grace, continuous traits, and once a second
     * the drain, effect refresh and mastery gain.
     */
    public static void tick(ServerPlayer player) {
        // Keep the fall distance at zero until the player lands or the grace window lapses.
        Long safe = SAFE_FALL_UNTIL.get(player.getUUID());
        if (safe != null) {
            // The grace ends once its time has passed or the player is on the ground, but fall
            // distance is still zeroed on this last tick.
            if (player.level().getGameTime() > safe || player.onGround()) {
                SAFE_FALL_UNTIL.remove(player.getUUID());
            }
            player.fallDistance = 0.0F;
        }

        // Fall grace is handled above this check because it continues after the form has ended.
        Form form = ACTIVE.get(player.getUUID());
        if (form == null) {
            return;
        }

        // The form ends when the player dies or no longer knows the tier.
        if (!player.isAlive() || !form.tier().known(player)) {
            // Death or losing the tier ends the form silently, with the cooldown applied.
            end(player, false, true);
            return;
        }

        TakeOverTraits.Profile p = form.profile();
        // Trait bit 32: climbing.
        if (p.has(32) && player.horizontalCollision) {
            player.fallDistance = 0.0F;
        }
        if (p.has(4) && player.isOnFire()) {
            player.clearFire();
        }
        if (p.has(1)) {
            // Re-apply the flight modifier if something removed it.
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            // Restores the flight modifier every tick if anything removed it while the form is
            // worn.
            if (flight != null && flight.getModifier(FLIGHT) == null) {
                flight.addTransientModifier(new AttributeModifier(FLIGHT, 1.0,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }

        long age = player.level().getGameTime() - form.started();
        // Runs once per second of form age, not of world time, and skips the activation tick.
        // Example: started at 1000, it runs at 1020, 1040 and so on.
        if (age <= 0 || age % 20L != 0L) {
            return;
        }

        refreshEffects(player, form);
        ManasSkillInstance instance = form.tier().instance(player).orElse(null);
        boolean mastered = instance != null && instance.isMastered(player);
        // Example: drainPerSecond 5 at strength 1.5 gives 7.5, flying adds flightDrainPerSecond
        // (say 2) for 9.5, and a 0.5 mastered multiplier brings it to 4.75.
        double drain = form.tier().config().drainPerSecond * form.strength();
        if (p.has(1) && player.getAbilities().flying) {
            drain += cfg().General.flightDrainPerSecond;
        }
        if (mastered) {
            drain *= cfg().General.masteredCostMultiplier;
        }
        // Creative players and zero drain skip the energy check. When the check reports no energy,
        // the form ends with feedback and a cooldown.
        if (drain > 0.0 && !player.isCreative() && EnergyHelper.isOutOfEnergy(player, 0.0, drain)) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.take_over.exhausted")
                    .withStyle(ChatFormatting.GRAY), true);
            end(player, true, true);
            return;
        }

        int interval = cfg().General.masteryIntervalSeconds;
        // Age divided by 20 is the number of whole seconds worn. With an interval of 30, a mastery
        // point is granted at 30, 60, 90 seconds and so on; an interval of 0 or less turns this
        // off.
        if (instance != null && interval > 0 && (age / 20L) % interval == 0L) {
            // Mastery grows while the form is worn.
            instance.addMasteryPoint(player);
            instance.markDirty();
        }
    }

    // ------------------------------------------------------------ Specials
    public static boolean specialReady(ServerPlayer player) {
        Long next = NEXT_SPECIAL.get(player.getUUID());
        // No entry means no special has been used yet, so it is ready.
        return next == null || player.level().getGameTime() >= next;
    }

    private static void specialUsed(ServerPlayer player) {
        // The cooldown is configured in seconds and stored as a game time in ticks; negative
        // values count as zero.
        NEXT_SPECIAL.put(player.getUUID(), player.level().getGameTime()
                + Math.max(0, cfg().General.specialCooldownSeconds) * 20L);
    }

    /**
     * Fire the active form's special. Returns whether anything happened; a declined
     * special costs no cooldown.
     */
    public static boolean special(ServerPlayer player, ServerLevel level, DamageSource source) {
        Form form = ACTIVE.get(player.getUUID());
        if (form == null) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.take_over.no_form")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!specialReady(player)) {
            return false;
        }
        NightmareTakeOverMagicConfig.Specials s = cfg().Specials;

        // Satan ignores the profile's special bit and always fires its own energy-priced burst,
        // with damage scaled by strength.
        if (form.tier() == TakeOverTier.SATAN) {
            NightmareTakeOverMagicConfig.Satan satan = cfg().Satan;
            if (!player.isCreative() && EnergyHelper.isOutOfEnergy(player, 0.0, satan.evilExplosionCost)) {
                return false;
            }
            burst(player, level, source, satan.evilExplosionRadius,
                    (float) (satan.evilExplosionDamage * form.strength()), satan.evilExplosionKnockback);
            fx(level, player, 3, player.position(),
                    player.position(), form.tier(), form.soul(), (float) satan.evilExplosionRadius);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.2F, 0.6F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.7F);
            specialUsed(player);
            return true;
        }

        // Only one special is stored per profile, so the switch matches its exact value.
        int bit = form.profile().special();
        switch (bit) {
            case 128 -> {
                // Explosion: blasts the surroundings and ends the form.
                burst(player, level, source, s.explosionRadius, (float) (s.explosionDamage * form.strength()), 1.0);
                fx(level, player, 4, player.position(), player.position(),
                        form.tier(), form.soul(), (float) s.explosionRadius);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 1.0F);
                specialUsed(player);
                end(player, true, true);
                return true;
            }
            case 256 -> {
                // Breath.
                if (!player.isCreative() && EnergyHelper.isOutOfEnergy(player, 0.0, s.breathCost)) {
                    return false;
                }
                breathe(player, level, form);
                specialUsed(player);
                return true;
            }
            case 512 -> {
                // Blink.
                if (!player.isCreative() && EnergyHelper.isOutOfEnergy(player, 0.0, s.blinkCost)) {
                    return false;
                }
                // A blink that finds no free spot returns false without starting the cooldown.
                if (blink(player, level, form, s.blinkRange)) {
                    specialUsed(player);
                    return true;
                }
                return false;
            }
            default -> {
                // Reached when the profile has no special bit that this switch handles, including
                // 0.
                player.displayClientMessage(Component.translatable("trnightmare.magic.take_over.no_special")
                        .withStyle(ChatFormatting.GRAY), true);
                return false;
            }
        }
    }

    /** Damages and knocks back enemies around the player. */
    private static void burst(ServerPlayer player, ServerLevel level, DamageSource source,
                              double radius, float damage, double knockback) {
        // Picks candidates in a cube around mid-body; the distance check below trims them to a
        // sphere measured from feet positions.
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        AABB box = new AABB(center, center).inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && BloodRite.enemy(player, e))) {
            double dist = target.position().distanceTo(player.position());
            if (dist > radius) {
                continue;
            }
            // Damage falls off toward the rim.
            float falloff = (float) Mth.clamp(1.0 - dist / (radius * 1.4), 0.35, 1.0);
            target.hurt(source, damage * falloff);
            if (knockback > 0.0 && !target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                Vec3 push = target.position().subtract(player.position());
                // A target standing exactly on the player has no horizontal direction, so it is
                // pushed straight up.
                push = push.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : push.normalize();
                target.push(push.x * knockback, 0.35 * knockback, push.z * knockback);
                // Flags the velocity change so it reaches clients.
                target.hurtMarked = true;
            }
        }
    }

    /** A projectile shaped like the form that fired it: many flames from a blaze, one skull from a wither. */
    private static void breathe(ServerPlayer player, ServerLevel level, Form form) {
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        EntityType<?> type = form.soul().entityType();

        if (type == EntityType.GHAST) {
            // Ghast souls fire one large fireball with explosion power 1, spawned 1.2 blocks ahead
            // of the eye so it doesn't start inside the shooter.
            LargeFireball ball = new LargeFireball(level, player, look.scale(1.2), 1);
            ball.setPos(eye.add(look.scale(1.2)));
            level.addFreshEntity(ball);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        if (type == EntityType.ENDER_DRAGON) {
            DragonFireball ball = new DragonFireball(level, player, look.scale(1.2));
            ball.setPos(eye.add(look.scale(1.2)));
            level.addFreshEntity(ball);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        if (type == EntityType.WITHER) {
            WitherSkull skull = new WitherSkull(level, player, look.scale(1.2));
            skull.setPos(eye.add(look.scale(1.2)));
            level.addFreshEntity(skull);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }

        // Any other body: a short spread of three small fireballs.
        for (int i = -1; i <= 1; i++) {
            // The yaw offsets are -0.12, 0 and 0.12 radians, plus up to ±0.025 of random vertical
            // jitter on each ball.
            Vec3 dir = look.yRot(i * 0.12F).add(0.0, (player.getRandom().nextDouble() - 0.5) * 0.05, 0.0);
            SmallFireball ball = new SmallFireball(level, player, dir.scale(1.2));
            ball.setPos(eye.add(look.scale(1.0)));
            level.addFreshEntity(ball);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Only this fallback spread sends the kind-6 breath effect.
        fx(level, player, 6, eye, eye.add(look.scale(3.0)),
                form.tier(), form.soul(), 1.0F);
    }

    /**
     * Teleport along the line of sight: start at the first block hit (or the full range)
     * and step back toward the player until the body fits without collision.
     */
    private static boolean blink(ServerPlayer player, ServerLevel level, Form form, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Traces against block collision shapes only; fluids don't stop the blink.
        HitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = hit.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(range))
                : hit.getLocation().subtract(look.scale(0.6));

        Vec3 from = player.position();
        // Up to 24 tries, stepping back 0.5 blocks each time, for at most 12 blocks of retreat.
        // The loop stops early once the point is within 1 block of the eye.
        for (int i = 0; i < 24; i++) {
            // The trace point stands for the eye, so the eye height is subtracted to get the feet
            // position for the collision test.
            Vec3 feet = end.subtract(0.0, player.getEyeHeight(), 0.0);
            AABB moved = player.getBoundingBox().move(feet.subtract(player.position()));
            if (level.noCollision(player, moved)) {
                player.teleportTo(feet.x, feet.y, feet.z);
                // Prevents fall damage from the height of the starting position.
                player.fallDistance = 0.0F;
                level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
                level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.PLAYERS, 1.0F, 1.2F);
                fx(level, player, 5, from, feet, form.tier(), form.soul(), 1.0F);
                return true;
            }
            end = end.subtract(look.scale(0.5));
            if (end.distanceToSqr(eye) < 1.0) {
                break;
            }
        }
        return false;
    }

    // -------------------------------------------------------- Event hooks
    /**
     * Whether a damage source is any kind of magic at all: vanilla's magic types, or a
     * Tensura source carrying a magic type or coming from a magic skill.
     */
    public static boolean isMagic(DamageSource source) {
        // Vanilla magic types are checked first. A Tensura source also counts if it carries any
        // magic type or comes from a skill that is a Magic.
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return true;
        }
        if (source instanceof TensuraDamageSource tensura) {
            if (tensura.tensura$getMagicType() != null) {
                return true;
            }
            ManasSkillInstance instance = tensura.tensura$getAbilityInstance();
            return instance != null && instance.getSkill() instanceof Magic;
        }
        return false;
    }

    /** Damage dealt through an active form: venom on melee hits, Satan's magic mark-up. */
    public static float outgoing(LivingEntity attacker, LivingEntity victim, DamageSource source,
                                 float amount) {
        // With no form, the amount passes through unchanged.
        Form form = ACTIVE.get(attacker.getUUID());
        if (form == null) {
            return amount;
        }
        // Trait bit 64: venom.
        if (form.profile().has(64) && source.getDirectEntity() == attacker
                && !source.is(DamageTypeTags.IS_PROJECTILE)) {
            // Direct melee hits only.
            NightmareTakeOverMagicConfig.Specials s = cfg().Specials;
            // Poison lasts at least 1 tick with an amplifier of at least 0, and the attacker is
            // credited as its source.
            victim.addEffect(new MobEffectInstance(MobEffects.POISON, Math.max(1, s.venomTicks),
                    Math.max(0, s.venomAmplifier)), attacker);
        }
        if (form.tier() == TakeOverTier.SATAN && (isMagic(source))) {
            // Example: a magicDamageBonus of 0.25 multiplies magic damage by 1.25; a negative
            // bonus counts as 0.
            return amount * (float) (1.0 + Math.max(0.0, cfg().Satan.magicDamageBonus));
        }
        return amount;
    }

    /** Whether fire damage is blocked by a heat-resistant form. */
    public static boolean blocksIncoming(LivingEntity victim, DamageSource source) {
        Form form = ACTIVE.get(victim.getUUID());
        // True only for fire-tagged damage against a form with the heat-resistance bit; callers
        // decide what blocking means.
        return form != null && form.profile().has(4)
                && source.is(DamageTypeTags.IS_FIRE);
    }

    // --------------------------------------------------------------- FX
    public static void fx(ServerLevel level, LivingEntity caster, int kind, Vec3 start, Vec3 end,
                          TakeOverTier tier, TakeOverSoul soul, float value) {
        // Needs at least three colours from the soul. The packet carries the effect kind (1
        // activate, 2 end, 3 Satan burst, 4 explosion, 5 blink, 6 breath), the tier ordinal and a
        // random seed.
        int[] c = soul.colors();
        TakeOverFxPacket.send(level, start, new TakeOverFxPacket(kind, caster.getId(), start, end,
                tier.ordinal(), c[0], c[1], c[2], value, caster.getRandom().nextLong()));
    }
}
