/*
 * Turns one Legend constant into a complete sword item: the constructor builds main-hand attribute
 * modifiers from the legend's damage, speed, reach and knockback, and the legend stays stored for
 * every later call. Right-click only does anything for GUN legends, which fire through LegendGuns
 * on the server. Melee hits add per-legend status effects on the server, getAttackDamageBonus adds
 * conditional extra damage, and the tooltip builds three lines from translation keys made from the
 * series and legend ids.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/** One item class shared by every {@link Legend} entry; guns fire through {@link LegendGuns}. */
public class LegendWeaponItem extends SwordItem {

	/**
	 * These ids are constants rather than per legend, so every legend item's reach, knockback and
	 * chant modifiers carry the same identifier.
	 */
	private static final ResourceLocation REACH_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "legend_reach");
	private static final ResourceLocation KNOCKBACK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "legend_knockback");
	/**
	 * Read only in attributes, and only for FERN_STAFF.
	 */
	private static final ResourceLocation FERN_CHANT_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "fern_staff_chant");

	/** The series a weapon belongs to, plus the color its tooltip line wears. */
	public enum Series {
		/**
		 * Colors repeat across series: GOLD serves three, LIGHT_PURPLE and DARK_RED two each, so a
		 * tooltip color alone does not identify a series.
		 */
		TEMPEST_FORGE(ChatFormatting.AQUA),
		HEROES_AND_KINGS(ChatFormatting.GOLD),
		GREAT_TOMB(ChatFormatting.DARK_PURPLE),
		HELLSING(ChatFormatting.DARK_RED),
		JOURNEYS_END(ChatFormatting.GOLD),
		STAR_RAIL(ChatFormatting.LIGHT_PURPLE),
		KONOSUBA(ChatFormatting.RED),
		GENSHIN(ChatFormatting.GOLD),
		HOLOLIVE(ChatFormatting.LIGHT_PURPLE),
		SEVEN_DEADLY_SINS(ChatFormatting.DARK_RED);

		public final ChatFormatting color;

		Series(ChatFormatting color) {
			this.color = color;
		}

		/**
		 * Locale.ROOT keeps the lowercasing independent of the player's locale, so TEMPEST_FORGE
		 * always becomes tempest_forge. This matters because the result becomes part of a
		 * translation key in appendHoverText.
		 */
		public String id() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/** How the item reads in the hand: a one-handed blade, an oversized blade, a staff, or a gun. */
	public enum Display { SWORD, GREAT, POLE, GUN }

	/**
	 * The legends: {@code id → [series, tier, damage, speed, reach, knockback, display]}.
	 * <p>Damage is the in-world number; the stored modifier is {@code damage − 1} because Minecraft adds
	 * the fist's 1. The speed modifier is {@code speed − 4}.
	 */
	public enum Legend {
		/**
		 * Worked row: damage 120 becomes an attack-damage modifier of 119, speed 1.8 becomes 1.8 −
		 * 4 = −2.2, and reach 0.5 adds half a block of interaction range. Knockback 0 adds no
		 * knockback modifier. In this class display changes behavior only when it is GUN.
		 */
		THUNDERVEIL_KATANA("thunderveil_katana",       Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 120,  1.8, 0.5, 0,  Display.SWORD),
		ASHBRAND_KATANA("ashbrand_katana",             Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 110,  1.8, 0.5, 0,  Display.SWORD),
		DREADMAW_GREATBLADE("dreadmaw_greatblade",     Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 150,  0.8, 1,   1.5, Display.GREAT),
		QUIETWOOD_CANE_SWORD("quietwood_cane_sword",   Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 95,   2.2, 0.5, 0,  Display.SWORD),
		THREADSHADE_KODACHI("threadshade_kodachi",     Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 70,   2.6, 0,   0,  Display.SWORD),
		EMBERHEART_HAMMER("emberheart_hammer",         Series.TEMPEST_FORGE,      TensuraToolTiers.HIHIIROKANE, 130,  0.8, 0.5, 1.5,Display.POLE),
		CINDERVEIL_SWORD("cinderveil_sword",           Series.HEROES_AND_KINGS,   TensuraToolTiers.ADAMANTITE,  90,   1.7, 0,   0,  Display.SWORD),
		DAWNWARD_SWORD("dawnward_sword",               Series.HEROES_AND_KINGS,   TensuraToolTiers.HIHIIROKANE, 140,  1.6, 0,   0,  Display.SWORD),
		HOURKEEPER_SWORD("hourkeeper_sword",           Series.HEROES_AND_KINGS,   TensuraToolTiers.HIHIIROKANE, 125,  1.7, 0,   0,  Display.SWORD),
		CROWNFORGE_BLADE("crownforge_blade",           Series.HEROES_AND_KINGS,   TensuraToolTiers.ADAMANTITE,  120,  1.3, 0.3, 0.5,Display.SWORD),
		SKYRIDER_LANCE("skyrider_lance",               Series.HEROES_AND_KINGS,   TensuraToolTiers.ADAMANTITE,  100,  1.0, 2,   0.5,Display.POLE),
		VOWBOUND_SWORD("vowbound_sword",               Series.HEROES_AND_KINGS,   TensuraToolTiers.PURE_MAGISTEEL, 75, 1.6, 0,   0,  Display.SWORD),
		GINNUNGAGAP("ginnungagap",                     Series.GREAT_TOMB,         TensuraToolTiers.HIHIIROKANE, 170,  0.8, 1.5, 1.5,Display.POLE),
		MOMON_CRESCENT_GREATSWORD("momon_crescent_greatsword", Series.GREAT_TOMB, TensuraToolTiers.HIHIIROKANE, 145,  1.0, 1.5, 1,  Display.GREAT),
		MOMON_GREATSWORD("momon_greatsword",           Series.GREAT_TOMB,         TensuraToolTiers.HIHIIROKANE, 140,  1.1, 1.5, 0.5,Display.GREAT),
		STAFF_OF_AINZ_OOAL_GOWN("staff_of_ainz_ooal_gown", Series.GREAT_TOMB,     TensuraToolTiers.HIHIIROKANE, 120,  1.0, 1.5, 0.5,Display.POLE),
		/**
		 * CASULL and JACKAL are the only GUN rows, so they are the only legends that act on
		 * right-click.
		 */
		CASULL("casull",                               Series.HELLSING,           TensuraToolTiers.HIHIIROKANE, 70,   1.6, 0,   0,  Display.GUN),
		JACKAL("jackal",                               Series.HELLSING,           TensuraToolTiers.HIHIIROKANE, 90,   1.2, 0,   0.5,Display.GUN),
		FRIEREN_STAFF("frieren_staff",                 Series.JOURNEYS_END,       TensuraToolTiers.HIHIIROKANE, 100,  1.2, 1,   0.5,Display.POLE),
		/**
		 * FERN_STAFF shares its stat row with FRIEREN_STAFF, ROBIN_MICROPHONE and MEGUMIN_STAFF.
		 * It differs only through the extra chant-speed modifier that attributes adds by checking
		 * this constant.
		 */
		FERN_STAFF("fern_staff",                       Series.JOURNEYS_END,       TensuraToolTiers.HIHIIROKANE, 100,  1.2, 1,   0.5,Display.POLE),
		ROBIN_MICROPHONE("robin_microphone",           Series.STAR_RAIL,          TensuraToolTiers.HIHIIROKANE, 100,  1.2, 1,   0.5,Display.POLE),
		MEGUMIN_STAFF("megumin_staff",                 Series.KONOSUBA,           TensuraToolTiers.HIHIIROKANE, 100,  1.2, 1,   0.5,Display.POLE),
		VORTEX_VANQUISHER("vortex_vanquisher",         Series.GENSHIN,            TensuraToolTiers.HIHIIROKANE, 130,  1.1, 2,   0.5,Display.POLE),
		BIJOU_KATANA("bijou_katana",                   Series.HOLOLIVE,           TensuraToolTiers.HIHIIROKANE, 125,  1.8, 0.5, 0,  Display.GREAT),
		DAWN_MAKER("dawn_maker",                       Series.STAR_RAIL,          TensuraToolTiers.HIHIIROKANE, 145,  1.0, 1.5, 1,  Display.GREAT),
		DIVINE_AXE_RHITTA("divine_axe_rhitta",         Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 160,  0.8, 1,   1.5,Display.GREAT),
		LOSTVAYNE_SWORD("lostvayne_sword",             Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 120,  1.8, 0,   0,  Display.SWORD),
		MORNING_STAR_ALDAN("morning_star_aldan",       Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 60,   1.6, 0,   0,  Display.SWORD),
		DOUBLE_BOW_HERRITT("double_bow_herritt",       Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 70,   1.6, 0,   0,  Display.SWORD),
		COURECHOUSE("courechouse",                     Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 115,  1.4, 2.5, 0.5,Display.POLE),
		WAR_HAMMER_GIDEON("war_hammer_gideon",         Series.SEVEN_DEADLY_SINS,  TensuraToolTiers.HIHIIROKANE, 170,  0.7, 1,   2,  Display.GREAT);

		/**
		 * Besides naming the entry, id builds the lore and perk translation keys.
		 */
		public final String id;
		public final Series series;
		public final Tier tier;
		public final double damage;
		public final double speed;
		public final double reach;
		public final double knockback;
		public final Display display;

		/**
		 * Damage and speed are stored as the numbers a player sees. The −1 and −4 offsets are
		 * applied only in attributes.
		 */
		Legend(String id, Series series, Tier tier, double damage, double speed, double reach, double knockback, Display display) {
			this.id = id;
			this.series = series;
			this.tier = tier;
			this.damage = damage;
			this.speed = speed;
			this.reach = reach;
			this.knockback = knockback;
			this.display = display;
		}
	}

	/**
	 * Fixed at construction; every override below branches on it.
	 */
	private final Legend legend;

	/**
	 * The modifiers must be computed in a static helper because the Properties passed to super
	 * have to be complete before this.legend is assigned. Each item is a single unstackable, epic,
	 * fire-resistant stack using the legend's tier.
	 */
	public LegendWeaponItem(Legend legend) {
		super(legend.tier, new Item.Properties()
				.stacksTo(1).rarity(Rarity.EPIC).fireResistant()
				.attributes(attributes(legend)));
		this.legend = legend;
	}

	/**
	 * Every modifier is an ADD_VALUE bound to MAINHAND, so none apply from the off-hand. Damage
	 * and speed reuse the inherited base ids, which marks them as the weapon's own base stats.
	 * Example: DREADMAW_GREATBLADE yields damage 149, speed −3.2, interaction range +1 and
	 * knockback +1.5.
	 */
	private static ItemAttributeModifiers attributes(Legend legend) {
		var builder = ItemAttributeModifiers.builder()
				.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
						legend.damage - 1.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
						legend.speed - 4.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
		// A zero (or negative) reach adds no modifier instead of a useless +0 entry; knockback
		// below is handled the same way.
		if (legend.reach > 0) {
			builder.add(Attributes.ENTITY_INTERACTION_RANGE,
					new AttributeModifier(REACH_ID, legend.reach, AttributeModifier.Operation.ADD_VALUE),
					EquipmentSlotGroup.MAINHAND);
		}
		// This bonus is keyed to one constant rather than a row field, so adding chant speed to
		// another legend means adding another check here.
		if (legend == Legend.FERN_STAFF) {
			builder.add(TensuraAttributes.CHANT_SPEED,
					new AttributeModifier(FERN_CHANT_ID, 0.5, AttributeModifier.Operation.ADD_VALUE),
					EquipmentSlotGroup.MAINHAND);
		}
		if (legend.knockback > 0) {
			builder.add(Attributes.ATTACK_KNOCKBACK,
					new AttributeModifier(KNOCKBACK_ID, legend.knockback, AttributeModifier.Operation.ADD_VALUE),
					EquipmentSlotGroup.MAINHAND);
		}
		return builder.build();
	}

	public Legend legend() {
		return this.legend;
	}

	/** Guns fire on right-click; a gun fired with the main hand also fires an off-hand gun that is
	 *  not on cooldown. */
	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// The same stack goes back on every path, so nothing is consumed.
		ItemStack stack = player.getItemInHand(hand);
		// Non-guns pass, leaving right-click to any other interaction the game tries.
		if (this.legend.display != Display.GUN) return InteractionResultHolder.pass(stack);
		// Shots are fired only on the server. The client still returns sidedSuccess, which yields
		// SUCCESS there (hand swing) and CONSUME on the server, so each shot fires once.
		if (player instanceof ServerPlayer serverPlayer) {
			LegendGuns.fire(serverPlayer, this, hand);
			// Only a main-hand shot triggers the off-hand gun; right-clicking the off-hand gun
			// directly fires that one alone. The off-hand gun never passes through its own use
			// call here, so its cooldown has to be checked explicitly.
			if (hand == InteractionHand.MAIN_HAND
					&& player.getOffhandItem().getItem() instanceof LegendWeaponItem offhand
					&& offhand.legend.display == Display.GUN
					&& !player.getCooldowns().isOnCooldown(offhand)) {
				LegendGuns.fire(serverPlayer, offhand, InteractionHand.OFF_HAND);
				// The true flag also sends the off-hand swing to the shooter's own client, which
				// would otherwise not see it.
				serverPlayer.swing(InteractionHand.OFF_HAND, true);
			}
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	/** Per-weapon on-hit effects, applied server-side only. */
	@Override
	public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
		// Effects are added only on the server; super still runs on both sides.
		if (!attacker.level().isClientSide()) {
			switch (this.legend) {
				// A 25% roll gives 20 ticks (one second) of paralysis at amplifier 0.
				case THUNDERVEIL_KATANA -> {
					if (attacker.getRandom().nextFloat() < 0.25F)
						target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0), attacker);
				}
				case ASHBRAND_KATANA -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 60, 0), attacker);
				case DREADMAW_GREATBLADE -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0), attacker);
				// Grouped constants share one effect; most effects last 60 ticks, three seconds.
				case QUIETWOOD_CANE_SWORD, BIJOU_KATANA -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 60, 0), attacker);
				case THREADSHADE_KODACHI -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), 40, 0), attacker);
				case EMBERHEART_HAMMER, GINNUNGAGAP -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 60, 0), attacker);
				// Sets the target on fire for five seconds rather than adding an effect.
				case CINDERVEIL_SWORD -> target.igniteForSeconds(5);
				case DAWNWARD_SWORD, DAWN_MAKER -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), 60, 0), attacker);
				// Amplifier 2 is Slowness III, for 30 ticks (1.5 seconds).
				case HOURKEEPER_SWORD -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2), attacker);
				case CROWNFORGE_BLADE -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 60, 0), attacker);
				case VORTEX_VANQUISHER -> {
					if (attacker.getRandom().nextFloat() < 0.15F)
						target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION), 30, 0), attacker);
				}
				// Guns, staffs and the other blades with no case add nothing on hit.
				default -> {}
			}
		}
		return super.hurtEnemy(stack, target, attacker);
	}

	/** Half again the damage against undead (Vowbound Sword) or while the attacker is riding (Skyrider Lance). */
	@Override
	public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
		// The returned value is added as a bonus, so half of the incoming damage is 50% more. For
		// example, 75 passed in returns 37.5, for 112.5 total.
		if (this.legend == Legend.VOWBOUND_SWORD && target.getType().is(EntityTypeTags.UNDEAD)) return damage * 0.5F;
		// The bonus needs a living entity behind the damage source that is riding something.
		// Damage with no source entity falls through to super.
		if (this.legend == Legend.SKYRIDER_LANCE && source.getEntity() instanceof LivingEntity riding && riding.isPassenger())
			return damage * 0.5F;
		return super.getAttackDamageBonus(target, damage, source);
	}

	/**
	 * super is not called, so the tooltip holds exactly these three lines. For THUNDERVEIL_KATANA
	 * the keys are item.trnightmare.legend.series.tempest_forge,
	 * item.trnightmare.thunderveil_katana.lore and item.trnightmare.thunderveil_katana.perk.
	 */
	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("item.trnightmare.legend.series." + this.legend.series.id()).withStyle(this.legend.series.color));
		tooltip.add(Component.translatable("item.trnightmare." + this.legend.id + ".lore").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		tooltip.add(Component.translatable("item.trnightmare." + this.legend.id + ".perk").withStyle(ChatFormatting.DARK_AQUA));
	}
}
