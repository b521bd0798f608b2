/*
 * Two-mode water spirit magic that either picks or forges a frozen weapon. In gear-swap mode, a
 * server-side press advances a weapon index kept under WEAPON_KEY in the skill instance tag and
 * shows the new choice on the action bar. In frozen-crafts mode, holding draws a magic circle each
 * tick until the cast time is reached; a player caster with energy left then receives the selected
 * weapon through arm, and mastery and cooldown follow. The only state shared between the two modes
 * is that stored index, which onPressed writes and selected reads.
 */
package com.github.ixrotro.trnightmare.ability.magic.water;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWaterMagicConfig;
import com.github.ixrotro.trnightmare.gear.FrozenWeaponItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pressing in gear-swap mode cycles the selected frozen weapon (scythe, gauntlets, longsword);
 * holding in frozen-crafts mode forges the selected weapon for the caster.
 */
public class FrozenArmoryMagic extends SpiritualMagic {

    /**
     * Mode ids used by the mode checks; nextMode toggles between these two values.
     */
    public static final int GEAR_SWAP = 0;
    public static final int FROZEN_CRAFTS = 1;

    /**
     * Tag key for the selected weapon index; the stored value is never clamped, so every read
     * wraps it with floorMod.
     */
    private static final String WEAPON_KEY = "FrozenArmoryWeapon";

    public FrozenArmoryMagic() {
        super(Element.WATER, SpiritLevel.LORD);
    }

    private static NightmareWaterMagicConfig.FrozenArmory cfg() {
        return ConfigRegistry.getConfig(NightmareWaterMagicConfig.class).FrozenArmory;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Config gives seconds and the cast time is in ticks, so a castTime of 2 becomes 40 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.magic.frozen_armory.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With exactly two modes, reverse makes no difference and each call flips to the other
        // mode.
        return mode == GEAR_SWAP ? FROZEN_CRAFTS : GEAR_SWAP;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Pressing to swap weapons is free; only a completed forging is priced.
        return mode == FROZEN_CRAFTS ? cfg().magiculeCost : 0;
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The superclass's held modifiers are applied only while forging, not during gear-swap
        // presses.
        if (mode == FROZEN_CRAFTS) super.addHeldAttributeModifiers(instance, entity, mode);
    }

    private static FrozenWeaponItem.Kind selected(ManasSkillInstance instance) {
        FrozenWeaponItem.Kind[] kinds = FrozenWeaponItem.Kind.values();
        // An absent key reads as 0, giving the first declared kind; a stray stored value such as 5
        // with three kinds maps to index 2, and -1 maps to 2.
        return kinds[Math.floorMod(instance.getOrCreateTag().getInt(WEAPON_KEY), kinds.length)];
    }

    private static Item itemFor(FrozenWeaponItem.Kind kind) {
        // The switch expression has no default, so adding a Kind constant without a case here
        // stops compilation.
        return switch (kind) {
            case SCYTHE -> NightmareTools.FROZEN_SCYTHE.get();
            case GAUNTLETS -> NightmareTools.FROZEN_GAUNTLETS.get();
            case LONGSWORD -> NightmareTools.FROZEN_LONGSWORD.get();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only gear-swap presses on the server change the index; client presses and frozen-crafts
        // presses do nothing.
        if (mode != GEAR_SWAP || entity.level().isClientSide()) return;
        // Example with three kinds: a stored 2 becomes (2 + 1) floorMod 3 = 0, wrapping back to
        // the first weapon.
        int next = Math.floorMod(instance.getOrCreateTag().getInt(WEAPON_KEY) + 1,
                FrozenWeaponItem.Kind.values().length);
        instance.getOrCreateTag().putInt(WEAPON_KEY, next);
        // The tag was changed in place, so the instance is flagged dirty.
        instance.markDirty();
        // The message is shown as an overlay (true) and names the item for the index just stored.
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.magic.frozen_armory.selected",
                    Component.translatable(itemFor(selected(instance)).getDescriptionId()))
                    .withStyle(ChatFormatting.AQUA), true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // In sequence: a gear-swap hold ends at once, cooldown ends it unless ignorable, a block
        // is checked only on the first tick, and the client keeps holding while the server
        // decides.
        if (mode != FROZEN_CRAFTS) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        int castTime = getCastingTime(instance, entity);

        // Places the circle at three quarters of body height relative to the eyes, e.g. height 1.8
        // and eye height 1.62 give 1.35 − 1.62 = −0.27.
        Vec3 circleOffset = new Vec3(0, entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.WATER, entity,
                instance.getOrCreateTag(), 0.5F, circleOffset, instance, mode,
                Pair.of(0D, getMagiculeCost(entity, instance, mode)));

        // Until heldTicks reaches the cast time, returning true keeps the hold going.
        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }

        // Only players are armed; a non-player caster, or one out of energy, ends the hold with no
        // weapon, mastery or cooldown.
        if (entity instanceof Player player && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            arm(player, itemFor(selected(instance)));
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_ICE.get(), TensuraSkill.ABILITY_SOUND, 1.2F, 0.9F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 1.5F, 0.7F);
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().cooldown, mode);
        }
        // After the cast completes the hold ends whether or not a weapon was given.
        return false;
    }

    /// Give the player the fresh forging: remove every Frozen weapon already carried, then
    /// put the new one in an empty main hand, or else into the inventory; if the inventory
    /// is full, it takes the main hand and the held item goes to the inventory or the ground.
    private static void arm(Player player, Item item) {
        // The new stack is forged before the sweep and is not yet in the inventory, so the removal
        // loop cannot delete it.
        ItemStack weapon = FrozenWeaponItem.forge(item, player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).getItem() instanceof FrozenWeaponItem)
                player.getInventory().setItem(slot, ItemStack.EMPTY);
        // Read after the sweep, so a frozen weapon that was in the main hand now counts as empty
        // and the new one simply takes its place.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        } else if (!player.getInventory().add(weapon)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            if (!player.getInventory().add(held))
                player.drop(held, false);
        }
    }
}
