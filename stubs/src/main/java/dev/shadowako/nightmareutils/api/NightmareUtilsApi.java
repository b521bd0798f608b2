// Stand-in for the nightmareutils mod's NightmareUtilsApi: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api;

public final class NightmareUtilsApi {
}
