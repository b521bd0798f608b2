// Stand-in for the nightmareutils mod's EntitySkillUsePolicy: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api;

public final class EntitySkillUsePolicy {
}
