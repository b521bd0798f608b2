/*
 * A slotless container menu that lets a player pick one skill from a list and either move it to a
 * target entity through GrimoireSkill.transfer or teach it to that target with no magicule cost.
 * The client builds it from a buffer holding the ability id, mode, target UUID and skill ids.
 * Button clicks index into the sorted skill list. The client side only runs the checks, and the
 * server applies the grant, cooldown and dirty marks.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GrimoireSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

@Getter
public class InvestigatorMenu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    @Getter(AccessLevel.NONE)
    private final UUID target;

    private final List<ManasSkill> skills;

    public InvestigatorMenu(int pContainerId, Inventory playerInventory, FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer is read in exactly this order:
        // ability id, mode int, target UUID, then the list of skill ids.
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(), buf.readUUID(), buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public InvestigatorMenu(int pContainerId, ManasSkill ability, int mode, UUID target, List<ResourceLocation> skillIds) {
        super(NightmareMenuTypes.INVESTIGATOR_MENU.get(), pContainerId);
        this.ability = ability;
        this.mode = mode;
        this.target = target;
        // Sorting by path alone gives button indices a fixed meaning for a given id list. Ids that
        // share a path keep their incoming order, because sorted is stable on ordered streams.
        this.skills = skillIds
                .stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .toList();
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        // The menu stays open while the player is alive, with no distance or target check.
        return pPlayer.isAlive();
    }

    public LivingEntity getTarget(ServerLevel serverLevel){
        // Returns null when the server level has no loaded entity with this UUID.
        return (LivingEntity) serverLevel.getEntity(target);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int index) {
        // Indices outside the skill list fall back to the base handling instead of granting
        // anything.
        if(index < 0 || index >= getSkills().size())
            return super.clickMenuButton(player, index);
        var from = this.getAbility();
        var storage = SkillAPI.getSkillsFrom(player);
        var self = storage.getSkill(from);
        if(self.isEmpty())
            return false;
        var mode = this.getMode();
        var skill = self.get();
        // Cooldown is tracked per mode, so only this menu's mode blocks the click.
        if(skill.onCoolDown(mode))
            return false;
        // The client reports success without touching state, and the server performs the actual
        // change.
        if(player.level().isClientSide)
            return true;
        // For the grimoire, transfer decides the outcome and its result is returned. No cooldown
        // is set in this method on this path.
        if(from instanceof GrimoireSkill && player.level() instanceof ServerLevel serverLevel){
            var result = GrimoireSkill.transfer(skill, player, this.getTarget(serverLevel), this.getSkills().get(index), mode);
            storage.markDirty();
            player.closeContainer();
            return result;
        }

        if (!(player.level() instanceof ServerLevel serverLevel) || this.getTarget(serverLevel) == null)
            return false;
        // The cooldown is set before learning, so it applies even when learnSkill returns false.
        skill.setCoolDown(ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Investigator.tutelageCooldown, mode);

        var target = this.getSkills().get(index);
        var instance = new TensuraSkillInstance(target);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);

        var targetStorage = SkillAPI.getSkillsFrom(this.getTarget(serverLevel));
        // The message appears only on a successful learn, but the sound plays either way.
        if(targetStorage.learnSkill(instance))
            player.displayClientMessage(Component.translatable("trnightmare.investigator.tutor", instance.getDisplayName()), false);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        skill.markDirty();
        storage.markDirty();
        player.closeContainer();
        return true;
    }
}
