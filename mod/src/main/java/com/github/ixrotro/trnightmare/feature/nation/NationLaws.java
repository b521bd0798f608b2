package com.github.ixrotro.trnightmare.feature.nation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Enforcement of nations' laws: stateless checks for outsiders' use of
 * nation land, event handlers for PVP and explosions, and toggling of laws
 * (ruler only).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationLaws {

    /** What a stranger is trying to do to a nation-owned chunk. */
    public enum Use { BUILD, CONTAINER, DOOR }

    private NationLaws() {
    }

    /**
     * Toggle a law. Ruler only; records the day of the change and announces
     * it to the nation.
     */
    public static boolean toggle(ServerPlayer actor, NationLaw law) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) {
            return fail(actor, "law_ruler_only");
        }
        // Flips the current state, so the same call enacts and repeals.
        boolean enacting = !nation.law(law);
        nation.setLaw(law, enacting);
        // Overworld day number: a day time of 50000 gives day 2, whatever the actor's dimension.
        nation.setLastLawChangeDay(actor.getServer().overworld().getDayTime() / 24000L);
        data.touch();
        NationService.broadcast(actor.getServer(), nation, Component.translatable(
                enacting ? "trnightmare.nation.msg.law_enacted" : "trnightmare.nation.msg.law_repealed",
                law.displayName(), actor.getDisplayName())
                .withStyle(enacting ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Is {@code owner}'s curfew binding right now? True only at night when the
     * owner's nation has the curfew law enacted.
     */
    public static boolean curfew(@Nullable ServerPlayer owner, ServerLevel level) {
        // Daytime answers false before any nation lookup.
        if (owner == null || !level.isNight()) {
            return false;
        }
        Nation nation = NationService.nationOf(owner);
        return nation != null && nation.law(NationLaw.CURFEW);
    }

    /** Is conscription enacted in {@code ownerId}'s nation? */
    public static boolean conscription(net.minecraft.server.MinecraftServer server, @Nullable UUID ownerId) {
        if (ownerId == null) {
            return false;
        }
        Nation nation = NationService.data(server).nationOf(ownerId);
        return nation != null && nation.law(NationLaw.CONSCRIPTION);
    }

    /**
     * May a stranger ({@code actorNation}) use this chunk of {@code owner}?
     * Building never. Containers when sieging a border chunk with the config
     * allowing it, when the open-containers law is enacted, or for allies.
     * Doors likewise with the open-doors law, or for any friendly relation.
     * PvP and explosions are handled in the events below.
     */
    public static boolean outsiderAllowed(Nation owner, @Nullable Nation actorNation, ResourceKey<Level> dimension,
                                          BlockPos pos, Use use) {
        // Siege allowances only apply when the chunk is a border chunk under siege by the actor's
        // nation.
        boolean atWar = NationSiege.borderChunk(owner, actorNation, dimension, new ChunkPos(pos));
        NationRelation relation = NationDiplomacy.relation(owner, actorNation);
        return switch (use) {
            // Building is refused to outsiders by every law and relation.
            case BUILD -> false;
            // Containers open only to allies, a narrower condition than the friendly relation that
            // opens doors.
            case CONTAINER -> (atWar && NationWards.config().warEnemiesOpenContainers)
                    || owner.law(NationLaw.OPEN_CONTAINERS)
                    || relation == NationRelation.ALLY;
            case DOOR -> (atWar && NationWards.config().warEnemiesOpenDoors)
                    || owner.law(NationLaw.OPEN_DOORS)
                    || relation.friendly();
        };
    }

    /**
     * PVP under the law: allies never hurt each other; nations at war may
     * fight anywhere; otherwise PVP is allowed only where the ground's nation
     * permits it. Only player-versus-player damage is considered.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity source = event.getSource().getEntity();
        // getEntity is the credited attacker, so a player's projectiles count as well. Self-harm
        // and non-player damage pass untouched.
        if (!(event.getEntity() instanceof ServerPlayer victim)
                || !(source instanceof ServerPlayer attacker)
                || attacker == victim) {
            return;
        }
        // A dojo sparring bout is never PVP, treaties and chunk laws notwithstanding.
        if (NationDojo.sparring(victim, attacker)) {
            return;
        }
        NationWorldData data = NationService.data(victim.getServer());
        Nation victimNation = data.nationOf(victim.getUUID());
        Nation attackerNation = data.nationOf(attacker.getUUID());
        // Alliance is checked before war, so allies are protected even if both tests could hold.
        if (NationDiplomacy.allied(victimNation, attackerNation)) {
            event.setCanceled(true);
            attacker.displayClientMessage(Component.translatable("trnightmare.nation.msg.ally_pvp")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (NationDiplomacy.atWar(victimNation, attackerNation)) {
            return; // nations at war may fight
        }
        // Otherwise PVP is allowed only where the ground's own nation permits it.
        Nation owner = data.nationAt(victim.level().dimension(), victim.chunkPosition().toLong());
        if (owner != null && !owner.law(NationLaw.PVP)) {
            event.setCanceled(true);
            attacker.displayClientMessage(Component.translatable("trnightmare.nation.msg.no_pvp", owner.name())
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Blocks in chunks of nations that have not enacted the explosions law
     * are spared from the blast.
     */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        NationWorldData data = NationService.data(level.getServer());
        // Batch per chunk: one owner lookup per chunk the blast touched.
        java.util.Map<Long, Boolean> protectedChunks = new java.util.HashMap<>();
        // Removed positions are spared; unclaimed chunks and those with the explosions law enacted
        // take the full blast.
        event.getAffectedBlocks().removeIf(pos -> protectedChunks.computeIfAbsent(ChunkPos.asLong(pos), chunk -> {
            Nation owner = data.nationAt(level.dimension(), chunk);
            return owner != null && !owner.law(NationLaw.EXPLOSIONS);
        }));
    }

    /**
     * Returns false so callers can write "return fail(...)".
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
