// Stand-in for Tensura's spirit storage: spirit levels per element in a map.
package io.github.manasmods.tensura.storage.spirit;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import java.util.EnumMap;
import java.util.Map;

public class SpiritStorage implements ISpiritWielder {
    private final Map<Element, Integer> levels = new EnumMap<>(Element.class);
    private int dirtyCount;

    @Override public int getSpiritLevelId(Element element) { return levels.getOrDefault(element, 0); }
    @Override public boolean setSpiritLevel(Element element, SpiritualMagic.SpiritLevel level) {
        Integer old = levels.put(element, level.getId());
        markDirty();
        return old == null || old != level.getId();
    }
    @Override public void markDirty() { dirtyCount++; }
}
