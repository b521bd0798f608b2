/*
 * Reports whether a profile's skin uses the slim arm model. It Base64-decodes each textures
 * property and searches the JSON text for a slim model entry, with or without a space after the
 * colon. Values that are not valid Base64 are skipped, and a profile with no textures property
 * gives false.
 */
package com.github.ixrotro.trnightmare.main.entity.projection;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PlayerSkinProfileUtil {
    private PlayerSkinProfileUtil() {
    }

    public static boolean hasSlimSkinModel(GameProfile profile) {
        for (Property prop : profile.getProperties().get("textures")) {
            try {
                byte[] decoded = Base64.getDecoder().decode(prop.value());
                String json = new String(decoded, StandardCharsets.UTF_8);
                if (json.contains("\"model\":\"slim\"") || json.contains("\"model\": \"slim\"")) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }
}
