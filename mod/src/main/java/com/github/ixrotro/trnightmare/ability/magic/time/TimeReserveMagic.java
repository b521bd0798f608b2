/*
 * Reports the caster's stored time reserve instead of casting anything: it costs no magicules, has
 * no cast time and does nothing while held. On press, a player on the server sees the reserve and
 * its cap, both from JuliusMagic, on the action bar and hears a click.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Time Reserve — stored-time pool. Pressing reports the stored whole amount vs the cap on the action bar. No Magicule
 *  cost, no cast time. */
public class TimeReserveMagic extends AbstractTimeMagic {
    public TimeReserveMagic() { super("time_reserve"); }

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    /** Holding does nothing. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client-side calls and non-player entities return here, since only a server-side player
        // gets the message.
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof Player player)) return;
        // Both values are floored before display, so a reserve of 7.9 with a cap of 20.5 shows as
        // 7 and 20.
        int have = (int) Math.floor(JuliusMagic.reserve(entity));
        int max = (int) Math.floor(JuliusMagic.maxReserve(entity));
        player.displayClientMessage(Component.translatable("trnightmare.magic.time_reserve.readout", have, max)
                .withStyle(ChatFormatting.GOLD), true);
        // A null player argument sends the click to every nearby listener, the caster included.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 0.8F, 1.6F);
    }
}
