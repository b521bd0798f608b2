// Stand-in for Tensura's SkillClientUtils: the x-ray highlights presence-sense skills add on the client.
package io.github.manasmods.tensura.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class SkillClientUtils {
    /** Blocks matching {@code filter} within {@code radius} are outlined in the given colour. */
    public record XrayType(Predicate<BlockState> filter, int radius, float red, float green, float blue, float alpha) {}

    public static final List<Function<Player, XrayType>> XRAY_TYPES = new ArrayList<>();

    private SkillClientUtils() {}
}
