/*
 * Defines a toggleable intrinsic skill that only a fixed set of races can use. Turning it on adds
 * a transient armor modifier scaled from the player's aura. While toggled, each tick drains aura,
 * re-adds the modifier if it is missing and awards mastery every sixth tick; the skill switches
 * itself off once aura no longer exceeds the drain. While toggled, physical or battlewill hits
 * also damage the target's armor and shields. Pressing the key fires a ranged soul strike that
 * either executes a low-EP target or deals damage scaled by its max health, then sets a cooldown.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;

public class DarkChiRelease extends Skill {
    /**
     * Fixed id of the armor modifier: applyAuraArmor looks it up so it never adds a second copy,
     * and removeAuraArmor removes by it.
     */
    public static final ResourceLocation AURA_ARMOR_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dark_chi_aura_armor");

    /** Used when the config or its Dark Chi Release section is missing. */
    private static final NightmareIntrinsicSkillConfig.DarkChiRelease FALLBACK_DC =
            new NightmareIntrinsicSkillConfig.DarkChiRelease();

    public DarkChiRelease() {
        super(SkillType.INTRINSIC);
    }

    /** Dark Chi Release tuning (aura armor, aura drain, soul strike, equipment break). */
    private static NightmareIntrinsicSkillConfig.DarkChiRelease dc() {
        // The config is fetched on every call, so tuning changes take effect on the next use; if
        // the root or its Dark Chi Release section is null, the shared default instance is used.
        var root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.DarkChiRelease != null) ? root.DarkChiRelease : FALLBACK_DC;
    }

    private boolean isDarkBoosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/dark_chi.png");
    }

    //* Usage Conditions *//

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Returns true only when the entity's race equals one of the thirteen listed races; a null
        // race or any other race keeps the skill from toggling.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY))) {
                return true;
            }
        }
        return false;
    }


    //* Mechanics *//

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.isDarkBoosted = true;
        applyAuraArmor(entity, instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.isDarkBoosted = false;
        removeAuraArmor(entity);
    }

    /**
     * Only players get the armor, and the bonus is aura times the normal or mastered multiplier:
     * 200 aura with a multiplier of 0.05 adds 10 armor. The modifier is added only when none with
     * this id exists, so its value stays fixed at the aura held when it was added. Later aura
     * changes do not rescale it until it is removed and added again.
     */
    private void applyAuraArmor(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            var c = dc();
            double aura  = TensuraPlayerCapability.getAura(player);
            double value = aura * (instance.isMastered(player)
                    ? c.armorFromAuraMultiplierMastered
                    : c.armorFromAuraMultiplierNormal);
            net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    entity.getAttribute(Attributes.ARMOR);
            if (attr != null && attr.getModifier(AURA_ARMOR_MODIFIER) == null) {
                attr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        AURA_ARMOR_MODIFIER, value,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Removes by id for any living entity; if the modifier was never added, nothing changes.
     */
    private void removeAuraArmor(LivingEntity entity) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                entity.getAttribute(Attributes.ARMOR);
        if (attr != null) attr.removeModifier(AURA_ARMOR_MODIFIER);
    }

    /**
     * Ticks run only while the skill is toggled on.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The tick counter lives in the instance's tag and is never reset here, so it keeps
        // counting across separate activations.
        int time = tag.getInt("activatedTimes");
        
        // Drain aura and keep the armor modifier while active
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // Drain the player's aura each tick; toggle off once it runs out
            var c = dc();
            double currentAura = TensuraPlayerCapability.getAura(player);
            double drain = instance.isMastered(player) ? c.auraDrainMastered : c.auraDrainNormal;
            
            // Aura must strictly exceed the drain: with 5 aura and a drain of 5, the skill turns
            // off instead of leaving 0. onToggleOff is called directly so the armor modifier is
            // removed in the same tick.
            if (currentAura > drain) {
                TensuraPlayerCapability.setAura(player, currentAura - drain);
            } else {
                instance.setToggled(false);
                onToggleOff(instance, entity);
            }

            // Re-add the aura armor modifier if it is missing
            if (instance.isToggled()) applyAuraArmor(entity, instance);
        }

        // Counter values 0, 6, 12 and so on each award a mastery point, which is one point per six
        // ticks.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    //* Helper Methods *//
    /**
     * Returns true only for damage that represents physical OR battlewill-infused physical attacks.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        // The second clause accepts any direct physical hit by the attacker, even without Aura
        // Sword or Ogre Guillotine. The result is therefore true for battlewill ability damage or
        // any direct physical attack.
        return isBattlewillDamage(source, attacker)
            || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    /**
     * Returns true for battlewill ability damage, or for direct physical hits while the attacker
     * has Aura Sword / Ogre Guillotine.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        // For Tensura damage sources the answer depends only on whether the attached ability is a
        // Battlewill; the effect check below is never reached for them.
        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance abi = tensuraSource.tensura$getAbilityInstance();
            return abi != null && abi.getSkill() instanceof Battlewill;
        }
        if (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source)) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD))
                || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    //* Events/Hooks *//

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            if (isDamagePhysicalOrBattlewill(source, entity)) {
                var t = dc().equipmentBreak;
                // The cast applies to the Math.max result before the base multiplier, so the
                // fraction is dropped first. With 25 damage and a divisor of 10, max(1, 2.5) = 2.5
                // truncates to 2, and a base multiplier of 3 gives 6. Any qualifying hit breaks at
                // least the base multiplier.
                int durabilityBreak = (int) Math.max(1, amount.get() / t.durabilityFromDamageDivisor)
                        * t.durabilityBreakBaseMultiplier;
                // Mastery multiplies the whole break amount, so 6 becomes 12 with a multiplier of
                // 2.
                if (instance.isMastered(entity)) {
                    durabilityBreak *= t.durabilityMasterMultiplier;
                }
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = target.getItemBySlot(slot);
                    // The custom data is copied only to read the EP entry; an item without an EP
                    // entry counts as 0 EP.
                    CompoundTag stackTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    double stackEp = stackTag.contains("EP") ? stackTag.getDouble("EP") : 0;

                    // Armor slots always qualify and hand slots only when they hold a shield;
                    // items whose EP reaches the bypass threshold are left untouched.
                    if ((!slot.getType().equals(EquipmentSlot.Type.HAND) || stack.getItem() instanceof ShieldItem) && stackEp < t.itemEpBypassThreshold) {
                        stack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }
        // Returns true whether or not any equipment was damaged.
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        var c = dc();
        var level = entity.level();
        // The target is looked up within the configured soul strike range; with no target or a
        // dead one, nothing happens and no cooldown or mastery is applied.
        LivingEntity target = TRNHelper.getTargetingEntity(entity, c.soulStrikeRange, false);
        if (target != null) {
            if (target.isAlive()) {
                // Invulnerable players can't be targeted

                // Execute the target if its EP is below the configured fraction of its max EP;
                // otherwise deal piercing damage scaled by its max health.
                if (target instanceof Player player) {
                    if (player.getAbilities().invulnerable)
                        return;
                }
                // The execution test is EP below max EP times the configured fraction, so a max of
                // 1000 with a fraction of 0.1 executes targets under 100 EP.
                double targetEP = TensuraEPCapability.getEP(target);
                double maxEP = EnergyHelper.getMaxEP(target);
                boolean canExecute = targetEP < maxEP * c.executeEpFraction;
                if (canExecute) {
                        // The execute deals 100 times the target's max health.
                        target.hurt(LegacyTensuraDamageSources.soulConsumeExecute(entity), target.getMaxHealth() * 100);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);
                    level.playSound(null, target.blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.0f, 1.0f);
                } else {
                    // The non-execute branch deals a share of max health, so 40 max health with a
                    // fraction of 0.25 deals 10.
                    float damage = target.getMaxHealth() * c.pierceDamageHealthFraction;
                        target.hurt(LegacyTensuraDamageSources.soulConsumePiercing(entity), damage);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1.0);
                    level.playSound(null, target.blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 1.0f, 1.25f);
                }
                this.addMasteryPoint(instance, entity);
                // Mastery and cooldown are applied only after a strike on a valid target, and the
                // cooldown length depends on mastery at this moment.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? c.cooldownTicksMastered : c.cooldownTicksNormal);
                return;
            }
        }
    }
}
