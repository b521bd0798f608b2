// Stand-in for NeoForge's MobEffectEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;
    public MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) { super(entity); this.effectInstance = effectInstance; }
    public MobEffectInstance getEffectInstance() { return effectInstance; }

    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        private final Holder<MobEffect> effect;
        public Remove(LivingEntity entity, Holder<MobEffect> effect, MobEffectInstance instance) { super(entity, instance); this.effect = effect; }
        public Holder<MobEffect> getEffect() { return effect; }
        public Remove(LivingEntity entity, MobEffectInstance instance) { this(entity, instance.getEffect(), instance); }
    }

    public static class Applicable extends MobEffectEvent {
        private final Entity effectSource;
        private Result result;
        public Applicable(LivingEntity entity, MobEffectInstance instance, Entity source) { super(entity, instance); this.effectSource = source; this.result = Result.DEFAULT; }
        public Entity getEffectSource() { return effectSource; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }
        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }
    }

    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;
        private final Entity effectSource;
        public Added(LivingEntity entity, MobEffectInstance old, MobEffectInstance instance, Entity source) { super(entity, instance); this.oldEffectInstance = old; this.effectSource = source; }
        public MobEffectInstance getOldEffectInstance() { return oldEffectInstance; }
        public Entity getEffectSource() { return effectSource; }
    }

    public static class Expired extends MobEffectEvent implements ICancellableEvent {
        public Expired(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }
    }
}
