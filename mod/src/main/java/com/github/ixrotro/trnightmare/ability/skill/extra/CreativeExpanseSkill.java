/*
 * An extra skill that the acquisition check never grants; when a server player presses it, it
 * opens the synthesis menu of synthetic skill recipes. open collects the recipe ids and one list
 * of requirement lines per recipe, evaluated for that player. It then passes the same data to the
 * server-side menu constructor and to the client open buffer, and finishes by playing a chime to
 * the player.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.synthetic.SyntheticSkills;
import com.github.ixrotro.trnightmare.menu.CreativeExpanseMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class CreativeExpanseSkill extends Skill {
    public CreativeExpanseSkill(){
        super(SkillType.EXTRA);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always false, so this check never grants the skill.
        return false;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Every mode shows the same synthesis label.
        return Component.translatable("trnightmare.skill.mode.creative_expanse.synthesis");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Entities that are not server players, such as clones, get no menu.
        if (entity instanceof ServerPlayer player) {
            open(player);
        }
    }

    /**
     * Static and taking only the player, so it can be called without a skill instance.
     */
    public static void open(ServerPlayer player) {
        ResourceLocation self = SkillAPI.getSkillRegistry().getId(ExtraSkills.CREATIVE_EXPANSE.get());
        List<ResourceLocation> ids = SyntheticSkills.recipeIds();
        List<List<String>> lines = new java.util.ArrayList<>();
        // lines holds one entry per element of RECIPES, in that order, and is passed to the menu
        // together with ids.
        for (SyntheticSkills.Recipe recipe : SyntheticSkills.RECIPES) {
            lines.add(SyntheticSkills.requirementLines(player, recipe));
        }
        // The same self id, player UUID, ids and lines go to the server menu and to write, so both
        // sides start from identical data.
        player.openMenu(
                new SimpleMenuProvider((syncId, inv, p) ->
                        new CreativeExpanseMenu(syncId, self, player.getUUID(), ids, lines),
                        Component.translatable("trnightmare.creative_expanse.title")),
                buf -> CreativeExpanseMenu.write(buf, self, player.getUUID(), ids, lines));
        // playNotifySound plays the chime only to this player, at pitch 0.8.
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.8f);
    }
}
