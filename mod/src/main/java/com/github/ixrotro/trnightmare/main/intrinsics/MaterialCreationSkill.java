/*
 * Intrinsic skill with two modes: understanding (mode 0) runs an understanding attempt on the
 * server and then sets that mode's cooldown, and transmutation (mode 1) opens a
 * TransmutationContainer menu. Settings come from MaterialCreationUnderstandingHelper, which also
 * supplies the learning cost and the soft magicule threshold passed to the menu.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.TransmutationContainer;
import com.github.ixrotro.trnightmare.materialcreation.MaterialCreationUnderstandingHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MaterialCreationSkill extends Skill {

    public MaterialCreationSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    private static NightmareIntrinsicSkillConfig.MaterialCreationSettings cfg() {
        return MaterialCreationUnderstandingHelper.settings();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/material_creation.png");
    }

    public double learningCost() {
        // The EP cost to acquire the skill, read from the current settings on each call.
        return cfg().epAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    // Mode 0: understanding, mode 1: transmutation
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "material_creation.understanding";
            case 1 -> "material_creation.transmutation";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Flips between the two modes; any other mode value goes to 0 when reversing and to 1
        // going forward.
        if (reverse) {
            return currentMode == 0 ? 1 : 0;
        }
        return currentMode == 1 ? 0 : 1;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (!(entity instanceof Player player)) {
            return;
        }

        if (mode == 0) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            // Cooldown is kept per mode, so an understanding cooldown does not block
            // transmutation.
            if (instance.onCoolDown(mode)) {
                return;
            }
            MaterialCreationUnderstandingHelper.attemptUnderstanding(serverPlayer, instance);
            // The cooldown is set after every attempt, whatever its outcome, by dividing the
            // configured ticks by 20 with integer division: 100 gives 5 and 30 gives 1, while max
            // keeps a negative setting at 0.
            instance.setCoolDown(Math.max(0, cfg().understandingCooldownTicks / 20), mode);
            instance.markDirty();
            return;
        }

        if (mode == 1 && player instanceof ServerPlayer serverPlayer) {
            MaterialCreationSkill.openTransmutationMenu(serverPlayer, MaterialCreationSkill.cfg().softMagiculeThreshold);
        }
    }

    private static void openTransmutationMenu(ServerPlayer player, int softMagiculeThreshold) {
        // The threshold goes both to the server-side container and into the open buffer, which
        // writeOpenBuffer fills for the client's copy of the menu.
        player.openMenu(new SimpleMenuProvider((windowId, playerInventory, p) -> new TransmutationContainer(windowId, playerInventory, softMagiculeThreshold), Component.translatable("container.trnightmare.material_creation")),
                (Consumer<RegistryFriendlyByteBuf>) (buffer) -> TransmutationContainer.writeOpenBuffer(buffer, softMagiculeThreshold));
        // A null player in playSound sends the sound to every nearby listener, this player
        // included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
