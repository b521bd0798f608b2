/*
 * Runs a screen that grants a chosen skill to another entity identified by UUID. A slot click
 * checks that the caster holds the ability and that the cooldown slot numbered by mode is free. On
 * the server, it then resolves the target, sets the cooldown and builds a fresh instance of the
 * picked skill. That instance goes into the target's storage, not the caster's. On success the
 * caster hears a cast sound and the menu closes.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * GUI for bestowing Astraea blessings onto a target entity.
 */
public class BlessingBestowalMenu extends AbstractContainerMenu {

    /**
     * Skill the caster must hold; its instance carries the cooldown for this menu.
     */
    @Getter
    private final ManasSkill ability;
    /**
     * Used as the cooldown slot index on the ability instance.
     */
    @Getter
    private final int mode;
    @Getter
    private final List<ManasSkill> skills;
    /**
     * Only the UUID is kept; the entity is resolved from the server level each time it is needed.
     */
    private final UUID target;

    public BlessingBestowalMenu(int pContainerId, Inventory pPlayerInventory, FriendlyByteBuf buf) {
        // Reads fields in order: ability id, mode, target UUID, id list. The target comes before
        // the list here, so the writer must match this order.
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readUUID(),
                buf.readList(buf1 -> buf1.readResourceLocation()));
    }

    public BlessingBestowalMenu(int pContainerId, ManasSkill ability, int mode, UUID target, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.BLESSING_BESTOWAL.get(), pContainerId);
        this.ability = ability;
        this.mode = mode;
        this.target = target;

        // Sorted by path so button indices match on both sides. Registry misses are not filtered
        // out.
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(key -> SkillAPI.getSkillRegistry().get(key))
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        // Checks run before the client-side return, so the client also refuses a click when the
        // ability is missing or on cooldown.
        if (slotIndex >= 0 && slotIndex < this.getSkills().size()) {
            ManasSkill ability = this.getAbility();
            Skills storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> optionalSentient = storage.getSkill(ability);
            if(optionalSentient.isEmpty()) return false;

            int mode = this.getMode();
            ManasSkillInstance sentient = optionalSentient.get();
            if(sentient.onCoolDown(mode)) return false;

            if(player.level().isClientSide()) return true;
            // A missing target cancels the click before the cooldown is set.
            if (!(player.level() instanceof ServerLevel targetLevel) || this.getTarget(targetLevel) == null) return false;
            sentient.setCoolDown(ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astraea.blessingBestowalCooldown, mode);

            ManasSkill skill = this.getSkills().get(slotIndex);
            TensuraSkillInstance newSK = new TensuraSkillInstance(skill);
            // The granted copy is tagged NoMagiculeCost and given remove time -2 before it is
            // learned.
            newSK.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            newSK.setRemoveTime(-2);
            newSK.markDirty();

            if (player.level() instanceof ServerLevel level) {
                // Learning happens in the target's storage; the caster's instance and storage are
                // marked dirty for the cooldown change.
                if (SkillAPI.getSkillsFrom(this.getTarget(level)).learnSkill(newSK)) {
                    player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    sentient.markDirty();
                    storage.markDirty();
                    player.closeContainer();
                    return true;
                } else return false;
            }
            return false;
        }
        return super.clickMenuButton(player, slotIndex);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Looks the UUID up in the given level and casts the result to LivingEntity.
     */
    public LivingEntity getTarget(ServerLevel level) {
        return (LivingEntity) level.getEntity(this.target);
    }
}
