// Stand-in for Tensura's DeathBlessingField: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class DeathBlessingField extends io.github.manasmods.tensura.entity.magic.field.AreaField {
    /** The blessing each owner holds up: radius, range, the game time it lasts until, and the skill and mode behind it. */
    public record Blessing(float radius, float range, long until, ManasSkill skill, int mode) {}
    public static final Map<UUID, Blessing> ACTIVE = new HashMap<>();

    public DeathBlessingField(EntityType<? extends DeathBlessingField> type, Level level) { super(type, level); }

    /** Raises or extends the owner's blessing field for {@code time} ticks. */
    public static void getBlessing(float radius, int time, float range, LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode) {
        ACTIVE.put(owner.getUUID(), new Blessing(radius, range, owner.level().getGameTime() + time, skill, mode));
    }
}
