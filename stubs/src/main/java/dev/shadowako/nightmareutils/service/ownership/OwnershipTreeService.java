// Stand-in for the nightmareutils mod's OwnershipTreeService: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.service.ownership;

public final class OwnershipTreeService {
}
