package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Generated;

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

public class SentientBeingMenu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    private final UUID target;
    private final List<ManasSkill> skills;

    public SentientBeingMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readUUID(),
                buf.readList(FriendlyByteBuf::readResourceLocation)
                );
    }

    public SentientBeingMenu(int pContainerId, ManasSkill skill, int mode, UUID target, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.SENTIENT_MENU.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        this.target = target;
        this.skills = skills.stream().sorted(Comparator.comparing(ResourceLocation::getPath)).map(r -> SkillAPI.getSkillRegistry().get(r)).toList();
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        if (!pPlayer.isAlive()) {
            return false;
        } else if (pPlayer.level() instanceof ServerLevel serverLevel) {
            LivingEntity target = getTarget(serverLevel);
            return target != null && target.isAlive() && OwnershipCompatHelper.isSubordinate(pPlayer, target);
        }
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId >= 0 && buttonId < this.getSkills().size()) {
            ManasSkill ability = getAbility();
            Skills storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> optionalSentient = storage.getSkill(ability);
            if (optionalSentient.isEmpty()) return false;

            int mode = getMode();
            ManasSkillInstance sentient = optionalSentient.get();

            if ((sentient.getOrCreateTag().getInt("Uniques") >= 4 || sentient.getOrCreateTag().getBoolean("AkashicStarOrderImprint") || sentient.getOrCreateTag().getBoolean("trnightmare_directive_ego")) && ((Skill) getSkills().get(buttonId)).getType() == Skill.SkillType.UNIQUE) return false;

            if (sentient.onCoolDown(mode)) return false;

            if (player.level().isClientSide()) return true;


            if (player.level() instanceof ServerLevel serverLevel) {
                LivingEntity target = getTarget(serverLevel);
                if (target != null && target.isAlive() && OwnershipCompatHelper.isSubordinate(player, target)) {
                    ManasSkill skill = getSkills().get(buttonId);
                    if (TRNHelper.getBaseMaxMagicule(target) < ((Skill) skill).getDefaultAcquiringMagiculeCost() || TRNHelper.getBaseMaxMagicule(player) < ((Skill) skill).getDefaultAcquiringMagiculeCost()) return false;
                    sentient.setCoolDown(ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).SentientBeing.bondsCooldown, mode);
                    sentient.getOrCreateTag();

                    TensuraSkillInstance newSK = new TensuraSkillInstance(skill);
                    newSK.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                    newSK.markDirty();

                    if (TRNHelper.getBaseMaxMagicule(getTarget(serverLevel)) >= ((Skill) skill).getDefaultAcquiringMagiculeCost() && TRNHelper.getBaseMaxMagicule(player) >= ((Skill) skill).getDefaultAcquiringMagiculeCost()) {
                        double cost = ((Skill) skill).getDefaultAcquiringMagiculeCost();

                        if (sentient.getOrCreateTag().getDouble("storedMagicule") >= cost) {
                            //Consume only from stored
                            if (SkillAPI.getSkillsFrom(player).learnSkill(newSK)) {
                                sentient.addMasteryPoint(player);
                                EnergyHelper.setMaxMagicule(getTarget(serverLevel), TRNHelper.getBaseMaxMagicule(getTarget(serverLevel)) - ((Skill) skill).getDefaultAcquiringMagiculeCost());
                                sentient.getOrCreateTag().putDouble("storedMagicule", (sentient.getOrCreateTag().getDouble("storedMagicule") - cost));
                                sentient.markDirty();

                                if (((Skill) skill).getType() == Skill.SkillType.UNIQUE) {
                                    sentient.getOrCreateTag().putInt("Uniques", (sentient.getOrCreateTag().getInt("Uniques") + 1));
                                    sentient.markDirty();
                                }
                            }
                        } else {
                            //Split between stored and player reserves.
                            cost -= sentient.getOrCreateTag().getDouble("storedMagicule");

                            if (SkillAPI.getSkillsFrom(player).learnSkill(newSK)) {
                                sentient.addMasteryPoint(player);
                                EnergyHelper.setMaxMagicule(getTarget(serverLevel), TRNHelper.getBaseMaxMagicule(getTarget(serverLevel)) - ((Skill) skill).getDefaultAcquiringMagiculeCost());
                                EnergyHelper.setMaxMagicule(player, TRNHelper.getBaseMaxMagicule(player) - cost);
                                sentient.getOrCreateTag().putDouble("storedMagicule", 0D);
                                sentient.markDirty();

                                if (((Skill) skill).getType() == Skill.SkillType.UNIQUE) {
                                    sentient.getOrCreateTag().putInt("Uniques", (sentient.getOrCreateTag().getInt("Uniques") + 1));
                                    sentient.markDirty();
                                }
                            }
                        }
                    }
                    player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

                    sentient.markDirty();
                    storage.markDirty();

                    player.closeContainer();
                    return true;
                }
                return false;
            }
            return false;
        }
        return super.clickMenuButton(player, buttonId);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }

    // Getters

    @Generated
    public ManasSkill getAbility() {
        return this.ability;
    }

    @Generated
    public int getMode() {
        return this.mode;
    }

    @Generated
    public LivingEntity getTarget(ServerLevel level) {
        return (LivingEntity) level.getEntity(this.target);
    }

    @Generated
    public List<ManasSkill> getSkills() {
        return this.skills;
    }
}
