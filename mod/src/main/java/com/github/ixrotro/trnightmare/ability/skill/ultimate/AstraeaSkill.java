/*
 * Implements the Astraea ultimate skill, which keeps a loadout of divine-protection blessings
 * stored as sub-skill instances and lets up to four be equipped at once. The static filters,
 * driven by hard-coded id sets and the config's allowed lists, decide which registered skills can
 * be created, gifted or offered. The instance methods cover three modes: mode 0 opens the loadout
 * menu, mode 1 opens a bestowal menu on a subordinate, and mode 2 engraves Holy Weapon on a held
 * sword. Each tick applies sword bonuses and passes mastery gain to the loadout. Combat, effect
 * and death hooks are forwarded to the equipped blessings. Code that reads the loadout first calls
 * ensureBlessingLoadoutInitialized so the helper's stored lists match the sub-instances.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.BlessingBestowalMenu;
import com.github.ixrotro.trnightmare.menu.BlessingLoadoutMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

public class AstraeaSkill extends UltimateSkill {
	/**
	 * Shared id for the dodge-negate and critical-chance modifiers. onTick adds and removes them
	 * by this id, and onForgetSkill strips them, so the same key must be used everywhere.
	 */
	public static ResourceLocation ASTRAEA = ResourceLocation.fromNamespaceAndPath("trnightmare", "astraea_mods");
	/**
	 * Number of blessings that can be equipped at once. It is passed to the loadout menu and to
	 * the free-slot check when a blessing is created.
	 */
	private static final int BLESSING_SLOT_COUNT = 4;
	/**
	 * Default config section that cfgAstraea returns when the registry has no Astraea section.
	 */
	private static final NightmareUltSkillConfig.Astraea FALLBACK_GIFT = new NightmareUltSkillConfig.Astraea();
	/**
	 * Laguna-line skills count as divine protection even when absent from the allowed list, but
	 * isGiftableDivineProtection rejects them. For example, PHOENIX passes
	 * countsAsDivineProtection and isAstraeaCreationSkill, yet is not giftable.
	 */
	private static final Set<ResourceLocation> LAGUNA_LINE_EXCLUSIVE = Stream.of(
					UniqueSkills.PHOENIX.getId(),
					UniqueSkills.SWORD_SAINT.getId(),
					UltimateSkills.DEATH_GOD.getId(),
					UltimateSkills.PHOENIX_NEXT.getId())
			.collect(Collectors.toUnmodifiableSet());
	/** Blessings that are currently switched off. */
	private static final Set<ResourceLocation> TEMP_DISABLED_BLESSINGS = Set.of(
					UniqueSkills.SWORD_SAINT.getId(),
					UltimateSkills.DEATH_GOD.getId());
	/**
	 * Ids that can never be created through Astraea. PHOENIX_NEXT is also Laguna-line, but this
	 * set wins because every filter checks it first.
	 */
	private static final Set<ResourceLocation> ASTRAEA_CREATION_BLACKLIST = Set.of(
					UltimateSkills.PHOENIX_NEXT.getId());
	/** Skills that never count as Astraea divine protection. */
	private static final Set<ResourceLocation> CREATION_EXCLUDED = Set.of(ExtraSkills.HERO_BANNER_BLESSING.getId());
	private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/laguna.png");

	public AstraeaSkill() {
		super(Skill.SkillType.ULTIMATE);
	}

	/**
	 * Negative mastery and temporary copies are skipped. A real learn marks the holder blessed and
	 * holy, and markDirty makes the storage change persist and sync.
	 */
	@Override
	public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		if (!(instance.getMastery() < 0.0D) && !instance.isTemporarySkill()) {
			IExistence existence = TensuraStorages.getExistenceFrom(entity);
			existence.setBlessed(true);
			existence.setAlignment(Alignment.HOLY);
			existence.markDirty();
		}
	}

	@Override
	public ResourceLocation getSkillIcon() {
		return SKILL_ICON;
	}

	/**
	 * Both the acquiring cost and learningCost read the same config value, so the two always
	 * agree.
	 */
	@Override public double getDefaultAcquiringMagiculeCost() { return cfgAstraea().mpAcquirement; }
	public double learningCost() { return cfgAstraea().mpAcquirement; }

	@Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
		return super.getMagiculeCost(entity,instance,mode);
	}

	@Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) { return true; }

	/**
	 * Removes the sword modifiers that onTick may have left in place. Without this, the bonus
	 * would stay after the skill is gone. Either attribute can be absent on an entity, hence the
	 * null checks.
	 */
	@Override
	public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
		super.onForgetSkill(instance, entity);
		var dodge_negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
		var crit_hit = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
		if(dodge_negate!=null) dodge_negate.removeModifier(ASTRAEA);
		if(crit_hit!=null) crit_hit.removeModifier(ASTRAEA);
	}

	@Override public int getMaxMastery() { return 1000; }

	/**
	 * The checks run in order: the skill must be a Skill with a known id; the excluded,
	 * temporarily disabled and blacklisted sets reject it; the Laguna line accepts it; otherwise
	 * it must be in the config-allowed set. For example, SWORD_SAINT is Laguna-line but disabled,
	 * so it returns false.
	 */
	public static boolean countsAsDivineProtection(ManasSkill skill) {
		if (!(skill instanceof Skill)) return false;
		ResourceLocation id = LegacySkillHelper.getSkillId(skill);
		if (id == null) return false;
		if (CREATION_EXCLUDED.contains(id)) return false;
		if (isTemporarilyDisabledBlessingId(id) || ASTRAEA_CREATION_BLACKLIST.contains(id)) return false;
		if (LAGUNA_LINE_EXCLUSIVE.contains(id)) return true;
		return astraeaAllowedBlessingIds().contains(id);
	}

	/** Laguna-line skills count as divine protection but cannot be gifted. */
	public static boolean isGiftableDivineProtection(ManasSkill skill) {
		// A null id falls through to countsAsDivineProtection, which also returns false for it.
		ResourceLocation id = LegacySkillHelper.getSkillId(skill);
		if (id != null && LAGUNA_LINE_EXCLUSIVE.contains(id)) return false;
		return countsAsDivineProtection(skill);
	}

	/**
	 * A creatable skill is either giftable or Laguna-line, and never disabled or blacklisted. For
	 * example, PHOENIX is not giftable but is Laguna-line, so it returns true. PHOENIX_NEXT is
	 * rejected by the blacklist before the Laguna check.
	 */
	private static boolean isAstraeaCreationSkill(ManasSkill skill) {
		ResourceLocation id = LegacySkillHelper.getSkillId(skill);
		if (isTemporarilyDisabledBlessingId(id) || (id != null && ASTRAEA_CREATION_BLACKLIST.contains(id))) return false;
		return isGiftableDivineProtection(skill) || (id != null && LAGUNA_LINE_EXCLUSIVE.contains(id));
	}

	protected static boolean isTemporarilyDisabledBlessingId(@Nullable ResourceLocation id) {
		return id != null && TEMP_DISABLED_BLESSINGS.contains(id);
	}

	/**
	 * Sorts by path only, so ids from different namespaces with equal paths end up next to each
	 * other.
	 */
	public static List<ResourceLocation> listOfferedDivineProtectionSkillIds() {
		return ManasSkillRegistryCompat.streamRegistered()
				.filter(AstraeaSkill::countsAsDivineProtection)
				.map(LegacySkillHelper::getSkillId)
				.filter(Objects::nonNull)
				.sorted(Comparator.comparing(ResourceLocation::getPath))
				.toList();
	}

	/**
	 * Feeds the bestowal menu. It uses the registry name and only the config-allowed set, with no
	 * Laguna fallback and no sorting, so the order follows the registry stream.
	 */
	public static List<ResourceLocation> buildGiftMenuSkillIds() {
		Set<ResourceLocation> allowed = astraeaAllowedBlessingIds();
		return ManasSkillRegistryCompat.streamRegistered()
				.map(ManasSkill::getRegistryName)
				.filter(Objects::nonNull)
				.filter(allowed::contains)
				.toList();
	}

	/**
	 * Initializes the loadout first so the unlocked list reflects existing sub-instances. Each
	 * creatable skill that is not yet unlocked is then kept if it is allowed or Laguna-line. For
	 * example, once PHOENIX is unlocked it no longer appears here.
	 */
	public static List<ResourceLocation> buildGiftMenuSkillIds2(ManasSkillInstance giftInstance) {
		BlessingLoadoutHelper.initializeFromSubInstances(giftInstance, AstraeaSkill::isAstraeaCreationSkill);
		Set<ResourceLocation> allowed = astraeaAllowedBlessingIds();
		// Copied into a HashSet so each membership test in the stream below is a hash lookup.
		Set<ResourceLocation> unlocked = new java.util.HashSet<>(BlessingLoadoutHelper.getUnlockedBlessingIds(giftInstance));
		return ManasSkillRegistryCompat.streamRegistered()
				.filter(AstraeaSkill::isAstraeaCreationSkill)
				.filter(skill -> {
					ResourceLocation id = LegacySkillHelper.getSkillId(skill);
					return id != null && !unlocked.contains(id);
				})
				.map(LegacySkillHelper::getSkillId)
				.filter(Objects::nonNull)
				.filter(id -> allowed.contains(id) || LAGUNA_LINE_EXCLUSIVE.contains(id))
				.sorted(Comparator.comparing(ResourceLocation::getPath))
				.toList();
	}

	/**
	 * Parses the Astraea allowed list and silently drops strings that are not valid resource
	 * locations. The LinkedHashSet keeps config order and removes duplicates.
	 */
	private static Set<ResourceLocation> astraeaAllowedBlessingIds() {
		Set<ResourceLocation> ids = cfgAstraea().allowedBlessings.stream()
				.map(ResourceLocation::tryParse)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(java.util.LinkedHashSet::new));
		// Falls back to the Laguna allowed list from the unique-skill config only when the Astraea
		// list parsed to nothing. If both are empty, the set stays empty, and only Laguna-line
		// skills still count as divine protection.
		if (!ids.isEmpty()) return ids;
		NightmareUniqueSkillConfig uniqueCfg = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
		if (uniqueCfg != null) {
			uniqueCfg.Laguna.allowedSkills.stream()
					.map(ResourceLocation::tryParse)
					.filter(Objects::nonNull)
					.forEach(ids::add);
		}
		return ids;
	}

	/**
	 * Learning needs the nightmare-ults gamerule, the evolution config flag, and full mastery of
	 * GLORIOUS.
	 */
	@Override public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
		if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
		if (!cfgAstraea().enableUltimateEvolution) return false;
		return SkillUtils.hasSkillFully(entity, UniqueSkills.GLORIOUS.get());
	}

	/**
	 * Automatic evolution runs only when the gamerule is on, the holder does not already have this
	 * skill, GLORIOUS is fully mastered, and ults and evolution are enabled. The actual evolution
	 * from GIFT is then delegated to the helper.
	 */
	@Override public boolean checkAcquiringRequirement(Player entity, double newEP) {
		if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
		if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
		if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GLORIOUS.get())) return false;
		if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
		if (!cfgAstraea().enableUltimateEvolution) return false;
		return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.ASTRAEA.get(),
				EvolutionConditions.GIFT_TO_ASTRAEA,
				Component.translatable("trnightmare.evolution.astraea"),
				UniqueSkills.GIFT.get());
	}

	@Override public int getAcquirementMastery(LivingEntity entity) { return 0; }
	@Override public int getModes(ManasSkillInstance instance) { return 3; }

	/**
	 * Cycles through modes with wrap-around. With 3 modes, scrolling up from 0 gives 2, and
	 * scrolling down from 2 gives 0.
	 */
	@Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean isScrollUp) {
		if (isScrollUp) return mode == 0 ? instance.getModes() - 1 : mode - 1;
		return mode == instance.getModes() - 1 ? 0 : mode + 1;
	}

	/**
	 * Every mode reports the same id. Only the display names differ.
	 */
	@Override public String getModeId(ManasSkillInstance instance, int mode) { return "gift.copy"; }

	@Override public Component getModeName(ManasSkillInstance instance, int mode) {
		if (mode == 0) return Component.translatable("trnightmare.skill.astraea.creation_title");
		if (mode == 1) return Component.translatable("trnightmare.skill.mode.astraea.bestowal");
		if (mode == 2) return Component.translatable("trnightmare.skill.mode.astraea.saint");
		return super.getModeName(instance, mode);
	}
	public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return false; }
	/**
	 * Mode 0 can be pressed during its cooldown. That cooldown comes from blessing creation and is
	 * shown inside the loadout menu rather than blocking it.
	 */
	@Override public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return mode == 0; }
	/**
	 * Instances with negative mastery do not tick, which matches the guard in onLearnSkill.
	 */
	@Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
		return instance.getMastery() >= 0.0D;
	}
	public int getBlessingLoadoutSlots(ManasSkillInstance instance) { return BLESSING_SLOT_COUNT; }
	@Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
		if (mode == 0) return instance.onCoolDown(mode);
		return super.shouldShowCoolDown(instance, entity, mode);
	}

	@Override
	public void onTick(ManasSkillInstance instance, LivingEntity living) {
		// Initialization and mode normalization run before the blessings tick, so the equipped
		// list and the holder modes are consistent when the blessings are used.
		ensureBlessingLoadoutInitialized(instance);
		BlessingLoadoutHelper.normalizeHolderModes(living, instance, getModes(instance));
		var dodge_negate = living.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
		var crit_hit = living.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
		// Sword bonuses apply only while a sharp weapon is held and the skill sits in slot 2.
		if((living.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)) ||
				living.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)){
			// addOrReplacePermanentModifier replaces the entry under the same id, so re-adding
			// each tick keeps a flat +50 dodge-negate and +100 crit-chance instead of stacking.
			if(this.isInSlot(living,instance,2)){
				if(dodge_negate!=null) dodge_negate.addOrReplacePermanentModifier(new AttributeModifier(ASTRAEA,50, AttributeModifier.Operation.ADD_VALUE));
				if(crit_hit!=null) crit_hit.addOrReplacePermanentModifier(new AttributeModifier(ASTRAEA,100, AttributeModifier.Operation.ADD_VALUE));	
			}else{
				// Both removal branches drop the bonus as soon as the skill leaves that slot or no
				// sharp item is held.
				if(dodge_negate!=null) dodge_negate.removeModifier(ASTRAEA);
				if(crit_hit!=null) crit_hit.removeModifier(ASTRAEA);
			}	
		}else{
			if(dodge_negate!=null) dodge_negate.removeModifier(ASTRAEA);
			if(crit_hit!=null) crit_hit.removeModifier(ASTRAEA);
		}
		BlessingLoadoutHelper.tickEquippedBlessings(instance, living);
		// Mastery is gained after the blessings tick, once per tick.
		tickBlessingLoadoutMastery(instance, living);
	}

	/**
	 * Adds one default mastery increment per tick, but only while this skill is in the active
	 * preset and at least one blessing is equipped. The null guard covers entities without ability
	 * storage.
	 */
	private void tickBlessingLoadoutMastery(ManasSkillInstance instance, LivingEntity living) {
		if (TensuraStorages.getAbilityFrom(living) == null) {
			return;
		}
		if (TensuraStorages.getAbilityFrom(living).isAbilityInActivePreset(instance.getSkill())) {
			if (!BlessingLoadoutHelper.getEquippedBlessingSubInstances(instance).isEmpty()) {
				addMasteryPoint(instance, living, getDefaultMasteryIncrement(instance, living, 0));
			}
		}
	}
	@Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
	@Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		if (mode == 0) {
			// Menus can only be opened for a server-side player. On the client, the press does
			// nothing.
			if (entity instanceof ServerPlayer serverPlayer) {
				openBlessingLoadoutMenu(serverPlayer, instance);
			}
			return;
		}
		if (mode == 1) {
			if (entity instanceof ServerPlayer serverPlayer) {
				// Looks for an entity within 5 blocks. If there is no target, or the target is not
				// a subordinate, the press does nothing and shows no message.
				LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 5.0D, false, true);
				if (target != null && OwnershipCompatHelper.isSubordinate(entity, target)) {
					openBlessingBestowalMenu(serverPlayer, instance, target);
				}
			}
			return;
		}
		if (mode == 2) {		
			// Raise the held sword's Holy Weapon enchantment to the configured level.
			if(entity.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE) ||
				entity.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)){
				// When both hands hold a sharp item, the main hand is chosen.
				var sword = entity.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE) ? entity.getMainHandItem() : entity.getOffhandItem();
				// The level check and the engraving act on the sharp item, preferring the main
				// hand. The existing Holy Weapon entry is stripped and written
				// back before enchanting, so the item ends up at exactly the configured level. An
				// item already at or above that level is left alone, and no cooldown is set.
				var nousSomme = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(sword));
				if(sword.getItem().getEnchantmentLevel(sword, TensuraEnchantmentHelper.getEnchantment(entity.level(), TensuraEnchantments.HOLY_WEAPON))
				< cfgAstraea().swordSaintMaxHolyWeapon){
					nousSomme.removeIf(holder -> holder == TensuraEnchantmentHelper.getEnchantment(entity.level(), TensuraEnchantments.HOLY_WEAPON));
					EnchantmentHelper.setEnchantments(sword,nousSomme.toImmutable());
					sword.enchant(TensuraEnchantmentHelper.getEnchantment(entity.level(), TensuraEnchantments.HOLY_WEAPON),
							cfgAstraea().swordSaintMaxHolyWeapon);
					// The cooldown is stored on mode 2 only, so the loadout and bestowal modes are
					// unaffected.
					instance.setCoolDown(cfgAstraea().swordSaintEngraveCooldown,mode);
				}				
			}	
			return;
		}
	}
	@Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
	public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int mode) {}
	/**
	 * Forwards the event to each equipped blessing in order. The first false stops the loop and is
	 * returned, so later blessings are not called. With no blessings equipped, the result is true.
	 */
	@Override public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onBeingDamaged(entity, source, amount)) return false;
		}
		return true;
	}
	/**
	 * Uses the same short-circuit as onBeingDamaged. All blessings share the one Changeable
	 * effect, so a change made by one is seen by the next.
	 */
	public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onEffectAdded(entity, source, effect)) return false;
		}
		return true;
	}
	/**
	 * Uses the same short-circuit. The damage amount is a shared Changeable, so each blessing sees
	 * the amount as adjusted by those before it.
	 */
	@Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onDamageEntity(entity, target, source, amount)) return false;
		}
		return true;
	}
	/**
	 * Uses the same short-circuit as the damage hooks, applied to touch damage.
	 */
	public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onTouchEntity(entity, target, source, amount)) return false;
		}
		return true;
	}
	/**
	 * Uses the same short-circuit, applied to damage already taken.
	 */
	public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onTakenDamage(entity, source, amount)) return false;
		}
		return true;
	}
	/**
	 * No return value, so every equipped blessing is called. They share the deflection and
	 * hit-result holders, so later blessings can see or overwrite earlier changes.
	 */
	public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult HitResult, Projectile projectile, Changeable<ProjectileDeflection> EntityEvent, Changeable<EntityEvents.ProjectileHitResult> OnProjectileHit) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			subInstance.onProjectileHit(entity, HitResult, projectile, EntityEvent, OnProjectileHit);
		}
	}
	/**
	 * The first blessing returning false stops the loop and makes this return false as well.
	 */
	@Override public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			if (!subInstance.onDeath(entity, source)) return false;
		}
		return true;
	}
	/**
	 * Every equipped blessing receives the respawn, with no short-circuit.
	 */
	public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean isEnd) {
		for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
			subInstance.onRespawn(entity, isEnd);
		}
	}

	/**
	 * Predicate used when the loadout is initialized from sub-instances. Because it is protected,
	 * a subclass can change which sub-skills are treated as managed blessings.
	 */
	protected boolean isManagedCreatedSkill(ManasSkill skill) {
		return isAstraeaCreationSkill(skill);
	}

	/**
	 * Called before any loadout read so the stored unlocked and equipped lists are built from the
	 * current sub-instances.
	 */
	protected void ensureBlessingLoadoutInitialized(ManasSkillInstance instance) {
		BlessingLoadoutHelper.initializeFromSubInstances(instance, this::isManagedCreatedSkill);
	}

	/**
	 * Skills that are temporarily disabled stay in the stored loadout, but this filter keeps them
	 * out of every forwarded hook.
	 */
	protected List<ManasSkillInstance> equippedBlessings(ManasSkillInstance instance) {
		ensureBlessingLoadoutInitialized(instance);
		return BlessingLoadoutHelper.getEquippedBlessingSubInstances(instance).stream()
				.filter(subInstance -> !isTemporarilyDisabledBlessingId(subInstance.getSkillId()))
				.toList();
	}

	protected List<ResourceLocation> buildCreationMenuSkillIds(ServerPlayer player, ManasSkillInstance instance) {
		return buildGiftMenuSkillIds2(instance);
	}

	/**
	 * The display list merges the already-unlocked ids with the ids that can still be created.
	 */
	protected List<ResourceLocation> buildBlessingLoadoutSkillIds(ServerPlayer player, ManasSkillInstance instance) {
		ensureBlessingLoadoutInitialized(instance);
		return BlessingLoadoutMenu.buildDisplayIds(
				BlessingLoadoutHelper.getUnlockedBlessingIds(instance),
				buildCreationMenuSkillIds(player, instance));
	}

	public void openBlessingLoadoutMenu(ServerPlayer player, ManasSkillInstance instance) {
		ensureBlessingLoadoutInitialized(instance);
		// All lists are computed once and captured by both lambdas, so the server-side menu and
		// the data written for the client describe the same state.
		List<ResourceLocation> displayIds = buildBlessingLoadoutSkillIds(player, instance);
		List<ResourceLocation> unlockedIds = BlessingLoadoutHelper.getUnlockedBlessingIds(instance);
		List<ResourceLocation> equippedIds = BlessingLoadoutHelper.getEquippedBlessingIds(instance);
		player.openMenu(
				new SimpleMenuProvider(
						(syncId, inventory, menuPlayer) -> new BlessingLoadoutMenu(
								syncId,
								instance.getSkill(),
								0,
								getBlessingLoadoutSlots(instance),
								instance.getCoolDown(0),
								displayIds,
								unlockedIds,
								equippedIds
						),
						Component.translatable("trnightmare.skill.blessing_loadout.title")
				),
				buf -> BlessingLoadoutMenu.writeData(
						buf,
						instance.getSkill(),
						0,
						getBlessingLoadoutSlots(instance),
						instance.getCoolDown(0),
						displayIds,
						unlockedIds,
						equippedIds
				)
		);
		// The sound goes only to the opening player.
		player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
	}

	private void openBlessingBestowalMenu(ServerPlayer player, ManasSkillInstance instance, LivingEntity target) {
		// The id list comes from the config-allowed set only, so Laguna-line skills never appear
		// for bestowal.
		List<ResourceLocation> ids = buildGiftMenuSkillIds();
		player.openMenu(
				new SimpleMenuProvider(
						(syncId, inventory, menuPlayer) -> new BlessingBestowalMenu(
								syncId,
								instance.getSkill(),
								1,
								target.getUUID(),
								ids
						),
						Component.empty()
				),
				buf -> {
					// Field order: skill id, mode 1, target UUID, then the id list. The client
					// side must read them in this order.
					buf.writeResourceLocation(instance.getSkillId());
					buf.writeInt(1);
					buf.writeUUID(target.getUUID());
					buf.writeCollection(ids, FriendlyByteBuf::writeResourceLocation);
				}
		);
		player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
	}

	/**
	 * Adds one default mastery increment to the gift instance.
	 */
	public void onGiftMenuGainingMastery(ManasSkillInstance giftInstance, Player player) {
		addMasteryPoint(giftInstance, player, getDefaultMasteryIncrement(giftInstance, player, 0));
	}

	/**
	 * Rejects a pick that cannot be created, has no id, or is already unlocked, each time with the
	 * same failure message and sound. Otherwise it creates the passive sub-skill and records the
	 * blessing.
	 */
	public boolean tryAddDivineProtectionSubSkill(ServerPlayer player, ManasSkillInstance giftInstance, ManasSkill picked) {
		ensureBlessingLoadoutInitialized(giftInstance);
		if (!isAstraeaCreationSkill(picked)) {
			player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
			player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			return false;
		}
		ResourceLocation pickedId = LegacySkillHelper.getSkillId(picked);
		if (pickedId == null || BlessingLoadoutHelper.hasUnlockedBlessing(giftInstance, pickedId)) {
			player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
			player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			return false;
		}
		// Decided before adding, so a blessing created while every slot is full is unlocked but
		// not equipped.
		boolean equipOnCreate = BlessingLoadoutHelper.hasFreeEquipSlot(giftInstance, getBlessingLoadoutSlots(giftInstance));
		// The && short-circuit means addBlessing runs only if the sub-skill was created.
		boolean ok = BlessingLoadoutHelper.ensurePassiveSubSkill(giftInstance, player, picked, 0)
				&& BlessingLoadoutHelper.addBlessing(giftInstance, pickedId, equipOnCreate);
		if (ok) {
			if (equipOnCreate) {
				BlessingLoadoutHelper.setBlessingToggled(giftInstance, pickedId, player, true);
			}
			onGiftMenuGainingMastery(giftInstance, player);
			// Creation puts mode 0 on cooldown. Because mode 0 ignores its cooldown, the value is
			// only passed to the menu.
			giftInstance.setCoolDown(cfgAstraea().blessingCreationCooldown, 0);
			giftInstance.markDirty();
			// Both the instance and the holder's skill storage are marked dirty and synced, so
			// clients see the new blessing.
			SkillAPI.getSkillsFrom(player).markDirty();
			TensuraSkillCompat.sync(player);
			player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			// A null player in playSound sends the buff sound to everyone nearby, including the
			// creator.
			player.level().playSound(
					null,
					player.getX(),
					player.getY(),
					player.getZ(),
					TensuraSoundEvents.BUFF_ACTIVATE.get(),
					SoundSource.PLAYERS,
					2.0F,
					1.0F
			);
			// Tells the player when the new blessing went in without being equipped, so they know
			// to equip it from the loadout.
			if (!equipOnCreate) {
				player.displayClientMessage(
						Component.translatable("trnightmare.skill.blessing_loadout.created_unequipped", picked.getChatDisplayName(true))
								.withStyle(ChatFormatting.YELLOW),
						true
				);
			}
		} else {
			player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
			player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		}
		return ok;
	}

	/**
	 * Falls back to the default section when the root config or its Astraea part is missing, so
	 * callers never receive null.
	 */
	private static NightmareUltSkillConfig.Astraea cfgAstraea() {
		NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
		return (root != null && root.Astraea != null) ? root.Astraea : FALLBACK_GIFT;
	}
	@Override public NightmareUltSkillConfig.Default DefaultConfig() {return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Astraea;}
}
