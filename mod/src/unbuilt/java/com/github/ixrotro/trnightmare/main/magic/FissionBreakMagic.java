/*
 * Spawns three FissionBreakEntity pillars around the caster when the skill is released after its
 * casting time and SkillHelper.outOfMagicule returns false. onRelease does all the work: it checks
 * the held ticks, then the caster's stored pillars, then builds, adds and records the entities,
 * and finally grants mastery and a cooldown. The fissionPillars map is the only state kept between
 * casts, and it stops a caster from stacking a new set while an earlier pillar is still found.
 */
package com.github.ixrotro.trnightmare.main.magic;

import com.github.ixrotro.trnightmare.main.entity.barrier.FissionBreakEntity;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FissionBreakMagic extends Skill {
    private UUID fissionEntityUUID;
    /**
     * Maps a caster's m_20148_ value to the three pillar UUIDs of its last successful cast. It
     * lives on this skill object, not in the instance passed to each call, and the next successful
     * cast by the same caster overwrites the entry.
     */
    private final Map<UUID, UUID[]> fissionPillars = new HashMap<>();

    public FissionBreakMagic() {
        super(SkillType.EXTRA);
    }
    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/magic/spatial_void.png");
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks){
        super.onRelease(instance, entity, ticks);
        // The ticks passed in are compared against the 30-tick casting time.
        if(ticks>=this.castingTime(instance, entity)){
            if (!SkillHelper.outOfMagicule(entity, instance)) {
                // A recast happens only when each of this caster's stored pillars is either unset or
                // no longer found by UUID. One surviving pillar blocks the cast, and then no
                // cooldown or mastery is given.
                UUID[] pillars = fissionPillars.getOrDefault(entity.m_20148_(), new UUID[3]);
                if (    (pillars[0] == null || ((ServerLevel)entity.m_9236_()).m_8791_(pillars[0]) == null)
                        && (pillars[1] == null || ((ServerLevel)entity.m_9236_()).m_8791_(pillars[1]) == null)
                        && (pillars[2] == null || ((ServerLevel)entity.m_9236_()).m_8791_(pillars[2]) == null)){

                    Vec3 pos = entity.m_20182_();
                    // All three pillars use radius 3, height 50, life 300 and damage 500. They
                    // differ only in the offset added to the caster's m_20182_ through m_82520_:
                    // (1,0,0), (-1,0,0) and (0,0,1).
                    FissionBreakEntity fission1 = new FissionBreakEntity(entity.m_9236_(), entity);
                    fission1.m_146884_(pos.m_82520_(1,0,0));
                    fission1.setRadius(3.0F);
                    fission1.setHeight(50.0F);
                    fission1.setLife(300);
                    fission1.setDamage(500.0F);

                    FissionBreakEntity fission2 = new FissionBreakEntity(entity.m_9236_(), entity);
                    fission2.m_146884_(pos.m_82520_(-1,0,0));
                    fission2.setRadius(3.0F);
                    fission2.setHeight(50.0F);
                    fission2.setLife(300);
                    fission2.setDamage(500.0F);

                    FissionBreakEntity fission3 = new FissionBreakEntity(entity.m_9236_(), entity);
                    fission3.m_146884_(pos.m_82520_(0,0,1));
                    fission3.setRadius(3.0F);
                    fission3.setHeight(50.0F);
                    fission3.setLife(300);
                    fission3.setDamage(500.0F);

                    entity.m_9236_().m_7967_(fission1);
                    entity.m_9236_().m_7967_(fission2);
                    entity.m_9236_().m_7967_(fission3);
                    // The UUIDs are read after the entities are added to the level and are kept
                    // per caster, so only this caster's pillars gate its next cast.
                    fissionPillars.put(entity.m_20148_(), new UUID[]{fission1.m_20148_(), fission2.m_20148_(), fission3.m_20148_()});

                    // Mastery and the cooldown of 200 come after the spawn and record, so both are
                    // skipped when outOfMagicule returns true or the held ticks are below 30.
                    this.addMasteryPoint(instance, entity);
                    instance.setCoolDown(200);
                }

            }
        }
    }

    public void onHeld(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {

        }
    }

    public int castingTime(ManasSkillInstance instance, LivingEntity entity) { return 30; }
    public int getHeldTicks(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMaxHeldTime(entity);
    }
}
