/*
 * Counts the hits each dungeon boss lands on each target after damage has resolved, and executes
 * the target once the count reaches the configured threshold. onDamage filters the event, then
 * updates a Mark in the static MARKS map, which is keyed by boss UUID and then by target UUID.
 * onDeath removes every mark that involves an entity that dies, whether as a boss or as a target.
 */
package com.github.ixrotro.trnightmare.feature.dungeon;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakFate;
import com.github.ixrotro.trnightmare.config.world.DungeonBossRulesConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Dungeon bosses count their hits on each target. Once a target has taken
 * enough of them, the boss executes it with an unpreventable 1e12 strike.
 *
 * <p>Guardians and the final boss use separate hit counts. Creative players
 * and spectators can be spared through the config.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DungeonBossExecute {

    /**
     * The hit count so far and the game time of the last counted hit; Long.MIN_VALUE means no hit
     * yet, so the first hit always counts.
     */
    private static final class Mark {
        int hits;
        long lastTick = Long.MIN_VALUE;
    }

    private static final Map<UUID, Map<UUID, Mark>> MARKS = new HashMap<>();

    private DungeonBossExecute() {
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || event.getNewDamage() <= 0.0F || !target.isAlive()) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity boss) || boss == target) {
            return;
        }
        DungeonBossRulesConfig cfg = DungeonBossRulesConfig.get();
        if (cfg == null || !cfg.executeEnabled) {
            return;
        }
        // NONE means the attacker appears in no boss list of any dungeon variant.
        int slot = DungeonBossSlots.slotOf(boss);
        if (slot == DungeonBossSlots.NONE) {
            return;
        }
        if (cfg.spareCreative && target instanceof ServerPlayer sp
                && (sp.isCreative() || sp.isSpectator())) {
            return;
        }
        // With guardianHitsToKill 10, the tenth counted hit executes; zero or a negative value
        // turns execution off for that slot.
        int needed = slot == DungeonBossSlots.FINAL ? cfg.finalHitsToKill : cfg.guardianHitsToKill;
        if (needed <= 0) {
            return;
        }
        long now = target.level().getGameTime();
        Mark mark = MARKS.computeIfAbsent(boss.getUUID(), u -> new HashMap<>())
                .computeIfAbsent(target.getUUID(), u -> new Mark());
        // The window runs from the last counted hit, because ignored hits do not move lastTick:
        // with a cooldown of 20 and lastTick 100, a hit at 115 is dropped and a hit at 120 counts.
        if (mark.lastTick != Long.MIN_VALUE && now - mark.lastTick < cfg.hitCooldownTicks) {
            return; // hits within the cooldown count once
        }
        mark.lastTick = now;
        mark.hits++;
        if (mark.hits >= needed) {
            // The mark is removed before the strike, so any later hit on the same target starts
            // from a fresh Mark at zero.
            MARKS.get(boss.getUUID()).remove(target.getUUID());
            execute(target, event.getSource(), boss);
            return;
        }
        // Action-bar warning from the halfway point: with needed 20 it appears from hit 10, red
        // for hits 10 to 14, and dark red from hit 15, when 5 or fewer remain.
        if (target instanceof ServerPlayer sp && mark.hits * 2 >= needed) {
            ChatFormatting colour = needed - mark.hits <= 5 ? ChatFormatting.DARK_RED : ChatFormatting.RED;
            sp.displayClientMessage(Component.translatableWithFallback(
                    "trnightmare.dungeon.execute_mark",
                    "%s's death mark: %s / %s",
                    boss.getDisplayName(), mark.hits, needed).withStyle(colour), true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        UUID id = event.getEntity().getUUID();
        // Clears the dead entity's map as a boss first, then its entry as a target under every
        // other boss.
        MARKS.remove(id);
        for (Map<UUID, Mark> marks : MARKS.values()) {
            marks.remove(id);
        }
    }

    /** Kills the target with an unpreventable strike, and outright if it still lives. */
    private static void execute(LivingEntity target, DamageSource by, LivingEntity boss) {
        DeathStreakFate.strikeUnpreventable(target, by, 1.0e12f);
        if (target.isAlive()) { // fallback when the strike did not kill
            target.kill();
        }
        if (target instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.translatableWithFallback(
                    "trnightmare.dungeon.executed",
                    "%s has struck you down for good.",
                    boss.getDisplayName()).withStyle(ChatFormatting.DARK_RED));
        }
    }
}
