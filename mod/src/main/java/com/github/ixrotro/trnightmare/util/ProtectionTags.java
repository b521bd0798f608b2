/*
 * Defines eight public string constants whose values are the lowercase forms of their names; the
 * class has no behavior, so callers must use these exact strings.
 */
package com.github.ixrotro.trnightmare.util;

public class ProtectionTags {

    public static final String NO_SKILL_PLUNDER = "no_skill_plunder";
    public static final String NO_MAX_EP_PLUNDER = "no_max_ep_plunder";
    public static final String NO_CURRENT_EP_DRAIN = "no_current_ep_drain";
    public static final String NO_FEAR = "no_fear";
    public static final String SPIRITUAL = "spiritual";
    public static final String NO_POSSESSION = "no_possession";
    public static final String NO_MIND_CONTROL = "no_mind_control";
    public static final String NO_CHARISMA = "no_charisma";

}
