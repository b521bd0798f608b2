// Stand-in for Tensura's TensuraMobEffectInstance: what Tensura's mixin adds to every effect instance (who applied it,
// from which ability, an override flag and extra data). The game's MobEffectInstance implements it.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.jetbrains.annotations.Nullable;

public interface TensuraMobEffectInstance {
    @Nullable UUID tensura$getSource();
    void tensura$setSource(@Nullable UUID source);
    @Nullable AbilitySlot tensura$getSourceAbility();
    void tensura$setSourceAbility(@Nullable AbilitySlot slot);
    default boolean tensura$hasAbility() { return tensura$getSourceAbility() != null && !tensura$getSourceAbility().isEmpty(); }
    boolean tensura$isOverride();
    void tensura$setOverride(boolean override);
    boolean tensura$hasTag();
    CompoundTag tensura$getOrCreateTag();
}
