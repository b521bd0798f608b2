/*
 * Counts an entity's time-freeze uses in its persistent NBT under one fixed key. An entity that
 * never incremented reads 0, and each increment reads the stored count, adds one and writes it
 * back.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class CadenceProgressTracker {
   public static final String TIME_FREEZE_USES = "trnightmare_cadence_time_freeze_uses";

   private CadenceProgressTracker() {
   }

   public static int getTimeFreezeUses(LivingEntity entity) {
      return entity.getPersistentData().getInt("trnightmare_cadence_time_freeze_uses");
   }

   public static void incrementTimeFreezeUses(LivingEntity entity) {
      CompoundTag data = entity.getPersistentData();
      data.putInt("trnightmare_cadence_time_freeze_uses", data.getInt("trnightmare_cadence_time_freeze_uses") + 1);
   }
}
