// Stand-in for Minecraft's BlockElement: a model element's box and rotation, and its JSON reader.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class BlockElement {
    public final Vector3f from, to;
    public final BlockElementRotation rotation;
    public BlockElement(Vector3f from, Vector3f to, BlockElementRotation rotation) { this.from = from; this.to = to; this.rotation = rotation; }

    public static class Deserializer {
        private BlockElementRotation getRotation(JsonObject json) {
            if (!json.has("rotation")) return null;
            JsonObject r = json.getAsJsonObject("rotation");
            JsonArray o = r.getAsJsonArray("origin");
            Vector3f origin = new Vector3f(o.get(0).getAsFloat() / 16f, o.get(1).getAsFloat() / 16f, o.get(2).getAsFloat() / 16f);
            Direction.Axis axis = Direction.Axis.valueOf(r.get("axis").getAsString().toUpperCase(java.util.Locale.ROOT));
            boolean rescale = r.has("rescale") && r.get("rescale").getAsBoolean();
            return new BlockElementRotation(origin, axis, getAngle(r), rescale);
        }
        /**
         * Any angle is accepted here, while Minecraft rejects angles other than 0, 22.5 and 45 of
         * either sign.
         */
        private float getAngle(JsonObject json) { return json.get("angle").getAsFloat(); }
    }
}
