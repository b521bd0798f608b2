/*
 * Galatine is an ultimate skill whose attribute bonuses, mode damage and mode availability all
 * depend on a sun phase. The phase is read from the skill instance's tag when a timed override is
 * live, otherwise from the dimension's day time. The tick hooks keep that phase in sync and
 * re-apply the Pinnacle attribute modifiers when it changes, and they also re-grant flame
 * authority and strip Pride-immune effects. Key presses, holds and releases go to per-mode methods
 * that share one instance tag. That tag holds the daylight store, the override phase and deadline,
 * the last target hit, and the timestamps for a full-store hold. Holding Solar Charged fills the
 * store. A full store is then spent by one of three paths: a long hold at sunrise or day forces
 * NOON, a press at sunset or night forces DAY, and starting The One consumes it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceAuthority;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.SolarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Galatine, the Ultimate evolution of Sunshine. Its strength follows the sun:
 * the Pinnacle attribute bonuses, Pride's damage bonus and the modes all scale
 * with the current (or overridden) sun phase.
 *
 * <p>Modes: Sun Cleaver (single-target melee strike), Cruel Sun (held charge
 * that fires a flame orb), Solar Charged (stores daylight to force NOON or DAY),
 * Crazy Prominence (homing fireball volley) and The One (toggled state that
 * consumes the stored daylight).
 */
public class GalatineSkill extends UltimateSkill implements EveryTickSkill {
    /**
     * Mode indices used by every mode switch in this class; they run 0 to 4 to match the five
     * modes reported by getModes, which nextMode cycles through.
     */
    public static final int MODE_SUN_CLEAVER = 0;
    public static final int MODE_CRUEL_SUN = 1;
    public static final int MODE_SOLAR_CHARGED = 2;
    public static final int MODE_CRAZY_PROMINENCE = 3;
    public static final int MODE_THE_ONE = 4;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/galatine.png");
    /**
     * One modifier id is shared by the attack, max-health and armor modifiers; each attribute
     * keeps its own modifier map, so the same id can sit on all three and be replaced or removed
     * by id.
     */
    private static final ResourceLocation PINNACLE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "galatine_pinnacle");

    /**
     * Name of the phase the Pinnacle was last applied for; updatePhase compares against it so the
     * modifiers are only rebuilt when the phase changes.
     */
    private static final String TAG_LAST_PHASE = "galatine_last_phase";
    /**
     * Stored daylight in points, kept between 0 and solarMaxCharge by tickSolarCharge and reset to
     * 0 whenever it is spent.
     */
    private static final String TAG_SOLAR_CHARGE = "galatine_solar_charge";
    /**
     * Override phase name and its game-time deadline; setOverride always writes both, and
     * updatePhase removes both together once the deadline passes.
     */
    private static final String TAG_OVERRIDE_PHASE = "galatine_override_phase";
    private static final String TAG_OVERRIDE_UNTIL = "galatine_override_until";
    /**
     * UUID of the last entity hit by a melee blow or Sun Cleaver, read back by lastHitTarget for
     * Crazy Prominence homing.
     */
    private static final String TAG_LAST_HIT = "galatine_last_hit";
    /**
     * Game time when the current full-store hold began, and the game time it was last seen; the
     * pair lets tickSolarCharge notice a broken hold and restart the timer.
     */
    private static final String TAG_FULL_SINCE = "galatine_full_since";
    private static final String TAG_FULL_SEEN = "galatine_full_seen";

    /**
     * The sun phases the Pinnacle and the modes key off.
     */
    public enum SunPhase {
        /**
         * phaseAt returns each of these for a slice of the 24000-tick day, and pick maps each one
         * to its own config value by name, so the declaration order carries no meaning.
         */
        SUNRISE, DAY, NOON, AFTERNOON, SUNSET, NIGHT
    }

    public GalatineSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // The same config object that cfg() hands back, here typed as the base default section the
        // superclass asks for.
        return GalatineHelper.cfg();
    }

    private static NightmareUltSkillConfig.Galatine cfg() {
        return GalatineHelper.cfg();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning is refused unless both the config switch and the NIGHTMARE_ULTS gamerule allow
        // Nightmare ultimates.
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The automatic evolution path stops early for any of these: the gamerule is off, the
        // skill is already owned, or ultimates are disabled by the config or the gamerule. After
        // that, the outcome rests with the evolution helper.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;

        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;

        // The condition set may be null, and then evolution never fires; otherwise every condition
        // must pass before the helper tries to turn Sunshine into Galatine.
        if (EvolutionConditions.SUNSHINE_TO_GALATINE != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.SUNSHINE_TO_GALATINE)) {
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.GALATINE.get(),
                    EvolutionConditions.SUNSHINE_TO_GALATINE,
                    Component.translatable("trnightmare.evolution.galatine").withStyle(ChatFormatting.GOLD),
                    UniqueSkills.SUNSHINE.get());
        }
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: with five modes last is 4, so forward from 4 gives 0 and reverse
        // from 0 gives 4.
        int last = getModes(instance) - 1;
        return reverse ? (mode == 0 ? last : mode - 1) : (mode == last ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUN_CLEAVER ->
                    Component.translatable("trnightmare.skill.mode.galatine.sun_cleaver");
            case MODE_CRUEL_SUN ->
                    Component.translatable("trnightmare.skill.mode.galatine.cruel_sun");
            case MODE_SOLAR_CHARGED ->
                    Component.translatable("trnightmare.skill.mode.galatine.solar_charged");
            case MODE_CRAZY_PROMINENCE ->
                    Component.translatable("trnightmare.skill.mode.galatine.crazy_prominence");
            case MODE_THE_ONE ->
                    Component.translatable("trnightmare.skill.mode.galatine.the_one");
            // An index outside 0 to 4 gets an empty name instead of an error.
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the three attack modes cost magicules; Solar Charged and The One fall to the
        // default and cost nothing.
        NightmareUltSkillConfig.Galatine c = cfg();
        return switch (mode) {
            case MODE_SUN_CLEAVER -> c.cleaverMpCost;
            case MODE_CRUEL_SUN -> c.cruelSunMpCost;
            case MODE_CRAZY_PROMINENCE -> c.prominenceMpCost;
            default -> 0.0;
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value disables ticking; the other hooks in this class check the same
        // threshold.
        return instance.getMastery() >= 0.0;
    }

    /**
     * Non-player wielders get their phase sync, flame authority and fear purge
     * here; every wielder gets the Pinnacle and the aura FX refreshed.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All state changes happen on the server only; the client sees them through the instance
        // sync and the FX packets.
        if (entity.level().isClientSide()) return;
        // For players these three steps are skipped here; for them, tickEveryTick performs them.
        if (!(entity instanceof Player)) {
            updatePhase(instance, entity);
            GraceAuthority.apply(entity, GraceAuthority.Element.FLAME, GalatineHelper.sunAuthority());
            purgeFear(entity);
        }
        // Called on every onTick even when the phase has not changed; applyMod returns early when
        // the modifier already matches, so attributes are not rebuilt each time.
        applyPinnacle(entity, effectivePhase(instance, entity.level()));
        sendOverrideAura(instance, entity);
        sendTheOneAura(entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (instance.getMastery() < 0.0) return;
        updatePhase(instance, entity);
        // Authority and fear purge run once every 20 ticks, about once a second, while the phase
        // check and The One run every tick.
        if (entity.tickCount % 20 == 0) {
            GraceAuthority.apply(entity, GraceAuthority.Element.FLAME, GalatineHelper.sunAuthority());
            purgeFear(entity);
        }
        if (isTheOne(entity)) tickTheOne(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        if (instance.getMastery() < 0.0) return;
        GraceAuthority.apply(entity, GraceAuthority.Element.FLAME, GalatineHelper.sunAuthority());
    }

    private static boolean fearful(Holder<MobEffect> effect) {
        // The effect's registry id is matched as a string against the config list; an effect with
        // no registry id is never treated as fearful.
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        return id != null && cfg().prideImmuneEffects.contains(id.toString());
    }

    /**
     * Removes every active effect listed as Pride-immune in the config.
     */
    private static void purgeFear(LivingEntity entity) {
        // Matching effects are collected into a list before any removal, so the active-effect
        // collection is not changed while it is being streamed.
        List<Holder<MobEffect>> present = entity.getActiveEffects().stream()
                .map(MobEffectInstance::getEffect)
                .filter(GalatineSkill::fearful)
                .toList();
        present.forEach(entity::removeEffect);
    }

    /**
     * Pride: effects listed as Pride-immune are refused on application.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Returning true lets the effect through; with negative mastery or an empty holder nothing
        // is refused, and otherwise only Pride-immune effects are blocked.
        if (instance.getMastery() < 0.0) return true;
        if (effect.isEmpty()) return true;
        return !fearful(effect.get().getEffect());
    }

    /**
     * While The One is active: optional flame immunity, and a periodic fire
     * aura that damages and ignites hostiles within the configured radius.
     */
    private static void tickTheOne(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Galatine c = cfg();
        // With flame immunity on, fire is put out every tick The One is active, so burning never
        // gets to stack up.
        if (c.theOneFlameImmunity && entity.isOnFire()) entity.clearFire();
        // The interval is clamped to at least 1 so the modulo below never divides by zero; a
        // configured 0 makes the aura pulse every tick.
        int interval = Math.max(1, c.theOneAuraInterval);
        // Nothing happens if the radius or damage is zero or less, on ticks that fall between
        // pulses, or outside a server level.
        if (c.theOneAuraRadius <= 0.0 || c.theOneAuraDamage <= 0.0
                || entity.tickCount % interval != 0
                || !(entity.level() instanceof ServerLevel level)) return;

        double r = c.theOneAuraRadius;
        DamageSource source = GraceSkill.source(entity, instance,
                TensuraDamageTypes.FIRE_ELEMENTAL, 4);
        // The inflated box is a cube, so the distance filter trims its corners to a true sphere of
        // radius r; only entities GraceSkill counts as hostile are hit.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(r),
                e -> GraceSkill.hostile(entity, e) && e.distanceTo(entity) <= r)) {
            GraceSkill.strike(target, source, c.theOneAuraDamage);
            // Burn time is floored at zero, so a negative config value cannot be passed to the
            // ignite call.
            target.igniteForSeconds(Math.max(0, c.theOneAuraBurnSeconds));
        }
        // One FX packet per pulse, carrying the aura radius as its float argument.
        SolarFxPacket.send(entity, 11, entity.position(),
                Vec3.ZERO, 0, (float) r, 0);
    }

    /**
     * Expires the phase override when due, and re-applies the Pinnacle whenever
     * the effective phase changed since the last sync.
     */
    private static void updatePhase(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The override expires when game time reaches the deadline; effectivePhase treats the same
        // tick as expired, because it needs game time to be strictly below the deadline.
        if (tag.contains(TAG_OVERRIDE_PHASE) && entity.level().getGameTime() >= tag.getLong(TAG_OVERRIDE_UNTIL)) {
            tag.remove(TAG_OVERRIDE_PHASE);
            tag.remove(TAG_OVERRIDE_UNTIL);
            instance.markDirty();
        }
        SunPhase phase = effectivePhase(instance, entity.level());
        // If no phase has been stored yet, the names never match, so the first call after learning
        // or loading always applies the Pinnacle.
        if (!phase.name().equals(tag.getString(TAG_LAST_PHASE))) {
            applyPinnacle(entity, phase);
            tag.putString(TAG_LAST_PHASE, phase.name());
            instance.markDirty();
        }
    }

    /**
     * Clearing the hold timestamps together with the store means the next time the store fills,
     * its hold toward NOON starts timing from zero.
     */
    private static void clearSolarCharge(CompoundTag tag) {
        tag.putInt(TAG_SOLAR_CHARGE, 0);
        tag.remove(TAG_FULL_SINCE);
        tag.remove(TAG_FULL_SEEN);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup covers the three Pinnacle modifiers, any running The One effect and the flame
        // authority this skill granted.
        super.onForgetSkill(instance, entity);
        removePinnacle(entity);
        entity.removeEffect(NightmareMobEffects.THE_ONE);
        GraceAuthority.remove(entity, GraceAuthority.Element.FLAME, this, GalatineHelper.sunAuthority());
    }

    // --- The Pinnacle ---

    private static void applyPinnacle(LivingEntity entity, SunPhase phase) {
        NightmareUltSkillConfig.Galatine c = cfg();
        // Each stat's config value is a percent for the given phase; it is divided by 100 below,
        // so 25 at NOON becomes a 0.25 ADD_MULTIPLIED_BASE modifier, which adds 2.5 to a base
        // attack of 10.
        double attack = pick(phase, c.attackPercentSunrise, c.attackPercentDay, c.attackPercentNoon,
                c.attackPercentAfternoon, c.attackPercentSunset, c.attackPercentNight);
        double health = pick(phase, c.healthPercentSunrise, c.healthPercentDay, c.healthPercentNoon,
                c.healthPercentAfternoon, c.healthPercentSunset, c.healthPercentNight);
        double armor = pick(phase, c.armorPercentSunrise, c.armorPercentDay, c.armorPercentNoon,
                c.armorPercentAfternoon, c.armorPercentSunset, c.armorPercentNight);
        applyMod(entity, Attributes.ATTACK_DAMAGE, attack / 100.0);
        applyMod(entity, Attributes.MAX_HEALTH, health / 100.0);
        applyMod(entity, Attributes.ARMOR, armor / 100.0);
        // When the phase drops max health, for example when noon turns into night, current health
        // is cut down to the new maximum.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    private static void applyMod(LivingEntity entity, Holder<Attribute> attribute, double share) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        // The share is floored at -0.95, so a configured -120 percent still leaves 5 percent of
        // the base stat instead of zeroing it or driving it negative.
        double amount = Math.max(-0.95, share);
        AttributeModifier existing = inst.getModifier(PINNACLE_ID);
        // An identical modifier, matched within a 1e-9 tolerance, is left in place so nothing is
        // removed and re-added when nothing changed.
        if (existing != null && existing.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                && Math.abs(existing.amount() - amount) < 1.0E-9) {
            return;
        }
        inst.removeModifier(PINNACLE_ID);
        // A zero share adds no modifier at all, so a phase with 0 percent leaves the attribute at
        // its plain value.
        if (Math.abs(amount) > 1.0E-9) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(PINNACLE_ID, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    private static void removePinnacle(LivingEntity entity) {
        for (Holder<Attribute> attribute : List.of(Attributes.ATTACK_DAMAGE, Attributes.MAX_HEALTH, Attributes.ARMOR)) {
            AttributeInstance inst = entity.getAttribute(attribute);
            if (inst != null) inst.removeModifier(PINNACLE_ID);
        }
    }

    // --- Modes ---

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Cruel Sun has no press action; it charges in onHeld and fires in onRelease.
        switch (mode) {
            case MODE_SUN_CLEAVER -> sunCleaver(instance, entity, mode);
            case MODE_SOLAR_CHARGED -> releaseStoredDaylight(instance, entity);
            case MODE_CRAZY_PROMINENCE -> crazyProminence(instance, entity, mode);
            case MODE_THE_ONE -> toggleTheOne(instance, entity);
            default -> { }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold is always reported as continuing; the server decides when it
        // stops.
        if (entity.level().isClientSide()) return true;
        return switch (mode) {
            case MODE_CRUEL_SUN -> {
                // Every fifth tick the charge gauge is sent as a fraction: with 40 charge ticks, a
                // hold of 20 sends 0.5, and any hold past 40 sends 1.0.
                if (heldTicks % 5 == 0) {
                    int chargeTicks = Math.max(1, cfg().cruelSunChargeTicks);
                    SolarFxPacket.send(entity, 2, entity.position(), Vec3.ZERO,
                            chargeTicks, Math.min(1.0f, heldTicks / (float) chargeTicks), 0);
                }
                // Sound cue once the charge is full.
                if (heldTicks == cfg().cruelSunChargeTicks) {
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.6f);
                }
                // Cruel Sun keeps the key held until release; any other mode except Solar Charged
                // returns false and ends the hold at once.
                yield true;
            }
            // Solar Charged decides for itself whether to continue; it returns false once NOON has
            // been forced.
            case MODE_SOLAR_CHARGED -> tickSolarCharge(instance, entity, heldTicks);
            default -> false;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // A Cruel Sun release that does not fire vents its charge FX.
        if (mode == MODE_CRUEL_SUN && !cruelSun(instance, entity, heldTicks)) {
            SolarFxPacket.send(entity, 3, entity.position(), Vec3.ZERO, 0, 0f, 0);
        }
    }

    /**
     * Pride: hitting a target with more EP than the wielder raises the damage
     * by the EP gap, capped and scaled by the current phase.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        // Self-damage is ignored and not recorded as a target.
        if (target == entity) return true;
        // Remembered as the homing target for Crazy Prominence.
        instance.getOrCreateTag().putUUID(TAG_LAST_HIT, target.getUUID());
        // The last hit is recorded even with negative mastery; only the Pride bonus depends on
        // mastery.
        if (instance.getMastery() >= 0.0 && amount.isPresent()) {
            // The wielder's EP is floored at 1 so the ratio below never divides by zero.
            double mine = Math.max(1.0, TensuraStorages.getExistenceFrom(entity).getEP());
            double theirs = TensuraStorages.getExistenceFrom(target).getEP();
            if (theirs > mine) {
                NightmareUltSkillConfig.Galatine c = cfg();
                SunPhase phase = effectivePhase(instance, entity.level());
                double scale = pick(phase, c.prideScaleSunrise, c.prideScaleDay, c.prideScaleNoon,
                        c.prideScaleAfternoon, c.prideScaleSunset, c.prideScaleNight);
                double cap = Math.max(0.0, c.prideMaxBonus);
                double per = Math.max(0.0, c.prideBonusPerGap);
                // Worked example: 1000 EP against 3000 gives a ratio of 3, minus 1 is 2, times a
                // per-gap value of 0.5 is 1.0. A cap of 0.8 cuts that to 0.8, and a NOON scale of
                // 1.5 raises it to 1.2, so the hit deals 2.2 times its damage.
                double bonus = Math.min(cap, (theirs / mine - 1.0) * per) * Math.max(0.0, scale);
                amount.set((float) (amount.get() * (1.0 + bonus)));
            }
        }
        // Always true, so the hit is never cancelled here; only its amount may change.
        return true;
    }

    private void sunCleaver(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Reach is the interaction range plus one block.
        double reach = entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + 1.0;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, reach, false);
        if (target == null) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.no_target")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // The energy check only runs once a target is found, so a press with no target returns
        // before it.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        NightmareUltSkillConfig.Galatine c = cfg();
        SunPhase phase = effectivePhase(instance, entity.level());
        double multiplier = pick(phase, c.cleaverSunrise, c.cleaverDay, c.cleaverNoon,
                c.cleaverAfternoon, c.cleaverSunset, c.cleaverNight);
        // ATTACK_DAMAGE already includes the Pinnacle modifier, so the phase counts twice: an
        // attack value of 20 with a multiplier of 3 gives 60 damage.
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);

        DamageSource source = createSource(instance, entity, DamageTypes.PLAYER_ATTACK, mode);
        // Knockback, the slash FX and the target record only follow a hit that hurt accepted.
        if (target.hurt(source, damage)) {
            // Remembered as the homing target for Crazy Prominence.
            instance.getOrCreateTag().putUUID(TAG_LAST_HIT, target.getUUID());
            SkillHelper.knockBack(entity, target, 2.0F);
            // Slash FX at the target's chest, facing along the blow.
            Vec3 chest = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
            Vec3 blow = chest.subtract(entity.getEyePosition());
            // The slash direction is the normalized line from the eyes to the chest, falling back
            // to the look vector when that line has near-zero length. Its size is 0.7 plus 0.6
            // times width plus 0.05 times the multiplier; a 0.6-wide target at multiplier 3 gives
            // 1.21, capped at 2.5.
            SolarFxPacket.send(entity, 5, chest,
                    blow.lengthSqr() < 1.0E-6 ? entity.getLookAngle() : blow.normalize(), 0,
                    (float) Math.min(2.5, 0.7 + target.getBbWidth() * 0.6 + multiplier * 0.05), 0);
        }
        // The swing, sound, mastery point and cooldown follow every press that passed the energy
        // check, whether or not the blow landed.
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0f, 1.2f);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cleaverCooldown, mode);
    }

    /**
     * Fires a flame orb whose damage, blast radius and size grow with the
     * charge and the phase's power scale. Returns false when the charge is
     * below a quarter or the wielder lacks the energy.
     */
    private boolean cruelSun(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        NightmareUltSkillConfig.Galatine c = cfg();
        // Worked example with 40 charge ticks: a hold of 8 gives 0.2 and fires nothing; 20 gives
        // 0.5; 60 is capped at 1.0.
        float charge = Math.min(1.0f, heldTicks / (float) Math.max(1, c.cruelSunChargeTicks));
        if (charge < 0.25f) return false;
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_CRUEL_SUN)) return false;

        SunPhase phase = effectivePhase(instance, entity.level());
        // NOON and NIGHT each have their own power scale; the other four phases share the base
        // one.
        int powerScale = switch (phase) {
            case NOON -> c.cruelSunPowerScaleNoon;
            case NIGHT -> c.cruelSunPowerScaleNight;
            default -> c.cruelSunPowerScale;
        };
        Level level = entity.level();
        FlameOrbProjectile sun = new FlameOrbProjectile(level, entity);
        // Damage, blast radius and size grow linearly with power scale times charge: a per-scale
        // value of 2, power scale 10 and charge 0.5 give 10 damage, a radius of 3.5 and a size of
        // 1.5.
        sun.setDamage(c.cruelSunDamagePerScale * powerScale * charge);
        sun.setExplosionRadius(2.0f + powerScale * 0.3f * charge);
        float size = 1.0f + powerScale * 0.1f * charge;
        sun.setSize(size);
        sun.setPosAndShoot(entity);
        level.addFreshEntity(sun);

        Vec3 look = entity.getLookAngle();
        // Muzzle FX sits 0.8 blocks ahead of the eyes and 0.3 below, sized from the orb's size and
        // capped at 3.
        SolarFxPacket.send(entity, 4,
                entity.getEyePosition().add(look.scale(0.8)).add(0, -0.3, 0), look, 0,
                Math.min(3.0f, 0.6f + size * 0.5f), 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.5f, 0.7f);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cruelSunCooldown, MODE_CRUEL_SUN);
        return true;
    }

    /**
     * Solar Charged while held: stores one point of daylight per tick while the
     * wielder stands in full daylight. Once the store is full and the real sky
     * is sunrise or day, holding on for the configured time forces NOON and
     * spends the store. Returns whether the key should keep being held.
     */
    private boolean tickSolarCharge(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        NightmareUltSkillConfig.Galatine c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        int stored = tag.getInt(TAG_SOLAR_CHARGE);

        // While the store is short of the maximum, the rest of the method is skipped; the NOON
        // hold only starts once the store is full.
        if (stored < c.solarMaxCharge) {
            if (!isInDaylight(entity)) {
                // Outside full daylight the hold continues but gains nothing, with a warning once
                // every 20 held ticks.
                if (heldTicks % 20 == 0 && entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.solar.no_sun")
                            .withStyle(ChatFormatting.RED), true);
                }
                return true;
            }
            // One point per tick in daylight; with a maximum of 600, filling takes 600 ticks,
            // about 30 seconds.
            stored = Math.min(c.solarMaxCharge, stored + 1);
            tag.putInt(TAG_SOLAR_CHARGE, stored);
            instance.markDirty();
            // Gauge and percent refresh every 10 held ticks; the percent uses integer division, so
            // 150 of 600 shows as 25.
            if (heldTicks % 10 == 0) {
                SolarFxPacket.send(entity, 6, entity.position(), Vec3.ZERO,
                        Math.max(1, c.solarMaxCharge), stored / (float) Math.max(1, c.solarMaxCharge), 0);
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.galatine.solar.charging",
                                    (stored * 100) / c.solarMaxCharge)
                            .withStyle(ChatFormatting.GOLD), true);
                }
            }
            return true;
        }

        // Full store: only a real sunrise or day sky can turn it into NOON.
        SunPhase realPhase = phaseAt(entity.level());
        // At NOON, AFTERNOON, SUNSET or NIGHT a full store cannot be used for this hold; the gauge
        // just shows full.
        if (realPhase != SunPhase.SUNRISE && realPhase != SunPhase.DAY) {
            if (heldTicks % 10 == 0) {
                SolarFxPacket.send(entity, 6, entity.position(), Vec3.ZERO, 1, 1f, 0);
            }
            return true;
        }

        // Restart the hold timer if the full-store hold was interrupted.
        long now = entity.level().getGameTime();
        // A gap of more than 2 ticks since the hold was last seen restarts the timer: last seen at
        // 100 and now 104 counts as a new hold starting at 104.
        if (!tag.contains(TAG_FULL_SINCE) || now - tag.getLong(TAG_FULL_SEEN) > 2L) {
            tag.putLong(TAG_FULL_SINCE, now);
        }
        tag.putLong(TAG_FULL_SEEN, now);
        long heldFull = now - tag.getLong(TAG_FULL_SINCE);

        if (heldFull >= c.solarNoonHoldTicks) {
            // Held long enough: NOON for the configured time, spending the store.
            setOverride(instance, entity.level(), SunPhase.NOON, c.solarNoonStateTicks);
            // The Pinnacle is re-applied at once instead of waiting for the next phase check;
            // updatePhase later sees the new phase name and finds the modifiers already match.
            applyPinnacle(entity, effectivePhase(instance, entity.level()));
            clearSolarCharge(tag);
            instance.markDirty();
            announce(entity, "trnightmare.skill.galatine.solar.noon");
            SolarFxPacket.send(entity, 7, entity.position(), Vec3.ZERO, 0, 1f, 1);
            sendOverrideAura(instance, entity);
            // Returning false ends the hold, since the store is now spent.
            return false;
        }
        if (heldTicks % 10 == 0) {
            // Progress of the hold toward NOON.
            int hold = Math.max(1, c.solarNoonHoldTicks);
            SolarFxPacket.send(entity, 6, entity.position(), Vec3.ZERO, hold,
                    Math.min(1f, heldFull / (float) hold), 1);
        }
        return true;
    }

    /**
     * Pressing Solar Charged with a full store outside the sun's hours
     * (sunset or night) forces DAY for the configured time and spends the
     * store. Otherwise nothing happens.
     */
    private void releaseStoredDaylight(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Galatine c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // A press with a store short of full does nothing.
        if (tag.getInt(TAG_SOLAR_CHARGE) < c.solarMaxCharge) return;
        SunPhase realPhase = phaseAt(entity.level());
        // Only SUNSET and NIGHT allow this; at NOON or AFTERNOON a press with a full store does
        // nothing and the store is kept, since NOON and AFTERNOON are the only phases in which
        // toggleTheOne will start.
        boolean shines = realPhase == SunPhase.SUNRISE || realPhase == SunPhase.DAY
                || realPhase == SunPhase.NOON || realPhase == SunPhase.AFTERNOON;
        if (!shines) {
            setOverride(instance, entity.level(), SunPhase.DAY, c.solarDayStateTicks);
            applyPinnacle(entity, effectivePhase(instance, entity.level()));
            clearSolarCharge(tag);
            instance.markDirty();
            announce(entity, "trnightmare.skill.galatine.solar.day");
            SolarFxPacket.send(entity, 7, entity.position(), Vec3.ZERO, 0, 1f, 0);
            sendOverrideAura(instance, entity);
        }
    }

    /**
     * A volley of homing fireballs, their count set by the phase. They steer
     * at the last target hit, falling back to whatever the wielder is
     * targeting within 30 blocks.
     */
    private void crazyProminence(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        NightmareUltSkillConfig.Galatine c = cfg();
        SunPhase phase = effectivePhase(instance, entity.level());
        // The phase value is truncated to an int, so 3.9 fires 3 fireballs; a value of 0 or less
        // fires none but still plays the sound, grants mastery and starts the cooldown.
        int count = (int) pick(phase, c.prominenceSunrise, c.prominenceDay, c.prominenceNoon,
                c.prominenceAfternoon, c.prominenceSunset, c.prominenceNight);

        // A remembered target that is dead or more than 64 blocks away is dropped in favour of
        // whatever the wielder is aiming at within 30 blocks.
        LivingEntity target = lastHitTarget(instance, entity);
        if (target == null) target = ObjectSelectionHelper.getTargetingEntity(entity, 30.0, false);

        Level level = entity.level();
        for (int i = 0; i < count; i++) {
            FireBallProjectile fireball = new FireBallProjectile(level, entity);
            fireball.setDamage(c.prominenceDamage);
            fireball.setPosAndShoot(entity);

            // Stagger the spawn points so the swarm fans out rather than
            // stacking in one spot.
            double angle = (2 * Math.PI / Math.max(1, count)) * i;
            // The offsets use world axes, not the look direction: with a count of 4 they are (1.2,
            // 0.6, 0), (0, 1.2, 1.2), (-1.2, 0.6, 0) and (0, 0, -1.2).
            Vec3 offset = new Vec3(Math.cos(angle) * 1.2, 0.6 + Math.sin(angle) * 0.6, Math.sin(angle) * 1.2);
            // The offset is added after setPosAndShoot, so it moves each fireball away from its
            // computed launch point.
            fireball.setPos(fireball.position().add(offset));

            // With no target at all the fireballs are fired without homing.
            if (target != null) fireball.setHomingTarget(target);

            level.addFreshEntity(fireball);
        }

        if (count > 0) {
            SolarFxPacket.send(entity, 8,
                    entity.getEyePosition().subtract(0, 0.1, 0), entity.getLookAngle(), 0, 1.0f, count);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.8f);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.prominenceCooldown, mode);
    }

    /**
     * Toggles The One. Pressing while active ends it early. Starting it needs a
     * NOON or AFTERNOON phase and at least the configured share of stored
     * daylight; it consumes the whole store, and the duration grows with a full
     * store and with mastery, up to the configured maximum.
     */
    private void toggleTheOne(ManasSkillInstance instance, LivingEntity entity) {
        // Ending early removes the effect but gives back no daylight; the store was spent at the
        // start.
        if (entity.hasEffect(NightmareMobEffects.THE_ONE)) {
            entity.removeEffect(NightmareMobEffects.THE_ONE);
            SolarFxPacket.send(entity, 1, entity.position(), Vec3.ZERO, 0, 0f, 0);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 0.8f);
            message(entity, Component.translatable("trnightmare.skill.galatine.the_one.end")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }

        NightmareUltSkillConfig.Galatine c = cfg();
        SunPhase phase = effectivePhase(instance, entity.level());
        // The effective phase is used, so a NOON override from Solar Charged also allows The One
        // at any real time of day.
        if (phase != SunPhase.NOON && phase != SunPhase.AFTERNOON) {
            message(entity, Component.translatable("trnightmare.skill.galatine.the_one.wrong_time")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The maximum is floored at 1 and the stored value clamped to it, so the share always
        // falls between 0 and 1.
        int max = Math.max(1, c.solarMaxCharge);
        int stored = Math.min(max, tag.getInt(TAG_SOLAR_CHARGE));
        double share = stored / (double) max;
        // The small tolerance keeps an exact threshold from failing on rounding: with a 0.5
        // minimum, 300 of 600 passes and 299 of 600 fails.
        if (share + 1.0E-6 < c.theOneMinCharge) {
            message(entity, Component.translatable("trnightmare.skill.galatine.the_one.no_daylight",
                            Math.round(c.theOneMinCharge * 100), (stored * 100) / max)
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Worked example: a base of 20 seconds plus 10 for a full store plus 5 when mastered gives
        // 35; a maximum of 30 cuts it to 30. The result never falls below 1 second.
        int seconds = c.theOneSeconds;
        if (stored >= max) seconds += c.theOneFullChargeSeconds;
        if (instance.isMastered(entity)) seconds += c.theOneMasterySeconds;
        seconds = Math.max(1, Math.min(c.theOneMaxSeconds, seconds));

        // The store is only cleared after every check has passed, so a refused start keeps the
        // daylight.
        clearSolarCharge(tag);
        instance.markDirty();

        // Duration is the number of seconds times 20 ticks; the flags make the effect non-ambient
        // and hide its particles but keep its icon.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.THE_ONE,
                seconds * 20, 0, false, false, true));
        // Extra health is added at once; setHealth clamps it to the current max health.
        entity.setHealth(entity.getHealth() + (float) c.theOneHealth);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 0.7f);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.8f, 1.4f);
        SolarFxPacket.send(entity, 7, entity.position(), Vec3.ZERO, 0, 1f, 1);
        sendTheOneAura(entity);
        message(entity, Component.translatable("trnightmare.skill.galatine.the_one.start", seconds)
                .withStyle(ChatFormatting.GOLD));

        instance.addMasteryPoint(entity);
    }

    /**
     * Refreshes The One's aura FX while the effect runs, with the duration
     * sent capped at 110 ticks.
     */
    private static void sendTheOneAura(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(NightmareMobEffects.THE_ONE);
        // Nothing is sent when the effect is absent or has no time left.
        if (effect == null || effect.getDuration() <= 0) return;
        SolarFxPacket.send(entity, 0, entity.position(), Vec3.ZERO,
                Math.min(110, effect.getDuration()), 1f, 1);
    }

    public static boolean isTheOne(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.THE_ONE);
    }

    private static void message(LivingEntity entity, Component text) {
        // Only players get action-bar text; other wielders get nothing.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }

    // --- Sky ---

    /**
     * The real phase of the sun by day time. Dimensions with a fixed time or
     * without sky light always count as NIGHT.
     */
    public static SunPhase phaseAt(Level level) {
        if (level.dimensionType().hasFixedTime() || !level.dimensionType().hasSkyLight()) return SunPhase.NIGHT;
        // Day time counts up past 24000, so it is reduced to the position within the current day:
        // 30000 becomes 6000, which falls in NOON.
        long t = level.getDayTime() % 24000;
        // sunrise 23000->400 | day 400->5500 | noon 5500->6500 |
        // afternoon 6501->11000 | sunset 11001->14000 | night 14000->23000
        if (t >= 23000 || t < 400) return SunPhase.SUNRISE;
        if (t < 5500) return SunPhase.DAY;
        // The bounds are exclusive, so NOON covers 5500 through 6500 and 6501 is already
        // AFTERNOON.
        if (t < 6501) return SunPhase.NOON;
        if (t < 11001) return SunPhase.AFTERNOON;
        if (t < 14000) return SunPhase.SUNSET;
        return SunPhase.NIGHT;
    }

    /** The phase that drives the Pinnacle and the modes: an active override
     * phase wins over the real sky. */
    public static SunPhase effectivePhase(ManasSkillInstance instance, Level level) {
        CompoundTag tag = instance.getOrCreateTag();
        // A stored override is only used before its deadline, so one that has expired but has not
        // yet been removed is ignored here.
        if (tag.contains(TAG_OVERRIDE_PHASE)
                && level.getGameTime() < tag.getLong(TAG_OVERRIDE_UNTIL)) {
            try {
                return SunPhase.valueOf(tag.getString(TAG_OVERRIDE_PHASE));
            } catch (IllegalArgumentException ignored) {
                // An unknown stored phase name falls through to the sky.
            }
        }
        return phaseAt(level);
    }

    /** Keeps a live override's heat glow on screen, hotter for NOON than DAY. */
    private static void sendOverrideAura(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_OVERRIDE_PHASE)) return;
        // Ticks left on the override; the value sent is capped at 110.
        long left = tag.getLong(TAG_OVERRIDE_UNTIL) - entity.level().getGameTime();
        if (left <= 0L) return;
        float heat = SunPhase.NOON.name().equals(tag.getString(TAG_OVERRIDE_PHASE)) ? 1.0f : 0.8f;
        SolarFxPacket.send(entity, 0, entity.position(), Vec3.ZERO,
                (int) Math.min(110, left), heat, 1);
    }

    private static void setOverride(ManasSkillInstance instance, Level level, SunPhase phase, int ticks) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_OVERRIDE_PHASE, phase.name());
        // The deadline uses game time, which keeps counting when day time is reset; calling this
        // again replaces any override already in place.
        tag.putLong(TAG_OVERRIDE_UNTIL, level.getGameTime() + ticks);
        instance.markDirty();
    }

    /** True only when the wielder stands in full daylight: a sky-lit dimension
     * during the day, open sky above and sky light at 15 on her own block. */
    private static boolean isInDaylight(LivingEntity entity) {
        Level level = entity.level();
        // Dimensions without sky light, and any time outside the level's day, never count as
        // daylight.
        if (!level.dimensionType().hasSkyLight() || !level.isDay()) return false;
        BlockPos pos = entity.blockPosition();
        return level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) >= 15;
    }

    /**
     * The last target hit, if it is still alive and within 64 blocks of the
     * wielder; {@code null} otherwise.
     */
    @Nullable
    private static LivingEntity lastHitTarget(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // No remembered UUID, or a level that is not a server level, gives null straight away.
        if (!tag.hasUUID(TAG_LAST_HIT) || !(entity.level() instanceof ServerLevel level)) return null;
        Entity found = level.getEntity(tag.getUUID(TAG_LAST_HIT));
        if (found instanceof LivingEntity living && living.isAlive()
                && living.distanceToSqr(entity) <= 64.0 * 64.0) {
            return living;
        }
        return null;
    }

    private static double pick(SunPhase phase, double sunrise, double day, double noon,
                               double afternoon, double sunset, double night) {
        // The switch covers all six phases, so every phase maps to exactly one of the six values.
        return switch (phase) {
            case SUNRISE -> sunrise;
            case DAY -> day;
            case NOON -> noon;
            case AFTERNOON -> afternoon;
            case SUNSET -> sunset;
            case NIGHT -> night;
        };
    }

    private static void announce(LivingEntity entity, String key) {
        // The sound plays for every wielder, while the gold message only reaches players.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 1.4f);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
        }
    }
}
