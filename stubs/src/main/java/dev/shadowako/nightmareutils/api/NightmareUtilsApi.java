// Stand-in for nightmareutils' API entry: the registered autocasters (which mobs, which adapter, range, gate, interval).
package dev.shadowako.nightmareutils.api;

import dev.shadowako.nightmareutils.logic.MobSkillAutocaster;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class NightmareUtilsApi {
    public record Autocaster(Predicate<LivingEntity> mobs, MobSkillAutocaster caster, ResourceLocation gate, int intervalTicks) {}

    private static final List<Autocaster> AUTOCASTERS = new ArrayList<>();

    private NightmareUtilsApi() {}

    public static void registerAutocaster(Predicate<LivingEntity> mobs, MobSkillAdapter adapter, RandomGenerator random, double maxRangeSq, ResourceLocation gate, int intervalTicks) {
        AUTOCASTERS.add(new Autocaster(mobs, new MobSkillAutocaster(adapter, random, maxRangeSq), gate, intervalTicks));
    }

}
