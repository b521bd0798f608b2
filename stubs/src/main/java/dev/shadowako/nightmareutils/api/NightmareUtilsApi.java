// Stand-in for nightmareutils' API entry: the registered autocasters (which mobs, which adapter, range, gate, interval),
// run after each server tick for every living mob they match, once every interval ticks of the mob's life.
package dev.shadowako.nightmareutils.api;

import dev.shadowako.nightmareutils.logic.MobSkillAutocaster;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NightmareUtilsApi {
    public record Autocaster(Predicate<LivingEntity> mobs, MobSkillAutocaster caster, ResourceLocation gate, int intervalTicks) {}

    private static final List<Autocaster> AUTOCASTERS = new ArrayList<>();

    static { NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, NightmareUtilsApi::tick); }

    private NightmareUtilsApi() {}

    public static void registerAutocaster(Predicate<LivingEntity> mobs, MobSkillAdapter adapter, RandomGenerator random, double maxRangeSq, ResourceLocation gate, int intervalTicks) {
        AUTOCASTERS.add(new Autocaster(mobs, new MobSkillAutocaster(adapter, random, maxRangeSq), gate, intervalTicks));
    }

    private static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob) || !mob.isAlive()) continue;
                for (Autocaster autocaster : AUTOCASTERS) {
                    if (mob.tickCount % autocaster.intervalTicks() == 0 && autocaster.mobs().test(mob)) autocaster.caster().tick(mob, mob.getTarget());
                }
            }
        }
    }
}
