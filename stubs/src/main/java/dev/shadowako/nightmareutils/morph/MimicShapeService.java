// Stand-in for nightmareutils' MimicShapeService: the shape each player currently wears.
package dev.shadowako.nightmareutils.morph;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MimicShapeService {
    private static final Map<Player, LivingEntity> SHAPES = Collections.synchronizedMap(new WeakHashMap<>());

    private MimicShapeService() {}

    public static LivingEntity currentShape(Player player) { return SHAPES.get(player); }
    public static void clearShape(Player player) { SHAPES.remove(player); }

    public static MimicShapeLoader.LoadResult applyEntityShapeResult(Player player, ResourceLocation typeId, int variant, CompoundTag nbt) {
        MimicShapeLoader.LoadResult result = MimicShapeLoader.loadShape(player.level(), typeId, variant, nbt);
        if (result.success()) SHAPES.put(player, result.entity());
        return result;
    }
}
