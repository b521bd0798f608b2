// Stand-in for Tensura's AbilityPreset: a fixed row of ability slots.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityPreset {
    public static final int SLOTS = 9;
    private final List<AbilitySlot> abilities = new ArrayList<>();
    private String name;

    public AbilityPreset(String name) {
        this.name = name;
        for (int i = 0; i < SLOTS; i++) abilities.add(AbilitySlot.getEmpty());
    }

    public List<AbilitySlot> getAbilities() { return abilities; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
