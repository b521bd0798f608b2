/*
 * Defines a Pure Magisteel-tier long sword tied to the ENDING unique skill. When the attacker
 * holds that skill, hits also inflict the CORE_DAMAGE effect. Using the item without the skill
 * wrecks the stack instead of running the parent's use behavior.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.SimpleLongSwordItem;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public class EndingSealedItem extends SimpleLongSwordItem {
    public EndingSealedItem() {
        super(TensuraToolTiers.PURE_MAGISTEEL, new Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    /**
     * The effect is added only when the parent hit succeeded and the attacker owns ENDING, and the
     * parent's result is returned unchanged. It lasts 100 ticks (5 seconds at 20 ticks per second)
     * at amplifier 1, which is level II, ambient and visible but with no icon. It is credited to
     * the attacker and ENDING through TensuraMobEffect.
     */
    @Override
    public boolean hurtEnemy(ItemStack pStack, LivingEntity pTarget, LivingEntity pAttacker) {
        boolean canAttack = super.hurtEnemy(pStack, pTarget, pAttacker);
        SkillStorage storage = SkillAPI.getSkillsFrom(pAttacker);
        boolean effect = storage.getSkill(UniqueSkills.ENDING.get()).isPresent();
        if (canAttack && effect) {
            MobEffectInstance effectInstance = new MobEffectInstance(NightmareMobEffects.CORE_DAMAGE, 100, 1,true, true, false);
            TensuraMobEffect.addEffect(pTarget, effectInstance, pAttacker, UniqueSkills.ENDING.get());
        }
        return canAttack;
    }

    /**
     * Only Daemon Essence counts as repair material, whatever the state of the stack being
     * repaired.
     */
    public boolean isValidRepairItem(ItemStack pToRepair, ItemStack pRepair) {
        return pRepair.is(TensuraMobDropItems.DAEMON_ESSENCE.get());
    }

    /**
     * A user without ENDING takes damage equal to the stack's full max durability, which breaks a
     * damageable stack, and the use fails. Owners of the skill fall through to the parent use.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.ENDING.get()).isEmpty()) {
            stack.hurtAndBreak(stack.getMaxDamage(), player, player.getEquipmentSlotForItem(stack));
            return InteractionResultHolder.fail(stack);
        }
        return super.use(level, player, hand);
    }
}
