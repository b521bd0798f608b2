// Stand-in for Tensura's AccessorRangedAttribute: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.mixin.accessor;

public interface AccessorRangedAttribute {
    void setMaxValue(double value);
}
