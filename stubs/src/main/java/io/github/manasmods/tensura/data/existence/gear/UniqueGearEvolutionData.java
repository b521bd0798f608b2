// Stand-in for Tensura's UniqueGearEvolutionData: attribute bonuses a piece of gear gains at an EP threshold.
package io.github.manasmods.tensura.data.existence.gear;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record UniqueGearEvolutionData(double ep, List<Entry> entries) {
    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlotGroup slot) {}
}
