// Stand-in for the nightmareutils mod's ReflectiveManascoreMobSkillAdapter: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.integration;

public class ReflectiveManascoreMobSkillAdapter implements dev.shadowako.nightmareutils.api.MobSkillAdapter {
}
