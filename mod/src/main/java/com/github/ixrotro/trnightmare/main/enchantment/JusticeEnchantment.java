/*
 * Gives a weapon carrying the justice engraving a chance to permanently gain one of twelve sin or
 * virtue engravings when its holder deals damage. It also tracks a temporary engraving stored on
 * the item, which counts down and then fades. The strike handler listens to incoming-damage events
 * and rate-limits itself through a timestamp in the attacker's persistent data.
 * tickTemporaryEngraving and hasTemporaryEngraving share the TemporaryEngraving and
 * TemporaryEngravingTicks keys in the stack's custom data, and the countdown drops by one per
 * call.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "trnightmare")
public final class JusticeEnchantment implements IInherentEngrave {
    private static final JusticeEnchantment INSTANCE = new JusticeEnchantment();

    private JusticeEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("justice", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    /**
     * Builds a new immutable list of twelve holders on each call, and JUSTICE itself is among
     * them.
     */
    public static List<Holder<Enchantment>> getSinOrVirtue() {
        return List.of(
                NightmareEngravements.PRIDE,
                NightmareEngravements.WRATH,
                NightmareEngravements.SLOTH,
                NightmareEngravements.ENVY,
                NightmareEngravements.LUST,
                NightmareEngravements.GLUTTONY,
                NightmareEngravements.CHARITY,
                NightmareEngravements.PATIENCE,
                NightmareEngravements.PURITY,
                NightmareEngravements.JUSTICE,
                NightmareEngravements.KNOWLEDGE,
                NightmareEngravements.HOPE
        );
    }

    @SubscribeEvent
    public static void onJusticeStrike(LivingIncomingDamageEvent event) {
        // Any living source entity qualifies, not only players, and the weapon checked is its
        // main-hand item.
        if(!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;

        ItemStack weapon = attacker.getMainHandItem();
        if(EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.JUSTICE, weapon) <= 0) return;

        // Check if our proc is on cooldown
        CompoundTag persistentData = attacker.getPersistentData();
        long lastEngraveTime = persistentData.getLong("JusticeLastEngrave");
        long currentTime = attacker.level().getGameTime();
        // The contains check is needed because getLong yields 0 for a missing key, which would
        // block procs in a world younger than 1200 ticks. Example: a last proc at 5000 and a
        // current time of 5900 give 900, so the cooldown still holds.
        if (persistentData.contains("JusticeLastEngrave") && currentTime - lastEngraveTime < 1200) return; // 1200 ticks = 1min

        // Each damage event after the cooldown has a 10% chance to proc.
        if (attacker.level().getRandom().nextFloat() < 1f / 10) {
            Holder<Enchantment> selected = Util.getRandom(JusticeEnchantment.getSinOrVirtue(), attacker.getRandom());
            // Drawing an engraving the weapon already has ends the proc without starting the
            // cooldown, so the next hit rolls again. The weapon always has JUSTICE at this point,
            // so drawing JUSTICE never engraves.
            if(EnchantmentHelper.getItemEnchantmentLevel(selected, weapon) > 0) return;

            EngravingEnchantment.engrave(weapon, selected, 1);
            // The cooldown starts only after a successful engrave.
            persistentData.putLong("JusticeLastEngrave", currentTime);

            Level level = attacker.level();
            ResourceLocation enchKey = TensuraEnchantmentAccess.enchantmentId(level, selected.value()).orElse(null);
            // The message shows the translated enchantment name, falling back to a generic key
            // when the registry lookup finds no id.
            String descId = (enchKey != null) ? Util.makeDescriptionId("enchantment", enchKey) : "enchantment.unknown";
            attacker.sendSystemMessage(
                    Component.literal("§6[Justice] Permanently gained: ").append(Component.translatable(descId))
            );

            // A null player makes the sound audible to everyone nearby, the attacker included.
            attacker.level().playSound(
                    null,
                    attacker.blockPosition(),
                    SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );


        }
    }

    public static void tickTemporaryEngraving(Player player) {
        ItemStack weapon = player.getMainHandItem();
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(weapon);
        // Both keys are required; a stack holding only one is left untouched.
        if (!tag.contains("TemporaryEngraving") || !tag.contains("TemporaryEngravingTicks")) return;

        int ticks = tag.getInt("TemporaryEngravingTicks");
        // Removal happens on the call after the count reaches 0. For example, 2 becomes 1, then 0,
        // and the keys are removed on the third call.
        if (ticks > 0) {
            tag.putInt("TemporaryEngravingTicks", ticks - 1);
            ItemStackDataCompat.applyTag(weapon, tag);
        } else {
            tag.remove("TemporaryEngraving");
            tag.remove("TemporaryEngravingTicks");
            ItemStackDataCompat.applyTag(weapon, tag);
            player.sendSystemMessage(Component.literal("§c[Justice] Temporary engraving has faded."));
        }
    }

    public static boolean hasTemporaryEngraving(ItemStack stack, Enchantment enchantment) {
        // The id lookup below needs the server's overworld, so with no running server this returns
        // false.
        if (stack == null || enchantment == null || !ItemStackDataCompat.hasCustomData(stack)) return false;
        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(stack);
        if (!tag.contains("TemporaryEngraving")) return false;
        String storedId = tag.getString("TemporaryEngraving");
        Level level = ServerLifecycleHooks.getCurrentServer() != null
                ? ServerLifecycleHooks.getCurrentServer().getLevel(Level.OVERWORLD)
                : null;
        if (!(level instanceof ServerLevel)) return false;
        ResourceLocation enchKey = TensuraEnchantmentAccess.enchantmentId(level, enchantment).orElse(null);
        // A stored id matches only in the same description-id form, such as
        // enchantment.namespace.path.
        String enchantmentId = (enchKey != null) ? Util.makeDescriptionId("enchantment", enchKey) : "";
        return storedId.equals(enchantmentId);
    }

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "justice");
        // Registered under trnightmare:justice so the engraving always renders with glint.
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }
}
