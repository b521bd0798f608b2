/*
 * Defines the unique skill with four wheel modes and routes input to helpers. Presses go to
 * InvasionActions with the BASE tier, while holding and releasing in Nightmare Teller mode go to
 * NightmareTeller. Scrolling in Invasion mode cycles a sub-mode kept in InvasionData. Each server
 * tick for a player it runs InvasionPassives.tick, and onEffectAdded refuses configured immune
 * effects, so they are blocked on arrival and purged if already present. Costs and the acquisition
 * cost are read from InvasionConfig on each call, and most handlers return early on the client so
 * state changes happen on the server.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Invasion. One ability with four modes (the wheel cycles them):
 * <pre>
 *  0 Invasion          — tap: invade the targeted creature. Scroll: cycle the selected sub-mode.
 *  1 Nightmare Teller  — hold: charge; with full Emotion it is overwhelming and the Emotion is spent.
 *  2 Twin Bow Herritt  — tap.
 *  3 Lost Memory       — tap.
 * </pre>
 */
public class InvasionSkill extends Skill implements EveryTickSkill {
    /**
     * These values are the wheel indices that getModeId, the cost switch and input routing all
     * switch on, and nextMode cycles through them in this order.
     */
    public static final int MODE_INVASION = 0;
    public static final int MODE_NIGHTMARE = 1;
    public static final int MODE_HERRITT = 2;
    public static final int MODE_LOST_MEMORY = 3;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/invasion.png");

    public InvasionSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return InvasionConfig.get().epAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Clamping max to 1 keeps the modulo from dividing by zero. Example with 4 modes: reverse
        // from 0 gives (0 + 3) % 4 = 3, and forward from 3 gives 0.
        int max = Math.max(1, getModes(instance));
        return reverse ? (mode + max - 1) % max : (mode + 1) % max;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_INVASION -> "invasion.invasion";
            case MODE_NIGHTMARE -> "invasion.nightmare_teller";
            case MODE_HERRITT -> "invasion.twin_bow_herritt";
            // Any mode other than 0–2 falls back to Lost Memory here, as it does in the cost
            // switch.
            default -> "invasion.lost_memory";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The Invasion label embeds the current sub-mode, so the wheel text changes after
        // scrolling.
        if (mode == MODE_INVASION) {
            return invasionName(instance);
        }
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    public static Component invasionName(ManasSkillInstance instance) {
        return Component.translatable("trnightmare.skill.mode.invasion.invasion_with",
                Component.translatable("trnightmare.skill.mode.invasion." + InvasionData.subId(InvasionData.sub(instance))));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        InvasionConfig cfg = InvasionConfig.get();
        return switch (mode) {
            case MODE_INVASION -> cfg.invasion.cost;
            case MODE_NIGHTMARE -> cfg.nightmare.cost;
            case MODE_HERRITT -> cfg.herritt.cost;
            default -> cfg.lostMemory.cost;
        };
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_INVASION;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A carried Herritt is dismissed by the next press, within the cooldown its summoning set.
        return mode == MODE_HERRITT && entity instanceof Player player && player.getInventory().hasAnyMatching(Herritt::summoned);
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        // The sub-mode changes only on the server and only in Invasion mode, even though canScroll
        // already limits scrolling to that mode.
        if (entity.level().isClientSide() || mode != MODE_INVASION) {
            return;
        }
        scrollSub(instance, entity, delta);
    }

    public static void scrollSub(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // cycle steps the stored sub-mode by the scroll delta, and the confirmation names the
        // sub-mode it returns.
        int sub = InvasionData.cycle(instance, delta);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.invasion.selected",
                            Component.translatable("trnightmare.skill.mode.invasion." + InvasionData.subId(sub)))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** Blocks effects that the config lists as immune. */
    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Returning false rejects the effect. An empty Changeable is let through, and only the
        // config list is checked here, which matches the no-extras tick the passives use.
        return !effect.isPresent() || !InvasionPassives.immune(effect.get().getEffect());
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only players on the server get the purge and Emotion ticks; other living entities
        // holding the skill get neither.
        if (entity instanceof Player player && !player.level().isClientSide()) {
            InvasionPassives.tick(instance, player);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Non-player users and the client do nothing on a press.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        switch (mode) {
            case MODE_INVASION -> InvasionActions.invade(instance, player, MODE_INVASION, InvasionTier.BASE, null);
            case MODE_HERRITT -> InvasionActions.herritt(instance, player, MODE_HERRITT, InvasionTier.BASE);
            case MODE_LOST_MEMORY -> InvasionActions.lostMemory(instance, player, MODE_LOST_MEMORY, InvasionTier.BASE);
            default -> {
                // the Nightmare is charged by holding it
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false for any other mode or a non-player stops the hold.
        if (!(entity instanceof Player player) || mode != MODE_NIGHTMARE) {
            return false;
        }
        if (entity.level().isClientSide()) {
            // The client keeps the hold going without charge logic; the server's result decides
            // whether it continues.
            return true;
        }
        return NightmareTeller.hold(instance, player, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing before the charge completes ends it; release only reports when a charge was
        // pending.
        if (!entity.level().isClientSide() && entity instanceof Player player && mode == MODE_NIGHTMARE) {
            NightmareTeller.release(player);
        }
    }
}
