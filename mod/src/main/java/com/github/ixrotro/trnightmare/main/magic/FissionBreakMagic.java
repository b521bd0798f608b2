/*
 * A held-then-released spell that spawns three barrier entities around the caster. A cast goes
 * through only if the key was held long enough, the caster has magicule, and none of the caster's
 * previous three entities can still be found. Each successful cast records the new entity ids per
 * caster UUID, grants mastery and starts a cooldown. The map belongs to the skill object, so every
 * caster of this skill shares it, and it is held only in memory.
 */
package com.github.ixrotro.trnightmare.main.magic;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.main.entity.barrier.FissionBreakEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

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
     * Tracks the entities from each caster's last cast, so that caster's new cast waits until
     * none of them can still be found.
     */
    private final Map<UUID, UUID[]> fissionEntityUUIDs = new HashMap<>();

    public FissionBreakMagic() {
        super(SkillType.EXTRA);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/magic/spatial_void.png");
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        super.onRelease(instance, entity, heldTicks, keyNumber, mode);
        // The checks short-circuit in order, so magicule is only checked after the hold time is
        // met, and the level lookup runs last.
        if (heldTicks >= this.castingTime(instance, entity) &&
                !LegacySkillHelper.outOfMagicule(entity, instance) &&
                this.noFissionEntityRemains(entity)) {

            // The three entities sit one block east, one west and one south of the caster. For a
            // caster at (10, 64, 10) they land at (11, 64, 10), (9, 64, 10) and (10, 64, 11).
            Vec3 center = entity.position();

            var fission1 = new FissionBreakEntity(entity.level(), entity);
            fission1.setPos(center.add(1.0, 0.0, 0.0));
            fission1.setSize(3);
            fission1.setHeight(50);
            fission1.setLife(300);
            fission1.setDamage(500);

            var fission2 = new FissionBreakEntity(entity.level(), entity);
            fission2.setPos(center.add(-1.0, 0.0, 0.0));
            fission2.setSize(3);
            fission2.setHeight(50);
            fission2.setLife(300);
            fission2.setDamage(500);

            var fission3 = new FissionBreakEntity(entity.level(), entity);
            fission3.setPos(center.add(0.0, 0.0, 1.0));
            fission3.setSize(3);
            fission3.setHeight(50);
            fission3.setLife(300);
            fission3.setDamage(500);

            entity.level().addFreshEntity(fission1);
            entity.level().addFreshEntity(fission2);
            entity.level().addFreshEntity(fission3);

            // This replaces the caster's previous entry, so only the latest cast is tracked.
            this.fissionEntityUUIDs.put(entity.getUUID(),
                    new UUID[]{fission1.getUUID(), fission2.getUUID(), fission3.getUUID()});

            this.addMasteryPoint(instance, entity);
            // A fixed cooldown of 200 is set after every successful cast.
            SkillInstanceCompat.setCooldownForInstance(instance, 200);
        }
    }

    public void onHeld(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
        }
    }

    /**
     * Compared directly with heldTicks in onRelease, so the key must be held for at least 30
     * ticks.
     */
    public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
        return 30;
    }

    private boolean noFissionEntityRemains(LivingEntity caster) {
        // A caster with no recorded cast may cast freely.
        UUID[] uuids = this.fissionEntityUUIDs.get(caster.getUUID());
        if (uuids == null) {
            return true;
        }
        for (UUID uuid : uuids) {
            // The cast to ServerLevel assumes server-side use. An entity the level can no longer
            // find, such as one removed or not loaded, no longer blocks a new cast.
            if (((ServerLevel)caster.level()).getEntity(uuid) != null) {
                return false;
            }
        }
        return true;
    }
}
