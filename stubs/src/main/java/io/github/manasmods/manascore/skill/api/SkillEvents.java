// Stand-in for ManasCore's SkillEvents: the skill events listeners register on; a listener answering interruptFalse cancels.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/**
 * Declares the skill events as Architectury events. For each one but SKILL_POST_TICK, the invoker
 * runs listeners in registration order and stops at the first that interrupts, returning its
 * result. SKILL_POST_TICK is a loop event whose listeners all run and return nothing. Changeable
 * arguments pass a listener's changes on to the caller.
 */
public interface SkillEvents {
    Event<UnlockSkillEvent> UNLOCK_SKILL = EventFactory.createEventResult(UnlockSkillEvent.class);
    Event<RemoveSkillEvent> REMOVE_SKILL = EventFactory.createEventResult(RemoveSkillEvent.class);
    Event<SkillActivationEvent> ACTIVATE_SKILL = EventFactory.createEventResult(SkillActivationEvent.class);
    Event<SkillReleaseEvent> RELEASE_SKILL = EventFactory.createEventResult(SkillReleaseEvent.class);
    Event<SkillToggleEvent> TOGGLE_SKILL = EventFactory.createEventResult(SkillToggleEvent.class);
    Event<SkillScrollEvent> SKILL_SCROLL = EventFactory.createEventResult(SkillScrollEvent.class);
    Event<SkillScrollClientEvent> SKILL_SCROLL_CLIENT = EventFactory.createEventResult(SkillScrollClientEvent.class);
    Event<SkillUpdateCooldownEvent> SKILL_UPDATE_COOLDOWN = EventFactory.createEventResult(SkillUpdateCooldownEvent.class);
    Event<SkillMasteryEvent> SKILL_MASTERY = EventFactory.createEventResult(SkillMasteryEvent.class);
    Event<SkillTickEvent> SKILL_PRE_TICK = EventFactory.createEventResult(SkillTickEvent.class);
    Event<SkillPostTickEvent> SKILL_POST_TICK = EventFactory.createLoop(SkillPostTickEvent.class);

    @FunctionalInterface interface UnlockSkillEvent { EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> unlockMessage); }
    @FunctionalInterface interface RemoveSkillEvent { EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> forgetMessage); }
    @FunctionalInterface interface SkillActivationEvent { EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode); }
    @FunctionalInterface interface SkillReleaseEvent { EventResult releaseSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode, Changeable<Integer> heldTicks); }
    @FunctionalInterface interface SkillToggleEvent { EventResult toggleSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner); }
    @FunctionalInterface interface SkillScrollEvent { EventResult scroll(Changeable<ManasSkillInstance> instance, LivingEntity owner, Changeable<Integer> mode, Changeable<Double> delta); }
    @FunctionalInterface interface SkillScrollClientEvent { EventResult scroll(ManasSkillInstance instance, LivingEntity owner, Changeable<Integer> mode, double delta); }
    @FunctionalInterface interface SkillUpdateCooldownEvent { EventResult cooldown(ManasSkillInstance instance, LivingEntity owner, int mode, int currentCooldown, Changeable<Integer> newCooldown); }
    @FunctionalInterface interface SkillMasteryEvent { EventResult mastery(ManasSkillInstance instance, LivingEntity owner, Changeable<Double> newMastery); }
    @FunctionalInterface interface SkillTickEvent { EventResult tick(ManasSkillInstance instance, LivingEntity owner); }
    @FunctionalInterface interface SkillPostTickEvent { void tick(ManasSkillInstance instance, LivingEntity owner); }
}
