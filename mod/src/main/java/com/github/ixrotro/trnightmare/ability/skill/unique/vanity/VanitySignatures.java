package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.entity.beam.DeathStreakEntity;
import com.github.ixrotro.trnightmare.entity.beam.GravityCollapseEntity;
import com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellExecutor;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellModifiers;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of Vanity's signatures: charged forms (Gravity Collapse, Death Streak, Devour) taught by other
 * skills. Their hits land through {@link SpellExecutor}.
 */
public final class VanitySignatures {

	/** Form-string prefix: {@code signature:<id>}. */
	public static final String PREFIX = "signature:";

	private VanitySignatures() {
	}

	/** How a signature is previewed while it charges. */
	public enum Preview {
		/** A projectile core (Gravity Collapse). */
		CORE_SHOT,

		/** A ray or cone (Death Streak, Devour). */
		CORE_RAY,
	}

	// =========================================================================================
	// Charge shape
	// =========================================================================================

	/**
	 * The signature's shape for one cast: size, range, speed and duration multipliers from the design,
	 * plus the highest charge level.
	 */
	public record Shape(float size, float range, float speed, float duration, int maxCharge) {

		/**
		 * Power fraction at a charge level: {@code chargePowerFloor} at level 1, rising linearly to 1 at
		 * {@code maxCharge}; always 1 when there is only one level.
		 */
		public float scale(int charge) {
			VanityConfig.SignatureSettings s = VanityConfig.get().signatures;
			// Settings outside 0..1 are clamped, so level 1 is never above full power.
			double floor = Mth.clamp(s.chargePowerFloor, 0.0, 1.0);
			// With a single level this avoids dividing by zero in the step below.
			if (maxCharge <= 1) {
				return 1.0f;
			}
			// The charge is clamped to 1..maxCharge. With floor 0.4 and maxCharge 5, charge 3
			// gives k = 0.5 and a scale of 0.7.
			double k = (double) (Mth.clamp(charge, 1, maxCharge) - 1) / (maxCharge - 1);
			return (float) (floor + (1.0 - floor) * k);
		}
	}

	// =========================================================================================
	// Adapter — one per signature
	// =========================================================================================

	/**
	 * A signature's form in the world, built once per cast and driven while it charges.
	 */
	public interface Core {

		/** Whether the form is still charging. */
		boolean alive();

		/** Keeps the form alive at the given charge level. */
		void charge(int level);

		/**
		 * Fires the form.
		 *
		 * @param scale this charge level's power fraction (see {@link Shape#scale}).
		 */
		void release(SpellContext ctx, Shape shape, int charge, float scale);

		/** Drops the form without firing it. */
		void cancel();
	}

	/**
	 * id is the registry key. form() prefixes it so it can be stored alongside other form strings.
	 */
	public record Adapter(
			String id,
			/** Skill ids that teach this signature. */
			List<String> sources,
			/** Whether this is an ultimate signature. */
			boolean ultimate,
			/** How the charge is previewed. */
			Preview preview,
			/** Builds the form for a cast with the given shape. */
			BiFunction<SpellContext, Shape, Core> start) {

		/** The form string — {@code signature:<this id>}. */
		public String form() {
			return PREFIX + id;
		}

		/** Lang base; {@code <key>} holds the name, {@code <key>.desc} the description. */
		public String key() {
			return "trnightmare.vanity.signature." + id;
		}

		public String descKey() {
			return key() + ".desc";
		}

		public MutableComponent name() {
			return Component.translatable(key());
		}
	}

	private static final Map<String, Adapter> ADAPTERS = new LinkedHashMap<>();

	static {
		// Registration order sets the order of all() and taughtBy().
		register(new Adapter("gravity_collapse", List.of("trnightmare:gravity_collapse"), false, Preview.CORE_SHOT,
				GravityCore::new));
		register(new Adapter("death_streak", List.of("trnightmare:death_streak"), false, Preview.CORE_RAY,
				StreakCore::new));
		register(new Adapter("devour",
				List.of("tensura:predator", "tensura:gluttony", "tensura:starved", "trnightmare:beelzebub",
						"trnightmare:beelzebuth", "trnightmare:carnation", "trnightmare:scavenger"),
				false, Preview.CORE_RAY, DevourCore::new));
	}

	public static void register(Adapter adapter) {
		// Same rule as the passive registry: a duplicate id replaces the earlier adapter in place.
		ADAPTERS.put(adapter.id(), adapter);
	}

	public static Collection<Adapter> all() {
		return ADAPTERS.values();
	}

	@Nullable
	public static Adapter get(@Nullable String id) {
		return id == null ? null : ADAPTERS.get(id);
	}

	/** True if a form string starts with the signature prefix. */
	public static boolean isForm(@Nullable String form) {
		return form != null && form.startsWith(PREFIX);
	}

	/** The bare adapter id from a form string, or {@code null} if it isn't a signature. */
	@Nullable
	public static String idOf(@Nullable String form) {
		// "signature:devour" gives "devour".
		return isForm(form) ? form.substring(PREFIX.length()) : null;
	}

	@Nullable
	public static Adapter byForm(@Nullable String form) {
		// Null for strings without the prefix and for unregistered ids.
		return get(idOf(form));
	}

	/** All signatures taught by a given skill id (order of registration). */
	public static List<Adapter> taughtBy(String skillId) {
		List<Adapter> out = new ArrayList<>();
		for (Adapter adapter : ADAPTERS.values()) {
			if (adapter.sources().contains(skillId)) out.add(adapter);
		}
		return out;
	}

	/**
	 * Builds the shape from the design's stat parameters. The charge cap is the set's power value, plus a
	 * bonus under Vainglory, clamped to {@code 1..maxChargeLevels}.
	 */
	public static Shape shape(VanityDesign design, VanityComponents.Set5 set, boolean vainglory) {
		VanityConfig.SignatureSettings s = VanityConfig.get().signatures;
		// Negative bonus settings are ignored. Power 3 with bonus 2 under Vainglory gives 5.
		int cap = set.powerValue() + (vainglory ? Math.max(0, s.vaingloryChargeBonus) : 0);
		// A cap of 5 against maxChargeLevels 4 gives 4. A maxChargeLevels below 1 still allows one
		// level.
		int max = Mth.clamp(cap, 1, Math.max(1, s.maxChargeLevels));
		// Each design point adds 15% (20% for duration), so SIZE 2 gives 1.3.
		return new Shape(
				1.0f + 0.15f * design.get(VanityDesign.Param.SIZE),
				1.0f + 0.15f * design.get(VanityDesign.Param.RANGE),
				1.0f + 0.15f * design.get(VanityDesign.Param.SPEED),
				1.0f + 0.2f * design.get(VanityDesign.Param.DURATION),
				max);
	}

	/** Releases the core at the power fraction for the given charge. */
	public static void release(SpellContext ctx, Core core, Shape shape, int charge) {
		core.release(ctx, shape, charge, shape.scale(charge));
	}

	/** Builds the design's signature and releases it at full charge at once. */
	public static void instant(SpellContext ctx, Shape shape) {
		Adapter adapter = get(ctx.design.signature);
		if (adapter == null) return;
		Core core = adapter.start().apply(ctx, shape);
		// The form is kept alive at the top level before releasing, the same sequence a full
		// charge would leave it in.
		core.charge(shape.maxCharge());
		release(ctx, core, shape, shape.maxCharge());
	}

	private static NightmareNuclearMagicConfig nuclear() {
		NightmareNuclearMagicConfig cfg = ConfigRegistry.getConfig(NightmareNuclearMagicConfig.class);
		// Without a registered config, defaults are used rather than failing.
		return cfg != null ? cfg : new NightmareNuclearMagicConfig();
	}

	/** The cast's first damage source. */
	private static DamageSource source(SpellContext ctx) {
		return ctx.damageSources().get(0);
	}

	// -------------------------------------------------------------------------------------------
	// Gravity Collapse
	// -------------------------------------------------------------------------------------------

	private static final class GravityCore implements Core {

		private final GravityCollapseEntity entity;

		private GravityCore(SpellContext ctx, Shape shape) {
			// The entity is built knowing the highest level it can be charged to.
			this.entity = GravityCollapseEntity.form(ctx.level, ctx.caster, shape.maxCharge());
		}

		@Override
		public boolean alive() {
			// Once launched it no longer counts as charging, even though the entity still exists.
			return !entity.isRemoved() && !entity.isLaunched();
		}

		@Override
		public void charge(int level) {
			entity.keepAlive(level);
		}

		@Override
		public void release(SpellContext ctx, Shape shape, int charge, float scale) {
			var c = nuclear().GravityCollapse;
			var s = VanityConfig.get().signatures;
			entity.keepAlive(charge);
			// The entity's own damage value is ignored. Each hit goes through SpellExecutor at
			// this charge's scale.
			entity.hitWith((target, damage) -> SpellExecutor.affect(ctx, target, scale));
			// Never below 1.5, however small the charge or the multipliers.
			float radius = (float) Math.max(1.5, charge * c.radiusPerLevel * s.gravityRadiusScale * shape.size());
			// Field duration is rounded and kept at least 1 tick.
			entity.launch(ctx.caster.getLookAngle(), c.projectileSpeed * s.gravitySpeedScale * shape.speed(),
					c.projectileRange * s.gravityRangeScale * shape.range(),
					ctx.spell.power * scale, radius,
					Math.max(1, Math.round(c.fieldTicks * shape.duration())), c.collapseTicks,
					c.crushForce, c.collapsePull, ctx.design.type.helpsAllies(), ctx.instance, () -> source(ctx));
		}

		@Override
		public void cancel() {
			entity.discard();
		}
	}

	// -------------------------------------------------------------------------------------------
	// Devour
	// -------------------------------------------------------------------------------------------

	/**
	 * One bite: the hit through {@link SpellExecutor}, plus Vanity's siphon when it handles this cast and
	 * the spell doesn't already carry the siphon modifier.
	 */
	private static void bite(SpellContext ctx, LivingEntity target, float scale) {
		float dealt = SpellExecutor.affect(ctx, target, scale);
		// Vanity's siphon is skipped when the spell already carries SIPHON, so a bite never drains
		// twice.
		if (!ctx.modifiers.contains(SpellModifiers.SIPHON) && VanitySiphon.handles(ctx)) {
			VanitySiphon.onHit(ctx, target, dealt);
		}
	}

	/**
	 * Devour: a mist that grows with the charge and bites what it touches; on release it bites every living
	 * entity within reach inside a cone in front of the caster, then closes.
	 */
	private static final class DevourCore implements Core {

		private final Shape shape;
		private final VanityMistProjectile mist;
		/**
		 * Starts at 1, so bites before the first charge() use level-1 power and reach.
		 */
		private int charge = 1;

		private DevourCore(SpellContext ctx, Shape shape) {
			this.shape = shape;
			var s = VanityConfig.get().signatures;
			boolean vainglory = ctx.instance.getSkill() instanceof AbstractVanitySkill skill
					&& skill.vainglory();
			this.mist = VanityMistProjectile.open(ctx.level, ctx.caster, reach(1),
					ctx.design.visual.primary(), vainglory);
			// The lambda reads the charge field on each bite, so bite power follows the current
			// level. A negative devourBitePower makes bites deal zero power.
			this.mist.hitWith(target -> bite(ctx, target, shape.scale(charge) * (float) Math.max(0, s.devourBitePower)),
					s.devourBiteTicks);
		}

		/** The mist's reach at a charge level. */
		private float reach(int charge) {
			var s = VanityConfig.get().signatures;
			// Base 4, 1.5 per level, charge 3, range multiplier 1.15: (4 + 3) × 1.15 = 8.05. It
			// never drops below 2.
			return (float) Math.max(2.0,
					(s.devourBaseRange + (charge - 1) * s.devourRangePerLevel) * shape.range());
		}

		@Override
		public boolean alive() {
			return !mist.isRemoved() && !mist.closed();
		}

		@Override
		public void charge(int level) {
			charge = level;
			mist.keepAlive(reach(level));
		}

		/**
		 * Bites every living target within reach of the caster's eyes and inside the
		 * {@code devourSnapAngle} cone around the look direction.
		 */
		@Override
		public void release(SpellContext ctx, Shape shape, int charge, float scale) {
			LivingEntity caster = ctx.caster;
			float reach = reach(charge);
			Vec3 eye = caster.getEyePosition();
			Vec3 look = caster.getLookAngle();
			// The clamped angle is measured from the look direction, so 90 covers the whole front
			// half.
			double cos = Math.cos(Math.toRadians(Mth.clamp(VanityConfig.get().signatures.devourSnapAngle, 5.0, 90.0)));
			// The box around the caster is only a coarse pre-filter. The exact distance and cone
			// tests follow.
			for (LivingEntity target : ctx.level.getEntitiesOfClass(LivingEntity.class,
					caster.getBoundingBox().inflate(reach),
					e -> e != caster && e.isAlive() && !e.isSpectator())) {
				Vec3 to = target.getBoundingBox().getCenter().subtract(eye);
				double distance = to.length();
				// Distance runs from the eyes to the target's centre, allowing half its width.
				// Targets almost at the eye skip the cone test, since they have no direction, and
				// are bitten.
				if (distance > reach + target.getBbWidth() / 2.0F
						|| distance > 0.0001
						&& to.scale(1.0 / distance).dot(look) < cos) continue;
				bite(ctx, target, scale);
			}
			mist.close(8);
		}

		@Override
		public void cancel() {
			mist.discard();
		}
	}

	// -------------------------------------------------------------------------------------------
	// Death Streak
	// -------------------------------------------------------------------------------------------

	private static final class StreakCore implements Core {

		private final DeathStreakEntity entity;

		private StreakCore(SpellContext ctx, Shape shape) {
			this.entity = DeathStreakEntity.form(ctx.level, ctx.caster, shape.maxCharge());
		}

		@Override
		public boolean alive() {
			// Once released it no longer counts as charging.
			return !entity.isRemoved() && !entity.isReleased();
		}

		@Override
		public void charge(int level) {
			entity.keepAlive(level);
		}

		@Override
		public void release(SpellContext ctx, Shape shape, int charge, float scale) {
			var c = nuclear().DeathStreak;
			var s = VanityConfig.get().signatures;
			entity.keepAlive(charge);
			// As with Gravity Collapse, damage comes from SpellExecutor at this scale, not from
			// the entity's value.
			entity.hitWith((target, damage) -> SpellExecutor.affect(ctx, target, scale));
			// Base 1, 0.5 per level, charge 3 gives 2 before the scale and size multipliers. The
			// floor below keeps it at least 0.25.
			float width = (float) ((c.rayBaseWidth + (charge - 1) * c.rayWidthPerLevel) * s.streakWidthScale * shape.size());
			// Ray duration is rounded and kept at least 1 tick.
			entity.release(c.compressTicks, Math.max(1, Math.round(c.rayTicks * shape.duration())),
					c.rayRange * s.streakRangeScale * shape.range(),
					Math.max(0.25f, width), ctx.spell.power * scale,
					ctx.design.type.helpsAllies(), false, 1.0,
					() -> source(ctx));
		}

		@Override
		public void cancel() {
			entity.discard();
		}
	}
}
