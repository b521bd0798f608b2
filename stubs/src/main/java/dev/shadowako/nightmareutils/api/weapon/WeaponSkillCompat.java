// Stand-in for nightmareutils' WeaponSkillCompat: the skill instances stored on a weapon item (as NBT in its custom data).
package dev.shadowako.nightmareutils.api.weapon;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class WeaponSkillCompat {
    private WeaponSkillCompat() {}

    public static List<ManasSkillInstance> readInstances(ItemStack stack) {
        List<ManasSkillInstance> out = new ArrayList<>();
        ListTag list = NightmareWeaponUtil.read(stack).getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try { out.add(ManasSkillInstance.fromNBT(list.getCompound(i))); } catch (RuntimeException ignored) {}
        }
        return out;
    }

    public static void writeInstancesPublic(ItemStack stack, List<ManasSkillInstance> instances) {
        ListTag list = new ListTag();
        instances.forEach(i -> list.add(i.toNBT()));
        CompoundTag w = NightmareWeaponUtil.read(stack);
        w.put("skills", list);
        NightmareWeaponUtil.write(stack, w);
    }

    public static void clear(ItemStack stack) { writeInstancesPublic(stack, List.of()); }

    public static void removeSkill(ItemStack stack, ResourceLocation skillId) {
        List<ManasSkillInstance> list = readInstances(stack);
        list.removeIf(i -> skillId.equals(i.getSkillId()));
        writeInstancesPublic(stack, list);
    }

    private static boolean upsert(ItemStack stack, ManasSkillInstance instance) {
        List<ManasSkillInstance> list = readInstances(stack);
        list.removeIf(i -> instance.getSkillId().equals(i.getSkillId()));
        list.add(instance);
        writeInstancesPublic(stack, list);
        return true;
    }

    /** Copies the entity's own instance of the skill onto the item; false when it has none. */
    public static boolean upsertFromEntitySkill(ItemStack stack, LivingEntity entity, ResourceLocation skillId) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skillId).map(i -> upsert(stack, i.copy())).orElse(false);
    }

    /** Puts a fresh instance of the registered skill onto the item; false when the id is unknown. */
    public static boolean upsertDefaultSkill(ItemStack stack, ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill != null && upsert(stack, skill.createDefaultInstance());
    }
}
