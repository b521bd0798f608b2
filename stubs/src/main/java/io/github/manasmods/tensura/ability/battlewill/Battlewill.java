// Stand-in for Tensura's Battlewill: an art paid with aura.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
    public Battlewill() {}
    @Override public int getMaxMastery() { return 200; }
}
