/*
 * Adapts older skill-helper call shapes onto the Tensura, Manas skill and Minecraft APIs. Most
 * methods forward straight to SkillHelper, EnergyHelper, SubordinateHelper, ObjectSelectionHelper,
 * ItemHelper, TRNHelper or the compat classes. The rest compute their own results:
 * spiritual-health healing, regeneration amounts, learning and mastery point bonuses, partial
 * magicule payment, teleports and effect application. The only shared state is two per-class
 * reflection caches that magiculeCost and auraCost read when a skill is not a TensuraSkill.
 * sourceWithMP reads those same cost methods when it records a skill's costs onto a damage source.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.main.enchantment.KnowledgeEnchantment;
import com.github.ixrotro.trnightmare.main.races.magiraces.origindragon.OriginDragonRace;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ItemHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy-shaped skill helpers. Most methods forward to Tensura's {@link SkillHelper},
 * {@link EnergyHelper}, {@link SubordinateHelper}, {@link ObjectSelectionHelper} and
 * {@link ItemHelper}; a few add extra method shapes (ManasSkillInstance-typed learnSkill,
 * getSkillId, magiculeCost/auraCost with a 3-arg signature, turnTensura, reducingResistances).
 */
public final class LegacySkillHelper {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private LegacySkillHelper() {
    }

    // --- Spiritual health ---

    public static void healSpiritualHealth(LivingEntity entity, float amount) {
        // The result is clamped to the max-spiritual-health attribute. For example, with current
        // 40, amount 15 and max 50, it stores min(55, 50) = 50.
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Nothing clamps the low end, so a negative amount lowers spiritual health by that amount.
        double cur = TensuraEPCapability.getSpiritualHealth(entity);
        double next = Math.min(cur + amount, maxSHP);
        // ifPresent leaves entities without the EP capability unchanged, so the call quietly does
        // nothing for them.
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> cap.setSpiritualHealth(next));
    }

    // --- Tamed "stay" status ---

    /**
     * True when the mob is a {@link TamableAnimal} in its sitting pose.
     */
    public static boolean isOrderedToStay(PathfinderMob mob) {
        // Any mob that is not a TamableAnimal reports false, whatever its goals are.
        if (mob instanceof TamableAnimal tame) {
            return tame.isInSittingPose();
        }
        return false;
    }

    // --- AP accessor (non-Player AP split) ---

    /**
     * Returns an entity's aura: players read it from {@link TensuraPlayerCapability#getAura(Player)},
     * other entities from {@link TensuraStorages#getExistenceFrom(LivingEntity)}.
     *
     * @param unusedLegacyFlag ignored.
     */
    public static double getAP(LivingEntity entity, boolean unusedLegacyFlag) {
        // Players and non-players keep aura in different stores, so the two branches must stay in
        // step with whichever one writes the value.
        if (entity instanceof Player p) {
            return TensuraPlayerCapability.getAura(p);
        }
        return TensuraStorages.getExistenceFrom(entity).getAura();
    }

    public static double mpRegen(Player player, double maxMP, float periodTicks) {
        double mult = player.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        double gain = player.getAttributeValue(TensuraAttributes.MAGICULE_GAIN);
        // periodTicks / 20.0 turns ticks into seconds at Minecraft's 20 ticks per second. With
        // multiplier 1.5, gain 2 and periodTicks 40, the result is 1.5 * 2 * 2.0 = 6.0. The value
        // is an amount to add, not a new total.
        return mult * gain * (periodTicks / 20.0);
    }

    public static double apRegen(Player player, double maxAP, float periodTicks) {
        double mult = player.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        double ag = player.getAttributeValue(TensuraAttributes.AURA_GAIN);
        // This is the aura counterpart of mpRegen, with the same per-second scaling. For example,
        // periodTicks 10 gives 0.5 seconds times multiplier times gain.
        return mult * ag * (periodTicks / 20.0);
    }

    // --- Skill learning (additional shapes) ---

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) {
        return SkillHelper.learnSkill(entity, skill);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int removeTime) {
        return SkillHelper.learnSkill(entity, skill, removeTime);
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance skill) {
        // This overload takes an already built instance, so its own state goes to SkillHelper
        // instead of a fresh instance built from the skill.
        return SkillHelper.learnSkill(entity, skill);
    }

    public static ResourceLocation getSkillId(ManasSkill skill) {
        // For a bare skill the id comes from its registry name. The instance overload below asks
        // the instance itself.
        return skill.getRegistryName();
    }

    public static ResourceLocation getSkillId(ManasSkillInstance instance) {
        return instance.getSkillId();
    }

    // --- EP gain ---

    public static double getEPGain(LivingEntity target, LivingEntity entity) {
        return EnergyHelper.getEPGain(target, entity);
    }

    public static double getEPGain(LivingEntity target, LivingEntity entity, boolean forSoulRate) {
        return EnergyHelper.getEPGain(target, entity, forSoulRate);
    }

    // --- Learning penalty ---

    public static void learningFailPenalty(LivingEntity entity) {
        SkillHelper.applyLearningPenalty(entity);
    }

    // --- Spiritual nullification ---

    public static boolean hasSpiritualNullification(LivingEntity entity) {
        // Only the spiritual attack nullification resistance counts here. Lower resistances to the
        // same attack return false.
        return SkillUtils.hasSkill(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
    }

    // --- Awakened race ---

    public static boolean isAwakened(LivingEntity entity) {
        // The entity's existence storage is fetched here and passed in, so RaceUtils judges
        // awakening from that stored data.
        return RaceUtils.isAlreadyAwakened(entity, TensuraStorages.getExistenceFrom(entity));
    }

    // --- Ultimate skill learned ---

    public static boolean hasAnyUltimate(LivingEntity entity) {
        // The loop stops at the first ultimate it finds. An entity with no learned skills returns
        // false.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ManasSkill s = si.getSkill();
            // Learned ManasSkills that are not Tensura Skill subclasses have no type, so they are
            // skipped.
            if (s instanceof Skill ts && ts.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    // --- Resistance nullification type check ---

    public static boolean isNullification(ManasSkillInstance si) {
        // Nullification skills have a class whose simple name ends with "Nullification".
        return si.getSkill().getClass().getSimpleName().endsWith("Nullification");
    }

    // --- Projectile always-hit ---

    public static boolean isProjectileAlwaysHit(Entity projectile) {
        return false;
    }

    // --- Resistance reduction check ---

    /**
     * True if the entity has Coffin of Darkness in a skill slot, or has Infinity or
     * Spirit Tree Blessing.
     */
    public static boolean reducingResistances(LivingEntity entity) {
        // The conditions are checked left to right and stop at the first true one. Coffin of
        // Darkness counts only while it sits in a skill slot, but Infinity and Spirit Tree
        // Blessing count as soon as they are learned.
        return false
                || TensuraSkillCompat.isSkillInSlot(entity, UniqueSkills.COFFIN_OF_DARKNESS.get())
                || SkillUtils.hasSkill(entity, UniqueSkills.INFINITY.get())
                || SkillUtils.hasSkill(entity, IntrinsicSkills.SPIRIT_TREE_BLESSING.get());
    }

    public static int getEarningLearnPoint(ManasSkillInstance instance, LivingEntity entity, boolean isMode) {
        // The bonus range comes from the base learning config, and both bounds are inclusive.
        int min = TensuraSkill.BASE_CONFIG.Learning.minBonus;
        int max = TensuraSkill.BASE_CONFIG.Learning.maxBonus;
        // nextInt's upper bound is exclusive, hence max + 1. When max <= min the roll is fixed at
        // min, so an empty or reversed range never reaches the random call. For example, min 1 and
        // max 3 roll 1, 2 or 3.
        int roll = max <= min ? min : entity.getRandom().nextInt(min, max + 1);
        // The learning-gain attribute plus the roll is truncated toward zero. For example, gain
        // 4.7 plus roll 2 gives (int) 6.7 = 6.
        int original = (int) (entity.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN) + roll);
        if (TensuraPlayerCapability.getRace(entity) instanceof OriginDragonRace) {
            // The cast requires the instance's skill to be a Tensura Skill. Any other ManasSkill
            // throws ClassCastException for this race.
            Skill skill = (Skill) instance.getSkill();
            if (!skill.getType().equals(Skill.SkillType.ULTIMATE)) {
                // This early return skips every later bonus and the knowledge multiplier, so a
                // non-ultimate skill always yields exactly 1000 for this race.
                return 1000;
            }
            // Ultimate skills instead add 500 and then go through the same flat bonuses and
            // multiplier as everyone else.
            original += 500;
        }

        // These flat bonuses stack, and all of them are added before the knowledge multiplier. For
        // example, a base of 6 with Infinity and Pride becomes 6 + 100 + 10 = 116.
        if (SkillUtils.hasSkill(entity, UniqueSkills.INFINITY.get())) original += 100;
        if (SkillUtils.hasSkill(entity, ExtraSkills.FORBIDDEN_KNOWLEDGE.get())) original += 6;
        if (SkillUtils.hasSkill(entity, io.github.manasmods.tensura.registry.skill.UniqueSkills.PRIDE.get())) original += 10;
        if (entity instanceof Player player) {
            int level = KnowledgeEnchantment.getTotalKnowledgeLevel(player);
            if (level > 0) {
                // Each knowledge level adds 15%, and the product is truncated. For example, 116 at
                // level 2 becomes (int)(116 * 1.3) = 150. Non-players and level 0 skip the
                // scaling.
                original = (int) (original * (1.0 + (0.15 * level)));
            }

        }
        return original;
    }

    /**
     * Unlike getEarningLearnPoint, this method builds on a point value supplied by the caller and
     * has no random roll or early return.
     */
    public static int getBonusMasteryPoint(ManasSkillInstance instance, LivingEntity entity, int originalPoint) {
        int original = originalPoint;
        if (TensuraPlayerCapability.getRace(entity) instanceof OriginDragonRace) {
            // The same cast rule applies: the skill must be a Tensura Skill, or this race's branch
            // throws ClassCastException.
            Skill skill = (Skill) instance.getSkill();
            if (skill.getType().equals(Skill.SkillType.ULTIMATE)) {
                // For this race, ultimate skills get +100 and all other skills +1000. Both then
                // continue through the flat bonuses below.
                original += 100;
            } else {
                original += 1000;
            }

        }

        // The flat bonuses here are 7, 10 and 6, which differ from the learn-point method's 100,
        // 10 and 6.
        if (SkillUtils.hasSkill(entity, UniqueSkills.INFINITY.get())) original += 7;
        if (SkillUtils.hasSkill(entity, io.github.manasmods.tensura.registry.skill.UniqueSkills.PRIDE.get())) original += 10;
        if (SkillUtils.hasSkill(entity, ExtraSkills.FORBIDDEN_KNOWLEDGE.get())) original += 6;
        if (entity instanceof Player player) {
            int level = KnowledgeEnchantment.getTotalKnowledgeLevel(player);
            if (level > 0) {
                // The multiplier again applies after all additions. For example, originalPoint 10
                // with Pride at knowledge level 1 gives (int)((10 + 10) * 1.15) = 23.
                original = (int) (original * (1.0 + (0.15 * level)));
            }

        }
        return original;
    }

    // --- Subordinate ---

    /**
     * Owner of the given subordinate, or {@code null}; forwards to {@link SubordinateHelper}.
     */
    @Nullable
    public static LivingEntity getSubordinateOwner(LivingEntity sub) {
        // A null result means no owner was found, and callers must handle it.
        return SubordinateHelper.getSubordinateOwner(sub);
    }

    /**
     * Collects the living subordinates of {@code owner} within a 128-block box around it.
     */
    public static List<LivingEntity> getSubordinatesOwnedBy(Player owner) {
        List<LivingEntity> subs = new ArrayList<>();
        Level level = owner.level();
        // inflate grows the owner's box by 128 blocks along each axis in both directions, so the
        // search covers a cube rather than a sphere.
        double range = 128.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range))) {
            // The owner is inside its own box, so it is skipped before the subordinate test.
            if (e == owner) continue;
            // Ownership is decided entirely by SubordinateHelper. The list keeps the order the
            // level returned entities in, and it is empty when none match.
            if (SubordinateHelper.isSubordinate(owner, e)) {
                subs.add(e);
            }
        }
        return subs;
    }

    /**
     * Forwards to {@link SubordinateHelper#isSubordinate}.
     */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity sub) {
        return SubordinateHelper.isSubordinate(owner, sub);
    }

    public static void setFollow(Mob mob) {
        SubordinateHelper.setFollow(mob);
    }

    public static void setWander(Mob mob) {
        SubordinateHelper.setWander(mob);
    }

    public static void setStay(Mob mob) {
        SubordinateHelper.setStay(mob);
    }

    public static void removeTarget(Mob mob) {
        SubordinateHelper.removeTarget(mob);
    }

    // --- Entity targeting ---

    /**
     * Living entity the user is looking at; forwards to {@link TRNHelper#getTargetingEntity}.
     */
    @Nullable
    public static LivingEntity getTargetingEntity(LivingEntity user, double distance, boolean nonSubordinate) {
        // The nonSubordinate flag is handed to TRNHelper, which decides how subordinates are
        // filtered.
        return TRNHelper.getTargetingEntity(user, distance, nonSubordinate);
    }

    /** Typed variant with explicit radius and {@code lineOfSight}. */
    @Nullable
    public static <T extends Entity> T getTargetingEntity(Class<T> clazz, LivingEntity user,
                                                          double distance, double radius,
                                                          boolean nonSubordinate, boolean lineOfSight) {
        // This is the most general form, and the shorter overloads below all end here, either
        // directly or through TRNHelper.
        return TRNHelper.getTargetingEntity(clazz, user, distance, radius, nonSubordinate, lineOfSight);
    }

    /** Untyped variant with a default radius of 0.3. */
    @Nullable
    public static Entity getTargetingEntity(LivingEntity user, double distance,
                                            boolean nonSubordinate, boolean lineOfSight) {
        // A radius of 0.3 is the fixed default for the untyped forms that take no radius.
        return TRNHelper.getTargetingEntity(Entity.class, user, distance, 0.3, nonSubordinate, lineOfSight);
    }

    /** Untyped variant with explicit radius. */
    @Nullable
    public static Entity getTargetingEntity(LivingEntity user, double distance, double radius,
                                            boolean nonSubordinate, boolean lineOfSight) {
        return TRNHelper.getTargetingEntity(Entity.class, user, distance, radius, nonSubordinate, lineOfSight);
    }

    /**
     * Typed variant that always requires line of sight.
     */
    @Nullable
    public static <T extends Entity> T getTargetingEntity(Class<T> clazz,
                                                          LivingEntity user, double distance,
                                                          double radius, boolean nonSubordinate) {
        // This calls the six-argument typed overload with lineOfSight set to true.
        return getTargetingEntity(clazz, user, distance, radius, nonSubordinate, true);
    }

    /**
     * Float-distance form of the untyped default-radius variant.
     */
    @Nullable
    public static Entity getTargetingEntity(LivingEntity user, float distance,
                                            boolean nonSubordinate, boolean lineOfSight) {
        // The explicit double cast picks the double-distance overload. Without it, the call would
        // resolve back to this float method and recurse.
        return getTargetingEntity(user, (double) distance, nonSubordinate, lineOfSight);
    }


    /**
     * Forwards to {@code ObjectSelectionHelper.getPlayerPOVHitResult} with a float reach.
     */
    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity,
                                                       ClipContext.Fluid fluid, float reach) {
        // The float reach is passed on unchanged, and ObjectSelectionHelper picks its own block
        // clip mode.
        return ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, fluid, reach);
    }

    /**
     * Forwards to {@code ObjectSelectionHelper.getPlayerPOVHitResult} with an explicit
     * {@code block} raycast mode and a float reach.
     */
    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity,
                                                       ClipContext.Fluid fluid,
                                                       ClipContext.Block block, float reach) {
        return ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, fluid, block, reach);
    }

    /**
     * Forwards to {@code ObjectSelectionHelper.getPlayerPOVHitResult} with an explicit
     * {@link ClipContext.Block} mode and a double reach.
     */
    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity,
                                                       ClipContext.Fluid fluid,
                                                       ClipContext.Block block, double reach) {
        return ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, fluid, block, reach);
    }

    // --- ManasSkill.magiculeCost / auraCost legacy shims ---

    // Cache reflection lookups per skill subclass. `Optional<Method>` folds the
    // `NoSuchMethodException` into "method isn't declared on this class anywhere up the chain".
    private static final ClassValue<Optional<Method>> LEGACY_MAGICULE = new ClassValue<Optional<Method>>() {
        // ClassValue runs computeValue lazily, once per skill class, and caches the result. An
        // empty Optional is cached too, so classes without the method are not searched again.
        @Override protected Optional<Method> computeValue(Class<?> type) {
            return findDeclaredLegacyCost(type, "magiculeCost");
        }
    };
    private static final ClassValue<Optional<Method>> LEGACY_AURA = new ClassValue<Optional<Method>>() {
        @Override protected Optional<Method> computeValue(Class<?> type) {
            return findDeclaredLegacyCost(type, "auraCost");
        }
    };

    private static Optional<Method> findDeclaredLegacyCost(Class<?> clazz, String methodName) {
        // Walk up the class hierarchy for a declared (LivingEntity, ManasSkillInstance) method
        // returning a primitive double.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod sees only methods declared on this exact class, including
                // non-public ones. That is why the loop climbs superclasses itself, and why the
                // most derived declaration wins.
                Method m = c.getDeclaredMethod(methodName, LivingEntity.class, ManasSkillInstance.class);
                // A same-named method with the right parameters but a non-double return is
                // skipped, and the search moves on to the superclass.
                if (m.getReturnType() != double.class) continue;
                // Making the method accessible lets protected or private legacy cost methods be
                // invoked from here.
                m.setAccessible(true);
                return Optional.of(m);
            } catch (NoSuchMethodException ignored) {
                // keep walking
            }
        }
        return Optional.empty();
    }

    // Invokes the legacy (LivingEntity, ManasSkillInstance) cost method found by reflection.
    // Returns 0.0 when the skill declares no such method or the call fails.
    private static double invokeLegacyCost(ManasSkill skill, ClassValue<Optional<Method>> cache,
                                           LivingEntity entity, ManasSkillInstance instance) {
        // The cache is keyed on the runtime class, so two skills of the same class share one
        // lookup.
        Optional<Method> m = cache.get(skill.getClass());
        if (m.isEmpty()) return 0.0;
        try {
            // The boxed Double from invoke is unboxed by the cast. InvocationTargetException wraps
            // any exception the cost method throws, and that case also yields 0.0.
            return (double) m.get().invoke(skill, entity, instance);
        } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException e) {
            return 0.0;
        }
    }

    public static double magiculeCost(ManasSkill skill, LivingEntity entity, ManasSkillInstance instance) {
        if (skill instanceof TensuraSkill ts) {
            // TensuraSkill costs depend on the active mode, so the mode is read from the entity's
            // current state on every call and is never cached.
            int mode = SkillInstanceCompat.getActiveMode(entity, instance);
            return ts.getMagiculeCost(entity, instance, mode);
        }
        // Non-Tensura skills fall back to a reflected magiculeCost(LivingEntity,
        // ManasSkillInstance). If that method is missing or fails, the cost is 0.0.
        return invokeLegacyCost(skill, LEGACY_MAGICULE, entity, instance);
    }

    public static double auraCost(ManasSkill skill, LivingEntity entity, ManasSkillInstance instance) {
        if (skill instanceof TensuraSkill ts) {
            // This mirrors magiculeCost but reads the aura side of the skill and uses the aura
            // cache.
            int mode = SkillInstanceCompat.getActiveMode(entity, instance);
            return ts.getAuraCost(entity, instance, mode);
        }
        return invokeLegacyCost(skill, LEGACY_AURA, entity, instance);
    }

    /**
     * Stamps the skill instance, its active mode and its magicule/aura costs onto a
     * TensuraDamageSource and returns it.
     */
    public static DamageSource sourceWithMP(DamageSource base,
                                            LivingEntity attacker,
                                            ManasSkillInstance instance) {
        // Skill damage sources are expected to be TensuraDamageSource; anything else is a
        // contract violation and throws.
        if (base instanceof TensuraDamageSource tds) {
            // The source object is changed in place and the same reference is returned, so a
            // caller's base ends up carrying the skill metadata.
            ManasSkill skill = instance.getSkill();
            // magiculeCost and auraCost each look the active mode up again. The recorded mode
            // matches them only while it stays unchanged during this call.
            int mode = SkillInstanceCompat.getActiveMode(attacker, instance);
            tds.tensura$setAbilityInstance(instance);
            tds.tensura$setAbilityMode(mode);
            tds.tensura$setMagiculeCost(magiculeCost(skill, attacker, instance));
            tds.tensura$setAuraCost(auraCost(skill, attacker, instance));
            return base;
        }
        throw new IllegalArgumentException(
            "Expected TensuraDamageSource (mixin), got: " + base.getClass().getName());
    }

    /**
     * Builds a mob-attack source from {@code reflector} and, when both sources are
     * {@link TensuraDamageSource}, copies the Tensura skill metadata from {@code original} onto it.
     */
    public static DamageSource turnTensura(DamageSource original, LivingEntity reflector) {
        // The result is always a new mob-attack source whose attacker is the reflector. The
        // original source is never returned.
        DamageSource base = reflector.damageSources().mobAttack(reflector);
        // If either source is not a TensuraDamageSource, the new source comes back without any of
        // the original's skill metadata.
        if (base instanceof TensuraDamageSource out && original instanceof TensuraDamageSource in) {
            out.tensura$setAbilityInstance(in.tensura$getAbilityInstance());
            out.tensura$setAbilityMode(in.tensura$getAbilityMode());
            out.tensura$setSkillType(in.tensura$getSkillType());
            out.tensura$setMagicType(in.tensura$getMagicType());
            out.tensura$setElement(in.tensura$getElement());
            out.tensura$setResistanceBypassLevel(in.tensura$getResistanceBypassLevel());
            out.tensura$setBarrierBypassLevel(in.tensura$getBarrierBypassLevel());
            out.tensura$setAuraCost(in.tensura$getAuraCost());
            out.tensura$setMagiculeCost(in.tensura$getMagiculeCost());
            // Slotting has a setter that takes no argument, so it is copied only when set. An
            // unset flag leaves the new source's default in place.
            if (in.tensura$isSlotting()) out.tensura$setSlotting();
            return base;
        }
        return base;
    }

    /** Sets Space as the source's element and returns the same source. */
    public static DamageSource asSpatial(DamageSource source) {
        ((TensuraDamageSource) source).tensura$setElement(Element.SPACE);
        // A source that is not a TensuraDamageSource makes the cast above throw
        // ClassCastException. Otherwise the same object is returned with its element overwritten.
        return source;
    }

    // --- TensuraSkill util equivalents ---

    public static boolean outOfMagicule(LivingEntity entity, ManasSkillInstance instance) {
        // Checks against the cost of the skill's active mode.
        ManasSkill skill = instance.getSkill();
        if (skill instanceof TensuraSkill tensuraSkill) {
            int mode = SkillInstanceCompat.getActiveMode(entity, instance);
            // Skills that are not TensuraSkills return false below, so they are never reported as
            // out of magicule.
            return tensuraSkill.isOutOfEnergy(entity, instance, mode, 1.0F);
        }
        return false;
    }

    public static boolean outOfMagicule(LivingEntity entity, double cost) {
        // A raw cost goes to the gameplay compat check with no skill or mode involved.
        return TensuraGameplayCompat.outOfMagicule(entity, cost);
    }

    /**
     * Drains up to {@code cost} magicule and returns the shortfall: {@code cost - consumed},
     * positive when the available magicule did not cover the cost, {@code 0} when paid in full
     * or when {@code cost} is not positive.
     */
    public static double outOfMagiculeStillConsume(LivingEntity entity, double cost) {
        // A zero or negative cost returns before the existence is touched, so nothing is marked
        // dirty.
        if (cost <= 0) return 0.0;
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double cur = ex.getMagicule();
        // Payment is capped at what is available. With 30 magicule and cost 50, it pays 30, leaves
        // 0 and returns a shortfall of 20.
        double pay = Math.min(cur, cost);
        ex.setMagicule(cur - pay);
        // The existence storage is flagged as changed after the write, so the new magicule value
        // is picked up by that storage's update handling.
        ex.markDirty();
        return cost - pay;
    }

    // --- MP/AP gains ---

    public static void gainMaxMP(LivingEntity entity, double amount) {
        // GainType.MAX goes to EnergyHelper, which applies it; gainMP chooses between MAX and
        // NORMAL with its flag.
        EnergyHelper.gainMagicule(entity, amount, EnergyHelper.GainType.MAX);
    }

    public static void gainMaxAP(LivingEntity entity, double amount) {
        EnergyHelper.gainAura(entity, amount, EnergyHelper.GainType.MAX);
    }

    public static void gainMP(LivingEntity entity, double amount, boolean asMax) {
        EnergyHelper.gainMagicule(entity, amount,
                asMax ? EnergyHelper.GainType.MAX : EnergyHelper.GainType.NORMAL);
    }

    public static void gainMP(LivingEntity entity, double amount) {
        // The two-argument form always uses GainType.NORMAL.
        gainMP(entity, amount, false);
    }

    // --- Cross-dimension teleport ---

    public static void moveAcrossDimensionTo(ServerPlayer player, double x, double y, double z,
                                             float yaw, float pitch, ServerLevel targetLevel) {
        if (player.level() == targetLevel) {
            // Within the same level, the three-argument teleport moves the player without applying
            // yaw and pitch. Those are used only when the level changes.
            player.teleportTo(x, y, z);
        } else {
            player.teleportTo(targetLevel, x, y, z, yaw, pitch);
        }
    }

    /**
     * Player form with an integer y; does nothing unless the player is a {@link ServerPlayer}.
     */
    public static void moveAcrossDimensionTo(Player player, double x, int y, double z,
                                             float yaw, float pitch, ServerLevel targetLevel) {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Casting y to double selects the ServerPlayer overload rather than this Player/int
            // overload. Non-server players are ignored.
            moveAcrossDimensionTo(sp, x, (double) y, z, yaw, pitch, targetLevel);
        }
    }

    /**
     * Moves a server player to the clone's position and rotation in the clone's level.
     * Does nothing when either argument is null, the subject is not a
     * {@link net.minecraft.server.level.ServerPlayer}, or the clone is not in a {@link ServerLevel}.
     */
    public static void moveAcrossDimensionTo(LivingEntity subject, CloneEntity referenceClone) {
        // Null arguments return quietly and do not throw.
        if (subject == null || referenceClone == null) return;
        if (subject instanceof net.minecraft.server.level.ServerPlayer sp) {
            if (referenceClone.level() instanceof ServerLevel dest) {
                // The player takes the clone's rotation as well, but as in the ServerPlayer
                // overload, that rotation is applied only when the clone is in another level.
                moveAcrossDimensionTo(sp,
                        referenceClone.getX(), referenceClone.getY(), referenceClone.getZ(),
                        referenceClone.getYRot(), referenceClone.getXRot(), dest);
            }
        }
    }

    /**
     * Moves a {@link CloneEntity} to the target's position in the target's level.
     * Null arguments or a target outside a {@link ServerLevel} leave the clone in place.
     * Returns the input clone.
     */
    public static CloneEntity moveAcrossDimensionTo(CloneEntity clone, LivingEntity target) {
        // The clone, possibly null, is returned unchanged when it cannot be moved, so callers get
        // back exactly what they passed in.
        if (clone == null || target == null) return clone;
        // A target on a client-side level is rejected here, because teleporting into a level needs
        // a ServerLevel.
        if (!(target.level() instanceof ServerLevel dest)) return clone;
        if (clone.level() == dest) {
            clone.teleportTo(target.getX(), target.getY(), target.getZ());
        } else {
            // An empty set of relative movements makes every coordinate and angle absolute. This
            // is the only branch that applies the target's rotation.
            clone.teleportTo(dest, target.getX(), target.getY(), target.getZ(),
                    java.util.Collections.emptySet(), target.getYRot(), target.getXRot());
        }
        return clone;
    }

    // --- Bloodless check ---

    /**
     * Spiritual entities and undead count as bloodless; null or dead entities do not.
     */
    public static boolean hasNoBlood(LivingEntity entity) {
        // The alive check runs first, so a dead spiritual or undead entity also returns false.
        if (entity == null || !entity.isAlive()) return false;
        if (RaceUtils.isSpiritual(entity)) return true;
        // Non-spiritual entities count as bloodless only by the vanilla undead entity-type tag.
        return entity.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD);
    }

    // --- AP gain ---

    public static void gainAP(LivingEntity entity, double amount, boolean asMax) {
        // asMax chooses between GainType.MAX and NORMAL, the same way gainMP does for magicule.
        EnergyHelper.gainAura(entity, amount,
                asMax ? EnergyHelper.GainType.MAX : EnergyHelper.GainType.NORMAL);
    }

    // --- LivingEntity.drainMP(target, attacker, maxMagiculeRatio, power) ---

    /**
     * Drains {@code getMaxMagicule(target) * maxMagiculeRatio} magicule from the target.
     * The last parameter is ignored.
     */
    public static boolean drainMP(LivingEntity target, LivingEntity attacker,
                                  double maxMagiculeRatio, boolean unusedPower) {
        // The amount scales with the target's max magicule, not its current magicule. With max
        // 1000 and ratio 0.1, the request is 100. The drain passes all = true and GainType.NORMAL.
        double amount = EnergyHelper.getMaxMagicule(target) * maxMagiculeRatio;
        return io.github.manasmods.tensura.util.EnergyHelper.drainEnergy(
                target, attacker, amount, /* all */ true,
                io.github.manasmods.tensura.util.EnergyHelper.DrainType.MAGICULE,
                EnergyHelper.GainType.NORMAL);
    }

    // --- EnergyHelper.drainEnergy (non-DrainType overloads) ---

    public static boolean drainEnergy(LivingEntity target, LivingEntity source, float amount, boolean all) {
        // The float amount is widened to double. Both non-ratio overloads drain EP with
        // GainType.NORMAL and pass all through from the caller.
        return io.github.manasmods.tensura.util.EnergyHelper.drainEnergy(
                target, source, amount, all,
                io.github.manasmods.tensura.util.EnergyHelper.DrainType.EP,
                EnergyHelper.GainType.NORMAL);
    }

    public static boolean drainEnergy(LivingEntity target, LivingEntity source, double amount, boolean all) {
        return io.github.manasmods.tensura.util.EnergyHelper.drainEnergy(
                target, source, amount, all,
                io.github.manasmods.tensura.util.EnergyHelper.DrainType.EP,
                EnergyHelper.GainType.NORMAL);
    }

    // --- EnergyHelper.drainEnergy (entity-ratio overloads) ---

    /** Drains a flat fraction of the target's max EP. DrainType is EP; result unused. */
    public static void reduceEnergy(LivingEntity target, LivingEntity source,
                                    double maxEpRatio, boolean unusedAll) {
        // With max EP 2000 and ratio 0.25, 500 EP is requested. This overload always passes all =
        // false and GainType.NONE and discards the returned boolean.
        double amount = EnergyHelper.getMaxEP(target) * maxEpRatio;
        EnergyHelper.drainEnergy(target, source, amount,
                false, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE);
    }

    public static boolean outOfAura(LivingEntity entity, ManasSkillInstance instance) {
        ManasSkill skill = instance.getSkill();
        if (skill instanceof TensuraSkill tensuraSkill) {
            int mode = SkillInstanceCompat.getActiveMode(entity, instance);
            // The aura cost is taken at the skill's current active mode. Non-Tensura skills fall
            // through to false.
            double ap = tensuraSkill.getAuraCost(entity, instance, mode);
            // The cost goes to EnergyHelper.isOutOfEnergy with 0 as the third argument. The
            // raw-cost overload below makes the same call.
            return EnergyHelper.isOutOfEnergy(entity, ap, 0);
        }
        return false;
    }

    /**
     * Checks the given aura cost via {@link EnergyHelper#isOutOfEnergy}.
     */
    public static boolean outOfAura(LivingEntity entity, double auraCost) {
        return EnergyHelper.isOutOfEnergy(entity, auraCost, 0);
    }

    /** Drains a fraction of the target's max EP; the last flag is ignored. */
    public static void reduceEP(LivingEntity target, LivingEntity source,
                                float maxEpRatio, boolean drainAll, boolean unusedTierStepping) {
        // The float ratio multiplies the double max EP. For example, max 800 at ratio 0.5f gives
        // 400, drained with GainType.NONE and the caller's drainAll.
        double amount = EnergyHelper.getMaxEP(target) * maxEpRatio;
        EnergyHelper.drainEnergy(target, source, amount,
                drainAll, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE);
    }

    /** Raw-EP variant. */
    public static void reduceEP(LivingEntity target, LivingEntity source,
                                double amount, boolean drainAll) {
        // The amount is used as given, with no scaling by max EP.
        EnergyHelper.drainEnergy(target, source, amount,
                drainAll, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE);
    }

    // --- SkillHelper.knockBack ---

    /**
     * Knocks {@code target} away from {@code user}. Delegates to {@link SkillHelper#knockBack}.
     */
    public static void knockBack(LivingEntity user, LivingEntity target, float powerMult) {
        // powerMult is passed through as-is, and SkillHelper computes the knockback direction and
        // strength.
        SkillHelper.knockBack(user, target, powerMult);
    }

    // --- ObjectSelectionHelper.getFloorPos ---

    public static Vec3 getFloorPos(BlockPos pos) {
        // Both overloads leave finding the floor to ObjectSelectionHelper. The Vec3 form takes
        // positions that are not on a block boundary.
        return ObjectSelectionHelper.getFloorPos(pos);
    }

    public static Vec3 getFloorPos(Vec3 pos) {
        return ObjectSelectionHelper.getFloorPos(pos);
    }

    // --- ItemHelper.dropItem ---

    /**
     * Forwards to {@link io.github.manasmods.tensura.util.ItemHelper#dropItem}.
     */
    @Nullable
    public static ItemEntity dropItem(Entity entity, RandomSource random, ItemStack stack,
                                      int pickupDelay, float speedMultiplier) {
        // This can return null, which callers must check before using the item entity.
        return ItemHelper.dropItem(entity, random, stack, pickupDelay, speedMultiplier);
    }

    // --- TensuraMobEffect.removePredicateEffect ---

    public static boolean removePredicateEffect(LivingEntity target,
                                                java.util.function.Predicate<MobEffect> predicate) {
        // Tensura matches effects by registry Holder, so this adapter unwraps each holder with
        // value() before testing the caller's predicate.
        java.util.function.Predicate<net.minecraft.core.Holder<MobEffect>> adapted =
                h -> predicate.test(h.value());
        return TensuraMobEffect.removePredicateEffect(target, adapted);
    }

    public static boolean removePredicateEffect(LivingEntity target,
                                                java.util.function.Predicate<MobEffect> predicate,
                                                double mpCost) {
        java.util.function.Predicate<net.minecraft.core.Holder<MobEffect>> adapted =
                h -> predicate.test(h.value());
        // The mpCost argument is passed through unchanged together with the adapted predicate.
        return TensuraMobEffect.removePredicateEffect(target, adapted, mpCost);
    }

    // Removes every active effect whose TensuraMobEffectInstance reports an ability source
    // (tensura$hasAbility).
    public static void removeMobEffectsWithAbilitySource(LivingEntity target) {
        // Iterate a copy so effects can be removed while looping.
        for (var inst : new java.util.ArrayList<>(target.getActiveEffects())) {
            // Only instances that expose Tensura's ability tracking and report an ability are
            // removed. Plain vanilla instances are kept.
            if (inst instanceof TensuraMobEffectInstance t && t.tensura$hasAbility()) {
                // Removal goes by the effect's holder, so the target's active effect of that type
                // is cleared.
                target.removeEffect(inst.getEffect());
            }
        }
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                Holder<MobEffect> effect,
                                                int duration, int amplifier, boolean showParticle,
                                                boolean showIcon, boolean ambient,
                                                boolean updateDuration) {
        // The Holder form sends every flag to the gameplay compat layer, which performs the check
        // before adding.
        TensuraGameplayCompat.checkThenAddEffectSource(target, source, effect, duration, amplifier,
                showParticle, showIcon, ambient, updateDuration);
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                Holder<MobEffect> effect,
                                                int duration, int amplifier) {
        // The defaults are showParticle false and showIcon, ambient and updateDuration all true.
        checkThenAddEffectSource(target, source, effect, duration, amplifier, false, true, true, true);
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                MobEffect effect, int duration, int amplifier) {
        // The MobEffect form resolves to the nine-argument MobEffect overload below, with ambient
        // false and visible, showIcon and showParticles true. That path adds the effect directly
        // and does not go through the compat check.
        checkThenAddEffectSource(target, source, effect, duration, amplifier,
                false, true, true, true);
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                MobEffect effect, int duration, int amplifier,
                                                boolean ambient, boolean visible, boolean showIcon,
                                                boolean showParticles) {
        // Prefer the registry holder; fall back to a direct holder for unregistered effects.
        Holder<MobEffect> holder = holderForRegisteredEffect(effect);
        // A direct holder wraps the effect without a registry entry, so even unregistered effects
        // can still be applied.
        if (holder == null) holder = Holder.direct(effect);
        // The constructor takes ambient, visible and showIcon in that order. The caller's flags
        // map onto it in the same order.
        MobEffectInstance inst = new MobEffectInstance(holder, duration, amplifier, ambient, visible, showIcon);
        target.addEffect(inst, source);
    }

    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                MobEffect effect, int duration, int amplifier,
                                                boolean ambient, boolean visible, boolean showIcon) {
        // This fills in true for the last flag and forwards to the nine-argument form.
        checkThenAddEffectSource(target, source, effect, duration, amplifier,
                ambient, visible, showIcon, true);
    }

    // Adds a prebuilt effect instance with the given source.
    public static void checkThenAddEffectSource(LivingEntity target, LivingEntity source,
                                                MobEffectInstance instance) {
        // The prebuilt instance is added exactly as the caller made it, with no holder lookup or
        // compat check.
        target.addEffect(instance, source);
    }

    @Nullable
    private static Holder<MobEffect> holderForRegisteredEffect(MobEffect effect) {
        // getKey gives null for an effect that is not in the mob-effect registry. That null is
        // returned, and callers then fall back to a direct holder.
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
    }

    public static void addEffectWithSource(LivingEntity target, LivingEntity source,
                                           MobEffect effect, int duration, int amplifier,
                                           boolean ambient) {
        Holder<MobEffect> holder = holderForRegisteredEffect(effect);
        if (holder == null) holder = Holder.direct(effect);
        // visible and showIcon are always true here. Only ambient is up to the caller.
        MobEffectInstance inst = new MobEffectInstance(holder, duration, amplifier, ambient, true, true);
        target.addEffect(inst, source);
    }

    // Same as the Holder form of checkThenAddEffectSource; flags are passed through in order.
    public static void addEffectWithSource(LivingEntity target, LivingEntity source,
                                           Holder<MobEffect> effect,
                                           int duration, int amplifier,
                                           boolean showParticle, boolean showIcon,
                                           boolean ambient, boolean showVisible) {
        checkThenAddEffectSource(target, source, effect, duration, amplifier,
                showParticle, showIcon, ambient, showVisible);
    }

    public static void addEffectWithSource(LivingEntity target, LivingEntity source,
                                           Holder<MobEffect> effect,
                                           int duration, int amplifier) {
        // These defaults pass showParticle false and the other three flags true into the Holder
        // form.
        addEffectWithSource(target, source, effect, duration, amplifier, false, true, true, true);
    }

    // --- Entity lookup by UUID ---

    @Nullable
    public static Entity getEntityFromUUID(ServerLevel level, UUID uuid,
                                           java.util.function.Predicate<Entity> filter) {
        // The lookup covers only entities loaded in this level. The filter is never called when no
        // entity is found, and a rejected match returns null the same way.
        Entity entity = level.getEntity(uuid);
        if (entity != null && filter.test(entity)) return entity;
        return null;
    }

    // --- TensuraSkill.getObtainingEpCost ---

    public static double obtainingEpCostForSkill(ManasSkill skill) {
        // Looks up a public getObtainingEpCost() by reflection so any skill class exposing it
        // works; falls back to 10000 when the skill is null or the method is unavailable.
        if (skill == null) return 10000;
        try {
            // getMethod finds public methods, including inherited ones. A skill class gets a
            // result only if a public no-argument getObtainingEpCost exists on it or on a
            // supertype.
            Object o = skill.getClass().getMethod("getObtainingEpCost").invoke(skill);
            // A null or non-numeric return value falls back to the same 10000 default as a missing
            // method.
            if (!(o instanceof Number n)) return 10000;
            return n.doubleValue();
        } catch (ReflectiveOperationException e) {
            return 10000;
        }
    }

    // --- Action-bar messages ---

    public static void comingSoonMessage(Player player, net.minecraft.network.chat.Component message) {
        // With true as the overlay flag, the message goes to the action bar above the hotbar
        // instead of chat.
        player.displayClientMessage(message, true);
    }

    public static void comingSoonMessage(LivingEntity entity, net.minecraft.network.chat.Component message) {
        // Entities that are not players are ignored without any error.
        if (entity instanceof Player player) comingSoonMessage(player, message);
    }

    public static void comingSoonMessage(LivingEntity entity, String message) {
        // The string is wrapped as a literal Component, so it is shown exactly as written and is
        // not looked up as a translation key.
        comingSoonMessage(entity, net.minecraft.network.chat.Component.literal(message));
    }
}
