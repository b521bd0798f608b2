/*
 * Scales up damage dealt by a player holding a Patience weapon, based on how long it has been
 * since that weapon last dealt damage. The game time of the last hit is stored in the weapon's own
 * custom data through ItemStackDataCompat. Each weapon therefore keeps its own timer, and
 * switching weapons does not reset it. onDamage reads the timer, boosts the damage and restamps
 * the time. The static block only registers an always-on foil.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Patience — +5% damage per 3s since last hit (max 100%). Persists between hits
 * via NBT on the weapon. Resets on hit.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PatienceEnchantment implements IInherentEngrave {

    /**
     * A missing entry reads as 0, so in a world past 1200 ticks a weapon's first hit gets the full
     * bonus.
     */
    private static final String LAST_SWING_TAG = "PatienceLastSwing";

    private static final float BONUS_PER_3S = 0.05f;

    private static final int TICKS_PER_BONUS = 60;

    private static final PatienceEnchantment INSTANCE = new PatienceEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "patience");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private PatienceEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("patience", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // getEntity is the responsible entity, so damage from the player's projectiles also
        // counts, checked against whatever is in the main hand at that moment.
        if (!(event.getSource().getEntity() instanceof Player player)) return;

        ItemStack weapon = player.getMainHandItem();
        int level = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PATIENCE, weapon);
        // The level only gates the effect; the bonus does not grow with it.
        if (level <= 0) return;

        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(weapon);
        long lastSwing = tag.getLong(LAST_SWING_TAG);
        long current = player.level().getGameTime();
        long delta = current - lastSwing;

        // Long division counts only whole 60-tick steps. For example, 250 ticks give 4 steps, a
        // 0.2 bonus and 1.2x damage, while 1200 ticks or more reach the 1.0 cap for double damage.
        float bonus = Math.min((float)(delta / TICKS_PER_BONUS) * BONUS_PER_3S, 1.0f);
        event.setAmount(event.getAmount() * (1f + bonus));

        // Restamped on every boosted hit, so the next hit counts from now.
        tag.putLong(LAST_SWING_TAG, current);
        ItemStackDataCompat.applyTag(weapon, tag);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        ItemStack weapon = player.getMainHandItem();
        // Per-tick work is limited to players whose main-hand stack carries the engraving.
        if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PATIENCE, weapon) <= 0) return;
        ItemStackDataCompat.applyTag(weapon, ItemStackDataCompat.copyOrEmptyTag(weapon));
    }
}
