// Stand-in for Tensura's DaemonVariant: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.variant;

public enum DaemonVariant {
    ;
}
