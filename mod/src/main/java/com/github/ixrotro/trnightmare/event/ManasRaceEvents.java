/*
 * Keeps Manas-line race skills consistent for each server player, at login and every 40 ticks.
 * Each sync runs the race helper's skill tick, then drops two legacy skill ids. It then checks for
 * the Divine Wisdom Core skill: a player who has it gets the informational spiritual form ensured,
 * and a player without it is taken out of host mode and any mind session. Login also clears cached
 * analysis, orphaned inner-world guest state and resends the mind-projection session to the
 * client.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.manas.ManasLineRaceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreSkill;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server tick and login hooks for {@link ManasLineRaceHelper}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ManasRaceEvents {

    private ManasRaceEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The skill sync runs first at login, so host mode and mind sessions are already settled
        // before the cache flush, the guest-state cleanup and the client resync.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        syncManasLineSkills(player);
        DivineWisdomCoreExtensions.flushAnalysisCache(player);
        // Clear leftover inner-world guest state.
        InnerWorldAccess.sanitizeOrphanGuestState(player);
        MindProjectionSessionHelper.resyncClientSession(player);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        // tickCount belongs to each player, so syncs happen every 40 ticks (two seconds at 20 TPS)
        // but at different moments for different players.
        if (player.tickCount % 40 != 0) return;
        syncManasLineSkills(player);
    }

    private static void syncManasLineSkills(ServerPlayer player) {
        ManasLineRaceHelper.tickManasLineSkills(player);

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        DivineWisdomCoreSkill divine = IntrinsicSkills.DIVINE_WISDOM_CORE.get();
        ResourceLocation legacyManas = ResourceLocation.fromNamespaceAndPath("trnightmare", "manas");
        ResourceLocation legacyMotion = ResourceLocation.fromNamespaceAndPath("trnightmare", "motion_divine_wisdom_core");

        // Drop legacy skills.
        storage.getSkill(legacyManas).ifPresent(inst -> storage.forgetSkill(legacyManas));
        storage.getSkill(legacyMotion).ifPresent(inst -> storage.forgetSkill(legacyMotion));
        if (storage.getSkill(divine).isPresent()) {
            DivineWisdomCoreHelper.ensureInformationalSpiritualForm(player);
        } else {
            // Skill missing — leave host mode and end any mind session.
            if (DivineWisdomCoreHelper.isHosting(player)) {
                DivineWisdomCoreHelper.exitHostMode(player);
            }
            InnerWorldAccess.forceAbandonMindSession(player);
        }
    }
}
