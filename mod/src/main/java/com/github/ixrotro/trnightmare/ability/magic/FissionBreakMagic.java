/*
 * Releasing this skill after holding it for 30 ticks, with enough magicule, spawns three
 * FissionBreakEntity pillars around the caster. The pillar UUIDs are stored per caster in a map on
 * this skill object. Each cast checks that map against the server level, so a caster gets a new
 * set only after none of their earlier pillars can still be found. A successful spawn adds a
 * mastery point and sets a 200-tick cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.entity.barrier.FissionBreakEntity;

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
    * This map is keyed by caster UUID. Each value holds the three pillar UUIDs in spawn order.
    */
   private final Map<UUID, UUID[]> fissionPillars = new HashMap<>();

   public FissionBreakMagic() {
      super(SkillType.EXTRA);
   }

   @Nullable
   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/magic/spatial_void.png");
   }

   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int duration, int stage, int slot) {
      super.onRelease(instance, entity, duration, stage, slot);
      // The held-time check uses the duration argument and compares it with castingTime's 30.
      if (duration >= this.castingTime(instance, entity)) {
         // The spawn goes ahead only when outOfMagicule returns false.
         if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
            // Each caster may have only one set of fission pillars at a time.
            UUID[] pillars = this.fissionPillars.getOrDefault(entity.getUUID(), new UUID[3]);
            // Each nested test passes when its slot is null or the UUID no longer resolves to an
            // entity in the caster's level. A first-time caster gets the all-null default array,
            // so all three tests pass. If any one earlier pillar still exists, the release ends
            // silently, with no mastery point and no cooldown.
            if (pillars[0] == null || ((ServerLevel)entity.level()).getEntity(pillars[0]) == null) {
               if (pillars[1] == null || ((ServerLevel)entity.level()).getEntity(pillars[1]) == null) {
                  if (pillars[2] == null || ((ServerLevel)entity.level()).getEntity(pillars[2]) == null) {
                     // The position is read once, so all pillars are offset from the same point.
                     // For a caster at (10, 64, 10), they land at (11, 64, 10), (9, 64, 10) and
                     // (10, 64, 11).
                     Vec3 pos = entity.position();
                     // All three pillars get the same size 3, height 50, life 300 and damage 500.
                     // Only their offsets differ.
                     FissionBreakEntity fission1 = new FissionBreakEntity(entity.level(), entity);
                     fission1.setPos(pos.add(1.0, 0.0, 0.0));
                     fission1.setSize(3.0F);
                     fission1.setHeight(50.0F);
                     fission1.setLife(300);
                     fission1.setDamage(500.0F);
                     FissionBreakEntity fission2 = new FissionBreakEntity(entity.level(), entity);
                     fission2.setPos(pos.add(-1.0, 0.0, 0.0));
                     fission2.setSize(3.0F);
                     fission2.setHeight(50.0F);
                     fission2.setLife(300);
                     fission2.setDamage(500.0F);
                     FissionBreakEntity fission3 = new FissionBreakEntity(entity.level(), entity);
                     fission3.setPos(pos.add(0.0, 0.0, 1.0));
                     fission3.setSize(3.0F);
                     fission3.setHeight(50.0F);
                     fission3.setLife(300);
                     fission3.setDamage(500.0F);
                     // Each entity is added to the level only after it is fully configured.
                     entity.level().addFreshEntity(fission1);
                     entity.level().addFreshEntity(fission2);
                     entity.level().addFreshEntity(fission3);
                     // These UUIDs are kept per caster and are replaced by each successful cast.
                     this.fissionPillars.put(entity.getUUID(), new UUID[]{fission1.getUUID(), fission2.getUUID(), fission3.getUUID()});
                     // The mastery point and the cooldown are given only on a cast that actually
                     // spawned pillars.
                     this.addMasteryPoint(instance, entity);
                     SkillInstanceCompat.setCooldownForInstance(instance, 200);
                  }
               }
            }
         }
      }
   }

   @Override
   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
      if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
         ;
      }
      return true;
   }

   /**
    * This fixed 30 is the threshold that onRelease compares the held duration against.
    */
   public int castingTime(ManasSkillInstance instance, LivingEntity entity) {
      return 30;
   }

   /**
    * The held-tick limit is read from the instance's own maximum held time.
    */
   public int getHeldTicks(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
      return manasSkillInstance.getMaxHeldTime(livingEntity);
   }
}
