/*
 * Builds the damage sources this mod deals, each tied to a Tensura damage type and credited to the
 * given entity, using that entity's level. Some methods then raise the barrier or resistance
 * bypass levels on the source before returning it, and the mystic variant adds a mystic flag.
 */
package com.github.ixrotro.trnightmare.util.damage;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class NightmareDamageSources {

	public NightmareDamageSources(String s) {}
	
	//Damage sources resolved from the registered Tensura damage types, attributed to the given entity.
	public static DamageSource iceWeaponDamage(Entity entity) {
		return TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.ICE_ELEMENTAL, entity instanceof LivingEntity e ? e : entity);
	}
	
	public static DamageSource nuclearDamage(Entity entity) {
		// The cast requires the returned source to implement TensuraDamageSource, or it throws
		// ClassCastException; here only the barrier bypass is raised, to level 2.
		DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.BLACK_LIGHTNING, entity instanceof LivingEntity e ? e : entity);
		((TensuraDamageSource)source).tensura$setBarrierBypassLevel(2);
		return source;
	}
	
	public static DamageSource abyssDamage(Entity entity) {
		// This source sets two levels: barrier bypass 5 and resistance bypass 4.
		DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.CURSE, entity instanceof LivingEntity e ? e : entity);
		((TensuraDamageSource)source).tensura$setBarrierBypassLevel(5);
		((TensuraDamageSource)source).tensura$setResistanceBypassLevel(4);
		return source;
	}

	public static DamageSource touchOfDeath(Entity entity) {
		// Only the barrier bypass is raised here, to 5; the resistance bypass level is left as
		// returned.
		DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.DEATH_WISH, entity instanceof LivingEntity e ? e : entity);
		((TensuraDamageSource)source).tensura$setBarrierBypassLevel(5);
		return source;
	}

	/** Generic mystic source attributed to the entity, flagged mystic. */
	public static DamageSource mysticDamage(LivingEntity entity) {
		DamageSource source = TensuraDamageHelper.getAbilityDamageSource(NightmareDamageTypes.GENERIC_MYSTIC, entity, null);
		// The mystic flag is set only when the helper returns a NightmareDamageSource; any other
		// source comes back unchanged.
		return source instanceof NightmareDamageSource m ? m.nightmare$setMystic() : source;
	}

}
