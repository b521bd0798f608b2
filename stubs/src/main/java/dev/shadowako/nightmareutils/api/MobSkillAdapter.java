// Stand-in for the nightmareutils mod's MobSkillAdapter: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api;

public interface MobSkillAdapter {
}
