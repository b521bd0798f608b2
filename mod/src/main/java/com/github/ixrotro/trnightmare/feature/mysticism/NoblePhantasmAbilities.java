/*
 * Runs Noble Phantasm combat and passive effects as static game-bus event handlers that act only
 * on the logical server. Timed area fields are appended to one shared static list by openField.
 * Each level's tick prunes that list and pulses it once per second, and the heal and
 * incoming-damage handlers also read it. Damage goes through three stages: onIncoming at HIGH
 * priority cancels or scales blows for the defender, onDamagePre at LOW priority scales them for
 * the attacker and reroutes Namtar hits into soul damage behind a thread-local latch, and
 * onDamagePost applies after-hit effects only when damage landed. Every second, the player tick
 * removes all of this class's transient attribute modifiers and then adds back those whose item or
 * set is still present.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import com.github.ixrotro.trnightmare.gear.NoblePhantasmArmorItem;
import com.github.ixrotro.trnightmare.network.play2client.GilgameshFxPacket;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Noble Phantasm combat behaviour: attacker amplifiers and on-hit effects
 * (matched off the damage source's weapon), defender reactions, the god-set
 * damage changes, timed fields, and passive auras while carrying the item.
 * Effects only change state on the logical server.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NoblePhantasmAbilities {

    /**
     * 1200 ticks, one minute at the game's 20 ticks per second; manifestGarden checks no cooldown
     * of its own.
     */
    public static final int GARDEN_COOLDOWN_TICKS = 20 * 60;

    // Field styles.
    public static final int FIELD_GARDEN = 0;
    /**
     * Fae fields are opened by Spear of Selection hits on spiritual targets, and each pulse drains
     * spiritual entities that are not allies of the owner.
     */
    public static final int FIELD_FAE = 1;
    /**
     * Each pulse of a Texture field inverts the buffs of non-allies, and onHeal turns their
     * healing into damage; this class never opens one itself, so it comes only through openField's
     * style argument.
     */
    public static final int FIELD_TEXTURE = 2;

    /**
     * Gardens reach 7 blocks from their centre and last 240 ticks, which is 12 seconds and 12
     * pulses.
     */
    private static final double GARDEN_RADIUS = 7;
    private static final int GARDEN_TICKS = 20 * 12;
    /**
     * Fae fields reach 5 blocks and last 160 ticks, so they pulse about eight times.
     */
    private static final double FAE_RADIUS = 5;
    private static final int FAE_TICKS = 20 * 8;
    /**
     * The per-attacker cooldown equals the fae field's lifetime, so when the next one may open,
     * that attacker's previous one has reached its end tick.
     */
    private static final int FAE_COOLDOWN_TICKS = 20 * 8;

    /**
     * Holds, in the attacker's persistent data, the game time from which the next fae field may
     * open; a missing key reads as 0, so the attacker's first qualifying hit always opens one.
     */
    private static final String TAG_FAE_COOLDOWN = "trnightmare_fae_field_cd";
    /**
     * Petrification stack count, kept on the target's persistent data so it builds across hits
     * from any Harpe Medusa wielder.
     */
    private static final String TAG_MEDUSA_STACKS = "trnightmare_medusa_stacks";
    /**
     * Game time of the target's last Medusa hit; the stacks reset once more than 100 ticks pass
     * after it.
     */
    private static final String TAG_MEDUSA_LAST = "trnightmare_medusa_last";
    /**
     * Marks that the Fighting God set granted flight, so taking the set off only revokes flight
     * that the set itself gave.
     */
    private static final String TAG_FIGHTING_FLIGHT = "trnightmare_fighting_god_flight";

    /**
     * Arondight's multiplier against holy targets is applied after the set and Luminosite
     * multipliers, so all of them multiply together.
     */
    private static final float ARONDIGHT_HOLY_MULTIPLIER = 3f;
    private static final float SELECTION_SPIRIT_MULTIPLIER = 2.5f;
    /**
     * One quarter of an absorbed blow's magicule value goes to the wielder; for example, 8 damage
     * with no magicule cost is worth 800, which gives 200 Magicule.
     */
    private static final float MAGICULE_ABSORB_MP_SHARE = 0.25f;

    // Attribute modifier ids.
    private static final ResourceLocation LUMINOSITE_LIGHT = id("luminosite_light");
    /**
     * Each id is added under one attribute by a tick method and removed under that same attribute
     * in clearModifiers; if the add and remove pairs drift apart, a bonus stays on the player.
     */
    private static final ResourceLocation LUMINOSITE_SPIRIT = id("luminosite_spirit");
    private static final ResourceLocation SASH_SPEED = id("war_sash_speed");
    private static final ResourceLocation SASH_ATTACK_SPEED = id("war_sash_attack_speed");
    private static final ResourceLocation SASH_KNOCKBACK = id("war_sash_knockback");
    private static final ResourceLocation SASH_DODGE = id("war_sash_dodge");
    private static final ResourceLocation SASH_JUMP = id("war_sash_jump");
    /**
     * This id is separate from the sash's knockback id, so wearing the full set while holding the
     * sash stacks both resistance bonuses.
     */
    private static final ResourceLocation FIGHTING_KNOCKBACK = id("fighting_god_knockback");
    /**
     * Casting God's ids change multiplier attributes, and tickCastingGod adds them with
     * ADD_MULTIPLIED_TOTAL.
     */
    private static final ResourceLocation CASTING_COST = id("casting_god_cost");
    private static final ResourceLocation CASTING_CHANT = id("casting_god_chant");
    private static final ResourceLocation CASTING_AURA = id("casting_god_aura");

    /** Re-entrancy latch for Namtar's soul strikes. */
    private static final ThreadLocal<Boolean> NAMTAR_STRIKE = ThreadLocal.withInitial(() -> false);

    /**
     * One timed area: until is an absolute game time, and owner is kept as a UUID that is resolved
     * on each use, so a field outlives its owner's death or absence, and style selects what a
     * pulse does.
     */
    private record Field(ResourceKey<Level> dimension, Vec3 center, double radius,
            long until, UUID owner, int style) {
        /**
         * True when the entity is in the field's dimension and its feet lie inside the sphere,
         * boundary included; squared distances avoid a square root, so with radius 7 an entity at
         * exactly 7 blocks (49 against 49) counts.
         */
        boolean contains(LivingEntity entity) {
            return entity.level().dimension() == dimension
                    && entity.position().distanceToSqr(center) <= radius * radius;
        }
    }

    /**
     * Shared by every dimension and only touched from handler threads; openField appends with no
     * limit or de-duplication, so overlapping fields of one style coexist and lookups see the
     * oldest first.
     */
    private static final List<Field> FIELDS = new ArrayList<>();

    /**
     * Only static members are used, so instances are blocked.
     */
    private NoblePhantasmAbilities() {}

    /**
     * Puts every modifier id into the trnightmare namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    // --- Field manifestation ---

    public static void manifestGarden(ServerPlayer player) {
        // The garden is centred on the player's feet and owned by the player.
        openField(player.serverLevel(), player, player.position(),
                GARDEN_RADIUS, GARDEN_TICKS, FIELD_GARDEN);
        // With a null player argument the sounds go to everyone nearby, the caster included.
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    /**
     * Adds a field without checking for overlap, cooldown or a limit, then sends the visual packet
     * with style and radius so clients can draw it.
     */
    public static void openField(ServerLevel level, LivingEntity owner, Vec3 center,
                                 double radius, int durationTicks, int style) {
        // The end tick is absolute; for example, a garden opened at game time 1000 ends at 1240,
        // and its radius of 7 is sent as 700.
        FIELDS.add(new Field(level.dimension(), center, radius,
                level.getGameTime() + durationTicks, owner.getUUID(), style));
        // intensity = radius in centimeters, the vector's x = duration.
        GilgameshFxPacket.send(level, 6, style,
                Math.round((float) radius * 100), center,
                new Vec3(durationTicks, 0, 0), radius);
    }

    /**
     * The owner always counts as its own ally, even when it cannot be resolved.
     */
    private static boolean isFieldAlly(ServerLevel level, UUID ownerId, LivingEntity entity) {
        if (entity.getUUID().equals(ownerId)) {
            return true;
        }
        LivingEntity owner = com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper
                .resolveLiving(level, ownerId);
        // If the owner cannot be resolved, every other entity counts as hostile, so a garden
        // protects nobody else, and fae and texture fields hit everyone but the owner.
        if (owner == null) {
            return false;
        }
        // Any one of the three relations is enough: vanilla team alliance, a Tensura ally, or a
        // subordinate under the compat helper.
        return entity.isAlliedTo(owner)
                || SubordinateHelper.isAlly(owner, entity)
                || com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper
                .isSubordinate(owner, entity);
    }

    /**
     * Returns the first field of the style that contains the entity, in list order, which is the
     * oldest; it ignores the owner, so with overlapping texture fields only the oldest owner's
     * allies are spared in onHeal.
     */
    @Nullable
    private static Field fieldAt(LivingEntity entity, int style) {
        for (Field field : FIELDS) {
            if (field.style() == style && field.contains(entity)) {
                return field;
            }
        }
        return null;
    }

    // --- Full-set detection ---

    public static boolean wearsFullSet(LivingEntity entity, NoblePhantasmType type) {
        // All four armour slots must hold a NoblePhantasmArmorItem of the same type; an empty slot
        // fails the instanceof test, and the hands are never checked, so at most one type's set
        // can be worn at a time.
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            if (!(entity.getItemBySlot(slot).getItem() instanceof NoblePhantasmArmorItem armor)
                    || armor.phantasm() != type) {
                return false;
            }
        }
        return true;
    }

    // --- Field lifecycle ---

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Because the list is static, clearing it on server stop keeps fields from carrying into
        // the next server run in the same process.
        FIELDS.clear();
    }

    /**
     * Each level handles only the fields in its own dimension, so a field in a level that is not
     * ticking neither pulses nor expires.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || FIELDS.isEmpty()) {
            return;
        }
        // Game time is per level and is compared with the absolute until set in openField.
        long now = level.getGameTime();
        var it = FIELDS.iterator();
        while (it.hasNext()) {
            Field field = it.next();
            if (field.dimension() != level.dimension()) {
                continue;
            }
            // The expiry check runs every tick, before the once-per-second gate, so a field leaves
            // on its first tick at or past until; a garden ending at 1240 is removed at 1240 and
            // does not pulse then.
            if (now >= field.until()) {
                it.remove();
                continue;
            }
            // The pulse phase comes from game time and is shared by all fields, so a field opened
            // at 1005 first pulses at 1020, 15 ticks later.
            if (now % 20 != 0) {
                continue; // fields pulse once per second, not every tick
            }
            // The cube of side 2r is only a coarse first filter; contains then trims the
            // candidates to the sphere.
            AABB box = new AABB(field.center(), field.center()).inflate(field.radius());
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && field.contains(e))) {
                // Ally status is rechecked on every pulse, so it follows changes in team or
                // subordinate relations while the field lasts.
                boolean ally = isFieldAlly(level, field.owner(), entity);
                switch (field.style()) {
                    case FIELD_GARDEN -> {
                        if (ally) {
                            // Regeneration II for 40 ticks, renewed every 20, never lapses while
                            // an ally stays inside; it is ambient, with no particles, and shows
                            // its icon.
                            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                                    40, 1, true, false, true));
                        }
                    }
                    case FIELD_FAE -> {
                        // Fae fields skip non-spiritual entities and allies.
                        if (!ally && RaceUtils.isSpiritual(entity)) {
                            drainVitality(level, field, entity);
                        }
                    }
                    case FIELD_TEXTURE -> {
                        // Entities with RuleBreakerImmunity active are skipped, as are allies;
                        // onHeal applies the same two exemptions.
                        if (!ally && !RuleBreakerImmunity.active(entity)) {
                            invertLaws(level, field, entity);
                        }
                    }
                    default -> {}
                }
            }
        }
    }

    /**
     * Per pulse this deals 3% of max health, credited to the owner as soul consumption when the
     * owner resolves and as plain magic otherwise, then removes 5% of max spiritual health with a
     * floor of 0; for example, 200 max health takes 6 damage, and 100 max spirit loses 5.
     */
    private static void drainVitality(ServerLevel level, Field field, LivingEntity entity) {
        LivingEntity owner = com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper
                .resolveLiving(level, field.owner());
        var source = owner != null
                ? com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources
                        .soulConsume(owner)
                : entity.damageSources().magic();
        entity.hurt(source, entity.getMaxHealth() * 0.03f);
        var existence = TensuraStorages.getExistenceFrom(entity);
        double maxSpirit = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // The spiritual drain is applied whether or not the hurt call above landed.
        existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - maxSpirit * 0.05));
    }

    // --- Inverse of Laws ---

    private static final Map<Holder<MobEffect>, Holder<MobEffect>> INVERSE = Map.of(
            MobEffects.MOVEMENT_SPEED, MobEffects.MOVEMENT_SLOWDOWN,
            MobEffects.DAMAGE_BOOST, MobEffects.WEAKNESS,
            MobEffects.REGENERATION, MobEffects.WITHER,
            MobEffects.DIG_SPEED, MobEffects.DIG_SLOWDOWN,
            MobEffects.DAMAGE_RESISTANCE, MobEffects.WEAKNESS,
            MobEffects.NIGHT_VISION, MobEffects.BLINDNESS,
            MobEffects.ABSORPTION, MobEffects.HUNGER,
            MobEffects.HEALTH_BOOST, MobEffects.POISON,
            MobEffects.JUMP, MobEffects.MOVEMENT_SLOWDOWN);

    /**
     * Inverted debuffs last between 100 and 600 ticks, which is 5 to 30 seconds.
     */
    private static final int TEXTURE_MIN_TICKS = 20 * 5;
    private static final int TEXTURE_MAX_TICKS = 20 * 30;
    /**
     * An amplifier of 3 is effect level IV.
     */
    private static final int TEXTURE_MAX_AMPLIFIER = 3;
    /**
     * 2% of max health per pulse, capped by the next constant; the cap takes over at 25000 max
     * health.
     */
    private static final float TEXTURE_HEALTH_SHARE = 0.02f;
    private static final float TEXTURE_DAMAGE_CAP = 500f;
    /**
     * Each pulse drains 1% of the target's max magicule, so a target with 10000 max loses 100.
     */
    private static final double TEXTURE_MAGICULE_SHARE = 0.01;
    /**
     * A heal blocked in a texture field comes back as 1.5 times its amount in damage, so healing 4
     * deals 6.
     */
    private static final float TEXTURE_HEAL_REVERSAL = 1.5f;

    /** trnightmare buffs that Inverse of Laws may invert; other buffs of this mod are left alone. */
    private static final Set<String> TEXTURE_NIGHTMARE_BUFFS = Set.of(
            "arrogance", "metal_mode", "giant_dance", "chimera_form",
            "godspeed_regeneration", "slowheal", "beastgod", "liberation", "courage",
            "acceleration_overdrive", "apotheosis", "knight_fury", "astral_protection",
            "knight_resolve", "divine_regeneration", "bardic", "monk_speed",
            "reflection", "intangible", "leonidas", "envious_mirror",
            "arroganz_mirror", "ultimate_shield", "castle_guard", "hopes_gift",
            "soul_protect", "salvation", "deus", "acceleration", "survival",
            "kinetic", "bacchus", "holy_ascension", "magicule_reactor");

    /**
     * Built on first use rather than at class load, so the Tensura effect references are looked up
     * only when a Texture field first inverts something; unlike INVERSE, it is keyed by the
     * MobEffect value.
     */
    @Nullable
    private static Map<MobEffect, Holder<MobEffect>> tensuraInverse;

    /**
     * Maps Tensura buffs to opposing debuffs, and several buffs share one debuff; inverseOf reads
     * it only after the vanilla table has no match.
     */
    private static Map<MobEffect, Holder<MobEffect>> tensuraInverse() {
        if (tensuraInverse == null) {
            Map<MobEffect, Holder<MobEffect>> m = new HashMap<>();
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.REINFORCEMENT).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.PROTECTION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.PHYSICAL_BARRIER).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_ELEMENTAL_TRANSFORMATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CORROSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.DIAMOND_PATH).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CORROSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.ENGORGEMENT).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CORROSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.SPEARHEAD).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.ILLUSION_BOOST).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.FALSIFIER).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.HEALTHCARE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.REST).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.ENEMY_SEARCH).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.AUDITORY_SENSE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.FATE_CHANGE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.SHADOW_STEP).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.BATS_MODE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.EARTH_LOCK).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION));
            m.put(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION).value(),
                    TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION));
            // The field is assigned only after the map is complete, so later calls reuse the
            // finished map.
            tensuraInverse = m;
        }
        return tensuraInverse;
    }

    /** Beneficial effects that Inverse of Laws will invert. */
    private static boolean invertible(Holder<MobEffect> effect) {
        // Only BENEFICIAL effects qualify.
        if (effect.value().getCategory() != net.minecraft.world.effect.MobEffectCategory.BENEFICIAL) {
            return false;
        }
        // An effect with no registry key, or from any namespace other than trnightmare, always
        // qualifies; a trnightmare effect qualifies only if its path is listed, so
        // trnightmare:arrogance qualifies and other trnightmare buffs stay put.
        var key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        return key == null || !"trnightmare".equals(key.getNamespace())
                || TEXTURE_NIGHTMARE_BUFFS.contains(key.getPath());
    }

    /**
     * Looks up the vanilla table by holder first, then the Tensura table by effect value, and
     * falls back to Fragility, so every invertible buff turns into some debuff.
     */
    private static Holder<MobEffect> inverseOf(Holder<MobEffect> effect) {
        Holder<MobEffect> vanilla = INVERSE.get(effect);
        if (vanilla != null) {
            return vanilla;
        }
        Holder<MobEffect> mapped = tensuraInverse().get(effect.value());
        if (mapped != null) {
            return mapped;
        }
        return TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY);
    }

    /**
     * The stream is collected into a list before any removal, so removing effects does not change
     * the collection being looped over.
     */
    private static void invertLaws(ServerLevel level, Field field, LivingEntity entity) {
        List<net.minecraft.world.effect.MobEffectInstance> good = entity.getActiveEffects().stream()
                .filter(e -> invertible(e.getEffect()))
                .toList();
        for (var inst : good) {
            entity.removeEffect(inst.getEffect());
            // Infinite effects become the maximum; otherwise the duration is clamped, so 40 ticks
            // becomes 100, 2000 becomes 600, and 300 stays 300.
            int ticks = inst.isInfiniteDuration() ? TEXTURE_MAX_TICKS
                    : Math.max(TEXTURE_MIN_TICKS, Math.min(inst.getDuration(), TEXTURE_MAX_TICKS));
            // The debuff is one level stronger than the buff up to the cap: Speed II (amplifier 1)
            // becomes Slowness III (amplifier 2), and amplifier 5 becomes 3.
            int amplifier = Math.min(TEXTURE_MAX_AMPLIFIER,
                    inst.getAmplifier() + 1);
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    inverseOf(inst.getEffect()), ticks, amplifier, false, true, true));
        }
        // Levitation and a short Fragility are added on every pulse, even to targets that had no
        // buffs.
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.LEVITATION, 30, 0, false, true, true));
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 20 * 2, 0, false, true, true));

        LivingEntity owner = com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper
                .resolveLiving(level, field.owner());
        var source = owner != null
                ? entity.damageSources().indirectMagic(owner, owner)
                : entity.damageSources().magic();
        // Clearing the invulnerability window lets the pulse damage land even if the target was
        // just hit; without it the hurt call could be reduced or ignored.
        entity.invulnerableTime = 0;
        // 1000 max health takes 20 damage; 50000 max health is capped at 500.
        entity.hurt(source, Math.min(TEXTURE_DAMAGE_CAP, entity.getMaxHealth() * TEXTURE_HEALTH_SHARE));
        // Magicule is drained only when the owner resolves and the target survived the pulse
        // damage.
        if (owner != null && entity.isAlive()) {
            // Percentage drain of the target's magicule.
            EnergyHelper.drainEnergy(entity, owner,
                    EnergyHelper.getMaxMagicule(entity) * TEXTURE_MAGICULE_SHARE,
                    false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
    }

    @SubscribeEvent
    public static void onHeal(net.neoforged.neoforge.event.entity.living.LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Field field = fieldAt(entity, FIELD_TEXTURE);
        // Only the field found by fieldAt, the oldest containing one, decides who counts as an
        // ally.
        if (field == null || isFieldAlly(level, field.owner(), entity)
                || RuleBreakerImmunity.active(entity)) {
            return;
        }
        float amount = event.getAmount();
        event.setCanceled(true);
        // The window is cleared so the reversal lands even right after another hit; heals that
        // come in several small steps each turn into separate damage.
        entity.invulnerableTime = 0;
        entity.hurt(entity.damageSources().magic(), amount * TEXTURE_HEAL_REVERSAL);
    }

    // --- Defensive reactions ---

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // HIGH priority runs this before normal-priority listeners; the checks run in a fixed
        // order, and each cancellation returns, so a garden or Preservation stops the later
        // absorption and set reductions.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();

        // The garden protects its owner's allies, unless the blow bypasses
        // invulnerability.
        // Every garden containing the victim is checked, so overlapping gardens each protect
        // their own owner's allies.
        boolean guarded = false;
        for (Field garden : FIELDS) {
            if (garden.style() == FIELD_GARDEN && garden.contains(victim)
                    && isFieldAlly(level, garden.owner(), victim)) {
                guarded = true;
                break;
            }
        }
        // Gardens yield only to the vanilla bypass tag, not to pierces(), so a Tensura barrier
        // bypass of 3 or more is still blocked inside a garden.
        if (guarded && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }

        // Preservation — full immunity from other entities, except damage that
        // pierces all invulnerability. Self-inflicted damage (source entity ==
        // victim) passes untouched.
        if (NoblePhantasmGrimoires.preservationActive(victim)
                && source.getEntity() != victim && !pierces(source)) {
            event.setCanceled(true);
            return;
        }

        // Physical or magical decides which of the defenses below apply.
        boolean physical = TensuraDamageHelper.isPhysicalAttack(source);

        // Akhilleus Kosmos: magic from an entity never lands — a share of it
        // becomes Magicule for the wielder, capped at their maximum.
        if (!physical && source.getEntity() != null
                && NoblePhantasmCombatHooks.holds(victim, NoblePhantasmType.AKHILLEUS_KOSMOS)) {
            // The absorb check comes before any pierce check, so even piercing magic from an
            // entity is absorbed, while magic with no source entity falls through to the checks
            // below; for example, 10 damage with no cost adds 250.
            double mp = magiculeOf(source, event.getAmount()) * MAGICULE_ABSORB_MP_SHARE;
            var existence = TensuraStorages.getExistenceFrom(victim);
            double max = victim.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            // The sum is clamped to max magicule, and a current value already above max is pulled
            // down to max.
            existence.setMagicule(Math.min(max, existence.getMagicule() + mp));
            event.setCanceled(true);
            return;
        }

        // While blocking with it, everything that doesn't pierce is nullified.
        if (victim.isBlocking()
                && NoblePhantasmCombatHooks.holds(victim, NoblePhantasmType.AKHILLEUS_KOSMOS)
                && !pierces(source)) {
            // Blocking while holding Akhilleus Kosmos stops both physical and non-entity magic
            // that does not pierce.
            event.setCanceled(true);
            return;
        }

        // Set bonuses: the Fighting God set cuts magical damage to 40%, the
        // Casting God set halves physical damage.
        if (!physical && wearsFullSet(victim, NoblePhantasmType.FIGHTING_GOD_ARMOR)) {
            // Since only one set can be worn and a blow is either physical or not, at most one of
            // these reductions applies; 20 magical damage becomes 8.
            event.setAmount(event.getAmount() * 0.4f);
        }
        if (physical && wearsFullSet(victim, NoblePhantasmType.CASTING_GOD_ARMOR)) {
            event.setAmount(event.getAmount() * 0.5f);
        }
    }

    /** Damage that bypasses all invulnerability: vanilla's BYPASSES_INVULNERABILITY
     *  tag, or a Tensura source with a barrier bypass level of 3 or more. */
    private static boolean pierces(DamageSource source) {
        // For example, a Tensura source with bypass level 2.5 does not pierce, while 3 does.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getBarrierBypassLevel() >= 3f;
    }

    /** Magicule value of an incoming blow — the source's magicule cost when it
     *  carries one, else 100 Magicule per point of damage. */
    private static double magiculeOf(DamageSource source, float amount) {
        // A positive cost wins no matter how much damage the blow does: cost 500 with 30 damage
        // gives 500, and cost 0 with 30 damage gives 3000.
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$getMagiculeCost() > 0) {
            return tensura.tensura$getMagiculeCost();
        }
        return amount * 100.0;
    }

    // --- Attacker-side on-hit effects ---

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        // LOW priority runs after normal-priority listeners, so it builds on their changes to the
        // new damage, and its final setNewDamage replaces their value.
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        // With no living attacker that can be resolved, no attacker-side bonus applies.
        LivingEntity attacker = NoblePhantasmCombatHooks.resolveAttacker(source);
        if (attacker == null) {
            return;
        }
        // Starts from the new damage, not the original, so earlier modifiers are kept.
        float amount = event.getNewDamage();
        boolean physical = TensuraDamageHelper.isPhysicalAttack(source);

        // Casting God set: magic hits +50%.
        if (wearsFullSet(attacker, NoblePhantasmType.CASTING_GOD_ARMOR)) {
            // A Casting God wearer's physical blows are zeroed before any weapon logic, so they
            // never reach Namtar.
            if (physical) {
                event.setNewDamage(0); // physical blows do nothing
                return;
            }
            amount *= 1.5f;
        }

        // This stacks with the Casting God bonus: 10 holy magic damage with both becomes 10 × 1.5
        // × 1.5 = 22.5.
        if (NoblePhantasmCombatHooks.holds(attacker, NoblePhantasmType.LUMINOSITE_ETERNELLE)
                && isHolySource(source)) {
            amount *= 1.5f;
        }

        NoblePhantasmType weapon = NoblePhantasmCombatHooks.attackPhantasm(attacker, source);
        // While Namtar's nested soul strike runs, the latch skips the weapon bonuses, but that
        // nested hit still gets the set and Luminosite scaling computed above.
        if (weapon == null || NAMTAR_STRIKE.get()) {
            event.setNewDamage(amount);
            return;
        }

        switch (weapon) {
            case ARONDIGHT -> {
                if (isHolyTarget(target)) {
                    // Multiplicative bonus against holy targets.
                    amount *= ARONDIGHT_HOLY_MULTIPLIER;
                }
            }
            case SPEAR_OF_SELECTION -> {
                if (RaceUtils.isSpiritual(target)) {
                    amount *= SELECTION_SPIRIT_MULTIPLIER;
                }
            }
            // With armour 20 and toughness 8 the flat bonus is 24 + 6.4, so 10 damage becomes
            // 40.4, then × (1 + 28/40) = 1.7 gives about 68.7; the multiplier reaches its cap at a
            // combined 60.
            case DURANDAL -> {
                // Flat bonus from the target's armor and toughness, then a
                // multiplier that grows with them (at most +150%).
                double armor = target.getArmorValue();
                double toughness = target.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
                amount += (float) (armor * 1.2 + toughness * 0.8);
                amount *= 1f + (float) Math.min(1.5, (armor + toughness) / 40.0);
            }
            case MERODACH -> {
                // Any held item or worn armour piece makes the target count as armed.
                if (isArmed(target)) {
                    amount *= 1.3f;
                }
            }
            // Counts harmful effects; for example, 4 of them without Tawrich gives 1 + 0.8, and 8
            // with Tawrich gives 2.4, capped at 2, so × 3.
            case ZARICH -> {
                long curses = target.getActiveEffects().stream()
                        .filter(e -> e.getEffect().value().getCategory()
                                == net.minecraft.world.effect.MobEffectCategory.HARMFUL)
                        .count();
                float per = NoblePhantasmCombatHooks.holds(attacker, NoblePhantasmType.TAWRICH) ? 0.3f : 0.2f;
                amount *= 1f + Math.min(2f, curses * per);
            }
            case NAMTAR -> {
                // Only physical Namtar hits are converted; the full scaled amount becomes soul
                // damage, and magical Namtar hits fall through unchanged.
                if (physical) {
                    float spiritual = amount;
                    event.setNewDamage(0);
                    strikeSpirit(attacker, target, spiritual);
                    return;
                }
            }
            default -> {}
        }
        event.setNewDamage(amount);
    }

    /**
     * The latch is cleared in finally, so an exception from the nested hurt cannot leave Namtar
     * disabled on that thread; the ThreadLocal keeps the flag per thread.
     */
    private static void strikeSpirit(LivingEntity attacker, LivingEntity target, float amount) {
        // The physical hit is replaced by soul damage; the latch keeps this
        // hit from triggering Namtar again.
        NAMTAR_STRIKE.set(true);
        try {
            // Cleared so the nested soul hit is not cut short by any invulnerability window still
            // running.
            target.invulnerableTime = 0;
            target.hurt(com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources
                    .soulConsume(attacker), amount);
        } finally {
            NAMTAR_STRIKE.set(false);
        }
        // Drains 20% of the target's magicule; half of it goes to the attacker.
        var existence = TensuraStorages.getExistenceFrom(target);
        // Takes 20% of the target's current magicule, not of its max, even if the soul hit was
        // blocked; 1000 current loses 200 and the attacker gains 100, capped at its max, so the
        // other half is lost.
        double drained = existence.getMagicule() * 0.2;
        existence.setMagicule(existence.getMagicule() - drained);
        var own = TensuraStorages.getExistenceFrom(attacker);
        double max = attacker.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        own.setMagicule(Math.min(max, own.getMagicule() + drained * 0.5));
    }

    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Effects fire only when positive damage landed, so blows zeroed earlier, such as a Namtar
        // conversion or a Casting God physical blow, trigger nothing here.
        if (!(target.level() instanceof ServerLevel level) || event.getNewDamage() <= 0) {
            return;
        }
        DamageSource source = event.getSource();
        LivingEntity attacker = NoblePhantasmCombatHooks.resolveAttacker(source);
        if (attacker == null) {
            return;
        }
        NoblePhantasmType weapon = NoblePhantasmCombatHooks.attackPhantasm(attacker, source);
        if (weapon == null) {
            return;
        }
        // Visuals aim at the target's mid-height rather than its feet.
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
        switch (weapon) {
            case SPEAR_OF_SELECTION -> {
                // For example, at game time 5000 with 4990 stored, the field opens and 5160 is
                // stored; it is centred on the target's feet and owned by the attacker.
                if (RaceUtils.isSpiritual(target)
                        && attacker.getPersistentData().getLong(TAG_FAE_COOLDOWN) <= level.getGameTime()) {
                    attacker.getPersistentData().putLong(TAG_FAE_COOLDOWN,
                            level.getGameTime() + FAE_COOLDOWN_TICKS);
                    openField(level, attacker, target.position(), FAE_RADIUS, FAE_TICKS, FIELD_FAE);
                }
            }
            case MERODACH -> shatterArmaments(target);
            case HARPE_MEDUSA -> buildPetrification(attacker, target);
            // Muramasa and God Blade send the same kind of packet, differing only in the fourth
            // argument, and aim along the attacker's look direction.
            case MURAMASA -> GilgameshFxPacket.send(level, 4, target.getId(),
                    0, center, attacker.getLookAngle(), 0);
            case GOD_BLADE -> GilgameshFxPacket.send(level, 4, target.getId(),
                    1, center, attacker.getLookAngle(), 0);
            case GAE_BOLG -> {
                // Gae Bolg's visual is sent only for projectile hits, running from the attacker's
                // eyes to the target's centre along with their distance.
                if (source.getDirectEntity() instanceof Projectile) {
                    GilgameshFxPacket.send(level, 5, target.getId(), 0,
                            attacker.getEyePosition(), center, attacker.distanceTo(target));
                }
            }
            default -> {}
        }
    }

    /**
     * Stacks persist across hits within a 100-tick window; a missing timestamp reads as 0, so a
     * first hit starts fresh once game time passes 100.
     */
    private static void buildPetrification(LivingEntity attacker, LivingEntity target) {
        long now = target.level().getGameTime();
        int stacks = target.getPersistentData().getInt(TAG_MEDUSA_STACKS);
        if (now - target.getPersistentData().getLong(TAG_MEDUSA_LAST) > 20 * 5) {
            stacks = 0; // stacks reset after five seconds without a hit
        }
        // Stacks are capped at 10. Slowness lasts 40 + 10s ticks at amplifier min(4, s/2): s = 1
        // gives 50 ticks at 0, s = 5 gives 90 at 2, and s = 10 gives 140 at 4.
        stacks = Math.min(10, stacks + 1);
        target.getPersistentData().putInt(TAG_MEDUSA_STACKS, stacks);
        target.getPersistentData().putLong(TAG_MEDUSA_LAST, now);
        // Slowness grows with every stack.
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, 40 + stacks * 10,
                Math.min(4, stacks / 2), false, true, true));
        // From three stacks on, Tensura petrification is applied as well,
        // growing with the stacks.
        if (stacks >= 3) {
            // Petrification lasts 20 + 12s ticks at amplifier (s−3)/2: s = 3 gives 56 ticks at 0,
            // and s = 10 gives 140 at 3; it goes through Tensura's helper with the attacker as the
            // source.
            TensuraMobEffect.addEffect(target, new net.minecraft.world.effect.MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION),
                    20 + stacks * 12, Math.min(4, (stacks - 3) / 2),
                    false, true, true), attacker, null,
                    14);
        }
    }

    /**
     * A bare-handed mob wearing only a helmet still counts as armed.
     */
    private static boolean isArmed(LivingEntity target) {
        if (!target.getMainHandItem().isEmpty() || !target.getOffhandItem().isEmpty()) {
            return true;
        }
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            if (!target.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers every equipment slot, hands included, and skips empty, undamageable and Noble
     * Phantasm stacks.
     */
    private static void shatterArmaments(LivingEntity target) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = target.getItemBySlot(slot);
            // An item with 250 max durability takes 62 per hit, so a fresh one breaks in about
            // four hits barring durability enchantments; items under 4 max durability still lose
            // 1.
            if (stack.isEmpty() || !stack.isDamageableItem()
                    || NoblePhantasmHelper.isPhantasmStack(stack)) {
                continue;
            }
            // Quarter of the durability per hit — progressive shattering.
            stack.hurtAndBreak(Math.max(1, stack.getMaxDamage() / 4), target, slot);
        }
    }

    /**
     * A source counts as holy if it is of the Tensura holy damage type, or if it is a Tensura
     * source whose element name contains "light" in any letter case.
     */
    private static boolean isHolySource(DamageSource source) {
        return source.is(TensuraDamageTypes.HOLY_DAMAGE)
                || (source instanceof TensuraDamageSource tensura
                && tensura.tensura$getElement() != null
                && tensura.tensura$getElement().name().toLowerCase(java.util.Locale.ROOT).contains("light"));
    }

    /**
     * Hero-egg, true-hero and blessed status are checked first; after that the entity type path is
     * matched by substring, so any path containing "angel" or "hero" counts.
     */
    private static boolean isHolyTarget(LivingEntity entity) {
        var existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.isHeroEgg() || existence.isTrueHero() || existence.isBlessed()) {
            return true;
        }
        // Otherwise judge by the entity type id.
        ResourceLocation typeId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String path = typeId.getPath().toLowerCase(java.util.Locale.ROOT);
        return path.contains("angel") || path.contains("seraph") || path.contains("cherub")
                || path.contains("saint") || path.contains("holy") || path.contains("valkyrie")
                || path.contains("hero");
    }

    // --- Passive wearer/holder aura ticking ---

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Grimoires tick every tick; the auras pulse on the player's own tickCount, so each player
        // pulses at a different phase from the game-time field pulses.
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        // Grimoire state ticks every player tick.
        NoblePhantasmGrimoires.tick(player);
        if (player.tickCount % 20 != 0) {
            return; // passive auras pulse per second
        }
        // Every modifier is removed before the still-valid ones are added again, so putting an
        // item away drops its bonus within a second; transient modifiers are not saved, so a relog
        // restores them on the next pulse.
        clearModifiers(player);

        if (NoblePhantasmCombatHooks.holds(player, NoblePhantasmType.LUMINOSITE_ETERNELLE)) {
            tickLuminosite(player);
        }
        if (NoblePhantasmCombatHooks.holds(player, NoblePhantasmType.WAR_GODS_SASH)) {
            tickWarSash(player);
        }
        // This is called even without the set, so that flight the set granted can be revoked.
        tickFightingGod(player, wearsFullSet(player, NoblePhantasmType.FIGHTING_GOD_ARMOR));
        if (wearsFullSet(player, NoblePhantasmType.CASTING_GOD_ARMOR)) {
            tickCastingGod(player);
        }
    }

    /**
     * Adds +1 light boost and multiplies spiritual regeneration by 5 (ADD_MULTIPLIED_TOTAL 4 means
     * × (1 + 4)); at 200 max spirit, 20 is restored per pulse, capped at max.
     */
    private static void tickLuminosite(Player player) {
        modifier(player, TensuraAttributes.LIGHT_BOOST, LUMINOSITE_LIGHT, 1.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(player, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, LUMINOSITE_SPIRIT, 4.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Restores 10% of max spiritual health per second while held.
        var existence = TensuraStorages.getExistenceFrom(player);
        double maxSpirit = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        existence.setSpiritualHealth(Math.min(maxSpirit,
                existence.getSpiritualHealth() + maxSpirit * 0.1));
    }

    /**
     * The speed, attack speed and jump bonuses scale base values by 1.4, 1.5 and 1.3, while
     * knockback resistance and dodge chance are flat additions.
     */
    private static void tickWarSash(Player player) {
        modifier(player, Attributes.MOVEMENT_SPEED, SASH_SPEED, 0.4,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.ATTACK_SPEED, SASH_ATTACK_SPEED, 0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, SASH_KNOCKBACK, 0.6,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.JUMP_STRENGTH, SASH_JUMP, 0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, SASH_DODGE, 0.15,
                AttributeModifier.Operation.ADD_VALUE);
        // Restores 3% of max Aura per second.
        gainAura(player, 0.03);
    }

    /**
     * When the set is off, flight is revoked only if the flag shows the set granted it, and
     * creative or spectator players keep their flight; onUpdateAbilities syncs the change to the
     * client.
     */
    private static void tickFightingGod(Player player, boolean worn) {
        boolean flight = player.getPersistentData().getBoolean(TAG_FIGHTING_FLIGHT);
        if (!worn) {
            if (flight) {
                player.getPersistentData().remove(TAG_FIGHTING_FLIGHT);
                if (!player.isCreative() && !player.isSpectator()) {
                    player.getAbilities().mayfly = false;
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
            }
            return;
        }
        // Anti-skill while the set is worn.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 40, 0, true, false, true));
        // Strength V, Resistance III and Speed III, refreshed every second.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.DAMAGE_BOOST, 40, 4, true, false, true));
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE, 40, 2, true, false, true));
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.MOVEMENT_SPEED, 40, 2, true, false, true));
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, FIGHTING_KNOCKBACK, 1.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Regenerates Aura.
        gainAura(player, 0.05);
        // Heals 4% of max health per second for 1% of max Aura.
        if (player.getHealth() < player.getMaxHealth()) {
            var existence = TensuraStorages.getExistenceFrom(player);
            double cost = player.getAttributeValue(TensuraAttributes.MAX_AURA) * 0.01;
            if (existence.getAura() >= cost) {
                existence.setAura(existence.getAura() - cost);
                player.heal(player.getMaxHealth() * 0.04f);
            }
        }
        // Grants flight; the tag records that the set granted it.
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            player.getPersistentData().putBoolean(TAG_FIGHTING_FLIGHT, true);
        }
    }

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so −0.5 halves magic cost,
     * 1.0 doubles chant speed and −1.0 brings Aura regeneration to zero.
     */
    private static void tickCastingGod(Player player) {
        // Magic cost -50%.
        modifier(player, TensuraAttributes.MAGIC_COST_MULTIPLIER, CASTING_COST, -0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Chant speed doubled.
        modifier(player, TensuraAttributes.CHANT_SPEED, CASTING_CHANT, 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // No Aura regeneration.
        modifier(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, CASTING_AURA, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Adds a fraction of max Aura, capped at max; with 500 max and 0.05, it adds 25 per pulse.
     */
    private static void gainAura(Player player, double fraction) {
        var existence = TensuraStorages.getExistenceFrom(player);
        double max = player.getAttributeValue(TensuraAttributes.MAX_AURA);
        existence.setAura(Math.min(max, existence.getAura() + max * fraction));
    }

    /**
     * Attributes the entity lacks are skipped silently; adding or updating by id replaces any
     * earlier modifier, so repeated pulses never stack the same bonus.
     */
    private static void modifier(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute,
                                 ResourceLocation id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * Must list every id added by the tick methods under the same attribute it was added to; the
     * two knockback ids are removed separately.
     */
    private static void clearModifiers(LivingEntity entity) {
        remove(entity, TensuraAttributes.LIGHT_BOOST, LUMINOSITE_LIGHT);
        remove(entity, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, LUMINOSITE_SPIRIT);
        remove(entity, Attributes.MOVEMENT_SPEED, SASH_SPEED);
        remove(entity, Attributes.ATTACK_SPEED, SASH_ATTACK_SPEED);
        remove(entity, Attributes.KNOCKBACK_RESISTANCE, SASH_KNOCKBACK);
        remove(entity, Attributes.JUMP_STRENGTH, SASH_JUMP);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, SASH_DODGE);
        remove(entity, Attributes.KNOCKBACK_RESISTANCE, FIGHTING_KNOCKBACK);
        remove(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, CASTING_COST);
        remove(entity, TensuraAttributes.CHANT_SPEED, CASTING_CHANT);
        remove(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, CASTING_AURA);
    }

    /**
     * Does nothing if the entity lacks the attribute or the modifier is absent, so it can run
     * every pulse.
     */
    private static void remove(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute,
                               ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }
}
