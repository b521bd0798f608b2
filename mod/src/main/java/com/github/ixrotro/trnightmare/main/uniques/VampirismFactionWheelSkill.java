/*
 * A single-mode skill that opens a radial action menu on the player's client when the skill key is
 * held. onHeld runs server-side and sends one packet after the key has been held 4 ticks. A
 * boolean in the instance tag blocks repeats within the same hold, and onRelease clears that
 * boolean. The name and description switch translation keys by a suffix from
 * VampirismFactionUiLang for the local player.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.vampirism.VampirismFactionUiLang;
import com.github.ixrotro.trnightmare.network.ClientboundVampirismCompatUiPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class VampirismFactionWheelSkill extends Skill {
    /**
     * This tag key is set once the menu packet goes out and is removed on release, which limits
     * each hold to one packet.
     */
    private static final String NBT_HOLD_SENT = "TrNightmareVampActionWheelSent";

    public VampirismFactionWheelSkill() {
        super(SkillType.UNIQUE);
    }

    public double learningCost() {
        return 0.0;
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public @Nullable MutableComponent getName() {
        // The suffix is appended to the key, so every possible suffix needs its own name entry in
        // the lang files.
        String suffix = VampirismFactionUiLang.factionSuffixForLocalPlayer();
        return Component.translatable("trnightmare.skill.vampirism_faction_wheel.name." + suffix);
    }

    @Override
    public MutableComponent getSkillDescription() {
        String suffix = VampirismFactionUiLang.factionSuffixForLocalPlayer();
        return Component.translatable("trnightmare.skill.vampirism_faction_wheel.description." + suffix);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/dark_chi.png");
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.vampirism_faction_wheel.wheel");
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A non-player or client-side call returns false and sends nothing.
        if (!(entity instanceof ServerPlayer sp) || sp.level().isClientSide()) {
            return false;
        }
        // Held ticks 0 to 3 only wait, so a tap shorter than 4 ticks never opens the menu.
        if (heldTicks < 4) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Once the flag is set, the rest of the hold keeps returning true without resending.
        if (tag.getBoolean(NBT_HOLD_SENT)) {
            return true;
        }
        tag.putBoolean(NBT_HOLD_SENT, true);
        PacketDistributor.sendToPlayer(sp, ClientboundVampirismCompatUiPacket.actionRadial());
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Clearing the flag lets the next hold send the menu again; if it were left set, the menu
        // would open only once.
        instance.getOrCreateTag().remove(NBT_HOLD_SENT);
    }
}
