/*
 * An ultimate skill with three modes that cycle in a ring, acting only for server-side players
 * when its key is pressed. A press without shift learns in actor mode or imprints in stage crew
 * mode, and adds a mastery point only when the helper reports success. Shift in actor mode first
 * tries to revert an active imitation and opens the actor menu only if nothing was reverted; shift
 * in gallery mode opens the gallery menu. Both menu openers prepare the catalog the same way, then
 * list the learned records and send them to the client when the menu opens.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewHelper;
import com.github.ixrotro.trnightmare.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.menu.ArtistMenu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

public class ArtistSkill extends Skill {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/artist.png");

    /**
     * Modes are the indices 0 to 2, matching the count that getModes returns; nextMode wraps
     * between the first and last of them.
     */
    public static final int MODE_ACTOR = 0;
    public static final int MODE_STAGE_CREW = 1;
    public static final int MODE_GALLERY_FAKE = 2;

    public ArtistSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Stepping backward from 0 wraps to 2, and from 1 gives 0; stepping forward from 2
            // wraps to 0.
            return mode == MODE_ACTOR ? MODE_GALLERY_FAKE : mode - 1;
        }
        return mode == MODE_GALLERY_FAKE ? MODE_ACTOR : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACTOR -> "artist.actor";
            case MODE_STAGE_CREW -> "artist.stage_crew";
            case MODE_GALLERY_FAKE -> "artist.gallery_fake";
            // Any mode outside the three falls back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Other entities, and presses not made by a server player, end here with no effect.
        if (!(entity instanceof ServerPlayer player)) return;

        if (player.isShiftKeyDown()) {
            if (mode == MODE_ACTOR) {
                // A true result means an imitation was undone, so the press ends there instead of
                // also opening the menu.
                if (ImitatorApplyHelper.revert(player)) return;
                openActorMenu(player, instance);
            } else if (mode == MODE_GALLERY_FAKE) {
                openGalleryFakeMenu(player, instance);
            }
            // A shift press in stage crew mode does nothing.
            return;
        }

        if (mode == MODE_STAGE_CREW) {
            if (StageCrewHelper.imprint(player, instance)) {
                instance.addMasteryPoint(player);
            }
            return;
        }
        if (mode == MODE_ACTOR) {
            NightmareUltSkillConfig.Artist config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
            // The configured learnRequired threshold is passed to the learning pulse; mastery is
            // added only when it returns true.
            if (ImitatorLearningHelper.pulse(player, instance, config.learnRequired, true)) {
                instance.addMasteryPoint(player);
            }
        }
    }

    private static void openActorMenu(ServerPlayer player, ManasSkillInstance instance) {
        NightmareUltSkillConfig.Artist config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
        // Stripping legacy snapshots and indexing offline profiles come before listLearned, so the
        // listing reflects the catalog after both steps.
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(
                instance,
                config.learnRequired,
                player,
                player.registryAccess());
        // With nothing learned, an action-bar message is shown and no menu opens.
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.menu.empty"), true);
            return;
        }
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The same entries list builds the server-side menu and fills the open buffer sent to the
        // client, so both sides receive the same records in the same order.
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inv, p) -> new ArtistMenu(syncId, instance.getSkill(), entries),
                        Component.translatable("trnightmare.imitator.menu.title")),
                buf -> ArtistMenu.writeOpenBuffer(buf, skillId, entries, player.registryAccess()));
    }

    private static void openGalleryFakeMenu(ServerPlayer player, ManasSkillInstance instance) {
        NightmareUltSkillConfig.Artist config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        // Unlike the actor menu, there is no empty check here, so the gallery opens even when no
        // records are listed.
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(
                instance,
                config.learnRequired,
                player,
                player.registryAccess());
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The extra true argument and the gallery buffer writer set this menu apart from the actor
        // menu.
        player.openMenu(
                new SimpleMenuProvider(
                        (syncId, inv, p) -> new ArtistMenu(syncId, instance.getSkill(), entries, true),
                        Component.translatable("trnightmare.artist.gallery.title")),
                buf -> ArtistMenu.writeGalleryOpenBuffer(buf, skillId, entries, player.registryAccess()));
    }
}
