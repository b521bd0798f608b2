/*
 * Toggleable intrinsic limited to a fixed set of sage races. While it is toggled, it wears down a
 * target's armour and shields on physical or Battlewill hits, multiplies Earth damage and
 * regenerates aura every tick, and a Press heals the user and nearby allies. Every number comes
 * from one of two config slices, read fresh on each use through er() and sx(); each falls back to
 * a default-built copy when the config or that slice is missing. onTick keeps an "activatedTimes"
 * counter in the instance tag to pace mastery gain. isBattlewillDamage is public and static.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Sage intrinsic — Saint Chi Release.
 *
 * <p>Tuning slices: {@link NightmareIntrinsicSkillConfig#SaintChiRelease} (durability / earth bonus) and
 * {@link NightmareIntrinsicSkillConfig#SaintChiExtras} (aura→regen, Press healing pulse).
 */
public class SaintChiRelease extends Skill {

    /**
     * Default-built settings created once at class load and shared by every call that finds no
     * config slice.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();
    private static final NightmareIntrinsicSkillConfig.SaintChiExtras FALLBACK_SX =
            new NightmareIntrinsicSkillConfig.SaintChiExtras();

    /**
     * Resolves the durability and Earth slice on each call, so changes to the registered config
     * are picked up on the next use.
     */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.SaintChiRelease != null) {
            return root.SaintChiRelease;
        }
        return FALLBACK_ER;
    }

    private static NightmareIntrinsicSkillConfig.SaintChiExtras sx() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.SaintChiExtras != null) {
            return root.SaintChiExtras;
        }
        return FALLBACK_SX;
    }

    public SaintChiRelease() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/intrinsic/saint_chi.png");
    }

    /** Only Sage Beasts and certain variants can toggle Saint Chi Release. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A null race never allows toggling.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            // Thirteen allowed races, each compared with equals against its registry lookup; any
            // other race falls through to false.
            if (playerRace.equals(
                    ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE))
                    || playerRace.equals(
                            ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY))
            ) {
                return true;
            }
        }
        return false;
    }

    /** Aura consumed on Press. */
    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return sx().pressAuraCost;
    }

    /**
     * Two routes count. The first is a Tensura damage source that carries a Battlewill ability
     * instance. The second is the attacker's own direct physical hit while Aura Sword or Ogre
     * Guillotine is active. Hits whose direct entity is not the attacker can only count through
     * the first route.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        // Damage dealt through a Battlewill ability counts directly.
        if (source instanceof TensuraDamageSource tds) {
            ManasSkillInstance abi = tds.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }
        // Melee swing powered by Aura Sword / Guillotine counts as battlewill.
        if (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source)) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD))
                    || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    /** Physical melee or Battlewill-tagged physical damage (extends beyond pure melee for durability shred). */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        // Any direct physical hit counts even without Battlewill, so the armour damage also covers
        // plain melee.
        return isBattlewillDamage(source, attacker)
                || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    /** Damages the target's armour and held shields on hit. */
    public boolean onTouchEntity(
            ManasSkillInstance instance,
            LivingEntity owner,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount) {
        // Returns true whether or not any durability damage was dealt; the damage only happens
        // while the skill is toggled.
        if (instance.isToggled() && isDamagePhysicalOrBattlewill(source, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune t = er();
            // The cast applies to the clamped quotient before the multiplication. Example with a
            // divisor of 10 and a base multiplier of 2: 25 damage gives max(1, 2.5) = 2.5, cast to
            // 2, times 2 = 4. 5 damage gives max(1, 0.5) = 1, so 2.
            int durabilityBreak =
                    (int) Math.max(1F, amount.get() / t.durabilityFromDamageDivisor) * t.durabilityBreakBaseMultiplier;
            // Mastery multiplies the integer result, e.g. 4 becomes 8 with a multiplier of 2.
            if (instance.isMastered(owner)) {
                durabilityBreak *= t.durabilityMasterMultiplier;
            }

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Hand slots are skipped unless they hold a shield, so held weapons and tools are
                // spared while every non-hand slot is processed.
                if (slot.getType().equals(EquipmentSlot.Type.HAND) && !(target.getItemBySlot(slot).getItem() instanceof ShieldItem)) {
                    continue;
                }
                ItemStack slotStack = target.getItemBySlot(slot);
                // Takes a copy of the item's custom data; it is only read and never written back.
                CompoundTag stackTag =
                        slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                // An item whose "EP" value is at or above the bypass threshold takes no damage; an
                // item with no "EP" key always does.
                if (!stackTag.contains("EP") || stackTag.getDouble("EP") < t.itemEpBypassThreshold) {
                    slotStack.hurtAndBreak(durabilityBreak, target, slot);
                }
            }
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking only while toggled stops both regen and mastery pacing when the skill is
        // switched off.
        return instance.isToggled();
    }

    /** Aura regeneration plus proficiency tick. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities get neither regen nor mastery.
        if (entity instanceof Player player) {
            CompoundTag tag = instance.getOrCreateTag();
            int time = tag.getInt("activatedTimes");
            double aura = TensuraPlayerCapability.getAura(player);
            NightmareIntrinsicSkillConfig.SaintChiExtras x = sx();
            // Doubling needs both mastery and the masterDoublesPassiveRegen flag.
            double passiveMult = instance.isMastered(entity) && x.masterDoublesPassiveRegen ? 2.0 : 1.0;
            // Regen scales with current aura, not maximum aura. With aura 200, fraction 0.01 and
            // base 0.5: 200 × 0.01 + 0.5 = 2.5, or 5.0 when doubled.
            double regen = (aura * x.auraPassiveRegenFraction + x.auraTickBase) * passiveMult;
            double maxAura = EnergyHelper.getMaxAura(player);
            // The result is clamped to max aura, and the step is skipped at or above max, so aura
            // already over the cap is not pulled down.
            if (aura < maxAura) {
                TensuraPlayerCapability.setAura(player, Math.min(maxAura, aura + regen));
            }

            // A non-positive interval awards mastery every tick. Otherwise the counter starts at
            // 0, so the first tick awards a point and then every interval-th tick does, e.g. ticks
            // 0, 20 and 40 with an interval of 20.
            if (x.masteryTickInterval <= 0 || time % x.masteryTickInterval == 0) {
                addMasteryPoint(instance, entity);
            }

            // The counter increments after the check and is never reset here, so it carries over
            // across toggles on the same instance tag.
            tag.putInt("activatedTimes", time + 1);
        }
    }

    /** Boosts Earth-element damage dealt and adds Battlewill bonus. */
    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity owner,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount) {
        // The Earth multiplier is applied first, and the Battlewill bonus is only added when the
        // hit is also Earth damage.
        if (instance.isToggled() && TensuraDamageHelper.isEarthDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune t = er();
            // Example: 10 Earth damage with a multiplier of 1.5 becomes 15, and a flat bonus of 4
            // then gives 19. The flat bonus is added after the multiplication and is not scaled by
            // it.
            amount.set(amount.get() * t.elementDamageMultiplier);

            if (instance.isToggled() && isBattlewillDamage(source, owner)) {
                float damage = instance.isMastered(owner) ? t.battlewillFlatBonusMastered : t.battlewillFlatBonus;
                amount.set(amount.get() + damage);
            }
        }
        return true;
    }

    /**
     * Press pulses healing across friendly allies and self.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Does nothing for non-players or when EnergyHelper reports the instance out of energy for
        // this mode.
        if (entity instanceof Player player && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            Level level = entity.level();
            NightmareIntrinsicSkillConfig.SaintChiExtras x = sx();
            double aura = TensuraPlayerCapability.getAura(player);
            // Both heal amounts are fractions of the caster's current aura, with the fraction
            // chosen by mastery; e.g. 300 aura at 0.02 gives 6.
            double shphealthgain = aura * (instance.isMastered(entity) ? x.pressShpFromAuraMastered : x.pressShpFromAuraNormal);
            float healthgain = (float) (aura * (instance.isMastered(entity) ? x.pressHpFromAuraMastered : x.pressHpFromAuraNormal));
            // The box is grown by pressAllyRadius on every side. The filter drops the caster, so
            // the caster is healed exactly once below, and also drops dead and non-allied
            // entities.
            List<LivingEntity> allies = level.getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(x.pressAllyRadius),
                    target -> target != entity && target.isAlive() && target.isAlliedTo(entity));
            for (LivingEntity ally : allies) {
                ally.heal(healthgain);
                TensuraEPCapability.healSpiritualHealth(ally, (float) shphealthgain);
            }
            entity.heal(healthgain);
            TensuraEPCapability.healSpiritualHealth(entity, (float) shphealthgain);
            // Passing a null player makes the sound play for everyone nearby, including the
            // caster.
            level.playSound(null, entity.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1F, 1.25F);
            addMasteryPoint(instance, entity);
            // The cooldown is set after healing, using the mastered or the normal length.
            SkillInstanceCompat.setCooldownForInstance(
                    instance,
                    instance.isMastered(entity) ? x.pressCooldownMastered : x.pressCooldownNormal);
        }
    }
}
