// Stand-in for Minecraft's PlayerTeam: the members this mod calls, plain state, no game engine.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard; private final String name; private final Set<String> players = new HashSet<>();
    private Component displayName, playerPrefix = Component.empty(), playerSuffix = Component.empty();
    private boolean allowFriendlyFire = true, seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS, deathMessageVisibility = Visibility.ALWAYS; private CollisionRule collisionRule = CollisionRule.ALWAYS; private ChatFormatting color = ChatFormatting.RESET;
    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; this.displayName = Component.literal(name); }
    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * This stub accepts null and does not notify the scoreboard. The game rejects a null name and
     * reports the change to its scoreboard.
     */
    public void setDisplayName(Component c) { displayName = c; }
    public Collection<String> getPlayers() { return players; }
    /**
     * The team colour is never applied here. The game styles the result with it unless the colour
     * is RESET.
     */
    public MutableComponent getFormattedName(Component name) { return Component.empty().append(playerPrefix).append(name).append(playerSuffix); }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    public Visibility getNameTagVisibility() { return nameTagVisibility; }
    public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
    public CollisionRule getCollisionRule() { return collisionRule; }
    public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting c) { color = c; }
}
