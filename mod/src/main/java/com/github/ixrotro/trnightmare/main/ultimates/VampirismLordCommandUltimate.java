/*
 * Implements a two-mode ultimate for a Vampirism faction lord. Its name, description and
 * instruct-mode label come from a faction suffix given by VampirismFactionUiLang. A press acts
 * only on the server, for a ServerPlayer who is a vampire or hunter with lord level 1 or higher,
 * whose race passes the matching check, and who has a current faction player. Mode 0 then tries to
 * promote a targeted permanent subordinate to an official Vampirism minion, and mode 1 hands off
 * to the blood-teach routine in VampirismMinionTensuraEvents.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.vampirism.TensuraVampirismMinionExistence;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismFactionUiLang;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismMinionTensuraEvents;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismTensuraMinionPromotion;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismTensuraRaceSync;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.MinionEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Vampire/hunter Ultimate modes: recruit (12 blocks) and blood-order instruct. Based on your current Vampirism faction.
 */
public class VampirismLordCommandUltimate extends Skill {

    public VampirismLordCommandUltimate() {
        super(SkillType.ULTIMATE);
    }

    public double learningCost() {
        return 0;
    }

    public double getObtainingEpCost() {
        return 0;
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        // The key is built from the suffix, so suffix vampire gives
        // trnightmare.skill.vampirism_lord_command.name.vampire.
        String suffix = VampirismFactionUiLang.factionSuffixForLocalPlayer();
        return Component.translatable("trnightmare.skill.vampirism_lord_command.name." + suffix);
    }

    @Override
    public MutableComponent getSkillDescription() {
        String suffix = VampirismFactionUiLang.factionSuffixForLocalPlayer();
        return Component.translatable("trnightmare.skill.vampirism_lord_command.description." + suffix);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/saint_chi.png");
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps the passed mode within the mode count; with two modes, both directions toggle
        // between 0 and 1.
        int n = getModes(instance);
        if (reverse) {
            return mode <= 0 ? n - 1 : mode - 1;
        }
        return mode >= n - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.vampirism_lord.recruit");
            case 1 -> {
                String suf = VampirismFactionUiLang.factionSuffixForLocalPlayer();
                // Any suffix other than vampire or hunter falls back to the generic instruct key.
                yield switch (suf) {
                    case "vampire" -> Component.translatable("trnightmare.skill.mode.vampirism_lord.instruct_vampire");
                    case "hunter" -> Component.translatable("trnightmare.skill.mode.vampirism_lord.instruct_hunter");
                    default -> Component.translatable("trnightmare.skill.mode.vampirism_lord.instruct_generic");
                };
            }
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act; other entities and any client-side call return without a
        // message.
        if (!(entity instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.level().isClientSide()) {
            return;
        }
        var h = FactionPlayerHandler.get(sp);
        // A lord level below 1, or a faction that is neither vampire nor hunter, ends the press
        // silently.
        if (h.getLordLevel() < 1) {
            return;
        }
        boolean vamp = VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction());
        boolean hunt = VReference.HUNTER_FACTION.equals(h.getCurrentFaction());
        if (!vamp && !hunt) {
            return;
        }
        // Only the current faction's race check runs, and a mismatch is shown in the action bar
        // with a faction-specific key.
        if (vamp && !VampirismTensuraRaceSync.isVampireLordCompatibleRace(sp)) {
            sp.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.race_mismatch_vampire"), true);
            return;
        }
        if (hunt && !VampirismTensuraRaceSync.isHunterLordCompatibleRace(sp)) {
            sp.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.race_mismatch_hunter"), true);
            return;
        }
        var lp = h.getCurrentFactionPlayer();
        if (lp.isEmpty()) {
            return;
        }

        // Dispatches on the mode argument. The boolean tells the helpers which faction to act for:
        // true means vampire, and false can only mean hunter at this point.
        switch (mode) {
            case 0 -> tryRecruit(sp, vamp);
            case 1 -> tryLordInstruct(sp, vamp);
            default -> {}
        }
    }

    private static void tryLordInstruct(ServerPlayer lord, boolean vampireFaction) {
        VampirismMinionTensuraEvents.tryLordMinionBloodTeach(lord, vampireFaction);
    }

    private static void tryRecruit(ServerPlayer lord, boolean vampireFaction) {
        // Looks for a targeted entity within 12 blocks of the lord.
        Entity e = LegacySkillHelper.getTargetingEntity(lord, 12, false, true);
        // A null result, a player, a non-living entity and a dead entity all count as no target.
        if (!(e instanceof LivingEntity living) || e instanceof Player || !living.isAlive()) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.recruit_no_target"), true);
            return;
        }
        if (living instanceof MinionEntity) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.recruit_already_minion"), true);
            return;
        }
        // The target must already be a permanent subordinate of this lord, matched by the lord's
        // UUID.
        if (!TensuraVampirismMinionExistence.isPermanentSubordinateOf(living, lord.getUUID())) {
            lord.displayClientMessage(Component.translatable("trnightmare.vampirism.lord.recruit_need_permanent"), true);
            return;
        }
        // A present result counts as success and an empty one as failure, and each gets its own
        // action-bar message.
        VampirismTensuraMinionPromotion.tryPromoteLivingToOfficialMinion(lord, living, vampireFaction)
                .ifPresentOrElse(
                        m -> lord.displayClientMessage(
                                Component.translatable("trnightmare.vampirism.lord.recruit_ok"), true),
                        () -> lord.displayClientMessage(
                                Component.translatable("trnightmare.vampirism.minion.promotion_failed"), true));
    }
}
