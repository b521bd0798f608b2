/*
 * Adds two Vampirism minion collect tasks under the trnightmare namespace, one per faction. Each
 * yields one Tensura magic ore per collection on a fixed cooldown and is gated by that faction's
 * MINION_COLLECT skill. Both sit in a DeferredRegister that reaches the game only after
 * register(bus) is called. Their suppliers run during registration, which is when the ore item is
 * looked up.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.api.VampirismRegistries;
import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import de.teamlapen.vampirism.entity.minion.HunterMinionEntity;
import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;
import de.teamlapen.vampirism.entity.minion.management.CollectResourcesTask;
import de.teamlapen.vampirism.entity.player.hunter.skills.HunterSkills;
import de.teamlapen.vampirism.entity.player.vampire.skills.VampireSkills;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.List;

import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Extra Vampirism faction minion tasks.
 */
public final class TRMinionTasks {

    /** Collect cooldown of the magic ore tasks (10 minutes). */
    public static final int MAGIC_ORE_COOLDOWN_TICKS = 20 * 60 * 10;

    /**
     * The task ids become trnightmare:collect_magic_ore_shard and
     * trnightmare:collect_magic_ore_shard_hunter.
     */
    public static final DeferredRegister<IMinionTask<?, ?>> MINION_TASKS =
            DeferredRegister.create(VampirismRegistries.Keys.MINION_TASK, "trnightmare");

    /**
     * The cooldown function ignores the minion data and always returns 20 × 60 × 10 = 12000 ticks.
     * The magic ore is the only weighted entry, so every collection yields it.
     */
    public static final DeferredHolder<IMinionTask<?, ?>, CollectResourcesTask<VampireMinionEntity.VampireMinionData>>
            COLLECT_MAGIC_ORE_SHARD = MINION_TASKS.register("collect_magic_ore_shard", () -> new CollectResourcesTask(
            VReference.VAMPIRE_FACTION,
            data -> MAGIC_ORE_COOLDOWN_TICKS,
            List.of(WeightedEntry.wrap(new ItemStack(TensuraMaterialItems.MAGIC_ORE.get(), 1), 20)),
            VampireSkills.MINION_COLLECT));

    /** Hunter variant, gated by {@link HunterSkills#MINION_COLLECT}. */
    public static final DeferredHolder<IMinionTask<?, ?>, CollectResourcesTask<HunterMinionEntity.HunterMinionData>>
            COLLECT_MAGIC_ORE_SHARD_HUNTER = MINION_TASKS.register(
            "collect_magic_ore_shard_hunter", () -> new CollectResourcesTask(
            VReference.HUNTER_FACTION,
            data -> MAGIC_ORE_COOLDOWN_TICKS,
            List.of(WeightedEntry.wrap(new ItemStack(TensuraMaterialItems.MAGIC_ORE.get(), 1), 20)),
            HunterSkills.MINION_COLLECT));

    private TRMinionTasks() {
    }

    /**
     * Must be given the mod event bus during mod construction; before that, neither holder
     * resolves.
     */
    public static void register(IEventBus bus) {
        MINION_TASKS.register(bus);
    }
}
