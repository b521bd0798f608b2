// Stand-in for the nightmareutils mod's PlayerWorldProfileSavedData: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.service;

public class PlayerWorldProfileSavedData {
}
