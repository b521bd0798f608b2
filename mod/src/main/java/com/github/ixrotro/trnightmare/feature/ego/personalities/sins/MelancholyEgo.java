package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Melancholy — a persona that reacts to sleep and death.
 *
 * <p>Static helpers here let other code look up the user's own Melancholy ego via {@link EgoAPI}
 * and speak through it or grant it Admiration directly.</p>
 */
public class MelancholyEgo extends Ego {

    /** Number of flavor-line variants per melancholy event. */
    public static final int VARIANTS = 3;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        // Melancholy takes its personality settings from the Woe skill config rather than from
        // NightmarePersonalityConfig.
        return WoeConfig.get().ego;
    }

    /** Sleeping grants Admiration, satisfies the rest desire and triggers a sleep line. */
    @Override
    public void onSleep(EgoInstance instance, ManasSkillInstance skill, LivingEntity user) {
        super.onSleep(instance, skill, user);
        instance.gainAdmiration(user);
        EgoDesires.satisfy(instance, user, EgoDesires.REST);
        say(user, "sleep");
    }

    /** Dying raises Animosity and triggers a death line. */
    @Override
    public boolean onDeath(EgoInstance instance, ManasSkillInstance skill, DamageSource source, LivingEntity user) {
        instance.gainAnimosity(user);
        say(user, "death");
        return true;
    }

    /** Finds the given entity's own Melancholy ego instance, or {@code null} if it doesn't have it. */
    public static @Nullable EgoInstance find(LivingEntity user) {
        // Returns the first Melancholy ego found if the entity holds more than one.
        for (EgoInstance instance : EgoAPI.getFrom(user).getEgos())
            if (instance.getEgo() instanceof MelancholyEgo)
                return instance;
        return null;
    }

    /**
     * A randomized line for the given melancholy event. {@code args} are passed through to the
     * translation as format args.
     */
    public static MutableComponent line(LivingEntity user, String event, Object... args) {
        // Variant ranges from 1 to VARIANTS, giving keys such as
        // trnightmare.ego.melancholy.sleep.2.
        int variant = 1 + user.getRandom().nextInt(VARIANTS);
        return Component.translatable("trnightmare.ego.melancholy." + event + "." + variant, args);
    }

    /**
     * The speaker's display name attached to melancholy lines: the ego's name, else its skill's
     * name, else the default melancholy name.
     */
    public static MutableComponent speaker(LivingEntity user) {
        EgoInstance ego = find(user);
        String name;
        // A blank ego name falls through to the skill name.
        if (ego != null && ego.hasName() && ego.getName() != null && !ego.getName().isBlank())
            name = ego.getName();
        else if (ego != null && ego.getSkill() != null && ego.getSkill().getName() != null)
            name = ego.getSkill().getName().getString();
        else name = Component.translatable("trnightmare.ego.melancholy").getString();
        return Component.literal("«" + name + "»");
    }

    /** Speaks a melancholy line to the given player (via {@code EgoVoice}), prefixed by the speaker's name. Does nothing if they don't have the ego or it is muted. */
    public static void say(LivingEntity user, String event, Object... args) {
        EgoInstance ego = find(user);
        // Non-players and muted egos get no line.
        if (ego == null || !(user instanceof Player player) || isEgoMuted(user)) return;
        // Styling the root component colors the speaker prefix and the line together.
        MutableComponent full = speaker(user).append(": ").append(line(user, event, args))
                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA));
        EgoVoice.say(player, ego, full);
    }

    /** Gives the given entity's Melancholy ego Admiration, if it has one. */
    public static void admire(LivingEntity user) {
        EgoInstance ego = find(user);
        if (ego != null) ego.gainAdmiration(user);
    }
}
