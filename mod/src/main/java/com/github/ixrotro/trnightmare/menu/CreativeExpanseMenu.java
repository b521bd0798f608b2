/*
 * Builds a menu on top of RaphaelAlterationMenu from an ability id, a base UUID, a list of skill
 * ids and a list of text lines for each id. Those lines are shown as the requirement lines of the
 * matching skill. Pressing a button on the server asks SyntheticSkills.create to make the target
 * at that index, and the menu closes only if that call succeeds. All three theme checks return
 * false.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.synthetic.SyntheticSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class CreativeExpanseMenu extends RaphaelAlterationMenu {

    /**
     * The map is keyed by resolved skill, so a skill id that appears twice keeps the lines of its
     * later occurrence.
     */
    private final Map<ManasSkill, List<Component>> lines = new HashMap<>();

    public CreativeExpanseMenu(int pContainerId, ResourceLocation ability, UUID baseUuid, List<ResourceLocation> top6, List<List<String>> tierLocalLines) {
        super(NightmareMenuTypes.CREATIVE_EXPANSE.get(), pContainerId, SkillAPI.getSkillRegistry().get(ability), 0, baseUuid,
              top6);
        // Ids and line lists are paired by index up to the shorter list. Ids that resolve to null
        // are skipped, and those skills get the default lines.
        for (int i = 0; i < top6.size() && i < tierLocalLines.size(); i++) {
            final ManasSkill skill = SkillAPI.getSkillRegistry().get(top6.get(i));
            if (skill == null) {
                continue;
            }
            final List<Component> compList = new ArrayList<>();
            for (final String line : tierLocalLines.get(i)) {
                compList.add(Component.literal(line));
            }
            lines.put(skill, compList);
        }
    }

    /**
     * Reads in the same order write uses: ability, UUID, skill ids, then the nested line lists.
     */
    public CreativeExpanseMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
             buf.readResourceLocation(),
             buf.readUUID(),
             buf.readList(FriendlyByteBuf::readResourceLocation),
             buf.readList(b -> b.readList(FriendlyByteBuf::readUtf)));
    }

    public static void write(FriendlyByteBuf buf,
                             ResourceLocation ability,
                             UUID baseUuid,
                             List<ResourceLocation> top6,
                             List<List<String>> tierLocalLines) {
        buf.writeResourceLocation(ability);
        buf.writeUUID(baseUuid);
        buf.writeCollection(top6, FriendlyByteBuf::writeResourceLocation);
        buf.writeCollection(tierLocalLines, (b, l) -> b.writeCollection(l, FriendlyByteBuf::writeUtf));
    }

    @Override
    public boolean clickMenuButton(Player pPlayer, int pId) {
        // On the client, in-range ids return true without acting; out-of-range ids return false
        // without calling the superclass.
        if (pId >= 0 && pId < getTargets().size()) {
            if (pPlayer instanceof ServerPlayer serverPlayer) {
                final boolean picked = SyntheticSkills.create(serverPlayer, getTargets().get(pId));
                if (picked) {
                    pPlayer.closeContainer();
                }
                return picked;
            }
            return true;
        }
        return false;
    }

    @Override
    public List<Component> getRequirementLines(Player menuPlayer, ManasSkill selected) {
        // A skill without stored lines shows a single placeholder line.
        return lines.getOrDefault(selected, List.of(Component.literal("0/1 ?")));
    }

    @Override
    public boolean hasLuciferTheme(Player player) {
        return false;
    }

    @Override
    public boolean hasRaphaelTheme(Player player) {
        return false;
    }

    @Override
    public boolean isLuciferTheme() {
        return false;
    }
}
