package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.gear.BloodWeaponItem;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
 * Blood Armory. Forging a weapon costs Magicule and a percentage of your max health (see
 * {@code BloodArmory} in the blood magic config). Two modes:
 * <ul>
 *   <li><b>Gear swap</b> - press to cycle which weapon gets forged (scythe, spear, daggers or greatsword)</li>
 *   <li><b>Blood crafts</b> - hold to chant; once the cast time is reached the blood price is paid and a
 *       {@link BloodWeaponItem} is forged and wielded</li>
 * </ul>
 */
public class BloodArmoryMagic extends Magic {

    /**
     * Mode indices. getModes returns 2 and nextMode toggles between exactly these two, so adding a
     * mode means changing both. The mode name key is built from this number.
     */
    public static final int GEAR_SWAP = 0;
    public static final int BLOOD_CRAFTS = 1;

    /**
     * The stored value is a raw counter. It is always read through floorMod, so any int in the tag
     * maps to a valid kind.
     */
    private static final String WEAPON_KEY = "BloodArmoryWeapon";

    public BloodArmoryMagic() {
        super(MagicType.MISC);
    }

    private static NightmareBloodMagicConfig.BloodArmory cfg() {
        return NightmareBloodMagicConfig.get().BloodArmory;
    }

    @Override
    @Nullable
    public MutableComponent getColoredName() {
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    public int getDefaultCastTime() {
        // The config value is multiplied by 20 to give ticks, e.g. 3 becomes 60 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.magic.blood_armory.mode." + mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // two modes, so it's a plain toggle
        return mode == GEAR_SWAP ? BLOOD_CRAFTS : GEAR_SWAP;
    }

    /** Gear swap is free. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == BLOOD_CRAFTS ? cfg().magiculeCost : 0.0D;
    }

    /** Only blood crafts applies the held attribute modifiers. */
    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode != BLOOD_CRAFTS) return;
        super.addHeldAttributeModifiers(instance, entity, mode);
    }

    // -- gear swap -------------------------------------------------------------------

    /** The selected weapon kind, stored in the instance tag. */
    private static BloodWeaponItem.Kind selected(ManasSkillInstance instance) {
        var kinds = BloodWeaponItem.Kind.values();
        // floorMod keeps the index in range even for negative or oversized stored values. With 4
        // kinds, -1 maps to 3 and 5 maps to 1.
        return kinds[Math.floorMod(instance.getOrCreateTag().getInt(WEAPON_KEY), kinds.length)];
    }

    private static Item itemFor(BloodWeaponItem.Kind kind) {
        // This switch expression has no default, so any new Kind value needs a case here or it
        // will not compile.
        return switch (kind) {
            case SCYTHE -> NightmareTools.BLOOD_SCYTHE.get();
            case SPEAR -> NightmareTools.BLOOD_SPEAR.get();
            case DAGGERS -> NightmareTools.BLOOD_DAGGERS.get();
            case GREATSWORD -> NightmareTools.BLOOD_GREATSWORD.get();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The selection only changes on the server, and only in gear swap mode.
        if (mode != GEAR_SWAP || entity.level().isClientSide()) return;
        // Wraps back to the first kind after the last one.
        int next = Math.floorMod(instance.getOrCreateTag().getInt(WEAPON_KEY) + 1, BloodWeaponItem.Kind.values().length);
        instance.getOrCreateTag().putInt(WEAPON_KEY, next);
        // Marks the instance as changed after the tag write.
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.blood_armory.selected",
                    Component.translatable(itemFor(selected(instance)).getDescriptionId())
            ).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 1f, 0.6f);
    }

    // -- blood crafts: hold to chant, forge once the cast time is reached ------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != BLOOD_CRAFTS) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The blocking check runs only on the first tick, so a chant already under way is not
        // checked again.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;

        // On the client the hold simply continues. Health, cost and forging are all decided on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        // The blood price, e.g. 20 max health at 25% is 5. The check below needs health above
        // spill + 1 (over 6 here), and it runs only on the first tick.
        float spill = (float) (entity.getMaxHealth() * cfg().healthCostPercent / 100.0D);

        // too weak to pay the blood price (creative players are exempt)
        if (heldTicks == 0 && entity.getHealth() <= spill + 1.0F
                && !(entity instanceof Player mortal && mortal.isCreative())) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.magic.blood_armory.too_weak")
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
            return false;
        }

        int castTime = getCastingTime(instance, entity);
        // Until the cast time is reached, the chant only shows the visual and plays a sound every
        // 10 ticks.
        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            if (heldTicks % 10 == 0) {
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.HONEY_BLOCK_STEP, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
            return true;
        }

        // Only players can be armed. Non-players, or running out of energy at the end, stop the
        // hold with nothing paid.
        if (!(entity instanceof Player player) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;

        // the payoff: pay the blood price and wield the weapon (creative never pays)
        if (!player.isCreative()) {
            // Resets invulnerability frames so the drain is not swallowed by a recent hit.
            player.invulnerableTime = 0;
            // The requested damage is capped at health minus one, e.g. with 4 health and a spill
            // of 5 it asks for 3.
            player.hurt(player.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN),
                    Math.min(spill, player.getHealth() - 1.0F));
        }
        arm(player, itemFor(selected(instance)));
        entity.swing(InteractionHand.MAIN_HAND, true);

        Vec3 hand = entity.getEyePosition().add(entity.getLookAngle().scale(0.8)).subtract(0.0, 0.5, 0.0);
        VoidFxEntity.spawn(level, 14, hand, hand, 1.4f, 18);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.NETHERITE_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.2f, 0.7f);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().cooldown, mode);
        // Returns false so the hold ends once the weapon has been forged.
        return false;
    }

    /** Forges the weapon and puts it in the player's hand or inventory without destroying the held item. */
    private static void arm(Player player, Item weapon) {
        // Forged before the inventory is cleared, so the new stack is never one of the removed
        // ones.
        ItemStack armed = BloodWeaponItem.forge(weapon, player);

        // one weapon at a time: take off whichever blood weapon is already on
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            // Every slot the inventory reports is cleared of blood weapons, including one held in
            // the main hand.
            if (player.getInventory().getItem(slot).getItem() instanceof BloodWeaponItem) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }

        // Read after the clearing, so a blood weapon that was held now reads as empty and the new
        // one goes straight into the hand.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, armed);
        } else if (!player.getInventory().add(armed)) {
            // no room, so it goes in the main hand and the old item goes to the inventory or is dropped
            player.setItemInHand(InteractionHand.MAIN_HAND, armed);
            // If the inventory is full, the displaced item is dropped rather than lost.
            if (!player.getInventory().add(held)) player.drop(held, false);
        }
    }
}
