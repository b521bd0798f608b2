/*
 * Harmful effect checked every tick that acts only on the server, once per 20 ticks of entity age.
 * It deals damage scaled by amplifier, credited to the player TensuraEffectsCompat reports as
 * source, or else dealt through a sourceless poison. Players not in creative or spectator mode
 * also get nausea at higher amplifiers.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CursedPoisonEffect extends TensuraMobEffect {
    public CursedPoisonEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Uses the entity's age, so hits land on fixed ticks whatever the application time.
        if (!entity.level().isClientSide() && entity.tickCount % 20 == 0) {
            // Returning false for a dead entity ends the effect.
            if (!entity.isAlive()) return false;

            // Amplifier 0 deals 2, amplifier 3 deals 8.
            float magiculeDamage = 2.0f * (amplifier + 1);
            Player attacker = TensuraEffectsCompat.getEffectSource(entity, this);

            if (attacker == null) {
                entity.hurt(
                        LegacyTensuraDamageSources.magiculePoison(entity.level()),
                        magiculeDamage);
            } else {
                entity.hurt(
                        LegacyTensuraDamageSources.soulScatter(attacker),
                        magiculeDamage);
            }
            // Creative and spectator players still go through the hurt call but skip the nausea.
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                return true;
            }

            int nauseaDuration = 100;
            // Integer division: amplifiers 0 and 1 give 0 (no nausea), 2 and 3 give 1, 4 gives 2.
            int nauseaAmplifier = Math.max(0, amplifier / 2);
            
            if (nauseaAmplifier > 0) {
                entity.addEffect(new MobEffectInstance(
                        MobEffects.CONFUSION,
                        nauseaDuration,
                        nauseaAmplifier,
                        false,
                        false,
                        false));
            }
        }

        // Returning true keeps the effect on non-damage ticks and on the client.
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
