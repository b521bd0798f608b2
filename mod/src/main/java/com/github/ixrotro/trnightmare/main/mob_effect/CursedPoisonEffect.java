/*
 * Looks up the source player on each firing to choose the damage source. It then adds a hidden
 * nausea effect unless the target is a creative or spectator player.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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

/**
 * Deals damage every second, scaled by amplifier, and inflicts nausea on targets that are not
 * creative or spectator players.
 *
 * <p>Without a known source the damage is {@link LegacyTensuraDamageSources#magiculePoison(net.minecraft.world.level.Level)},
 * otherwise {@link LegacyTensuraDamageSources#soulScatter(Player)}.
 */
public class CursedPoisonEffect extends TensuraMobEffect {
    public CursedPoisonEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        // Linear in amplifier: amplifier 0 deals 4, amplifier 2 deals 12.
        float damage = 4f * (amplifier + 1);
        Player source = TensuraEffectsCompat.getEffectSource(livingEntity, this);
        if (source == null) {
            livingEntity.hurt(LegacyTensuraDamageSources.magiculePoison(livingEntity.level()), damage);
        } else {
            livingEntity.hurt(LegacyTensuraDamageSources.soulScatter(source), damage);
        }
        // The damage above has already been attempted; only the nausea step is skipped for these
        // players.
        if (livingEntity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return true;
        }
        int nauseaDuration = 100;
        // Integer division halves the nausea level: amplifier 3 gives nausea amplifier 1.
        int nauseaAmplifier = amplifier / 2;
        // The three false flags make the nausea non-ambient, with no particles and no icon, and it
        // is renewed for 100 ticks on each firing.
        livingEntity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, nauseaDuration, nauseaAmplifier, false, false, false));

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 20, about once per second.
        return duration % 20 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
