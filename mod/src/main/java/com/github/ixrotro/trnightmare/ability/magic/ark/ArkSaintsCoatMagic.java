/*
 * Keeps a self-buff effect on the caster for as long as the key is held and charges upkeep every
 * 20 held ticks. onHeld re-applies the effect on each tick and pays on ticks 0, 20, 40 and so on.
 * A failed payment and a release both go through end, which removes the effect and plays a closing
 * sound.
 */
package com.github.ixrotro.trnightmare.ability.magic.ark;

import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Saints Coat (Goddess): wreathe your own body in golden light for as long as the key is held.
 *  Magicule/spiritron upkeep is paid every second, which also grants mastery. */
public class ArkSaintsCoatMagic extends AbstractArkMagic {

    // Effect duration; re-applied every held tick so it lapses shortly after release.
    private static final int REFRESH_TICKS = 6;

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ArkConfig.get().coatMagiculePerSecond;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return ArkConfig.get().coatSpiritronPerSecond;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Client-side holds return true and do nothing; all state changes happen on the server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        ArkConfig cfg = ArkConfig.get();
        // The casting-block and goddess checks gate only the first tick of a hold.
        if (heldTicks == 0 && (isCastingBlocked(instance, entity) || ArkHelper.denyNonGoddess(entity))) return false;

        // Once per second: pay the upkeep (creative wears it free) and gain mastery.
        if (heldTicks % 20 == 0) {
            boolean creative = entity instanceof Player p && p.isCreative();
            // Tick 0 also pays, so starting the coat costs the first second up front. Holding for
            // 50 ticks pays at ticks 0, 20 and 40.
            if (!creative && !ArkHelper.pay(entity, cfg.coatMagiculePerSecond, cfg.coatSpiritronPerSecond)) {
                end(level, entity);
                return false;
            }
            // Skipping tick 0 means mastery comes only after a full paid second, at ticks 20, 40
            // and onward.
            if (heldTicks > 0) instance.addMasteryPoint(entity);
        }
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.8F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 1.4F);
        }
        // The 6-tick duration means the coat fades at most 6 ticks after holding stops, even if
        // end is never called.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.ARK_SAINTS_COAT, REFRESH_TICKS, 0, true, false, false));
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level() instanceof ServerLevel level) end(level, entity);
    }

    /**
     * Guarded on hasEffect, so calling this when the coat is already gone does nothing and plays
     * no sound.
     */
    private static void end(ServerLevel level, LivingEntity entity) {
        if (entity.hasEffect(NightmareMobEffects.ARK_SAINTS_COAT)) {
            entity.removeEffect(NightmareMobEffects.ARK_SAINTS_COAT);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }
}
