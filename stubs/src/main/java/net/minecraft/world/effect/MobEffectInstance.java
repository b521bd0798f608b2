// Stand-in for Minecraft's MobEffectInstance: an effect with its duration and amplifier, ticking down.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

// Tensura's mixin gives every effect instance its source and ability (TensuraMobEffectInstance); the stand-in carries them.
public class MobEffectInstance implements Comparable<MobEffectInstance>, io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;
    private java.util.UUID source;
    private io.github.manasmods.tensura.storage.ability.AbilitySlot sourceAbility;
    private CompoundTag tag;
    private boolean override;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier, ambient, visible, showIcon, null); }
    /**
     * The hidden argument is dropped in this stub. Minecraft keeps it as the weaker instance that
     * resumes when this one runs out, and update here never stores one either.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, MobEffectInstance hidden) {
        this.effect = effect; this.duration = duration; this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance o) {
        this(o.effect, o.duration, o.amplifier, o.ambient, o.visible, o.showIcon);
        source = o.source; sourceAbility = o.sourceAbility; override = o.override;
        if (o.tag != null) tag = o.tag.copy();
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> e) { return effect.is(e); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }
    public void onEffectStarted(LivingEntity e) { effect.value().onEffectStarted(e, amplifier); }
    public void onEffectAdded(LivingEntity e) { effect.value().onEffectAdded(e, amplifier); }

    @Override public java.util.UUID tensura$getSource() { return source; }
    @Override public void tensura$setSource(java.util.UUID source) { this.source = source; }
    @Override public io.github.manasmods.tensura.storage.ability.AbilitySlot tensura$getSourceAbility() { return sourceAbility; }
    @Override public void tensura$setSourceAbility(io.github.manasmods.tensura.storage.ability.AbilitySlot slot) { sourceAbility = slot; }
    @Override public boolean tensura$isOverride() { return override; }
    @Override public void tensura$setOverride(boolean override) { this.override = override; }
    @Override public boolean tensura$hasTag() { return tag != null; }
    @Override public CompoundTag tensura$getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }

    /** Takes another instance of the same effect; keeps the stronger or longer one. */
    public boolean update(MobEffectInstance o) {
        boolean changed = false;
        if (o.amplifier > amplifier) { amplifier = o.amplifier; duration = o.duration; changed = true; }
        else if (o.amplifier == amplifier && (o.isInfiniteDuration() || (!isInfiniteDuration() && o.duration > duration))) { duration = o.duration; changed = true; }
        if (o.ambient != ambient) { ambient = o.ambient; changed = true; }
        if (o.visible != visible) { visible = o.visible; changed = true; }
        if (o.showIcon != showIcon) { showIcon = o.showIcon; changed = true; }
        return changed;
    }
    /** One game tick: applies the effect when it asks to; returns whether it still runs. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (isInfiniteDuration() || duration > 0) {
            MobEffect e = effect.value();
            // An infinite effect passes its duration of -1 here, where Minecraft passes the
            // entity's tick count. So an interval effect such as infinite regeneration never acts
            // in this stub. For example, with interval 50 at amplifier 0, -1 % 50 is -1, never 0.
            if (e.shouldApplyEffectTickThisTick(duration, amplifier) && !e.applyEffectTick(entity, amplifier)) duration = 0;
            if (!isInfiniteDuration() && duration > 0) duration--;
        }
        return isInfiniteDuration() || duration > 0;
    }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", effect.getRegisteredName());
        t.putByte("amplifier", (byte) amplifier); t.putInt("duration", duration);
        t.putBoolean("ambient", ambient); t.putBoolean("show_particles", visible); t.putBoolean("show_icon", showIcon);
        return t;
    }
    public static MobEffectInstance load(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(h -> new MobEffectInstance(h, t.getInt("duration"), t.getByte("amplifier"),
                t.getBoolean("ambient"), !t.contains("show_particles", Tag.TAG_BYTE) || t.getBoolean("show_particles"),
                !t.contains("show_icon", Tag.TAG_BYTE) || t.getBoolean("show_icon"))).orElse(null);
    }
    /**
     * The stub orders instances only by amplifier, highest first. Minecraft's ordering looks at
     * ambient, infinite duration, duration and colour instead.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.amplifier, amplifier); }
    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.duration == duration && m.amplifier == amplifier && m.ambient == ambient && m.effect.equals(effect);
    }
    @Override public int hashCode() { return java.util.Objects.hash(effect, duration, amplifier, ambient); }
    @Override public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
