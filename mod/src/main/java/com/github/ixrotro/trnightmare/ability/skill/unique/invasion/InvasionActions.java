/*
 * Server-side handlers for three Invasion actions: invading a looked-at target, toggling the
 * Herritt bow, and making nearby hunting mobs lose their memory. Each handler runs its checks in a
 * fixed order and returns early on the first failure, usually with an action-bar message from
 * tell. Only once every check passes does it call into InvasionEffects, Herritt or
 * InvasionPassives, then set the mode's cooldown, add one mastery point and send an effect packet
 * or sound. Cooldown lengths come from the InvasionConfig seconds, scaled by the tier and then
 * passed through InvasionData.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side handlers for the Invasion skill's modes. Every entry point checks cooldown and
 * energy on the server.
 */
public final class InvasionActions {

    private InvasionActions() {}

    /**
     * Passes when this mode is not cooling down, or when the instance reports that the cooldown
     * can be ignored for this entity and mode.
     */
    public static boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    public static void tell(Player player, String key, ChatFormatting color, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }

    /**
     * The tier scales the configured seconds first; InvasionData.cooldown then turns that value,
     * together with the instance, into the number given to setCoolDown.
     */
    public static int cooldown(ManasSkillInstance instance, int seconds, InvasionTier tier) {
        return InvasionData.cooldown(instance, tier.cooldown(seconds));
    }

    /**
     * Invades the looked-at target according to the current sub-mode (0 puppets a mob, 1 rewrites
     * the mind, others bind an emotion). A resisted puppet still costs energy and sets the cooldown.
     */
    public static void invade(ManasSkillInstance instance, Player player, int mode, InvasionTier tier,
                              @Nullable PuppetHook hook) {
        // Cooldown and energy failures return silently; every other failed check tells the player
        // why.
        if (!ready(instance, player, mode)) return; LivingEntity target = InvasionTargets.look(player);
        InvasionConfig cfg = InvasionConfig.get();
        if (target == null || !(target instanceof Mob || target instanceof Player)) {
            tell(player, "trnightmare.invasion.no_target", ChatFormatting.GRAY); return; }
        int sub = InvasionData.sub(instance);
        if (sub == 0 && !(target instanceof Mob)) {
            tell(player, "trnightmare.invasion.puppet_mobs_only", ChatFormatting.RED); return; }
        // This check runs only for puppeting with a hook. A mob already puppeted by this player
        // skips the room check, so a full army does not block invading one's own puppet again.
        if (sub == 0 && hook != null && !InvasionEffects.puppetOf(target, player.getUUID())
                && !hook.room(player)) {
            tell(player, "trnightmare.herritt_lord.army_full", ChatFormatting.RED);
            return;
        }
        // Invading players can be switched off.
        if (InvasionTargets.playerBlocked(target)) {
            tell(player, "trnightmare.invasion.players_closed", ChatFormatting.RED); return; }
        if (!InvasionTargets.canInvade(player, target, tier)) {
            tell(player, "trnightmare.invasion.too_strong", ChatFormatting.RED,
                    target.getDisplayName()); return; }
        // Energy is checked only after every target check has passed. A negative configured cost
        // is clamped to 0.
        if (EnergyHelper.isOutOfEnergy(player, 0, Math.max(0, cfg.invasion.cost))) return;
        // The last value comes from the sub-mode, for example sub 2 gives 0.5.
        InvasionFxPacket.send(player, 0, 20, sub / 4f);
        switch (sub) {
            case 0 -> {
                Mob mob = (Mob) target;
                if (!InvasionEffects.puppet(instance, player, mob, mode, tier)) {
                    // The resisted branch returns before the shared tail, so it gives no mastery
                    // point, no sound and no progress count.
                    instance.setCoolDown(cooldown(instance, cfg.invasion.cooldownSeconds, tier), mode);
                    tell(player, "trnightmare.invasion.puppet_resisted", ChatFormatting.RED,
                            target.getDisplayName()); return;
                }
                LevelFiveProgress.add(player, "trnightmare_invasion_puppets", 1);
                if (hook != null) hook.joined(player, mob);
                tell(player, "trnightmare.invasion.puppet", ChatFormatting.LIGHT_PURPLE,
                        target.getDisplayName());
            }
            case 1 -> {
                InvasionEffects.rewrite(instance, player, target, mode, tier);
                LevelFiveProgress.add(player, "trnightmare_invasion_mind_edits", 1);
                tell(player, "trnightmare.invasion.rewrite", ChatFormatting.LIGHT_PURPLE,
                        target.getDisplayName());
            }
            default -> {
                InvasionEffects.emotion(instance, player, target, sub, mode, tier);
                LevelFiveProgress.add(player, "trnightmare_invasion_mind_edits", 1);
                tell(player, "trnightmare.invasion." + InvasionData.subId(sub),
                        ChatFormatting.LIGHT_PURPLE, target.getDisplayName());
                // Only sub-modes 2 and 3 add passive stacks; other emotion sub-modes do not.
                if (sub == 2 || sub == 3) InvasionPassives.gain(instance, player,
                        cfg.passives.inflictStacks);
            }
        }
        // This shared tail runs for every successful branch of the switch above.
        instance.setCoolDown(cooldown(instance, cfg.invasion.cooldownSeconds, tier), mode);
        instance.addMasteryPoint(player);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    /** Dismisses every carried Herritt if there is one; otherwise summons a new one. */
    public static void herritt(ManasSkillInstance instance, Player player, int mode, InvasionTier tier) {
        // Dismissal comes first and has no cooldown or energy check, so pressing while any
        // summoned bow is carried only removes it.
        if (Herritt.dismiss(player)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 1.4f);
            tell(player, "trnightmare.invasion.herritt_dismissed", ChatFormatting.GRAY);
            return;
        }
        InvasionConfig.HerrittSettings cfg = InvasionConfig.get().herritt;
        // If the mode is cooling down or energy runs out, nothing is summoned and no message is
        // sent.
        if (ready(instance, player, mode) && !EnergyHelper.isOutOfEnergy(player, 0, Math.max(0, cfg.cost))) {
            Herritt.summon(player, tier.herrittLifetime());
            instance.setCoolDown(cooldown(instance, cfg.cooldownSeconds, tier), mode);
            instance.addMasteryPoint(player);
            InvasionFxPacket.send(player, 5, 30, 1f);
            tell(player, "trnightmare.invasion.herritt_summoned", ChatFormatting.LIGHT_PURPLE);
        }
    }

    public static void lostMemory(ManasSkillInstance instance, Player player, int mode, InvasionTier tier) {
        InvasionConfig.LostMemorySettings cfg = InvasionConfig.get().lostMemory;
        // The search radius is the configured range times the tier multiplier, with a negative
        // multiplier clamped to 0. For example, a range of 16 and a multiplier of 1.5 give 24.
        if (!ready(instance, player, mode)) return; List<Mob> hunters = InvasionEffects.hunters(player,
                cfg.range * Math.max(0.0, tier.lostMemoryRange()));
        if (hunters.isEmpty()) {
            tell(player, "trnightmare.invasion.lost_memory_none", ChatFormatting.GRAY); return; }
        // The hunter search runs before the energy check, so finding no hunters costs nothing.
        if (EnergyHelper.isOutOfEnergy(player, 0, Math.max(0, cfg.cost))) return;
        InvasionEffects.lostMemory(player, hunters, tier.ticks(cfg.seconds));
        int count = hunters.size();
        instance.setCoolDown(cooldown(instance, cfg.cooldownSeconds, tier), mode);
        instance.addMasteryPoint(player);
        InvasionFxPacket.send(player, 7, 40, 1f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1f, 0.8f);
        // The message reports how many hunters the search found.
        tell(player, "trnightmare.invasion.lost_memory", ChatFormatting.LIGHT_PURPLE, count);
    }

    /**
     * Hooks into puppeting: {@link #room} decides whether a new puppet may join, and
     * {@link #joined} is told of each puppet that does.
     */
    public interface PuppetHook {
        /** Could a new puppet join right now? */
        boolean room(Player player);
        /**
         * Called after a successful puppeting, before the success message and the shared cooldown
         * and mastery steps.
         */
        void joined(Player player, Mob target);
    }
}
