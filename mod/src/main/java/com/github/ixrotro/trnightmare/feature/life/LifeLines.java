package com.github.ixrotro.trnightmare.feature.life;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Reaction lines for the behavioural-consequences layer. Each event has a stock of generic lines and,
 * for some personalities, a personality-flavoured line.
 *
 * <p>All keys are translations under {@code trnightmare.sublife.line.<event>[.<personality>].<n>}; the
 * listener's name is passed as the line's argument.
 */
public final class LifeLines {

    // ── Event ids ──────────────────────────────────────────────────────────────────────────────
    public static final String REFUSE = "refuse";
    /**
     * Event ids are segments of translation keys, so renaming one requires matching translation
     * entries.
     */
    public static final String SULK = "sulk";
    public static final String DESERT_WARN = "desert_warn";
    public static final String DESERT_FINAL = "desert_final";
    public static final String DESERT_LEAVE = "desert_leave";
    public static final String CALMED = "calmed";
    public static final String RETURN = "return";
    public static final String BETRAY_WARN = "betray_warn";
    public static final String BETRAY = "betray";
    public static final String BERSERK = "berserk";
    public static final String BERSERK_IGNORE = "berserk_ignore";
    public static final String BREAKTHROUGH = "breakthrough";

    /**
     * Keys are PREFIX + event + optional personality key + index, for example
     * trnightmare.sublife.line.refuse.3 or trnightmare.sublife.line.refuse.proud.1.
     */
    private static final String PREFIX = "trnightmare.sublife.line.";

    /** Generic line counts (any personality, incl. beasts). {@code .1..N} exist. */
    private static final Map<String, Integer> GENERIC = Map.ofEntries(
            Map.entry(REFUSE, 4),
            Map.entry(SULK, 3),
            Map.entry(DESERT_WARN, 3),
            Map.entry(DESERT_FINAL, 3),
            Map.entry(DESERT_LEAVE, 3),
            Map.entry(CALMED, 2),
            Map.entry(RETURN, 3),
            Map.entry(BETRAY_WARN, 3),
            Map.entry(BETRAY, 3),
            Map.entry(BERSERK, 3),
            Map.entry(BERSERK_IGNORE, 2),
            Map.entry(BREAKTHROUGH, 3));

    /** Personalities with a flavoured line (the {@code .key.1} slot) for this event, if any. */
    private static final Map<String, Set<Personality>> FLAVOURED = Map.of(
            REFUSE, EnumSet.of(Personality.PROUD, Personality.HOT_HEADED, Personality.LAZY, Personality.GRUMPY,
                    Personality.SCHEMING, Personality.SHY, Personality.CHEERFUL, Personality.COWARDLY),
            SULK, EnumSet.of(Personality.LAZY, Personality.GRUMPY, Personality.SHY, Personality.PROUD),
            DESERT_WARN, EnumSet.of(Personality.PROUD, Personality.HOT_HEADED, Personality.COWARDLY, Personality.STOIC),
            DESERT_LEAVE, EnumSet.of(Personality.PROUD, Personality.HOT_HEADED, Personality.SHY),
            RETURN, EnumSet.of(Personality.PROUD, Personality.CHEERFUL, Personality.SHY, Personality.GRUMPY),
            BETRAY_WARN, EnumSet.of(Personality.SCHEMING, Personality.PROUD),
            BETRAY, EnumSet.of(Personality.SCHEMING, Personality.PROUD),
            BERSERK, EnumSet.of(Personality.HOT_HEADED),
            BREAKTHROUGH, EnumSet.of(Personality.PROUD, Personality.CHEERFUL, Personality.STOIC,
                    Personality.LOYAL, Personality.KIND));

    private LifeLines() {}

    /**
     * Pick a reaction key: the personality-flavoured line (when one exists for this personality, with a
     * 60% chance) or one of the generic lines, using the caller's RNG. Beasts and {@code null} data always
     * get a generic line.
     */
    public static String pick(LivingEntity caller, @Nullable LifeData data, String event) {
        // The containsKey check guards the get. The 60% roll is drawn only for flavoured
        // personalities, so the others use one fewer random draw.
        if (data != null && !data.beast() && FLAVOURED.containsKey(event)
                && FLAVOURED.get(event).contains(data.personality())
                && caller.getRandom().nextFloat() < 0.6f) {
            // Only the .1 slot exists for a flavoured line.
            return PREFIX + event + "." + data.personality().key() + ".1";
        }
        // Counts must match the translation entries. REFUSE with 4 picks .1 to .4. An event
        // missing from GENERIC, or a count below 1, falls back to .1 and keeps nextInt's bound
        // positive.
        int n = Math.max(1, GENERIC.getOrDefault(event, 1));
        return PREFIX + event + "." + (1 + caller.getRandom().nextInt(n));
    }

    /** Build a line: the speaker's display name and the picked reaction, with the listener's name as its argument. */
    public static MutableComponent line(LivingEntity caller, @Nullable LifeData data,
                                        String event, @Nullable ServerPlayer listener) {
        // With no listener, the name argument is blank.
        String owner = listener == null ? "" : listener.getName().getString();
        return Component.translatable("trnightmare.sublife.say", caller.getDisplayName(),
                Component.translatable(pick(caller, data, event), owner));
    }

    /** Send a consequence line in {@code color} to the listener, subject to a {@link LifeData.Drama} cooldown
     *  unless {@code force}. False if nothing was sent — no listener or still cooling. */
    public static boolean say(LivingEntity caller, @Nullable LifeData data, String event,
                              @Nullable ServerPlayer listener, ChatFormatting color, boolean force) {
        if (listener == null) return false;
        long gt = caller.level().getGameTime();
        if (data != null && !force) {
            LifeData.Drama d = data.drama();
            // A lastLine below 0 means no line has been sent yet. If game time is earlier than
            // lastLine, the cooldown is skipped. Example: with a cooldown of 200 and the last line
            // at 1000, a line at 1150 is refused and one at 1200 is sent.
            if (d.lastLine >= 0 && gt >= d.lastLine
                    && gt - d.lastLine < SubordinateLife.config().consequences.lineCooldownTicks) return false;
        }
        // Forced lines also restart the cooldown. With null data there is no cooldown at all.
        if (data != null) data.drama().lastLine = gt;
        listener.sendSystemMessage(line(caller, data, event, listener).withStyle(color));
        return true;
    }
}
