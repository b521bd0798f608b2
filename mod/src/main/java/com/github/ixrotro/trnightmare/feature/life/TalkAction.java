package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * What a player can do when talking to a subordinate; saved and sent by ordinal. Basic actions are always
 * offered; rolled ones succeed or fail on the subordinate's affinity; beasts accept only some of them.
 */
public enum TalkAction {
    CHAT(true, true, true), ASK(true, true, false), JOKE(true, true, false), PRAISE(true, true, true),
    SCOLD(true, true, true), GIFT(true, true, true), TRAIN(true, true, true), HUG(true, true, true),
    RUMOURS(true, true, false), DISMISS(true, false, true), FLIRT(false, true, false), ASK_OUT(false, true, false),
    DATE(false, true, false), KISS(false, true, false), PROPOSE(false, true, false), WED(false, false, false),
    BREAK_UP(false, false, false), ACCEPT_REQUEST(false, false, true), DECLINE_REQUEST(false, false, true),
    APPROVE(false, false, false), DENY(false, false, false), ADOPT(false, false, false), FAMILY(false, false, false);

    private final boolean basic, rolled, beastAllowed;

    TalkAction(boolean basic, boolean rolled, boolean beastAllowed) {
        this.basic = basic;
        this.rolled = rolled;
        this.beastAllowed = beastAllowed;
    }

    public static TalkAction byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }

    public boolean basic() {
        return basic;
    }

    public boolean rolled() {
        return rolled;
    }

    public boolean beastAllowed() {
        return beastAllowed;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
