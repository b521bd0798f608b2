/*
 * Defines an ultimate skill evolved from the Imitator unique skill, whose three press modes hand
 * work to imitator helpers and menus. Acquisition is refused once the skill is held, when the
 * config disables evolution or when the NIGHTMARE_ULTS rule is off; otherwise
 * UltimateEvolutionHelper decides. On a press by a server player, sneaking in actor mode first
 * tries to revert an applied imitation and opens the actor menu only when nothing was reverted,
 * and sneaking in gallery mode opens the gallery menu. Plain presses in stage crew or actor mode
 * run an imprint or a learning pulse, granting mastery when it succeeds.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorCatalog;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorOfflineHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewHelper;
import com.github.ixrotro.trnightmare.menu.ArtistMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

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
import net.minecraft.world.entity.player.Player;

public class ArtistSkill extends Skill {
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/artist.png");

    /** Active mode: actor — learning pulse; sneaking reverts or opens the actor menu. */
    public static final int MODE_ACTOR = 0;
    /** Active mode: stage crew — imprint via the stage crew helper. */
    public static final int MODE_STAGE_CREW = 1;
    /** Active mode: gallery / fake — sneaking opens the gallery menu. */
    public static final int MODE_GALLERY_FAKE = 2;

    public ArtistSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Any stored instance of this skill makes acquisition fail.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) {
            return false;
        }
        var config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
        if (!config.enableUltimateEvolution) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        // Passes the Artist skill, the Imitator-to-Artist condition, a purple announcement and
        // Imitator as the source skill, and returns the helper's result directly.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ARTIST.get(),
                EvolutionConditions.IMITATOR_TO_ARTIST,
                Component.translatable("trnightmare.evolution.artist").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE),
                UniqueSkills.IMITATOR.get());
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Read from config on each call, so no value is cached here.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist.mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps around: reverse from actor gives gallery, forward from gallery gives actor;
            // any other value simply steps by one.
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
            // Unknown modes fall back to the superclass id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Calls on anything other than a server player have no effect.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The sneaking branch returns for every mode, so sneaking in stage crew mode does nothing.
        if (player.isShiftKeyDown()) {
            if (mode == MODE_ACTOR) {
                if (ImitatorApplyHelper.revert(player)) {
                    return;
                }
                openActorMenu(player, instance);
            } else if (mode == MODE_GALLERY_FAKE) {
                openGalleryFakeMenu(player, instance);
            }
            return;
        }
        if (mode == MODE_STAGE_CREW) {
            if (StageCrewHelper.imprint(player, instance)) {
                instance.addMasteryPoint(player);
            }
            return;
        }
        if (mode == MODE_ACTOR) {
            var config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
            // The required learning amount comes from config and is the same value used when
            // listing learned entries for the menus.
            if (ImitatorLearningHelper.pulse(player, instance, config.learnRequired, true)) {
                instance.addMasteryPoint(player);
            }
        }
    }

    /**
     * Snapshots are stripped and offline profiles indexed before listing, so the list reflects
     * both; unlike the gallery menu, this menu will not open with an empty list and shows a
     * message instead.
     */
    private static void openActorMenu(ServerPlayer player, ManasSkillInstance instance) {
        var config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(instance, config.learnRequired, player, player.registryAccess());
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.menu.empty"), true);
            return;
        }
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The same entries list builds the server-side menu and is written with the skill id into
        // the open buffer.
        player.openMenu(new SimpleMenuProvider((syncId, inv, p) -> new ArtistMenu(syncId, instance.getSkill(), entries),
                Component.translatable("trnightmare.imitator.menu.title")),
                buf -> ArtistMenu.writeOpenBuffer(buf, skillId, entries, player.registryAccess()));
    }

    private static void openGalleryFakeMenu(ServerPlayer player, ManasSkillInstance instance) {
        var config = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist;
        ImitatorCatalog.stripLegacySnapshots(instance);
        ImitatorOfflineHelper.indexOfflineProfiles(player, instance);
        List<ImitatorRecord> entries = ImitatorCatalog.listLearned(instance, config.learnRequired, player, player.registryAccess());
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // The extra true argument and the separate buffer writer set this menu apart from the
        // actor one; it opens even when no entries are learned.
        player.openMenu(new SimpleMenuProvider((syncId, inv, p) -> new ArtistMenu(syncId, instance.getSkill(), entries, true),
                Component.translatable("trnightmare.artist.gallery.title")),
                buf -> ArtistMenu.writeGalleryOpenBuffer(buf, skillId, entries, player.registryAccess()));
    }
}
