// Stand-in for the nightmareutils mod's SkillCapableMob: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api;

public interface SkillCapableMob {
}
