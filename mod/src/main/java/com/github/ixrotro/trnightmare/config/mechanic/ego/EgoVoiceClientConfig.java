/*
 * Holds client display options for the ego speech panel as public fields with defaults, each
 * annotated with the text written into its config file. get() looks up the registered instance
 * through ManasCore's ConfigRegistry. When none is registered, it returns one shared instance
 * holding only the field defaults, so callers never receive null.
 */
package com.github.ixrotro.trnightmare.config.mechanic.ego;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Client options for the Ego Voice panel.
 */
public class EgoVoiceClientConfig extends ManasConfig {
    /** Lazily created defaults-only instance, used when no config is registered. */
    private static final class Fallback {
        /**
         * Only one fallback exists, so a change made to it is seen by every later get() call that
         * falls back.
         */
        private static final EgoVoiceClientConfig INSTANCE = new EgoVoiceClientConfig();
    }

    @Override
    public String getFileName() {
        // A relative name that includes subfolders; changing it points the settings at a different
        // file.
        return "nightmare/ability/skill/ego/ego_voice_client";
    }

    /** The registered instance, otherwise a defaults-only fallback. */
    public static EgoVoiceClientConfig get() {
        // The lookup runs on every call and is not cached, so a config registered after an earlier
        // call is still found.
        EgoVoiceClientConfig live = ConfigRegistry.getConfig(EgoVoiceClientConfig.class);
        return live != null ? live : Fallback.INSTANCE;
    }

    @Comment("Show ego speech in the Ego Voice panel. When off, ego speech goes to chat instead. Use /trnightmare egovoice to move the panel in game.")
    public boolean enabled = true;

    @Comment("Screen corner or edge the panel is pinned to: TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT.")
    public String anchor = "BOTTOM_LEFT";

    @Comment("Horizontal distance from the anchor in GUI pixels, pointing into the screen.")
    public int offsetX = 2;

    @Comment("Vertical distance from the anchor in GUI pixels, pointing into the screen.")
    public int offsetY = 2;

    @Comment("Maximum panel width in GUI pixels. Bottom-left/right panels also shrink to stay clear of the hotbar.")
    public int width = 240;

    @Comment("How many lines can wait in the queue. Older waiting lines are dropped once this is exceeded.")
    public int maxQueued = 4;

    @Comment("Typewriter speed in characters per second. 0 shows each line instantly.")
    public int charsPerSecond = 70;

    @Comment("Seconds a fully written line stays before fading. Long lines stay a little longer.")
    public double holdSeconds = 3.5D;

    @Comment("Panel background opacity, 0.0 to 1.0.")
    public double backgroundOpacity = 0.7D;

    @Comment("Show the speaking skill's icon as a portrait beside each line.")
    public boolean showPortrait = true;

    @Comment("Also copy every ego line into the chat history.")
    public boolean logToChat = false;
}
