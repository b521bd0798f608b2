// Stand-in for nightmareutils' NightmareWeaponUtil: marks an item as a Nightmare weapon with an owner (in its custom data).
package dev.shadowako.nightmareutils.api.weapon;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NightmareWeaponUtil {
    public static final String KEY = "nightmareutils_weapon";

    private NightmareWeaponUtil() {}

    static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        return tag.getCompound(KEY);
    }

    static void write(ItemStack stack, CompoundTag weapon) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (weapon == null) tag.remove(KEY); else tag.put(KEY, weapon);
        });
    }


    public static void markAsNightmareWeapon(ItemStack stack) {
        CompoundTag w = read(stack);
        w.putBoolean("marked", true);
        write(stack, w);
    }

    public static void setTensuraOwner(Player owner, ItemStack stack) {
        CompoundTag w = read(stack);
        w.putUUID("owner", owner.getUUID());
        write(stack, w);
    }

    public static void stripNightmareData(ItemStack stack) { write(stack, null); }
}
