// Stand-in for Minecraft's BlockState: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
    protected BlockState asState() { return this; }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) { return owner.stateWith(values, property, value); }
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> all = java.util.List.copyOf(property.getPossibleValues());
        return setValue(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
    }
}
