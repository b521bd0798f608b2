// Stand-in for NeoForge's PlayerXpEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player entity) { super(entity); }

    public static class PickupXp extends PlayerXpEvent implements ICancellableEvent {
        private final ExperienceOrb orb;
        public PickupXp(Player entity, ExperienceOrb orb) { super(entity); this.orb = orb; }
        public ExperienceOrb getOrb() { return orb; }
    }

    public static class XpChange extends PlayerXpEvent implements ICancellableEvent {
        private int amount;
        public XpChange(Player entity, int amount) { super(entity); this.amount = amount; }
        public int getAmount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
    }

    public static class LevelChange extends PlayerXpEvent implements ICancellableEvent {
        /**
         * The level count has no getter or setter in this stub, unlike NeoForge, whose event
         * offers getLevels and setLevels.
         */
        private int levels;
        public LevelChange(Player entity, int levels) { super(entity); this.levels = levels; }
    }
}
