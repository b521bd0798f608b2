/*
 * Runs a two-stage spell: a completed cast followed by a release tags a hostile in sight, and a
 * later release detonates on whatever ArkHelper.markedTarget then reports. The mark is held in
 * ArkHelper, so onHeld and onRelease both read it to pick their branch. While a mark exists,
 * holding skips the casting phase and releasing goes straight to detonation. Costs, damage and
 * timings are read fresh from ArkConfig on every call.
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

/** Mark: look at a hostile to tag them as the Ark's focus; then release the key again
 *  to call down divine justice on them. */
public class ArkMagic extends AbstractArkMagic {

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getDefaultCastTime() {
        return ArkConfig.get().markCastTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ArkConfig.get().markMagiculeCost;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return ArkConfig.get().markSpiritronCost;
    }

    /**
     * While a target is marked, holding skips the normal casting so the release detonates at once.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Checked on the server only; the client falls through to the normal held handling.
        if (!entity.level().isClientSide() && ArkHelper.markedTarget(entity) != null) return true;
        return super.onHeld(instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (ArkHelper.denyNonGoddess(entity)) return;
        ArkConfig cfg = ArkConfig.get();

        LivingEntity marked = ArkHelper.markedTarget(entity);
        if (marked != null) {
            // Detonate — judgment falls on the marked foe wherever they now stand.
            float damage = instance.isMastered(entity) ? cfg.markDamageMastered : cfg.markDamage;
            entity.swing(InteractionHand.MAIN_HAND, true);
            // Cooldown, mastery and the save flag are applied only when ArkHelper.detonate returns
            // true, so a failed detonation leaves the skill ready to use again.
            if (ArkHelper.detonate(this, instance, entity, damage, mode)) {
                instance.setCoolDown(cfg.markCooldown, mode);
                instance.addMasteryPoint(entity);
                instance.markDirty();
            }
            return;
        }

        // Mark phase: require a completed cast.
        if (heldTicks < getCastingTime(instance, entity) || instance.onCoolDown(mode)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg.markRange, false);
        // A missing target, or one that is not hostile, within markRange cancels the mark with an
        // action-bar message and costs nothing.
        if (target == null || !ArkHelper.hostile(entity, target)) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.magic.ark.no_target")
                        .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Payment happens only after a valid target is found. No cooldown is set here, so the
        // cooldown starts only after a detonation.
        if (!ArkHelper.pay(entity, cfg.markMagiculeCost, cfg.markSpiritronCost)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        ArkHelper.mark(entity, target);
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.magic.ark.marked",
                    target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
    }
}
