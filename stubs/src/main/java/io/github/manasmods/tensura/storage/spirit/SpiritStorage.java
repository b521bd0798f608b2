// Stand-in for Tensura's spirit storage: spirit levels per element in a map.
package io.github.manasmods.tensura.storage.spirit;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.event.TensuraSpiritEvents;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;

public class SpiritStorage implements ISpiritWielder {
    private final LivingEntity entity;
    private final Map<Element, Integer> levels = new EnumMap<>(Element.class);
    private int dirtyCount;

    public SpiritStorage(LivingEntity entity) { this.entity = entity; }
    /** A new entity's storage with the levels of another's (a respawned player's). */
    public SpiritStorage(LivingEntity entity, SpiritStorage from) { this(entity); levels.putAll(from.levels); }

    @Override public int getSpiritLevelId(Element element) { return levels.getOrDefault(element, 0); }
    /** SPIRIT_UPDATE runs first: a listener answering false keeps the old level; element and level go on as changed. */
    @Override public boolean setSpiritLevel(Element element, SpiritualMagic.SpiritLevel level) {
        Changeable<Element> elementChange = Changeable.of(element);
        Changeable<SpiritualMagic.SpiritLevel> levelChange = Changeable.of(level);
        if (TensuraSpiritEvents.SPIRIT_UPDATE.invoker().update(entity, elementChange, levelChange).isFalse() || elementChange.isEmpty() || levelChange.isEmpty()) return false;
        Integer old = levels.put(elementChange.get(), levelChange.get().getId());
        markDirty();
        return old == null || old != levelChange.get().getId();
    }
    @Override public void markDirty() { dirtyCount++; }
}
