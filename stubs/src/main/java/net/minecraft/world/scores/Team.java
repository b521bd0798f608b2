// Stand-in for Minecraft's Team: the members this mod calls, plain state, no game engine.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public boolean isAlliedTo(Team other) { return other == this; }
    public abstract String getName();
    public abstract MutableComponent getFormattedName(Component name);
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract boolean isAllowFriendlyFire();
    public abstract Visibility getNameTagVisibility();
    public abstract ChatFormatting getColor();
    public abstract Visibility getDeathMessageVisibility();
    public abstract CollisionRule getCollisionRule();
    public abstract Collection<String> getPlayers();
    /**
     * These enums carry no serialized names or byName lookup, unlike Minecraft's.
     */
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }
}
