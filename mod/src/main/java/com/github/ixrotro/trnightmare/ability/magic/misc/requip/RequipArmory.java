package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.RequipMagicFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.RequipWeaponsPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Tickgetriebene Requip-Zauber: "Heaven's Wheel" lässt Klingen hinter dem Caster kreisen und feuert sie einzeln oder als
/// Salve auf Ziele; "Blumenblatt" lässt Klingen gestaffelt auf einen festen Punkt regnen. Schaden je Klinge skaliert mit
/// dem Angriffswert der gelagerten Waffen, die der Client zur Darstellung mitgeschickt bekommt.
public final class RequipArmory {
	/**
	 * Radians per tick: one full turn takes about 180 ticks.
	 */
	public static final float WHEEL_SPIN = 0.035f;

	/// Goldener Winkel: jeder nächste Rain-Horizontalfall landet aus neuer Himmelsrichtung, ohne Streifen.
	private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

	/**
	 * These collections are unsynchronized; everything here runs on the server tick thread.
	 */
	private static final Map<UUID, Wheel> WHEELS      = new HashMap<>();
	private static final List<Flight>     FLIGHTS     = new ArrayList<>();
	private static final List<Storm>      STORMS      = new ArrayList<>();
	private RequipArmory() { }

	private static NightmareRequipMagicConfig cfg() {
		return NightmareRequipMagicConfig.get();
	}

	/// Ein laufendes Heaven's Wheel: Klingen kreisen hinter dem Caster und werden einzeln auf Ziele abgefeuert, bis Dauer
	/// oder Klingen aufgebraucht sind.
	private static final class Wheel {
		final ServerLevel     level;
		final LivingEntity    caster;
		final DamageSource    source;
		final float[]         damage;
		final long            born;
		final long            until;
		final boolean[]       fired;
		final long            seed;
		int  left;
		long nextFire;
		Wheel(ServerLevel level, LivingEntity caster, DamageSource source, float[] damage, long born, long until,
			  int count, long seed) {
			this.level = level; this.caster = caster; this.source = source; this.damage = damage;
			this.born = born; this.until = until; this.fired = new boolean[count]; this.seed = seed;
			this.left = count; this.nextFire = born;
		}
	}

	/// Eine abgefeuerte Klinge unterwegs: bei hitAt trifft sie ihr Ziel; ohne Ziel verpufft sie wirkungslos.
	private record Flight(ServerLevel level, LivingEntity caster, @org.jetbrains.annotations.Nullable LivingEntity target, DamageSource source,
						  float damage, long hitAt) { }

	/// Ein laufender Blumenblatt-Regen: Klingen starten gestaffelt über dem Zentrum und fallen auf Landepunkte — zufällig
	/// gestreut oder gezielt auf Gegner im Radius; hits zählt Treffer je Ziel bis maxHitsPerTarget.
	private static final class Storm {
		final ServerLevel                level;
		final LivingEntity               caster;
		final DamageSource               source;
		final Vec3                       center;
		final float[]                    damage;
		final long                       born;
		final int                        count;
		final long[]                     landAt;
		final Vec3[]               land;
		final boolean[]            struck;
		final java.util.Map<Integer, Integer> hits = new java.util.HashMap<>();
		final RandomSource               random;
		final long                       seed;
		int                              launched;
		int                              landed;
		Storm(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float[] damage,
			  long born, int count, long seed) {
			this.level = level; this.caster = caster; this.source = source; this.center = center;
			this.damage = damage; this.born = born; this.count = count;
			this.landAt = new long[count]; this.land = new Vec3[count];
			this.struck = new boolean[count];
			this.random = RandomSource.create(seed); this.seed = seed;
		}
	}

	// --- FX ------------------------------------------------------------------------------------------------------------

	/// Sendet ein FX-Paket an die Clients um die Position at.
	public static void fx(ServerLevel level, Vec3 at, RequipMagicFxPacket packet) {
		RequipMagicFxPacket.send(level, at, packet);
	}

	/// Horizontale Blickrichtung zum Yaw.
	public static Vec3 wheelForward(float yawDeg) {
		float yaw = yawDeg * ((float) Math.PI / 180F);
		return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
	}

	public static Vec3 wheelRight(float yawDeg) {
		Vec3 forward = wheelForward(yawDeg);
		// This turns forward a quarter turn; yaw 0 gives forward (0,0,1) and right (-1,0,0).
		return new Vec3(-forward.z, 0.0, forward.x);
	}

	/// Mittelpunkt des Rads: etwas hinter und über den Augen des Casters.
	public static Vec3 wheelCenter(Vec3 eye, float yawDeg) {
		// The center sits 0.9 blocks behind and 0.25 above the eyes.
		return eye.subtract(wheelForward(yawDeg).scale(0.9)).add(0.0, 0.25, 0.0);
	}

	public static Vec3 wheelSlot(Vec3 eye, float yawDeg, int index, int count, double radius, float age) {
		Vec3 right = wheelRight(yawDeg);
		Vec3 center = wheelCenter(eye, yawDeg);
		// Slot 0 at age 0 sits at π/2, straight above the center. fire() calls this with age = now
		// - born so the launch point matches the spinning slot.
		double ang = 6.2831855f * index / Math.max(1, count) + age * WHEEL_SPIN + Math.PI / 2;
		return center.add(right.scale(Math.cos(ang) * radius)).add(0.0, Math.sin(ang) * radius, 0.0);
	}

	// --- Gemeinsam -----------------------------------------------------------------------------------------------------

	/// Sendet den Requip-Blitz an der Position des Wesens.
	public static void flash(ServerLevel level, LivingEntity entity) {
		Vec3 at = entity.position();
		fx(level, at, new RequipMagicFxPacket(0, entity.getId(), -1,
			at, at, 0, entity.getBbHeight(), entity.getRandom().nextLong()));
	}

	/// Schaden je Klinge: Grundschaden mal Bonus aus dem Angriffswert der gelagerten Waffen (reihum), gedeckelt durch
	/// maxBonus; ohne Waffen kein Bonus.
	private static float[] bladeDamage(LivingEntity caster, float base, int count) {
		NightmareRequipMagicConfig.WeaponScaling cfg = cfg().WeaponScaling;
		List<ItemStack> weapons = RequipStorage.weapons(caster);
		float[] out = new float[count];
		for (int i = 0; i < count; i++) {
			double attack = weapons.isEmpty() ? 0.0 : RequipStorage.attackOf(weapons.get(i % weapons.size()));
			// Blade i uses weapon i % size, so 3 weapons and 5 blades give weapons 0,1,2,0,1.
			// Example: attack 8, perAttackPoint 0.05 and maxBonus 0.5 give 1 + min(0.5, 0.4) =
			// 1.4, so base 10 becomes 14.
			out[i] = base * (float) (1.0 + Math.min(Math.max(0.0, cfg.maxBonus), attack * Math.max(0.0, cfg.perAttackPoint)));
		}
		return out;
	}

	private static void sendWeapons(ServerLevel level, LivingEntity caster, Vec3 at) {
		RequipWeaponsPacket.send(level, at, new RequipWeaponsPacket(caster.getId(), RequipStorage.weapons(caster)));
	}

	// --- Heaven's Wheel --------------------------------------------------------------------------------------------------

	public static boolean hasWheel(LivingEntity entity) {
		return !WHEELS.isEmpty() && WHEELS.containsKey(entity.getUUID());
	}

	public static void startWheel(ServerLevel level, LivingEntity caster, DamageSource source, float damage, long seed) {
		NightmareRequipMagicConfig.HeavensWheel cfg = cfg().HeavensWheel;
		// count becomes fired.length, which wheelSlot also uses as the slot count.
		int count = Mth.clamp((int) Math.round(RequipForms.mapBladeCount(caster, cfg.swords)), 1, 32);
		long now = level.getGameTime();
		// Seconds are converted to ticks at 20 ticks per second.
		int life = Math.max(1, cfg.durationSeconds) * 20;
		Wheel wheel = new Wheel(level, caster, source, bladeDamage(caster, damage, count), now, now + life, count, seed);
		// The first shot comes one interval after the cast, not at once.
		wheel.nextFire = now + Math.max(1, cfg.fireIntervalTicks);
		// Each caster UUID has one wheel. Replacing it drops the old wheel's unfired blades, while
		// its already-launched flights still hit.
		Wheel old = WHEELS.put(caster.getUUID(), wheel);
		if (old != null) { // neues Rad ersetzt ein laufendes: das alte beenden
			fx(old.level, old.caster.position(),
				new RequipMagicFxPacket(3, old.caster.getId(), -1, Vec3.ZERO, Vec3.ZERO, 0, 0f, old.seed));
		}
		Vec3 at = caster.position();
		sendWeapons(level, caster, at);
		fx(level, at, new RequipMagicFxPacket(1, caster.getId(), -1,
			at, new Vec3(cfg.wheelRadius, 0.0, 0.0), life, count, seed));
	}

	private static int nextSlot(Wheel wheel) {
		for (int i = 0; i < wheel.fired.length; i++) if (!wheel.fired[i]) return i;
		return -1;
	}

	/// Feuert die Klinge eines Platzes auf [target] oder, ohne Ziel, auf [aim].
	private static void fire(Wheel wheel, int slot, @org.jetbrains.annotations.Nullable LivingEntity target, Vec3 aim, long now) {
		NightmareRequipMagicConfig.HeavensWheel cfg = cfg().HeavensWheel;
		LivingEntity caster = wheel.caster;
		// Callers must pass an unfired slot, or left drifts out of step with fired.
		wheel.fired[slot] = true;
		wheel.left--;
		Vec3 start = wheelSlot(caster.getEyePosition(), caster.getYRot(), slot, wheel.fired.length,
			cfg.wheelRadius, now - wheel.born);
		Vec3 end = target != null ? target.getBoundingBox().getCenter() : aim;
		// Flugdauer ≈ Weg / Schwertgeschwindigkeit, nie weniger als 3 Ticks
		int ticks = Math.max(3, Mth.ceil(start.distanceTo(end) / Math.max(0.2, cfg.swordSpeed)));
		// Target and damage are fixed at launch. The hit lands when hitAt is reached wherever the
		// target has moved, as long as it is alive and in the same level.
		FLIGHTS.add(new Flight(wheel.level, caster, target, wheel.source, wheel.damage[slot], now + ticks));
		fx(wheel.level, start, new RequipMagicFxPacket(2, caster.getId(),
			target != null ? target.getId() : -1, start, end, ticks, slot, wheel.seed * 31L + slot));
		wheel.level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS,
			0.9f, 1.3f + 0.04f * slot);
	}

	/// Feuert alle restlichen Klingen des Rads auf einmal und beendet es — Ziele: zuerst das anvisierte, dann Gegner in
	/// Reichweite reihum; ohne Ziele fliegen die Klingen gestreut auf den Blickpunkt und verpuffen.
	public static void volley(ServerLevel level, LivingEntity caster) {
		// The wheel is removed before firing so the tick loop cannot fire it again; this method
		// therefore sends the end effect itself.
		Wheel wheel = WHEELS.remove(caster.getUUID());
		if (wheel == null) return;
		NightmareRequipMagicConfig.HeavensWheel cfg = cfg().HeavensWheel;
		long now = level.getGameTime();
		List<LivingEntity> targets = new ArrayList<>();
		LivingEntity aimed = MiscSpellTargets.aimedEnemy(caster, cfg.range);
		if (aimed != null) targets.add(aimed);
		for (LivingEntity e : MiscSpellTargets.enemiesNear(level, caster, caster.getEyePosition(), cfg.range, true)) {
			// The aimed enemy is skipped here so it is not listed twice. Blades go round-robin: 3
			// targets and 7 blades give targets 0,1,2,0,1,2,0, so the aimed enemy gets the first
			// and any extra blade.
			if (e != aimed) targets.add(e);
		}
		Vec3 look = MiscSpellTargets.lookPoint(level, caster, cfg.range);
		int n = 0;
		// The loop ends because fire() marks each slot as fired.
		for (int slot = nextSlot(wheel); slot >= 0; slot = nextSlot(wheel), n++) {
			LivingEntity target = targets.isEmpty() ? null : targets.get(n % targets.size());
			// The scatter is ±1 horizontally and ±0.6 vertically; it is drawn every time, but
			// fire() uses it only when there is no target.
			Vec3 aim = look.add((caster.getRandom().nextDouble() - 0.5) * 2.0,
				(caster.getRandom().nextDouble() - 0.5) * 1.2,
				(caster.getRandom().nextDouble() - 0.5) * 2.0);
			fire(wheel, slot, target, aim, now);
		}
		level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
			SoundSource.PLAYERS, 1.4f, 0.8f);
		fx(level, caster.position(), new RequipMagicFxPacket(3, caster.getId(), -1,
			Vec3.ZERO, Vec3.ZERO, 0, 0f, wheel.seed));
	}

	/// Feuert je Intervall eine Klinge auf das aktuelle Ziel; ohne Ziel ruht das Rad. Endet, wenn der Caster stirbt oder
	/// die Welt wechselt, die Dauer abläuft oder keine Klingen mehr übrig sind.
	private static void tickWheels(MinecraftServer server) {
		if (WHEELS.isEmpty()) return;
		NightmareRequipMagicConfig.HeavensWheel cfg = cfg().HeavensWheel;
		Iterator<Map.Entry<UUID, Wheel>> it = WHEELS.entrySet().iterator();
		while (it.hasNext()) {
			Wheel wheel = it.next().getValue();
			// The collections are static and shared by every server, so entries of another server
			// are neither ticked nor removed here; only clear() drops them.
			if (wheel.level.getServer() != server) continue;
			LivingEntity caster = wheel.caster;
			long now = wheel.level.getGameTime();
			if (!caster.isAlive() || caster.isRemoved() || caster.level() != wheel.level
				|| now >= wheel.until || wheel.left <= 0) {
				it.remove();
				fx(wheel.level, caster.position(), new RequipMagicFxPacket(3,
					caster.getId(), -1, Vec3.ZERO, Vec3.ZERO, 0, 0f, wheel.seed));
				continue;
			}
			// With no target, nextFire is not advanced, so the wheel fires on the first tick a
			// target appears; it still expires at until.
			if (now < wheel.nextFire) continue;
			LivingEntity target = MiscSpellTargets.target(wheel.level, caster, cfg.range);
			if (target == null) continue;
			int slot = nextSlot(wheel);
			// Because left > 0 was checked above, an unfired slot is normally found.
			if (slot >= 0) fire(wheel, slot, target, target.getBoundingBox().getCenter(), now);
			wheel.nextFire = now + Math.max(1, cfg.fireIntervalTicks);
		}
	}

	/// Abgefeuerte Klingen: bei Ankunft Schaden und Trefferton am noch lebenden Ziel in derselben Welt.
	private static void tickFlights(MinecraftServer server) {
		if (FLIGHTS.isEmpty()) return;
		Iterator<Flight> it = FLIGHTS.iterator();
		while (it.hasNext()) {
			Flight flight = it.next();
			if (flight.level().getServer() != server || flight.level().getGameTime() < flight.hitAt()) continue;
			it.remove();
			LivingEntity target = flight.target();
			if (target == null || !target.isAlive() || target.level() != flight.level()) continue;
			ExplosionBlasts.hurt(target, flight.source(), flight.damage());
			Vec3 at = target.getBoundingBox().getCenter();
			flight.level().playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.0f, 1.2f);
		}
	}

	// --- Blumenblatt (Rain) ----------------------------------------------------------------------------------------------

	public static void startStorm(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
								  float damage, long seed) {
		NightmareRequipMagicConfig.Blumenblatt cfg = cfg().Blumenblatt;
		int count = Mth.clamp((int) Math.round(RequipForms.mapBladeCount(caster, cfg.blades)), 1, 256);
		STORMS.add(new Storm(level, caster, source, center,
			bladeDamage(caster, damage, count), level.getGameTime(), count, seed));
		sendWeapons(level, caster, center);
		// The last blade launches before durationTicks and lands fallTicks later, so this lifetime
		// matches when the storm removes itself.
		int life = Math.max(1, cfg.durationTicks) + Math.max(1, cfg.fallTicks);
		fx(level, center, new RequipMagicFxPacket(4, caster.getId(), -1,
			center, new Vec3(0.0, Math.max(2.0, cfg.dropHeight), 0.0), life, (float) cfg.radius, seed));
		level.playSound(null, center.x, center.y + 6.0, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
			2.0f, 1.6f);
		level.playSound(null, center.x, center.y + 6.0, center.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS,
			2.0f, 0.6f);
	}

	/// Landepunkt einer Klinge: mit seekChance auf einen Gegner im Radius, der maxHitsPerTarget noch nicht erreicht hat,
	/// sonst gestreut nach Goldwinkel; danach startet der Fall.
	private static void launchBlade(Storm storm, int index, long now, NightmareRequipMagicConfig.Blumenblatt cfg) {
		ServerLevel level = storm.level;
		double radius = Math.max(0.5, cfg.radius);
		Vec3 land = null;
		// Seek hits are counted only on impact, so several airborne blades can pick the same enemy
		// before it reaches the cap; strike() enforces the cap again. With seekChance at 0 or
		// below no blade seeks; at 1 or above every blade seeks.
		if (storm.random.nextDouble() < cfg.seekChance) {
			int cap = Math.max(1, cfg.maxHitsPerTarget);
			List<LivingEntity> inside = new ArrayList<>();
			// The box is a coarse prefilter, radius+1 wide and 8 high; the exact horizontal circle
			// test follows below.
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(storm.center, storm.center).inflate(radius + 1.0, 8.0, radius + 1.0),
				c -> ExplosionBlasts.enemy(storm.caster, c)
					&& storm.hits.getOrDefault(c.getId(), 0) < cap)) {
				double dx = e.getX() - storm.center.x;
				double dz = e.getZ() - storm.center.z;
				if (dx * dx + dz * dz <= radius * radius) inside.add(e);
			}
			if (!inside.isEmpty()) {
				LivingEntity pick = inside.get(storm.random.nextInt(inside.size()));
				// leicht versetzt um die Füße des Ziels
				land = pick.position().add((storm.random.nextDouble() - 0.5) * 0.6, 0.0,
					(storm.random.nextDouble() - 0.5) * 0.6);
			}
		}
		if (land == null) {
			// Goldener Winkel plus Zufall, sqrt-Radius: gleichmäßig über die Kreisfläche gestreut
			double ang = index * GOLDEN_ANGLE + storm.random.nextDouble() * 0.5;
			// Example: u = 0.25 gives half the radius, which encloses a quarter of the area.
			double r = radius * Math.sqrt(storm.random.nextDouble());
			land = MiscSpellTargets.ground(level, storm.center.add(Math.cos(ang) * r, 0.0, Math.sin(ang) * r),
				4.0, 10.0);
		}

		int fall = Math.max(1, cfg.fallTicks);
		storm.land[index] = land;
		storm.landAt[index] = now + fall;
		// Blades start at least 2 blocks above their landing point.
		Vec3 start = land.add(0.0, Math.max(2.0, cfg.dropHeight), 0.0);
		// Fall-FX von start senkrecht hinab nach land
		fx(level, land, new RequipMagicFxPacket(5, storm.caster.getId(), -1,
			start, land, fall, index, storm.seed * 131L + index));
	}

	private static void strike(Storm storm, int index, NightmareRequipMagicConfig.Blumenblatt cfg) {
		ServerLevel level = storm.level;
		Vec3 land = storm.land[index];
		double hitR = Math.max(0.25, cfg.bladeHitRadius);
		int cap = Math.max(1, cfg.maxHitsPerTarget);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
			new AABB(land, land).inflate(hitR + 1.0, 3.0, hitR + 1.0),
			e -> ExplosionBlasts.enemy(storm.caster, e))) {
			double dx = target.getX() - land.x;
			double dz = target.getZ() - land.z;
			// Example: hitR 1 and width 0.6 reach out to 1.3 horizontally from the landing point.
			if (Math.sqrt(dx * dx + dz * dz) > hitR + target.getBbWidth() * 0.5) continue;
			// nur Ziele in Höhe des Landepunkts
			if (target.getY() > land.y + 2.5 || target.getBoundingBox().maxY < land.y - 1.0) continue;
			int hits = storm.hits.getOrDefault(target.getId(), 0);
			if (hits >= cap) continue;
			// Hits are keyed by entity id and counted per storm.
			storm.hits.put(target.getId(), hits + 1);
			ExplosionBlasts.hurt(target, storm.source, storm.damage[index]);
		}
		if (index % 2 == 0) { // Trefferton nur bei jeder zweiten Klinge
			level.playSound(null, land.x, land.y, land.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS,
				0.9f, 1.2f + storm.random.nextFloat() * 0.4f);
		}
	}

	/// Klingen starten auf ihrem Zeitschlitz, landen auf Fallzeit mit Treffern; nach dem letzten Einschlag geht der Sturm still aus.
	private static void tickStorms(MinecraftServer server) {
		if (STORMS.isEmpty()) return;
		NightmareRequipMagicConfig.Blumenblatt cfg = cfg().Blumenblatt;
		Iterator<Storm> it = STORMS.iterator();
		while (it.hasNext()) {
			Storm storm = it.next();
			if (storm.level.getServer() != server) continue;
			long now = storm.level.getGameTime();
			long elapsed = now - storm.born;
			int duration = Math.max(1, cfg.durationTicks);

			// Starts gleichmäßig über die Regendauer verteilt; fällige Starts werden im selben Tick nachgeholt
			while (storm.launched < storm.count
				&& elapsed >= (long) storm.launched * duration / storm.count) {
				// Blade i launches once elapsed reaches i*duration/count, rounded down; the long
				// cast keeps the product from overflowing. Example: duration 40 and 16 blades give
				// 0, 2, 5, 7, 10… up to 37, so every launch falls inside the duration.
				launchBlade(storm, storm.launched, now, cfg);
				storm.launched++;
			}
			for (int i = 0; i < storm.launched; i++) {
				if (storm.struck[i] || now < storm.landAt[i]) continue;
				storm.struck[i] = true;
				storm.landed++;
				strike(storm, i, cfg);
			}
			// A storm is removed only after all count blades have struck. The config is re-read
			// every tick, so changing durationTicks mid-storm reshapes the remaining schedule.
			if (storm.landed >= storm.count) it.remove();
		}
	}

	public static void tickAll(MinecraftServer server) {
		// Wheels tick before flights; a newly fired blade has hitAt at least 3 ticks ahead, so it
		// cannot hit in the same tick.
		tickWheels(server);
		tickFlights(server);
		tickStorms(server);
	}

	public static void clear() {
		// Everything is dropped without sending end effects.
		WHEELS.clear();
		FLIGHTS.clear();
		STORMS.clear();
	}
}
