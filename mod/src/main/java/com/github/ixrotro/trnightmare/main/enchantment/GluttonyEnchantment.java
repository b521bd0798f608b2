/*
 * Defines the gluttony engraving for sharp weapons. When a player kills an entity while holding a
 * weapon with it in the main hand, the player gains magicule equal to 2% of the victim's EP, with
 * GainType.MAX. A static block registers an EngravingBehavior under trnightmare:gluttony whose
 * only effect is to make engraved stacks render with foil.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class GluttonyEnchantment implements IInherentEngrave {

    static {

        // This path matches the "gluttony" name given to create, which ties the behavior to the
        // engraving.
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "gluttony");
        // The anonymous behavior reads INSTANCE only when it is called, after class initialization
        // has finished. That is why INSTANCE can be declared below this block.
        EngravingBehaviors.register(_id, new EngravingBehavior() {

            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return GluttonyEnchantment.INSTANCE.shouldHasFoilImpl(stack);
            }

        });

    }

    //Used for the static initializer block
    private static final GluttonyEnchantment INSTANCE = new GluttonyEnchantment();
    private GluttonyEnchantment() {
    }

    ///
    /// Methods
    ///

    public static Enchantment create() {
        return EngravingEnchantment.create("gluttony", net.minecraft.tags.ItemTags.SHARP_WEAPON_ENCHANTABLE, 10,
                EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Always true, so every stack with this engraving has foil.
     */
    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event){
        // Only deaths whose source entity is a player are handled. That entity is the responsible
        // one, not necessarily the direct hit.
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        LivingEntity target = event.getEntity();
        // The main-hand item at the moment of death decides, whatever stack actually dealt the
        // blow.
        ItemStack weapon = player.getMainHandItem();

        if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GLUTTONY, weapon) <= 0) return;
        double baseEP = TensuraEPCapability.getEP(target);
        // For example, a victim with 5000 EP gives 100. A victim with 0 EP gives nothing.
        double bonusEP = baseEP * 0.02;
        EnergyHelper.gainMagicule(player, bonusEP, EnergyHelper.GainType.MAX);
    }

}
