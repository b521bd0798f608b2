/*
 * Turns a sorted list of skills into buttons; pressing one makes the player give up that skill in
 * exchange for energy stored on the opening ability. Both the server and the client build the menu
 * from the same ability, mode and skill ids. On the server, clickMenuButton checks that the player
 * owns the ability and that the mode is off cooldown. It then starts the cooldown, records the
 * skill as analyzed and removes it from the player. Finally it credits stored energy, raises max
 * magicule and closes the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.RobotnicSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

@Getter
public class RobotnicMenu extends AbstractContainerMenu {

    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;

    /**
     * Client-side constructor; the buffer must hold the ability id, then the mode int, then the id
     * list, in that order, matching how the opener wrote them.
     */
    public RobotnicMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(), buf.readList(reader -> reader.readResourceLocation()));
    }

    public RobotnicMenu(int pContainerId, ManasSkill skill, int mode, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.ROBOTNIC.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        // Sorting by path gives both sides the same order, so a button index on the client maps to
        // the same skill on the server.
        this.skills = skills.stream().sorted(Comparator.comparing(ResourceLocation::getPath))
               .map(id -> SkillAPI.getSkillRegistry().get(id))
               .toList();
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int index) {
        // Indices outside the skill list fall back to the default handling instead of selecting a
        // skill.
        if (index < 0 || index >= getSkills().size()) return super.clickMenuButton(player, index);
        ManasSkill ability = getAbility();
        Skills storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> optionalHandler = storage.getSkill(ability);
        if (optionalHandler.isEmpty()) return false;
        int mode = getMode();
        ManasSkillInstance handler = optionalHandler.get();
        // The cooldown is kept per mode on the ability instance; it is set just below, so a second
        // click in the same window is refused here.
        if (handler.onCoolDown(mode)) return false;
        // The client only confirms the click; every state change below happens on the server side.
        if (player.level().isClientSide()) return true;
        handler.setCoolDown(RobotnicSkill.CONFIG.skillCooldown, mode);

        ManasSkill skill = getSkills().get(index);

        // The analyzedSkills compound keeps one boolean entry per registry name and is created on
        // the first pick.
        CompoundTag tag = handler.getOrCreateTag();
        if(tag.contains("analyzedSkills")) {
            CompoundTag analyzedSkills = (CompoundTag) tag.get("analyzedSkills");
            if(analyzedSkills == null) return false;

            String skillID = skill.getRegistryName().toString();
            // Picking a skill that is already recorded leaves its entry unchanged.
            if(!analyzedSkills.contains(skillID)) {
                analyzedSkills.putBoolean(skillID, true);
            }
            handler.markDirty();
        } else {
            CompoundTag analyzedSkills = new CompoundTag();
            analyzedSkills.putBoolean(skill.getRegistryName().toString(), true);
            tag.put("analyzedSkills", analyzedSkills);
            handler.markDirty();
        }

        SkillAPI.getSkillsFrom(player).forgetSkill(skill);

        // Stored energy accumulates across picks: a skill costing 1000 adds 1000 × mpGain, or 1000
        // × mpGainMastered once the ability is mastered. The cast requires each listed skill to be
        // a Skill.
        tag.putDouble("storedEnergy", tag.getDouble("storedEnergy")
                + ((Skill) skill).getDefaultAcquiringMagiculeCost() * (handler.isMastered(player)?
                    RobotnicSkill.CONFIG.mpGainMastered:RobotnicSkill.CONFIG.mpGain));
        // Max magicule is set from the helper's base value plus half the picked cost, so a cost of
        // 1000 gives base + 500.
        EnergyHelper.setMaxMagicule(player, TRNHelper.getBaseMaxMagicule(player)
                + ((Skill) skill).getDefaultAcquiringMagiculeCost()/2.0);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        handler.markDirty();
        storage.markDirty();

        // Closing after success stops further clicks from running on the same list.
        player.closeContainer();
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }
}
