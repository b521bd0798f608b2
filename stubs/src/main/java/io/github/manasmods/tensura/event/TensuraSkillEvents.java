// Stand-in for Tensura's TensuraSkillEvents: skill events (griefing, plunder, learning) other code can veto or change.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class TensuraSkillEvents {
    public static final Event<SkillGriefEvent> SKILL_GRIEF_PRE = EventFactory.createEventResult(SkillGriefEvent.class);
    public static final Event<SkillGriefEvent> SKILL_GRIEF_POS = EventFactory.createEventResult(SkillGriefEvent.class);
    public static final Event<SkillPlunderEvent> SKILL_PLUNDER = EventFactory.createEventResult(SkillPlunderEvent.class);
    public static final Event<SkillLearningEvent> SKILL_LEARNING = EventFactory.createEventResult(SkillLearningEvent.class);

    @FunctionalInterface public interface SkillGriefEvent { EventResult grief(@Nullable ManasSkillInstance instance, Level level, @Nullable Entity actor, double x, double y, double z); }
    @FunctionalInterface public interface SkillPlunderEvent { EventResult plunder(Entity target, Entity owner, boolean steal, Changeable<ManasSkill> skill); }
    @FunctionalInterface public interface SkillLearningEvent { EventResult learn(ManasSkillInstance instance, LivingEntity entity, int mode, double requirementPoint, Changeable<Double> point); }

    private TensuraSkillEvents() {}
}
