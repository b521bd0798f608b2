/*
 * Connects the Lord of Magewolves pack wolves to game events. A static Tensura naming hook refuses
 * to name pack Direwolves. Kills by pack wolves are passed to the online owner's skill instance. A
 * level tick drives periodic pack upkeep. All pack logic and state live in LordOfMagewolvesHelper;
 * this class only filters events and looks up the owner and skill instance before handing off.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Events owned by {@link LordOfMagewolvesHelper}: kill handling for pack wolves,
 * blocking the naming of pack wolves, and periodic pack upkeep.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LordOfMagewolvesEvents {
    static {
        // Pack Direwolves cannot be named — interrupt TR's naming event.
        TensuraEntityEvents.NAMING_EVENT.register((entity, namer, originalCost, actualCost, type, name) -> {
            // interruptFalse stops the naming event for pack Direwolves. Every other entity gets
            // pass() and is named as usual.
            if (entity instanceof DirewolfEntity
                    && LordOfMagewolvesHelper.isPackWolf(entity, null)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }
    private LordOfMagewolvesEvents() {}

    @SubscribeEvent
    public static void onPackKill(LivingDeathEvent event) {
        var source = event.getSource();
        // Only kills whose source entity is a Direwolf in a server level are considered;
        // environmental or indirect kills are ignored.
        if (!(source.getEntity() instanceof DirewolfEntity killer) || !(killer.level() instanceof ServerLevel level)) return;
        if (!LordOfMagewolvesHelper.isPackWolf(killer, null)) return;
        // The owner UUID comes from the owner key when the wolf has one, otherwise from the key
        // named by the pack-wolf marker's path.
        UUID ownerId = killer.getPersistentData().hasUUID("trnightmare.lord_of_magewolves.owner")
                ? killer.getPersistentData().getUUID("trnightmare.lord_of_magewolves.owner")
                : killer.getPersistentData().getUUID(LordOfMagewolvesHelper.PACK_WOLF_MARKER.getPath());
        // The owner has to be a player in the wolf's own level. Kills made while the owner is
        // offline or in another dimension are dropped.
        if (!(level.getPlayerByUUID(ownerId) instanceof ServerPlayer owner)) return;
        ManasSkillInstance inst = LordOfMagewolvesHelper.getInstance(owner);
        // A null instance means the owner no longer has the skill, so the kill is not counted.
        if (inst == null) return;
        LordOfMagewolvesHelper.onPackKill(level, killer, event.getEntity(), inst);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        // The 20-tick step is nested inside the 10-tick gate. Tick 30 runs only the
        // aggressive-wolf pass; tick 40 runs both passes, aggressive handling first.
        if (level.getGameTime() % 10L != 0L) return;
        // Every 10 ticks: aggressive-wolf handling.
        LordOfMagewolvesHelper.tickAggressiveWolves(level);
        // Every 20 ticks: clear insanity and enforce the variant on each owner's pack wolves.
        if (level.getGameTime() % 20L != 0L) return;
        for (ServerPlayer owner : level.players()) {
            ManasSkillInstance inst = LordOfMagewolvesHelper.getInstance(owner);
            if (inst == null) continue;
            // Pack wolves are found from the owner's skill tag and UUID, so only owners present in
            // this level get their packs maintained here.
            for (DirewolfEntity w : LordOfMagewolvesHelper.resolvePackWolves(level, inst.getOrCreateTag(), owner.getUUID())) {
                LordOfMagewolvesHelper.clearPackWolfInsanity(w);
                LordOfMagewolvesHelper.enforcePackStarWolfVariant(w);
            }
        }
    }
}
