// Stand-in for the nightmareutils mod's MobSkillAutocaster: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.logic;

public class MobSkillAutocaster {
}
