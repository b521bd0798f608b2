// Stand-in for Tensura's TensuraMobEffectInstance: an effect instance that remembers who applied it, from which ability, and extra data.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import org.jetbrains.annotations.Nullable;

public class TensuraMobEffectInstance extends MobEffectInstance {
    private @Nullable UUID source;
    private @Nullable AbilitySlot sourceAbility;
    private @Nullable CompoundTag tag;
    private boolean override;

    public TensuraMobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
                                    @Nullable UUID source, @Nullable AbilitySlot sourceAbility) {
        super(effect, duration, amplifier, ambient, visible, showIcon);
        this.source = source;
        this.sourceAbility = sourceAbility;
    }

    public TensuraMobEffectInstance(MobEffectInstance copy, @Nullable UUID source, @Nullable AbilitySlot sourceAbility) {
        this(copy.getEffect(), copy.getDuration(), copy.getAmplifier(), copy.isAmbient(), copy.isVisible(), copy.showIcon(), source, sourceAbility);
    }

    public @Nullable UUID tensura$getSource() { return source; }
    public void tensura$setSource(@Nullable UUID source) { this.source = source; }
    public @Nullable AbilitySlot tensura$getSourceAbility() { return sourceAbility; }
    public void tensura$setSourceAbility(@Nullable AbilitySlot slot) { this.sourceAbility = slot; }
    public boolean tensura$hasAbility() { return sourceAbility != null && !sourceAbility.isEmpty(); }
    public boolean tensura$isOverride() { return override; }
    public void tensura$setOverride(boolean override) { this.override = override; }
    public boolean tensura$hasTag() { return tag != null; }
    public CompoundTag tensura$getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }
}
