// Stand-in for Tensura's IAbility: an entity's ability presets and liquid points.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public interface IAbility {
    void markDirty();
    List<AbilityPreset> getPresets();
    int getActivePreset();
    void setActivePreset(int preset);
    default List<AbilitySlot> getAbilitySlots(int preset) { return getPresets().get(preset).getAbilities(); }
    default AbilitySlot getAbilitySlot(int slot) { return getAbilitySlot(getActivePreset(), slot); }
    default AbilitySlot getAbilitySlot(int preset, int slot) { return getAbilitySlots(preset).get(slot); }
    default void setAbilitySlot(int preset, int slot, AbilitySlot value) { getAbilitySlots(preset).set(slot, value); }
    default void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode) { setAbilitySlot(preset, slot, new AbilitySlot(skill, mode)); }
    default boolean isAbilityInActivePreset(ManasSkill skill, int mode) {
        for (AbilitySlot s : getAbilitySlots(getActivePreset())) if (s.getSkill() == skill && s.getMode() == mode) return true;
        return false;
    }
    default boolean isAbilityInActivePreset(ManasSkill skill) {
        for (AbilitySlot s : getAbilitySlots(getActivePreset())) if (s.getSkill() == skill) return true;
        return false;
    }
    default boolean isAbilityInActivePreset(int preset, ManasSkill skill, int mode) {
        for (AbilitySlot s : getAbilitySlots(preset)) if (s.getSkill() == skill && s.getMode() == mode) return true;
        return false;
    }
    default void setAbilitySlot(int slot, @Nullable ManasSkill skill, int mode) { setAbilitySlot(getActivePreset(), slot, skill, mode); }
    default void removeSkillFromPresets(ManasSkill skill) {
        for (AbilityPreset p : getPresets()) for (AbilitySlot s : p.getAbilities()) if (s.getSkill() == skill) s.setSkill(null);
    }
    double getWaterPoint();
    void setWaterPoint(double value);
    double getLavaPoint();
    void setLavaPoint(double value);
}
