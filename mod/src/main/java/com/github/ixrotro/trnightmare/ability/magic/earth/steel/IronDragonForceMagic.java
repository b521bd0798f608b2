/*
 * Turns a toggled sustain on and off by adding and removing transient attribute modifiers:
 * knockback resistance and reach under FORCE, and scales armor and toughness under FORCE_SCALES.
 * Toggling on is server-only and checks a one-time activation cost before applying the modifiers
 * and playing a burst and sounds. While toggled, tickEveryTick reapplies the modifiers on every
 * tick it runs and, every 20 ticks, drains one second of magicule and adds one second of awake
 * time. onTick does the same for non-player holders in five-second steps. Running dry, toggling
 * off or forgetting the skill all strip the modifiers through apply(entity, false).
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * IRON DRAGON'S FORCE — a toggled sustain: while on it grants knockback resistance, extra reach and the
 * Iron Dragon Scales' armor, drains magicule every second and accrues mastery; off, the sustain is stripped.
 */
public class IronDragonForceMagic extends AbstractSteelMagic implements EveryTickSkill {

    /**
     * FORCE is the id for modifiers on two different attributes, knockback resistance and reach,
     * so one id is enough for both. FORCE_SCALES is kept separate so the armor pair can be removed
     * on its own while the rest stays.
     */
    public static final ResourceLocation FORCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "iron_dragon_force");
    public static final ResourceLocation FORCE_SCALES = ResourceLocation.fromNamespaceAndPath("trnightmare", "iron_dragon_force_scales");
    /**
     * Tag key for the running count of awake seconds, kept in the instance tag and never reset
     * here.
     */
    private static final String TAG_AWAKE = "IronDragonForceSeconds";

    public IronDragonForceMagic() { super("iron_dragon_force"); }

    private static NightmareSteelMagicConfig.IronDragonForce cfg() { return config().IronDragonForce; }

    /**
     * No cast time and no per-cast cost; the magicule is charged by onToggleOn's activation check
     * and by drain instead.
     */
    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int cost) { return 0; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castDuration) { return false; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // On a client this returns before the cost check, so modifiers, tracking and sounds happen
        // only on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        double cost = cfg().activationCost;
        // A cost of 0 or less skips the check. If the entity can't cover a positive cost, the
        // toggle is reverted and marked dirty before fail runs, so it never turns on.
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(entity, null);
            return;
        }
        apply(entity, true);
        SteelMagic.track(entity);
        DragonSlayerKit.track(entity);
        // SELF-CENTERED release — a burst of force outward from the caster.
        Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        SteelMagic.impact(level, at, 2.0f, 2, entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4f, 0.9f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.6f, 0.5f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /**
     * Also reached from drain through instance.onToggleOff when magicule runs out. There is no
     * side check here, so the modifiers are removed on whichever side calls it.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Strips every modifier before the base class handles the forget, so none of the transient
        // bonuses outlive the skill.
        apply(entity, false);
        super.onForgetSkill(instance, entity);
    }

    /** Apply/clear the sustain (knockback resistance / reach / Iron Dragon Scales), idempotent by id. */
    private static void apply(LivingEntity entity, boolean on) {
        NightmareSteelMagicConfig config = config();
        modifier(entity, Attributes.KNOCKBACK_RESISTANCE, FORCE, on, config.IronDragonForce.knockbackResistance);
        modifier(entity, Attributes.ENTITY_INTERACTION_RANGE, FORCE, on, config.IronDragonForce.extraReach);
        // Grant the scales' armor only while Iron Dragon Scales isn't toggled on by itself.
        boolean scales = on && !SteelMagic.scalesToggled(entity);
        // Since scales is false whenever on is false, this one call both removes FORCE_SCALES on
        // toggle-off and removes it while the Scales toggle is active. Both skills read the same
        // IronDragonScales.armor value under different ids, so with armor 4 the holder gets 4 from
        // one source, not 8.
        modifier(entity, Attributes.ARMOR, FORCE_SCALES, scales, config.IronDragonScales.armor);
        modifier(entity, Attributes.ARMOR_TOUGHNESS, FORCE_SCALES, scales, config.IronDragonScales.toughness);
    }

    /**
     * Keeps at most one ADD_VALUE modifier per id. An identical amount is a no-op, so reapplying
     * every tick is cheap. A changed amount is removed first, because the attribute instance
     * rejects adding an id that is already present. An amount of 0 is treated like off, and an
     * entity lacking the attribute is skipped.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> type, ResourceLocation id, boolean on, double amount) {
        AttributeInstance attr = entity.getAttribute(type);
        if (attr == null) return;
        AttributeModifier existing = attr.getModifier(id);
        if (on && amount != 0) {
            if (existing != null && existing.amount() == amount) return;
            if (existing != null) attr.removeModifier(id);
            attr.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else if (existing != null) {
            attr.removeModifier(id);
        }
    }

    /** Drain magicule for {@code seconds}; auto-untoggle on empty. Returns false if it blinked off. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // Charges magiculePerSecond times seconds; for example 2.0 per second over onTick's 5
        // seconds checks for 10. On failure it untoggles and runs the toggle-off handling, which
        // removes the modifiers. Callers then return before reapplying or counting time.
        double cost = cfg().magiculePerSecond * seconds;
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Accrues awake time; every configured interval crossed grants a mastery point. */
    private static void awakeFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // An interval of 0 or less disables mastery, and the awake counter then stops growing too.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(TAG_AWAKE);
        int after = before + seconds;
        tag.putInt(TAG_AWAKE, after);
        // Compares whole intervals before and after the step. With interval 60, before 58 and 5
        // seconds, after is 63, and 63/60 = 1 beats 58/60 = 0, so one point is granted. At most
        // one point is granted per call, even if a step spans several intervals.
        if (after / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    /** While toggled: keep the sustain applied and meter magicule + grant mastery once a second. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!instance.isToggled()) {
            // While toggled off, strip the sustain attributes — but only if they are still applied.
            AttributeInstance kb = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
            // Checking for the knockback or armor modifier avoids running apply on every tick
            // while off. Reach shares FORCE with knockback and is stripped by the same apply call.
            if ((kb != null && kb.getModifier(FORCE) != null)
                    || (armor != null && armor.getModifier(FORCE_SCALES) != null)) {
                apply(entity, false);
            }
            return;
        }
        // Transient modifiers are not saved with the entity, so reapplying each tick restores them
        // after a reload and follows config or Scales-toggle changes.
        apply(entity, true);
        SteelMagic.track(entity);
        DragonSlayerKit.track(entity);
        // The modifiers are refreshed every tick, but metering happens once a second: tickCount 40
        // drains, while 41 through 59 return here.
        if (entity.tickCount % 20 != 0) return;
        if (!drain(instance, entity, 1.0)) return;
        awakeFor(instance, entity, 1);
    }

    /** Non-player holders: drain magicule and accrue awake time in five-second steps. */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped, and the drain comes first so a holder that runs dry is not given
        // the modifiers again.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        if (!drain(instance, entity, 5)) return;
        apply(entity, true); // keep the sustain alive while toggled
        SteelMagic.track(entity);
        DragonSlayerKit.track(entity);
        awakeFor(instance, entity, 5);
    }
}
