/*
 * Lists the phrase personalities, each tied to the name of the JSON file that PhraseLoader reads
 * its phrases from.
 */
package com.github.ixrotro.trnightmare.util;

public enum Personality {
    HEROIC("heroic.json"),

    MYSTERIOUS("mysterious.json"),

    SERIOUS("serious.json"),

    PLAYFUL("playful.json"),

    AGGRESSIVE("aggressive.json");
    private final String phraseFile;

    Personality(String fileName) {
        this.phraseFile = fileName;
    }

    public String getPhraseFile() {
        return phraseFile;
    }

}
