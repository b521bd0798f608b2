/*
 * Intrinsic skill for the steel axolotl races that, while toggled, wears down a struck target's
 * armor and shields and boosts outgoing earth damage. The framework gates activation through
 * canBeToggled, accrues mastery in onTick, and calls onTouchEntity and onDamageEntity on hits.
 * Both hit handlers read their numbers from er(). Mastery raises both the durability loss and the
 * flat battlewill bonus.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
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

public class SteelKiReleaseSkill extends Skill {
    /**
     * Default-constructed tuning used when the registry has no NightmareIntrinsicSkillConfig or
     * its SteelKiRelease section is null, so the hit handlers never receive a null tune.
     */
    private static final NightmareIntrinsicSkillConfig.ElementalReleaseTune FALLBACK_ER = new NightmareIntrinsicSkillConfig.ElementalReleaseTune();

    public SteelKiReleaseSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    private static NightmareIntrinsicSkillConfig.ElementalReleaseTune er() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.SteelKiRelease != null) ? root.SteelKiRelease : FALLBACK_ER;
    }

    @Override
    public ResourceLocation getSkillIcon()
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/steelkirelease.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity)
    {
        TensuraPlayerCapability.getRace(entity);
        // Only the steel spirit and steel dragon axolotl races may toggle this; an entity without
        // a race cannot.
        return RaceAPI.getRaceFrom(entity).getRace().isPresent() &&
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.AXOLOTL_STEEL_SPIRIT.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.AXOLOTL_STEEL_DRAGON.get()));
    }

    /**
     * Two routes count as battlewill: the source carries a Battlewill ability instance, or it is a
     * physical hit dealt directly by the attacker while Aura Sword or Ogre Guillotine is active.
     * Projectiles fail the second route because their direct entity is not the attacker.
     */
    public static boolean isBattlewillDamage(DamageSource source, LivingEntity attacker) {
        if (source instanceof TensuraDamageSource damageSource) {
            ManasSkillInstance abi = damageSource.tensura$getAbilityInstance();
            if (abi != null && abi.getSkill() instanceof Battlewill) {
                return true;
            }
        }

        return source.getDirectEntity() == attacker &&
                TensuraDamageHelper.isPhysicalAttack(source) &&
                (attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.AURA_SWORD)) ||
                        attacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_GUILLOTINE)));
    }

    /**
     * Wider than isBattlewillDamage, since any direct physical hit by the attacker also qualifies.
     */
    private boolean isDamagePhysicalOrBattlewill(DamageSource source, LivingEntity attacker)
    {
        return isBattlewillDamage(source, attacker)
                || (source.getDirectEntity() == attacker && TensuraDamageHelper.isPhysicalAttack(source));
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(instance.isToggled() && isDamagePhysicalOrBattlewill(source, owner)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // Wear scales with hit size but never drops below one unit before the multiplier. With
            // divisor 10 and multiplier 3, a 25 damage hit gives 2.5 × 3 = 7.5, truncated to 7,
            // while a 4 damage hit gives max(1, 0.4) × 3 = 3.
            int durabilityBreak = (int) (Math.max(1, (amount.get() / tune.durabilityFromDamageDivisor)) * tune.durabilityBreakBaseMultiplier);
            if (instance.isMastered(owner)) {
                durabilityBreak *= tune.durabilityMasterMultiplier;
            }

            // Wear down armor and shields, unless the item holds enough EP
            for(EquipmentSlot slot : EquipmentSlot.values()) {
                // Every non-hand slot is worn; a hand slot is worn only when it holds a shield, so
                // weapons and tools are spared.
                if (!slot.getType().equals(EquipmentSlot.Type.HAND) || target.getItemBySlot(slot).getItem() instanceof ShieldItem) {
                    ItemStack slotStack = target.getItemBySlot(slot);
                    CompoundTag stackTag = slotStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    // An item with no EP entry in its custom data is always worn; one whose EP is
                    // at or above the threshold is skipped.
                    if(!stackTag.contains("EP") || stackTag.getDouble("EP") < tune.itemEpBypassThreshold) {
                        slotStack.hurtAndBreak(durabilityBreak, target, slot);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // A missing counter reads as 0, so the first active tick grants a point and then every
        // sixth one does. The counter only advances while toggled, because canTick gates onTick.
        if(time % 6 == 0) this.addMasteryPoint(instance, entity);

        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(instance.isToggled() && TensuraDamageHelper.isEarthDamage(source)) {
            NightmareIntrinsicSkillConfig.ElementalReleaseTune tune = er();
            // The multiplier is applied before the flat battlewill bonus is added, so the bonus
            // itself is never scaled. For example, 10 damage with multiplier 1.5 and bonus 4 gives
            // 15 + 4 = 19, not 21.
            amount.set(amount.get() * tune.elementDamageMultiplier);
            if (instance.isToggled() && isBattlewillDamage(source, living)) {
                float damage = (instance.isMastered(living) ? tune.battlewillFlatBonusMastered : tune.battlewillFlatBonus);
                amount.set(amount.get() + damage);
            }
        }
        return true;
    }
}
