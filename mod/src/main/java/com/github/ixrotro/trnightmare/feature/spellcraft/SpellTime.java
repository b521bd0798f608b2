package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.event.TimestopHandler;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.Tags;

/**
 * Time element effects: every hit slows, enough hits in quick succession freeze the target
 * through {@link TimestopHandler}, and a Temporal barrier heals its caster for a share of the
 * damage it absorbs.
 */
public final class SpellTime {

    /** Per-target hit count and last hit time, used to stack hits into a freeze. */
    private static final Map<UUID, long[]> STACKS = new HashMap<>();

    private SpellTime() {}

    /** One temporal hit on {@code target}: slows it, and freezes it once enough hits land within
     *  the stack window (bosses excepted). */
    static void hit(SpellContext ctx, LivingEntity target) {
        if (!target.isAlive()) return;
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        // Level 1 gives amplifier 0, and level 3 gives 2.
        int slow = Math.max(0, ctx.design.level - 1);   // slow amplifier grows with design level
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                ctx.effectTicks((float) cfg.timeSlowSeconds), slow, false, true, true));

        long now = target.level().getGameTime();
        // A new entry stamps the current time, so its first hit is never treated as stale.
        long[] entry = STACKS.computeIfAbsent(target.getUUID(), k -> new long[]{0, now});
        // The window is at least 1 tick. With a 40-tick window, hits at 100 and 130 stack, but a
        // hit at 200 restarts the count.
        if (now - entry[1] > Math.max(1, cfg.timeStackWindowTicks)) entry[0] = 0;   // stale: start over
        entry[0] += 1;
        entry[1] = now;
        // The count resets even for bosses, so a boss isn't re-checked on every later hit.
        if (entry[0] >= Math.max(1, cfg.timeFreezeHits)) {
            entry[0] = 0;
            if (!target.getType().is(Tags.EntityTypes.BOSSES)) // bosses are never frozen
                TimestopHandler.addEntityFreeze(target, ctx.caster,
                        Math.max(1, cfg.timeFreezeTicks), 1.0f,
                        !WoodMagic.immovable(target));
        }
        // Pruning runs only once more than 512 targets are tracked. It drops entries idle for over
        // 400 ticks.
        if (STACKS.size() > 512) STACKS.values().removeIf(v -> now - v[1] > 400);
    }

    /** How much of an absorbed blow a Temporal barrier gives back as healing on its host. */
    static float rewind(float absorbed) {
        // A negative share counts as 0. Example: 40 absorbed at share 0.25 heals 10.
        return absorbed * (float) Math.max(0, NightmareSpellcraftConfig.get().timeRewindShare);
    }
}
