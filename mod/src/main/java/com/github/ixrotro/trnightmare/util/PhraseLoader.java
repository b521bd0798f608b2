/*
 * Returns phrase strings by personality name and key. Each personality's JSON resource is parsed
 * at most once and the parsed object is kept in a static cache for later lookups.
 */
package com.github.ixrotro.trnightmare.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PhraseLoader {
    private static final Gson GSON = new Gson();
    private static final Map<Personality, JsonObject> PHRASE_CACHE = new HashMap<>();

    /**
     * Personality.valueOf throws on an unknown name. A missing key makes get return null, so
     * getAsString then fails for the caller.
     */
    public static String getPhrase(String personality, String key) {
        JsonObject phrases = PHRASE_CACHE.computeIfAbsent(Personality.valueOf(personality), PhraseLoader::loadPhrases);
        return phrases.get(key).getAsString();
    }

    private static JsonObject loadPhrases(Personality personality) {
        String phraseFile = personality.getPhraseFile();
        InputStream inputStream = PhraseLoader.class.getResourceAsStream("/assets/trnightmare/ManasPhrases/" + phraseFile);

        // A missing resource becomes an unchecked exception, and computeIfAbsent then caches
        // nothing, so the next call tries to load it again.
        if (inputStream == null) {
            throw new RuntimeException("Phrase file not found: " + phraseFile);
        }

        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read phrase file: " + phraseFile, e);
        }
    }
}
