/*
 * An intrinsic skill that only the thirteen sage-line races listed in canBeToggled may toggle or
 * press. While it is toggled, each tick drains the player's aura and turns the remaining aura into
 * a flat armor bonus. The skill shuts itself off once aura can no longer cover the drain. Direct
 * physical or battlewill hits wear down the target's armor and shields while it is on. Pressing it
 * fires a targeted soul strike that either executes a low-EP target or deals a fraction of its max
 * health, then grants mastery and sets a cooldown. Every hook reads its numbers through dc() at
 * the moment it runs.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.util.TRNHelper;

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
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class DarkChiRelease extends Skill {

    /**
     * Fixed id for the armor modifier: applyAuraArmor looks it up to compare and replace it, and
     * removeAuraArmor drops it by the same id, so an entity carries at most one such modifier.
     */
    public static final ResourceLocation AURA_ARMOR_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "dark_chi_aura_armor");

    /**
     * Default-built settings that dc() returns when the registry has no
     * NightmareIntrinsicSkillConfig or its DarkChiRelease section is null.
     */
    private static final NightmareIntrinsicSkillConfig.DarkChiRelease FALLBACK_DC = new NightmareIntrinsicSkillConfig.DarkChiRelease();

    public DarkChiRelease() {
        super(Skill.SkillType.INTRINSIC);
    }

    /**
     * Looked up on every call rather than cached, so a config change takes effect on the next tick
     * or press.
     */
    private static NightmareIntrinsicSkillConfig.DarkChiRelease dc() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.DarkChiRelease != null) ? root.DarkChiRelease : FALLBACK_DC;
    }

    @Override
    public ResourceLocation getSkillIcon()
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/dark_chi.png");
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only the thirteen races listed below may toggle the skill, and an entity with no race
        // gets false; onPressed reuses this as its gate.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY)))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyAuraArmor(entity, instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeAuraArmor(entity);
    }

    /**
     * The bonus is aura times the mastered or normal multiplier, added flat to ARMOR; for example,
     * 400 aura with a 0.05 multiplier gives +20 armor. Non-player entities get nothing.
     */
    private void applyAuraArmor(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.DarkChiRelease c = dc();
            double aura = TensuraPlayerCapability.getAura(player);
            double value = aura * (instance.isMastered(player) ? c.armorFromAuraMultiplierMastered : c.armorFromAuraMultiplierNormal);
            AttributeInstance attr = entity.getAttribute(Attributes.ARMOR);
            if (attr != null) {
                AttributeModifier current = attr.getModifier(AURA_ARMOR_MODIFIER);
                // The modifier is rebuilt only when its amount changes, so the per-tick call from
                // onTick leaves a matching one alone. Removal must come first because vanilla
                // rejects adding a second modifier with the same id. Being transient, it is not
                // saved with the entity.
                if (current == null || current.amount() != value) {
                    attr.removeModifier(AURA_ARMOR_MODIFIER);
                    attr.addTransientModifier(new AttributeModifier(AURA_ARMOR_MODIFIER, value, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    private void removeAuraArmor(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(Attributes.ARMOR);
        if (attr != null) {
            attr.removeModifier(AURA_ARMOR_MODIFIER);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The skill ticks only while toggled, so aura drain and mastery gain stop as soon as it is
        // off.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // activatedTimes counts active ticks in the instance tag and is never reset here, so the
        // six-tick mastery cadence carries on across toggles.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.DarkChiRelease c = dc();
            double currentAura = TensuraPlayerCapability.getAura(player);
            double drain = instance.isMastered(player) ? c.auraDrainMastered : c.auraDrainNormal;
            // When the aura cannot cover this tick's drain, including an exact match, the skill
            // turns itself off, strips the armor and marks the instance dirty. It then returns
            // without counting the tick or granting mastery.
            if (currentAura <= drain) {
                instance.setToggled(false);
                this.onToggleOff(instance, entity);
                instance.markDirty();
                return;
            }
            TensuraPlayerCapability.setAura(player, currentAura - drain);
            // Armor is reapplied every tick so it follows the aura just lowered by the drain; for
            // example, 400 aura with a drain of 2 leaves 398 to scale from.
            applyAuraArmor(entity, instance);
        }
        // Counter values 0, 6, 12 and so on each earn one mastery point; non-players reach this
        // line without any drain.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    /**
     * True for battlewill damage, or for any physical hit the attacker dealt directly rather than
     * through another entity.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        return isBattlewillDamage(source, attacker) ||
                source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source);
    }

    /**
     * A Tensura damage source counts only when it carries a Battlewill ability instance. Any other
     * source counts only as a direct physical hit by an attacker under Aura Sword or Ogre
     * Guillotine.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abi = damageSource.tensura$getAbilityInstance();
            return abi != null && abi.getSkill() instanceof Battlewill;
        } else {
            return source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source) && (attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE)));
        }
    }

    /**
     * Always returns true; equipment wear happens only while toggled and only for physical or
     * battlewill hits.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            if (this.isDamagePhysicalOrBattlewill(source, entity)) {
                NightmareIntrinsicSkillConfig.ElementalReleaseTune t = dc().equipmentBreak;
                // Damage is divided by the divisor, floored at 1, cut to an int, then multiplied
                // by the base multiplier. For example, 30 damage with divisor 10 and base 2 gives
                // 3 × 2 = 6, which a mastered multiplier of 2 raises to 12.
                int durabilityBreak = (int) Math.max(1.0F, amount.get() / t.durabilityFromDamageDivisor) * t.durabilityBreakBaseMultiplier;
                if (instance.isMastered(entity)) {
                    durabilityBreak *= t.durabilityMasterMultiplier;
                }
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = target.getItemBySlot(slot);
                    // Items without custom data read as an empty tag, so a missing EP entry counts
                    // as 0 EP.
                    CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
                    CompoundTag stackTag = customData.copyTag();
                    double stackEp = stackTag.contains("EP") ? stackTag.getDouble("EP") : 0.0;
                    // Main- and off-hand items are skipped unless they are shields, as is any item
                    // whose EP reaches the bypass threshold; armor and held shields below it take
                    // the wear.
                    if (slot.getType().equals(EquipmentSlot.Type.HAND) && !(stack.getItem() instanceof ShieldItem) || stackEp >= t.itemEpBypassThreshold) continue;
                    stack.hurtAndBreak(durabilityBreak, target, slot);
                }
            }
        }
        return true;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is the configured soul-strike aura cost whatever the mode.
        return dc().soulStrikeAuraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The soul strike is open only to races allowed to toggle the skill, and the checks below
        // return silently before any damage.
        if (!canBeToggled(instance, entity)) {
            return;
        }
        NightmareIntrinsicSkillConfig.DarkChiRelease c = dc();
        Level level = entity.level();
        LivingEntity target = TRNHelper.getTargetingEntity(entity, c.soulStrikeRange, false);
        // No live entity found within soulStrikeRange means nothing happens.
        if (target == null || !target.isAlive()) {
            return;
        }
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return;
        }
        // The press stops here when EnergyHelper reports the user out of energy.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        double targetEP = TensuraEPCapability.getEP(target);
        double maxEP = EnergyHelper.getMaxEP(target);
        // Execution needs a positive max EP and current EP below the configured fraction of it.
        // For example, max 1000 with fraction 0.2 executes below 200 EP, while a max EP of 0
        // always takes the piercing branch.
        boolean canExecute = maxEP > 0.0 && targetEP < maxEP * c.executeEpFraction;
        if (canExecute) {
            // Deals one hundred times the target's max health through the execute damage source,
            // with soul particles and a wither death sound.
            target.hurt(LegacyTensuraDamageSources.soulConsumeExecute(entity), target.getMaxHealth() * 100.0f);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);
            level.playSound(null, target.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            // Otherwise the hit deals the configured fraction of max health; for example, 40 max
            // health at 0.25 gives 10 damage.
            float damage = target.getMaxHealth() * c.pierceDamageHealthFraction;
            target.hurt(LegacyTensuraDamageSources.soulConsumePiercing(entity), damage);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1.0);
            level.playSound(null, target.blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 1.0f, 1.25f);
        }
        // Mastery and cooldown are applied only after one of the two hits, so an early return
        // costs neither; mastered users get the mastered cooldown length in ticks.
        this.addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? c.cooldownTicksMastered : c.cooldownTicksNormal);
    }
}
