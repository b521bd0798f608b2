// Stand-in for nightmareutils' WeaponBarBindings: the weapon skills bound to the player's held weapon.
package dev.shadowako.nightmareutils.api.weapon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.world.entity.player.Player;

public final class WeaponBarBindings {
    public record Bindings(List<ManasSkillInstance> skills) {
        public boolean any() { return !skills.isEmpty(); }
    }

    private WeaponBarBindings() {}

    public static Bindings resolve(Player player) { return new Bindings(WeaponSkillCompat.readInstances(player.getMainHandItem())); }
}
