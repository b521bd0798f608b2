// Stand-in for NeoForge's LivingEntityUseItemEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;
    private int duration;
    public LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) { super(entity); this.item = item; this.duration = duration; }
    public ItemStack getItem() { return item; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Start(LivingEntity entity, ItemStack item, int duration) { super(entity, item, duration); }
    }

    public static class Tick extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Tick(LivingEntity entity, ItemStack item, int duration) { super(entity, item, duration); }
    }

    public static class Stop extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Stop(LivingEntity entity, ItemStack item, int duration) { super(entity, item, duration); }
    }

    public static class Finish extends LivingEntityUseItemEvent {
        /**
         * No getter or setter here, unlike NeoForge, whose Finish event lets handlers read and
         * replace the result stack.
         */
        private ItemStack resultStack;
        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack resultStack) { super(entity, item, duration); this.resultStack = resultStack; }
    }
}
