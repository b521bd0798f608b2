/*
 * Opens a title management menu when the skill key is pressed on the server, or clears the
 * player's active title when the key is pressed while sneaking. Each registered title becomes one
 * menu entry recording whether the player owns it, whether it is the active title, how many of its
 * requirements are met and whether it can be obtained. The same entry list builds the server-side
 * menu and is written into the opening buffer for the client.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleHelper;
import com.github.ixrotro.trnightmare.feature.title.TitleRegistry;
import com.github.ixrotro.trnightmare.menu.TitleManagerMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;

public class TitleManagerSkill extends Skill {

    public TitleManagerSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players are handled; presses on any other entity do nothing.
        if (!(entity instanceof ServerPlayer player)) return;
        if (entity.isShiftKeyDown()) {
            TitleHelper.clearActive(player);
            return;
        }
        Optional<TitleDefinition> active = TitleHelper.active(player);
        // A title with no requirements gets a met-count of 0 without calling countMetRequirements.
        // The active check compares ids, so with no active title every entry is marked inactive.
        List<TitleManagerMenu.Entry> entries = TitleRegistry.all().stream()
                .map(title -> new TitleManagerMenu.Entry(title,
                        TitleHelper.has(player, title.id()),
                        active.map(a -> a.id().equals(title.id())).orElse(false),
                        title.requirements().isEmpty() ? 0 : TitleAPI.countMetRequirements(player, title),
                        TitleAPI.canObtain(player, title)))
                .toList();
        // With no registered titles, an action-bar message (the true flag) is shown instead of an
        // empty menu.
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.title.manager.empty"), true);
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new TitleManagerMenu(syncId, entries),
                Component.translatable("trnightmare.title.manager.menu.title")),
                buf -> TitleManagerMenu.writeOpenBuffer(buf, entries));
    }
}
