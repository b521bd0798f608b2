// Stand-in for the nightmareutils mod's MobSkillSpawnListApi: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api.otherworlder;

public final class MobSkillSpawnListApi {
}
