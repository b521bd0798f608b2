// Stand-in for nightmareutils' MobSkillAutocaster: picks a usable skill at random for a mob with a target in range.
package dev.shadowako.nightmareutils.logic;

import dev.shadowako.nightmareutils.api.MobSkillAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobSkillAutocaster {
    private final MobSkillAdapter adapter;
    private final RandomGenerator random;
    private final double maxRangeSq;

    public MobSkillAutocaster(MobSkillAdapter adapter, RandomGenerator random, double maxRangeSq) {
        this.adapter = adapter; this.random = random; this.maxRangeSq = maxRangeSq;
    }

    /** One autocast attempt; the skill used, or null. */
    public ResourceLocation tick(LivingEntity mob, LivingEntity target) {
        if (target == null || mob.distanceToSqr(target) > maxRangeSq) return null;
        adapter.preAutocast(mob, target);
        List<ResourceLocation> usable = new ArrayList<>();
        for (ResourceLocation id : adapter.knownSkills(mob)) if (adapter.canUse(mob, target, id)) usable.add(id);
        if (usable.isEmpty()) return null;
        ResourceLocation pick = usable.get(random.nextInt(usable.size()));
        adapter.use(mob, target, pick);
        return pick;
    }
}
