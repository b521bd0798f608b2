/*
 * An intrinsic soul skill that, while toggled on, adds gravity-boost and magic-interference
 * attribute modifiers and, through FastSkillTicker's callback, holds a player owner's flight and
 * periodically jams nearby entities. onToggleOn and each onTick register the skill with
 * FastSkillTicker; onFastTick returns false once the instance is untoggled or off the server.
 * Static helpers let other code check whether an entity is active or jammed, raise resistance
 * bypass on gravity damage, and record self flight toggles. Two weak maps keyed by entity hold
 * that shared state. Learning the skill queues free grants of the gravity abilities on the server
 * thread.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.extra.MagicJammingSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

/**
 * Soul of Integrity.
 *
 * <p>Learning it grants the gravity abilities in {@link #GRAVITY_ABILITIES} for free.
 *
 * <p>While toggled: boosts gravity, lets gravity damage dealt bypass the target's resistance,
 * holds the owner's flight, and refreshes short-lived {@code magic_interference} and
 * {@code spatial_blockade} on every non-allied living entity within the jamming radius.
 */
public class IntegritySoulSkill extends HumanSoulSkill implements FastSkillTicker.FastTicking {
    /**
     * Shared by onToggleOn and removeModifiers, so the modifier added here is the one later
     * removed.
     */
    private static final ResourceLocation GRAVITY_BOOST_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "integrity_gravity_boost");
    private static final ResourceLocation JAMMING_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "integrity_magic_jamming");

    /**
     * Keys in the skill instance's tag that carry flight state between fast ticks; cleared on
     * toggle off.
     */
    private static final String TAG_FLIGHT_LOCKED = "flightLocked";
    private static final String TAG_WAS_FLYING = "wasFlying";
    /**
     * A self toggle at game time T still counts at T, T+1 and T+2, because holdFlight compares the
     * difference with <=.
     */
    private static final long SELF_TOGGLE_WINDOW = 2L;

    /** Resistance bypass level given to gravity damage dealt while active. */
    private static final float NULLIFICATION_BYPASS = 2.0F;

    /** Gravity abilities granted for free when the soul is learned. */
    private static final List<Supplier<? extends ManasSkill>> GRAVITY_ABILITIES = List.of(
            ExtraSkills.GRAVITY_MANIPULATION,
            ExtraSkills.GRAVITY_DOMINATION,
            CommonSkills.GRAVITY_FIELD,
            CommonSkills.GRAVITY_FLIGHT,
            AspectualMagics.FLOAT,
            AspectualMagics.LIGHTEN,
            AspectualMagics.BURDEN
    );

    /** Game time of each entity's last own flight toggle. */
    private static final Map<LivingEntity, Long> SELF_FLIGHT_TOGGLE = new WeakHashMap<>();

    /** Game time until which an entity counts as jammed. */
    private static final Map<LivingEntity, Long> JAMMED_UNTIL = new WeakHashMap<>();

    /**
     * Default-constructed settings used whenever the registered config or its IntegritySoul
     * section is null.
     */
    private static final NightmareIntrinsicSkillConfig.IntegritySoul FALLBACK =
            new NightmareIntrinsicSkillConfig.IntegritySoul();

    public static NightmareIntrinsicSkillConfig.IntegritySoul cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // Never returns null, so callers read fields without checks.
        return root != null && root.IntegritySoul != null ? root.IntegritySoul : FALLBACK;
    }

    @Override
    public SoulTrait soul() {
        return SoulTrait.INTEGRITY;
    }

    @Override
    public int soulColor() {
        return 0x0026FF;
    }

    /** Whether the entity has the soul toggled on. */
    public static boolean isActive(LivingEntity entity) {
        // Checks the registered SOUL_INTEGRITY skill, not this instance, so the static helpers
        // work for any entity.
        return SkillUtils.isSkillToggled(entity, IntrinsicSkills.SOUL_INTEGRITY.get());
    }

    // ==================================================================================
    // Flight lock, active while the skill is toggled.
    // ==================================================================================

    public static boolean isFlightLocked(LivingEntity entity) {
        // The lock is exactly the toggled state, so jam spares players who hold the soul toggled
        // on.
        return isActive(entity);
    }

    // ==================================================================================
    // Gravity bypass.
    // ==================================================================================

    /** True for gravity damage from an attacker with the soul toggled on. */
    public static boolean bypassesGravityResistance(DamageSource source) {
        // All three must hold: a living attacker, gravity damage, and the attacker's soul toggled
        // on.
        return source.getEntity() instanceof LivingEntity attacker
                && TensuraDamageHelper.isGravityDamage(source)
                && isActive(attacker);
    }

    /** Raises the source's resistance bypass level, never lowering a higher one. */
    public static void markGravityBypass(DamageSource source) {
        // Only raises: a source at 1.0 becomes 2.0, one already at 3.0 stays at 3.0.
        if (bypassesGravityResistance(source)
                && source instanceof TensuraDamageSource tensura
                && tensura.tensura$getResistanceBypassLevel() < NULLIFICATION_BYPASS) {
            tensura.tensura$setResistanceBypassLevel(NULLIFICATION_BYPASS);
        }
    }

    /** Records the game time at which the entity toggled its own flight. */
    public static void onSelfFlightToggle(LivingEntity entity) {
        // Weak keys let entries drop once the entity is no longer referenced elsewhere.
        SELF_FLIGHT_TOGGLE.put(entity, entity.level().getGameTime());
    }

    // ==================================================================================
    // Magic Jamming.
    // ==================================================================================

    public static boolean isJammed(LivingEntity entity) {
        Long until = JAMMED_UNTIL.get(entity);
        // Inclusive: jamming at game time 100 with jammingEffectTicks 40 stores 140, and the
        // entity counts as jammed through tick 140.
        return until != null && until >= entity.level().getGameTime();
    }

    public static boolean isJammingEffect(Holder<MobEffect> effect) {
        // Matches by holder equality against the two effects that jam applies.
        return effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))
                || effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
    }

    // ==================================================================================
    // Skill lifecycle.
    // ==================================================================================

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Always toggleable; the requirement gate lives in the inherited canInteractSkill.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Untoggled instances get no onTick, so nothing re-registers the fast ticker.
        return instance.isToggled();
    }

    /** Grants the gravity abilities for free when the soul is learned. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Deferred to the server-thread queue.
        MinecraftServer server = entity.getServer();
        // Client side has no server, and sub-instances skip the grant.
        if (server == null || instance.isSubInstance()) return;
        server.execute(() -> {
            // The entity may have died between learning and the queued task running.
            if (!entity.isAlive()) return;
            for (Supplier<? extends ManasSkill> ability : GRAVITY_ABILITIES) {
                SoulSkillGrants.learnFree(entity, ability.get());
            }
        });
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // ADD_MULTIPLIED_TOTAL scales by one plus the amount, so a multiplier of 1.5 adds 0.5 and
        // the final value becomes ×1.5.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.GRAVITY_BOOST, GRAVITY_BOOST_MODIFIER,
                cfg().gravityBoostMultiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Adds the mastered input mitigation value from Magic Jamming's config as a flat amount.
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.MAGIC_INTERFERENCE, JAMMING_MODIFIER,
                MagicJammingSkill.CONFIG.inputDamageMitigationMastered, AttributeModifier.Operation.ADD_VALUE);
        FastSkillTicker.start(entity, this);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Clearing the flight keys stops a later toggle on from restoring flight recorded in an
        // earlier session.
        removeModifiers(entity);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_FLIGHT_LOCKED);
        tag.remove(TAG_WAS_FLYING);
        // Marks the instance changed after its tag was edited.
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting does not pass through onToggleOff here, so the modifiers are removed
        // directly.
        removeModifiers(entity);
    }

    private static void removeModifiers(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.GRAVITY_BOOST, GRAVITY_BOOST_MODIFIER);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGIC_INTERFERENCE, JAMMING_MODIFIER);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Re-registered every normal tick while toggled.
        FastSkillTicker.start(entity, this);
    }

    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;

        // Only players have flight abilities to hold; other owners just jam.
        if (entity instanceof Player player) holdFlight(instance, player);

        NightmareIntrinsicSkillConfig.IntegritySoul cfg = cfg();
        // Math.max keeps a zero or negative refresh setting from dividing by zero; with 10,
        // jamming runs when tickCount is 0, 10, 20 and so on.
        if (entity.tickCount % Math.max(1, cfg.jammingRefreshTicks) == 0) jam(level, entity, cfg);
        return true;
    }

    /** Keeps the player's flight unless they toggled it themselves within the last few ticks. */
    private void holdFlight(ManasSkillInstance instance, Player player) {
        // Creative and spectator flight is left to the game mode.
        if (player.isCreative() || player.isSpectator()) return;

        CompoundTag tag = instance.getOrCreateTag();
        Abilities abilities = player.getAbilities();
        Long selfToggle = SELF_FLIGHT_TOGGLE.get(player);
        // A toggle recorded by onSelfFlightToggle within the window counts as the player's own
        // choice.
        boolean selfToggled = selfToggle != null && player.level().getGameTime() - selfToggle <= SELF_TOGGLE_WINDOW;

        // Still allowed to fly: re-engage flight if the player was flying last tick, is airborne
        // and did not turn it off themselves, then record the state for the next tick.
        if (abilities.mayfly) {
            if (!abilities.flying && tag.getBoolean(TAG_WAS_FLYING) && !player.onGround() && !selfToggled) {
                abilities.flying = true;
                player.onUpdateAbilities();
            }
            // The lock flag notes that this skill has seen flight permission and may restore it
            // once lost.
            tag.putBoolean(TAG_FLIGHT_LOCKED, true);
            tag.putBoolean(TAG_WAS_FLYING, abilities.flying);
            return;
        }

        // Flight permission was taken away; act only if a lock was recorded earlier.
        if (!tag.getBoolean(TAG_FLIGHT_LOCKED)) return;
        // A recent own toggle releases the lock instead of restoring it.
        if (selfToggled) {
            tag.remove(TAG_FLIGHT_LOCKED);
            tag.remove(TAG_WAS_FLYING);
            return;
        }

        // Restores permission, and resumes flying only when the player was flying before and is
        // not on the ground.
        abilities.mayfly = true;
        abilities.flying = tag.getBoolean(TAG_WAS_FLYING) && !player.onGround();
        player.onUpdateAbilities();
    }

    /** Short-lived interference + blockade on every non-allied living entity in range. */
    private static void jam(ServerLevel level, LivingEntity owner, NightmareIntrinsicSkillConfig.IntegritySoul cfg) {
        double radius = cfg.jammingRadius;
        // Absolute game time stored in JAMMED_UNTIL; jammingEffectTicks is also the effect
        // duration.
        long until = level.getGameTime() + cfg.jammingEffectTicks;
        Holder<MobEffect> interference = TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE);
        Holder<MobEffect> blockade = TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE);

        // The inflated box is a coarse cube and the squared-distance check trims it to a sphere;
        // the owner, dead entities, allies and entities with infinite materials are skipped.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                candidate -> candidate != owner && candidate.isAlive()
                        && !candidate.isAlliedTo(owner) && !candidate.hasInfiniteMaterials()
                        && candidate.distanceToSqr(owner) <= radius * radius);
        for (LivingEntity target : targets) {
            // Recorded before the effects so isJammed agrees with them for the same window.
            JAMMED_UNTIL.put(target, until);
            // Amplifier 0, not ambient, no particles, icon shown; forced so the effects apply past
            // the usual checks.
            target.forceAddEffect(new MobEffectInstance(interference, cfg.jammingEffectTicks, 0,
                    false, false, true), owner);
            target.forceAddEffect(new MobEffectInstance(blockade, cfg.jammingEffectTicks, 0,
                    false, false, true), owner);

            // Players without a locked flight or another flight source lose their flight.
            if (target instanceof Player player
                    && !isFlightLocked(player)
                    && !RaceUtils.canStillFly(player, true, true, true)
                    && player.getAbilities().mayfly) {
                // Drops both permission and active flight, then syncs the abilities.
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }
}
