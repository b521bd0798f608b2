// Stand-in for the nightmareutils mod's SentientSkillService: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.service;

public final class SentientSkillService {
}
