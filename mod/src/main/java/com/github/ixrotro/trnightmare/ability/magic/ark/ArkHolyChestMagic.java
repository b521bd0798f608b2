/*
 * Casts a held seal: when the key is released on the server after at least the cast time, and the
 * skill is off cooldown for that mode, a goddess-clan caster seals the looked-at entity within the
 * configured range. Every gate runs before costs are paid, so an early release, a missing target
 * or a non-goddess caster spends nothing. ArkHelper.seal then owns the hold, drain and final
 * strike, and cooldown and mastery are set only after it runs.
 */
package com.github.ixrotro.trnightmare.ability.magic.ark;

import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Holy Chest — a hold-and-drain seal: the targeted entity is pinned in place,
 * paralysed and silenced, its Magicule drains over the hold, and on release a
 * single holy strike ends the seal. The target is the entity the caster is
 * looking at, via {@code ObjectSelectionHelper}.
 */
public class ArkHolyChestMagic extends AbstractArkMagic {

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getDefaultCastTime() {
        return ArkConfig.get().chestCastTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ArkConfig.get().chestMagiculeCost;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return ArkConfig.get().chestSpiritronCost;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel)) return;
        // Releasing before the cast time finishes does nothing and costs nothing.
        if (heldTicks < this.getCastingTime(instance, entity)) return;
        if (instance.onCoolDown(mode)) return;
        if (ArkHelper.denyNonGoddess(entity)) return;

        ArkConfig cfg = ArkConfig.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.chestRange, false);
        // hostile rejects the caster itself, dead or spectating entities and allies in either
        // direction, so these all get the no-target message.
        if (target == null || !ArkHelper.hostile(entity, target)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.magic.ark.no_target")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        // Creative or infinite-materials players pass without spending; a failed payment returns
        // before the cooldown is set, so the caster can retry at once.
        if (!ArkHelper.pay(entity, this.getMagiculeCost(entity, instance, mode),
                this.getSpiritronCost(instance, entity, mode))) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        ArkHelper.seal(this, instance, entity, target, mode);
        instance.setCoolDown(cfg.chestCooldown, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }
}
