package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Resets a slayer progression tree ({@link RacialProgressionService#reset}) once the
 * player no longer matches it: after one of its root skills is removed, and for every
 * slayer tree on login.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerTreeReset {

    private SlayerTreeReset() {}

    /** Every slayer tree: one per dragon element and one per non-dragon arcane element. */
    public static List<ResourceLocation> slayerTrees() {
        // Dragon trees come first. Arcane elements that are dragons share their dragon element's
        // tree and are not listed twice.
        List<ResourceLocation> trees = new ArrayList<>();
        for (DragonElement element : DragonElement.values()) trees.add(element.treeId());
        for (ArcaneSlayerElement element : ArcaneSlayerElement.values())
            if (!element.dragon()) trees.add(element.treeId());
        return trees;
    }

    /**
     * The slayer tree a slayer root skill governs, or {@code null} when
     * {@code rootSkill} is not a slayer root.
     */
    public static @Nullable ResourceLocation treeOf(@Nullable ResourceLocation rootSkill) {
        // Dragon roots are checked before arcane roots.
        DragonElement dragon = DragonElement.ofRootSkill(rootSkill);
        if (dragon != null) return dragon.treeId();
        ArcaneSlayerElement arcane = ArcaneSlayerElement.ofRootSkill(rootSkill);
        return arcane == null ? null : arcane.treeId();
    }

    /**
     * When a player loses a non-temporary slayer root skill, resets the matching tree
     * if it is orphaned and announces the reset.
     */
    public static void registerArchitecturyHooks() {
        // The hook always passes, so it never blocks a skill removal.
        SkillEvents.REMOVE_SKILL.register(
                (instance, entity, message) -> {
                    // Temporary skills and non-slayer roots are ignored, and so are non-server
                    // players.
                    ResourceLocation tree = treeOf(instance.getSkillId());
                    if (tree != null && !instance.isTemporarySkill()
                            && entity instanceof ServerPlayer player) {
                        // Run the reset as a server task, looking the player up again by UUID.
                        net.minecraft.server.MinecraftServer server = player.getServer();
                        if (server != null) {
                            java.util.UUID id = player.getUUID();
                            // The reset is queued as a server task rather than run inside the
                            // removal event. The player is looked up by UUID again, so a player
                            // who logged out or was replaced since is handled or skipped.
                            server.tell(new net.minecraft.server.TickTask(
                                    server.getTickCount(),
                                    () -> {
                                        ServerPlayer now = server.getPlayerList().getPlayer(id);
                                        if (now != null) resetIfOrphaned(now, tree, true);
                                    }));
                        }
                    }
                    return dev.architectury.event.EventResult.pass();
                });
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // At login, orphaned trees are reset without a message.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Silently reset any orphaned slayer tree.
        for (ResourceLocation tree : slayerTrees()) resetIfOrphaned(player, tree, false);
    }

    /**
     * Resets the tree if it exists and no longer matches the player, announcing it when
     * {@code announce}. Returns whether a reset happened.
     */
    public static boolean resetIfOrphaned(ServerPlayer player, ResourceLocation treeId, boolean announce) {
        // An unknown tree id, or a tree the player still matches, is left alone.
        RacialTree tree = RacialProgressionManager.INSTANCE.get(treeId);
        if (tree == null || RacialProgressionService.matches(tree, player)) return false;
        // A reset that does not happen is neither announced nor reported.
        if (!RacialProgressionService.reset(player, tree)) return false;
        if (announce) {
            // The tree id is looked up as a skill id for the name. If no skill or name is found,
            // the id's path is shown instead.
            net.minecraft.resources.ResourceLocation rootId = treeId;
            ManasSkill root = SkillAPI.getSkillRegistry().get(rootId);
            Component name = root != null && root.getName() != null
                    ? root.getName() : Component.literal(rootId.getPath());
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "trnightmare.slayer.tree_reset", name)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        return true;
    }
}
