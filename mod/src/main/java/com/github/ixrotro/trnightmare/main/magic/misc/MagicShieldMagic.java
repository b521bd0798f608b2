package com.github.ixrotro.trnightmare.main.magic.misc;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Spiritron Magic Shield: a skill that grants a barrier lasting 10 seconds
 * (20 ticks/second). While active it absorbs incoming damage by consuming magicules;
 * void and spiritual (mystic) damage pass through unaffected.
 *
 * <p>Implemented as {@link AspectualMagic} (BARRIER type). The duration timer is tracked
 * in NBT and decremented via onTick(); damage absorption is applied via onTakenDamage().</p>
 */
public class MagicShieldMagic extends AspectualMagic {

    /**
     * 40 ticks, which is 2 seconds.
     */
    private static final int CAST_TIME = 20 * 2;

    /**
     * Barrier duration: 10 seconds at 20 ticks/second.
     */
    private static final double ACTIVATION_TICKS = 20.0 * 10;

    public MagicShieldMagic() {
        super(AspectualType.BARRIER);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    /**
     * Returns true while the barrier timer is running, keeping onTick() called
     * for each ability instance that has an active timer.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A missing tag reads as 0, so an instance that was never cast does not tick.
        return instance.getOrCreateTag().getInt("MagicShieldTicks") > 0;
    }

    /**
     * Counts down the barrier timer each tick.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        int ticks = instance.getOrCreateTag().getInt("MagicShieldTicks");
        if (ticks > 0) {
            instance.getOrCreateTag().putInt("MagicShieldTicks", ticks - 1);
            instance.markDirty();
        }
    }

    /**
     * On successful cast: start the 10-second barrier timer.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity)) return;
        // Recasting resets the timer to the full 200 ticks and does not add to what is left.
        instance.getOrCreateTag().putInt("MagicShieldTicks", (int)ACTIVATION_TICKS);
        instance.addMasteryPoint(entity);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.magic_shield.cast")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * Absorb damage while the barrier is active.
     * Spiritual (mystic) damage passes through unaffected.
     * Void damage always passes through unconditionally.
     * When magicules run out, the uncovered part bypasses the barrier.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        int ticks = instance.getOrCreateTag().getInt("MagicShieldTicks");
        // With no running timer the damage passes through unchanged.
        if (ticks <= 0) return true;
        if (VoidDamageHelper.isVoidDamage(source)) return true;
        String id = source.getMsgId();
        // This is a substring match on the message id, so any id that contains one of these words
        // passes through.
        if (id.contains("spiritual") || id.contains("spirit") || id.contains("mystic")) return true;
        if (source instanceof NightmareDamageSource nds && nds.nightmare$isMystic()) return true;
        // Absorbed damage is paid in magicules at three times its amount
        double shortfall = LegacySkillHelper.outOfMagiculeStillConsume(entity, amount.get() * 3.0);
        // Example: a 10-damage hit requests 30 magicules. If 6 are uncovered, 10 - 6/3 = 8 is
        // absorbed and 2 goes through. The max keeps the absorbed amount from going negative, so
        // the shield never increases damage.
        float absorbed = (float) Math.max(0, amount.get() - shortfall / 3.0);
        amount.set(amount.get() - absorbed);
        // Every branch returns true.
        return true;
    }
}
