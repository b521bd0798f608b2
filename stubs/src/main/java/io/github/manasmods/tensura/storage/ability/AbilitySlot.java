// Stand-in for Tensura's AbilitySlot: one skill and mode placed in an ability preset slot.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.Comparator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class AbilitySlot {
    private @Nullable ManasSkill skill;
    private int mode;

    public AbilitySlot(@Nullable ManasSkill skill, int mode) { this.skill = skill; this.mode = mode; }

    public static AbilitySlot getEmpty() { return new AbilitySlot(null, 0); }
    public static Comparator<AbilitySlot> getComparator() { return Comparator.comparingInt(AbilitySlot::getMode); }

    public @Nullable ManasSkill getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkill skill) { this.skill = skill; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public boolean isEmpty() { return skill == null; }

    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = skill == null ? null : SkillAPI.getSkillRegistry().getId(skill);
        if (id != null) tag.putString("skill", id.toString());
        tag.putInt("mode", mode);
        return tag;
    }

    public static AbilitySlot fromNBT(CompoundTag tag) {
        ManasSkill skill = tag.contains("skill") ? SkillAPI.getSkillRegistry().get(ResourceLocation.parse(tag.getString("skill"))) : null;
        return new AbilitySlot(skill, tag.getInt("mode"));
    }
}
