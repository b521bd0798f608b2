package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Speeds up the cooldowns of imprinted skills. It hooks Manas' {@code SKILL_UPDATE_COOLDOWN}
 * event and burns extra ticks per decrement: one extra tick for skills imprinted through
 * Astral Light or Akashic Records, three extra for the Star Order imprint.
 *
 * The modifier lands only when Manas is about to apply its own `-1` step
 * (`newCooldown == currentCooldown - 1` and `newCooldown > 0`), which keeps us keyed to
 * actual ticks and leaves other cooldown changes alone.
 */
public final class DirectiveImprintCooldownHandler {

    private DirectiveImprintCooldownHandler() {
    }

    /**
     * Not an event-bus subscriber, so this must be called once. A second call registers twice and
     * doubles the extra drain.
     */
    public static void register() {
        SkillEvents.SKILL_UPDATE_COOLDOWN.register(DirectiveImprintCooldownHandler::onCooldownTick);
    }

    private static EventResult onCooldownTick(ManasSkillInstance instance, LivingEntity owner, int mode, int currentCooldown, Changeable<Integer> newCooldown) {
        // A cooldown already at zero has nothing to speed up.
        if (currentCooldown <= 0 || owner == null || owner.level().isClientSide()) return EventResult.pass();
        if (!AstralLightHelper.hasDirectiveImprint(owner)) return EventResult.pass();

        // The skill counts as imprinted through either Astral Light or Akashic Records.
        ManasSkillInstance astral = AstralLightHelper.astralInstance(owner);
        ManasSkillInstance akashic = AkashicRecordsHelper.akashicInstance(owner);
        boolean imprinted = (astral != null && AstralLightHelper.isImprinted(instance, astral))
                || (akashic != null && AkashicRecordsHelper.isStarOrderImprinted(instance, akashic));
        if (!imprinted) return EventResult.pass();

        // Only intercept the natural one-tick decrement.
        int next = newCooldown.get();
        // Skips other cooldown changes and the final step to zero. Example: current 10, next 9
        // becomes 8 for an imprint or 6 for Star Order.
        if (next != currentCooldown - 1 || next <= 0) return EventResult.pass();

        // Imprinted skills drain twice as fast; the Star Order imprint drains four times as fast.
        boolean starOrder = akashic != null && instance.getSkillId().equals(AkashicRecordsHelper.getStarOrderImprint(akashic));
        newCooldown.set(next - (starOrder ? 3 : 1));
        // Pass keeps the changed value while letting other listeners still run.
        return EventResult.pass();
    }
}
