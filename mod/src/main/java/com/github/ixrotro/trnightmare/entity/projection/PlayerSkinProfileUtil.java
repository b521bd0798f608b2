/*
 * Reports whether a profile's textures property declares the slim skin model. It Base64-decodes
 * each value and searches the JSON text for a model of slim, with or without a space after the
 * colon.
 */
package com.github.ixrotro.trnightmare.entity.projection;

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
                // Values that are not valid Base64 are skipped, and a profile with no matching
                // property gives false.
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
