// Stand-in for Tensura's BoneGolemVariant: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.variant;

public enum BoneGolemVariant {
    ;
}
