/*
 * Keeps the ownership records of managed skills in step with the skills players hold. The unlock
 * and removal listeners are attached only when register() runs, because they come from skill
 * events rather than the subscriber annotation that picks up onLogin. An unlock re-syncs the
 * player's owned skills, a removal drops that player as owner of the skill, and a login revokes
 * managed skills the player does not own.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps {@link TrulyGodClassOwnership} records in step with players' skills:
 * unlocking a managed skill re-syncs the player's owned skills, removing one
 * drops the player as its owner, and logging in revokes skills the player
 * does not own.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TrulyGodClassOwnershipHooks {

    private TrulyGodClassOwnershipHooks() {}

    public static void register() {
        // Only server-side players with a running server are handled, and skills outside the
        // managed set are ignored.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            if (entity instanceof ServerPlayer player && !player.level().isClientSide()) {
                MinecraftServer server = player.getServer();
                if (server != null) {
                    ResourceLocation skillId = instance.getSkillId();
                    TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(server);
                    if (ownership.isManagedSkill(skillId)) {
                        // Re-syncs all of the player's owned skills, not only the one just
                        // unlocked.
                        ownership.syncOwnedSkills(player);
                    }
                }
            }
            // Always passes, so the unlock itself is never blocked or altered here.
            return EventResult.pass();
        });
        SkillEvents.REMOVE_SKILL.register((instance, entity, message) -> {
            if (entity instanceof ServerPlayer player && !player.level().isClientSide()) {
                MinecraftServer server = player.getServer();
                if (server != null) {
                    ResourceLocation skillId = instance.getSkillId();
                    TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(server);
                    if (ownership.isManagedSkill(skillId)) {
                        // Drops only this player's ownership of the removed skill; other owners
                        // stay recorded.
                        ownership.removeOwner(skillId, player.getUUID());
                    }
                }
            }
            return EventResult.pass();
        });
    }

    /** Revokes managed skills the logging-in player does not own. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Checked on every login, so the player's skills are compared against the records even
            // when no unlock or removal event fired.
            TrulyGodClassOwnership.get(player.getServer()).revokeIfNotOwner(player);
        }
    }

}
