// Stand-in for the nightmareutils mod's OtherworlderProfile: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api.otherworlder;

public class OtherworlderProfile {
}
