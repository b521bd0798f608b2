/*
 * Defines a toggleable intrinsic skill, limited to four races, that strengthens dark-element
 * damage and wears down a target's armor. While toggled, onDamageEntity multiplies dark damage and
 * adds a flat bonus when the dark source is also battlewill damage. onTouchEntity takes an
 * incoming-damage event and damages the target's armor and shields. The tick only counts time and
 * grants mastery, and all tuning comes from er(), which reads the Dark Magic Release block on
 * every call.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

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

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class DarkMagicReleaseSkill extends Skill {
    /** Used when the config or its Dark Magic Release section is missing. */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER =
            new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    public DarkMagicReleaseSkill() {
        super(SkillType.INTRINSIC);
    }

    /** Dark Magic Release tuning, stored as an Elemental Release tune block. */
    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        var root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // A null root or section falls back to the shared default tune.
        return (root != null && root.DarkMagicRelease != null) ? root.DarkMagicRelease : FALLBACK_ER;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/darkmagicrelease.png");
    }

    //* Usage Conditions *//

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only the four listed races can toggle the skill; a null race returns false.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null) {
            if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE))
                    || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.KNIGHT_BLACK))) {
                return true;
            }
        }
        return false;
    }

    //* Mechanics *//

    /**
     * Returns true for battlewill ability damage, or for direct physical hits while the attacker
     * has Aura Sword / Ogre Guillotine.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof io.github.manasmods.tensura.damage.TensuraDamageSource tensuraSource) {
            ManasSkillInstance abi = tensuraSource.tensura$getAbilityInstance();
            // A Tensura source whose ability is not a Battlewill falls through to the direct
            // physical hit test below, so it can still count through Aura Sword or Ogre
            // Guillotine.
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }
        if (source.getDirectEntity() == attacker && io.github.manasmods.tensura.damage.TensuraDamageHelper.isPhysicalAttack(source)) {
            return attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD))
                || attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE));
        }
        return false;
    }

    /**
     * Returns true only for damage that represents physical OR battlewill-infused physical attacks.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker) {
        // Because the second clause accepts any direct physical hit, this is true for battlewill
        // damage or any direct physical attack by the attacker.
        return isBattlewillDamage(source, attacker)
            || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    /**
     * The target is the entity receiving the event's damage, and the break amount uses the event's
     * amount at the time of this call.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent e) {
        if (instance.isToggled()) {
            if (isDamagePhysicalOrBattlewill(e.getSource(), entity)) {
                LivingEntity target = e.getEntity();
                var t = er();
                // The cast wraps the whole product. With 25 damage, a divisor of 10 and a base
                // multiplier of 3, the break is (int)(2.5 * 3) = 7. The floor of 1 means a tiny
                // hit still breaks the base multiplier, truncated.
                int durabilityBreak = (int) (Math.max(1, e.getAmount() / t.durabilityFromDamageDivisor)
                        * t.durabilityBreakBaseMultiplier);
                if (instance.isMastered(entity)) {
                    durabilityBreak *= t.durabilityMasterMultiplier;
                }
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Hand slots are skipped unless the item is a shield, so armor slots and held
                    // shields take the damage.
                    if ((slot.getType().equals(EquipmentSlot.Type.HAND) && !(target.getItemBySlot(slot).getItem() instanceof ShieldItem))) continue;
                    ItemStack slotStack = target.getItemBySlot(slot);
                    // An item without an EP entry is always damaged.
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    if (stackTag.contains("EP") && stackTag.getDouble("EP") >= t.itemEpBypassThreshold) continue; // Strong EP

                    slotStack.hurtAndBreak(durabilityBreak, target, slot);
                }
            }
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // Every sixth counter value grants a mastery point, and the counter persists in the
        // instance tag between activations.
        if (time % 6 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Guard: only run while Dark Magic is released AND the source is actually a dark element.
        if (instance.isToggled() && TensuraDamageHelper.isDarkDamage(source)) {
            var t = er();
            // Scale the dark damage by the configured multiplier.
            float damage = amount.get() * t.elementDamageMultiplier;
            // Battlewill on a dark source adds a flat bonus.
            if (isBattlewillDamage(source, owner)) {
                damage += instance.isMastered(owner) ? t.battlewillFlatBonusMastered : t.battlewillFlatBonus;
            }
            // With 10 dark damage, a multiplier of 1.5 and a bonus of 4, the hit becomes 19; this
            // value replaces the original amount.
            amount.set(damage);
        }
        // Always returns true; hits that are not dark, or that land while the skill is untoggled,
        // pass unchanged.
        return true;
    }

}
