package com.github.ixrotro.trnightmare.client.render;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.core.Direction;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Parses the <b>euler-angle rotation form</b> of block model element JSON ("x", "y", "z" in
 * degrees, no "axis").  The origin is read the same way as vanilla's, and the resulting
 * quaternion is kept beside the returned {@link BlockElementRotation}, which itself stays plain
 * vanilla data with angle 0.
 */
public final class ModelEulerRotations {

    /**
     * Weak keys use identity, so the quaternion is found only through the exact instance returned
     * by parse, and the entry can go once that instance is unreachable.
     */
    private static final Map<BlockElementRotation, Quaternionf> ROTATIONS =
            new MapMaker().weakKeys().makeMap();

    private ModelEulerRotations() {}

    public static boolean isEuler(JsonObject rotation) {
        // Any "axis" means the vanilla form; the euler form needs at least one of x, y or z.
        return !rotation.has("axis") && (rotation.has("x") || rotation.has("y") || rotation.has("z"));
    }

    public static BlockElementRotation parse(JsonObject rotation) {
        // Defaults to the block centre in model pixels.
        Vector3f origin = new Vector3f(8f, 8f, 8f);
        if (rotation.has("origin")) {
            JsonArray arr = GsonHelper.getAsJsonArray(rotation, "origin");
            // "origin" needs at least three entries.
            origin.set(GsonHelper.convertToFloat(arr.get(0), "origin[0]"),
                    GsonHelper.convertToFloat(arr.get(1), "origin[1]"),
                    GsonHelper.convertToFloat(arr.get(2), "origin[2]"));
        }
        // Pixels to block units, e.g. 8 becomes 0.5.
        origin.mul(0.0625f);

        float x = GsonHelper.getAsFloat(rotation, "x", 0f) * Mth.DEG_TO_RAD;
        float y = GsonHelper.getAsFloat(rotation, "y", 0f) * Mth.DEG_TO_RAD;
        float z = GsonHelper.getAsFloat(rotation, "z", 0f) * Mth.DEG_TO_RAD;

        // Angle 0 means vanilla code that reads only this record applies no rotation; the Y axis
        // fills a required field.
        BlockElementRotation result = new BlockElementRotation(origin, Direction.Axis.Y, 0f, false);
        // rotation = Rz·Ry·Rx, applied about the origin
        ROTATIONS.put(result, new Quaternionf().rotateZ(z).rotateY(y).rotateX(x));
        return result;
    }

    @Nullable
    public static Quaternionf get(@Nullable BlockElementRotation rotation) {
        // Null for null and for any rotation not produced by parse.
        return rotation == null ? null : ROTATIONS.get(rotation);
    }
}
