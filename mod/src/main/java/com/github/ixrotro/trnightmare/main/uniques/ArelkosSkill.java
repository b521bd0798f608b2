/*
 * A unique skill with three key-pressed modes: Giants Requiem summons up to two sentient clones,
 * Cowardice gives a timed dodge chance and speed boost, and Mineral Shifting mines a targeted ore
 * or suspicious block and swaps in a plain block. Every tick it teaches three earth magics if they
 * are missing, punishes holding a tool or weapon with fragility and paralysis, and adds or removes
 * the Cowardice attribute modifiers. Whether Cowardice is active depends on a game-time deadline
 * kept in the skill instance's tag. Clone UUIDs are stored as a string list in the same tag and
 * pruned before each summon so that at most two live clones are counted. Damage hooks add a
 * bare-hand bonus tiered by EP and, while Cowardice is active, a chance to cancel incoming damage.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.EarthMagics;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ArelkosSkill extends Skill {
	private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/arelkos.png");
	/**
	 * Fixed modifier ids let tickCowardice replace the same modifier each tick and let
	 * onForgetSkill remove it by id.
	 */
	private static final ResourceLocation COWARDICE_SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "arelkos_cowardice_speed");
	private static final ResourceLocation COWARDICE_STEP_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "arelkos_cowardice_step");
	/**
	 * Holds the absolute game time at which Cowardice ends; a missing entry reads as 0, which is
	 * treated as inactive.
	 */
	private static final String TAG_COWARDICE_UNTIL = "arelkos_cowardice_until";
	private static final String TAG_CLONES = "arelkos_clone_ids";

	/**
	 * These indices are shared by nextMode, getModeName and onPressed, so all three must change
	 * together.
	 */
	private static final int MODE_GIANTS_REQUIEM = 0;
	private static final int MODE_COWARDICE = 1;
	private static final int MODE_MINERAL_SHIFTING = 2;

	/**
	 * Costs are magicules drained on cast; the mastery variants take over once the instance is
	 * mastered.
	 */
	private static final double GIANTS_REQUIEM_COST = 2000.0D;
	private static final double GIANTS_REQUIEM_COST_MASTERY = 1500.0D;
	private static final int GIANTS_REQUIEM_COOLDOWN = 200;
	private static final int GIANTS_REQUIEM_COOLDOWN_MASTERY = 120;
	private static final int GIANTS_REQUIEM_CLONE_LIFETIME = 600;

	private static final double COWARDICE_COST = 1000.0D;
	private static final int COWARDICE_DURATION_TICKS = 600;
	private static final int COWARDICE_COOLDOWN = 120;
	/**
	 * Compared with nextFloat, which falls in [0, 1), so about half of the incoming hits are
	 * cancelled.
	 */
	private static final float COWARDICE_DODGE_CHANCE = 0.5F;

	/**
	 * An amplifier of 4 shows as level V, because amplifier 0 is level I.
	 */
	private static final int TOOL_PENALTY_LEVEL = 4;

	public ArelkosSkill() {
		super(SkillType.UNIQUE);
	}

	@Override
	public ResourceLocation getSkillIcon() {
		return ICON;
	}

	@Override
	public MutableComponent getName() {
		return Component.translatable("trnightmare.skill.arelkos");
	}

	@Override
	public MutableComponent getSkillDescription() {
		return Component.translatable("trnightmare.skill.arelkos.description");
	}

	@Override
	public int getModes(ManasSkillInstance instance) {
		return 3;
	}

	@Override
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
		if (reverse) {
			return mode == MODE_GIANTS_REQUIEM ? MODE_MINERAL_SHIFTING : mode - 1;
		}
		return mode == MODE_MINERAL_SHIFTING ? MODE_GIANTS_REQUIEM : mode + 1;
	}

	@Override
	public Component getModeName(ManasSkillInstance instance, int mode) {
		MutableComponent component = switch (mode) {
			case MODE_GIANTS_REQUIEM -> Component.translatable("trnightmare.skill.mode.arelkos.giants_requiem");
			case MODE_COWARDICE -> Component.translatable("trnightmare.skill.mode.arelkos.cowardice");
			case MODE_MINERAL_SHIFTING -> Component.translatable("trnightmare.skill.mode.arelkos.mineral_shifting");
			default -> Component.empty();
		};
		return component;
	}

	@Override
	public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
		// Always true, so onTick runs for the wielder on every tick the skill is held.
		return true;
	}

	@Override
	public void onTick(ManasSkillInstance instance, LivingEntity entity) {
		// All three steps run every tick, so their work must stay cheap and repeatable.
		ensureEarthBound(instance, entity);
		applyToolPenalty(entity);
		tickCowardice(instance, entity);
	}

	@Override
	public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
		// The Cowardice modifiers are added as permanent, so they are removed here when the skill
		// is forgotten.
		removeModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID);
		removeModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID);
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		// Only the selected mode picks the action; keyNumber has no effect on the result.
		switch (mode) {
			case MODE_GIANTS_REQUIEM -> castGiantsRequiem(instance, entity);
			case MODE_COWARDICE -> castCowardice(instance, entity);
			case MODE_MINERAL_SHIFTING -> castMineralShifting(instance, entity);
			default -> {
			}
		}
	}

	// While Cowardice is active, returning false lets the wielder dodge the hit by chance.
	public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
		// A new roll is made for each damage event, so over a long fight roughly half of the hits
		// get through.
		if (isCowardiceActive(instance, entity) && entity.getRandom().nextFloat() < COWARDICE_DODGE_CHANCE) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
		// The bonus only applies when the main hand is empty, and the hit always goes ahead.
		applyBareHandDamageBonus(owner, amount);
		return true;
	}

	public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
		applyBareHandDamageBonus(owner, amount);
		return true;
	}

	private void ensureEarthBound(ManasSkillInstance instance, LivingEntity entity) {
		// learnIfMissing checks storage first, so calling this every tick does not relearn or
		// reset skills that are already held.
		SkillStorage storage = SkillAPI.getSkillsFrom(entity);
		learnIfMissing(storage, EarthMagics.DIG.get());
		learnIfMissing(storage, EarthMagics.TUNNEL.get());
		learnIfMissing(storage, EarthMagics.TREMOUR.get());
	}

	private static void learnIfMissing(SkillStorage storage, ManasSkill skill) {
		if (storage.getSkill(skill).isEmpty()) {
			storage.learnSkill(skill.createDefaultInstance());
		}
	}

	private void applyToolPenalty(LivingEntity entity) {
		// The effects last 40 ticks and are reapplied every tick, so they never wear off while the
		// item is held and run out within 40 ticks after it is put away.
		ItemStack stack = entity.getMainHandItem();
		if (stack.isEmpty()) {
			return;
		}
		if (!isToolOrWeapon(stack)) {
			return;
		}

		Holder<MobEffect> fragility = TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY);
		Holder<MobEffect> paralysis = TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS);
		entity.addEffect(new MobEffectInstance(fragility, 40, TOOL_PENALTY_LEVEL, false, false, true));
		entity.addEffect(new MobEffectInstance(paralysis, 40, TOOL_PENALTY_LEVEL, false, false, true));
	}

	private static boolean isToolOrWeapon(ItemStack stack) {
		if (stack.getItem() instanceof DiggerItem
				|| stack.getItem() instanceof SwordItem
				|| stack.getItem() instanceof TridentItem
				|| stack.getItem() instanceof BowItem
				|| stack.getItem() instanceof CrossbowItem
				|| stack.getItem() instanceof ProjectileWeaponItem) {
			return true;
		}
		return false;
	}

	private void applyBareHandDamageBonus(LivingEntity owner, Changeable<Float> amount) {
		// Any held item, whether a tool or not, cancels the bonus.
		if (!owner.getMainHandItem().isEmpty()) {
			return;
		}
		double ep = getEP(owner);
		// Example: EP 30,000 falls in the 8 tier, so a 10-damage punch becomes 18.
		double bonus = getPunchBonus(ep);
		amount.set(amount.get() + (float) bonus);
	}

	private void castGiantsRequiem(ManasSkillInstance instance, LivingEntity entity) {
		if (!(entity instanceof Player player)) {
			return;
		}
		if (!(entity.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		// The cooldown is checked before anything is pruned or drained, so a cast during cooldown
		// changes nothing.
		if (SkillInstanceCompat.onCooldownAny(instance)) {
			return;
		}

		// Pruning first frees the slots of clones that died or can no longer be found, so they do
		// not count toward the limit of two.
		pruneCloneList(instance, serverLevel);
		List<UUID> active = getCloneList(instance);
		if (active.size() >= 2) {
			player.displayClientMessage(Component.translatable("trnightmare.skill.arelkos.giants_requiem.limit").withStyle(ChatFormatting.RED), true);
			return;
		}

		double cost = instance.isMastered(entity) ? GIANTS_REQUIEM_COST_MASTERY : GIANTS_REQUIEM_COST;
		// The drain comes after the limit check, so a cast refused by the limit costs nothing; a
		// failed drain returns before any cooldown or mastery point.
		if (!EnergyHelper.drainEnergy(entity, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
			return;
		}

		double ownerEp = getEP(entity);
		// The loop fills up to two slots. With one surviving clone, only one new clone is made,
		// but the full cost has already been paid.
		for (int i = 0; i < 2 && active.size() < 2; i++) {
			CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), serverLevel);
			// Random offsets in [-2, 2) blocks on x and z put each clone near the caster at the
			// same height.
			Vec3 offset = entity.position().add((serverLevel.random.nextDouble() - 0.5D) * 4.0D, 0.0D, (serverLevel.random.nextDouble() - 0.5D) * 4.0D);
			clone.setPos(offset.x, offset.y, offset.z);
			clone.setSkill(instance);
			// Stats are copied without skills; health is then set to the copied maximum so the
			// clone spawns at full health.
			clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.NONE, true);
			clone.setHealth(clone.getMaxHealth());
			if (player != null) {
				clone.tame(player);
			}

			CloneEntity.copyRotation(entity, clone);
			clone.getPersistentData().putBoolean("trnightmare_arelkos_sentient_clone", true);

			// Clones get half the owner's EP with a floor of 1, so an owner with 10,000 EP makes
			// 5,000-EP clones and an owner with 0 EP makes 1-EP clones.
			double cloneEp = Math.max(1.0D, ownerEp * 0.5D);
			SummonExistenceHelper.applySummonExistence(clone, cloneEp);
			AlternativeParallelHelper.grantCombatCloneSentient(clone);

			SkillStorage cloneSkills = SkillAPI.getSkillsFrom(clone);
			learnIfMissing(cloneSkills, EarthMagics.DIG.get());
			learnIfMissing(cloneSkills, EarthMagics.TUNNEL.get());
			learnIfMissing(cloneSkills, EarthMagics.TREMOUR.get());
			// Marks the clone's storage dirty so the newly learned earth magics are saved and
			// synced.
			cloneSkills.markDirty();

			// This runs after copying and learning, so any regeneration skill or effect the clone
			// picked up is removed before it enters the world.
			stripProblematicCloneRegeneration(clone);

			serverLevel.addFreshEntity(clone);
			// The UUID is recorded only after the clone is added, and the list is saved once after
			// the loop.
			active.add(clone.getUUID());
		}

		saveCloneList(instance, active);

		// Mastery lowers both the cost and the cooldown, and each successful cast adds a mastery
		// point.
		int cooldown = instance.isMastered(entity) ? GIANTS_REQUIEM_COOLDOWN_MASTERY : GIANTS_REQUIEM_COOLDOWN;
		SkillInstanceCompat.setCooldownForInstance(instance, cooldown);
		instance.addMasteryPoint(entity);

		// A null player means the sound is played for everyone nearby, including the caster.
		serverLevel.playSound(null, entity.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	private void castCowardice(ManasSkillInstance instance, LivingEntity entity) {
		if (!(entity instanceof Player player)) {
			return;
		}
		if (SkillInstanceCompat.onCooldownAny(instance)) {
			return;
		}
		if (!EnergyHelper.drainEnergy(entity, null, COWARDICE_COST, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
			return;
		}

		// The deadline is absolute: a cast at game time 1,000 stores 1,600.
		long until = entity.level().getGameTime() + COWARDICE_DURATION_TICKS;
		instance.getOrCreateTag().putLong(TAG_COWARDICE_UNTIL, until);
		instance.markDirty();

		// The effects and the tag deadline use the same duration, so the effects and the attribute
		// modifiers end together.
		entity.addEffect(new MobEffectInstance(NightmareMobEffects.INTANGIBLE, COWARDICE_DURATION_TICKS, 0, false, false, true));
		entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, COWARDICE_DURATION_TICKS, 1, false, false, true));
		SkillInstanceCompat.setCooldownForInstance(instance, COWARDICE_COOLDOWN);
		player.displayClientMessage(Component.translatable("trnightmare.skill.arelkos.cowardice.active"), true);
	}

	private void tickCowardice(ManasSkillInstance instance, LivingEntity entity) {
		if (isCowardiceActive(instance, entity)) {
			// Adds 0.6 to step height and multiplies the final movement speed by 1.15. The values
			// are rewritten every tick while active.
			applyOrReplaceModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID, 0.6D, AttributeModifier.Operation.ADD_VALUE);
			applyOrReplaceModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		} else {
			// Removing an id that is not present does nothing, so this branch can run on every
			// inactive tick.
			removeModifier(entity, Attributes.STEP_HEIGHT, COWARDICE_STEP_ID);
			removeModifier(entity, Attributes.MOVEMENT_SPEED, COWARDICE_SPEED_ID);
		}
	}

	private boolean isCowardiceActive(ManasSkillInstance instance, LivingEntity entity) {
		// Strictly greater, so on the tick that equals the deadline Cowardice already counts as
		// over.
		return instance.getOrCreateTag().getLong(TAG_COWARDICE_UNTIL) > entity.level().getGameTime();
	}

	private void castMineralShifting(ManasSkillInstance instance, LivingEntity entity) {
		// Only runs on the server, because drops and block changes must happen there.
		if (!(entity.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		// Casts a ray up to 16 blocks from the eyes against collision shapes, ignoring fluids.
		BlockHitResult hit = entity.level().clip(new ClipContext(entity.getEyePosition(), entity.getEyePosition().add(entity.getLookAngle().scale(16.0D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		// A miss gives no drops and no mastery point.
		if (hit.getType() != HitResult.Type.BLOCK) {
			return;
		}

		BlockPos pos = hit.getBlockPos();
		BlockState state = serverLevel.getBlockState(pos);
		boolean mastered = instance.isMastered(entity);

		if (isOre(state)) {
			mineAndReplace(serverLevel, pos, state, entity, mastered, replacementForOre(state));
			instance.addMasteryPoint(entity);
			return;
		}

		// Suspicious sand becomes plain sand and suspicious gravel becomes plain gravel.
		if (state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL)) {
			Block replace = state.is(Blocks.SUSPICIOUS_GRAVEL) ? Blocks.GRAVEL : Blocks.SAND;
			// The hidden item lives in the block entity, not in the block's loot table.
			if (serverLevel.getBlockEntity(pos) instanceof BrushableBlockEntity brushable) {
				// Only a player can unpack the loot table; for other entities, only an item
				// already stored in the block entity is dropped.
				if (entity instanceof Player p) brushable.unpackLootTable(p);
				ItemStack hidden = brushable.getItem();
				if (!hidden.isEmpty()) Block.popResource(serverLevel, pos, hidden.copy());
			}
			// The hidden item has already been popped, so this adds the block's own drops and then
			// replaces it.
			mineAndReplace(serverLevel, pos, state, entity, mastered, replace);
			instance.addMasteryPoint(entity);
		}
	}

	private static void mineAndReplace(ServerLevel level, BlockPos pos, BlockState state, LivingEntity breaker, boolean mastered, Block replacement) {
		// The block entity is read before the block is replaced, because loot that depends on it
		// would be lost afterwards.
		BlockEntity be = level.getBlockEntity(pos);
		// Drops are computed as if the block were broken with an empty tool.
		List<ItemStack> drops = Block.getDrops(state, level, pos, be, breaker, ItemStack.EMPTY);
		for (ItemStack stack : drops) {
			Block.popResource(level, pos, stack.copy());
			// A mastered instance pops every stack twice, doubling the yield.
			if (mastered) {
				Block.popResource(level, pos, stack.copy());
			}
		}
		// The block is replaced instead of being set to air, so the ore vein leaves solid terrain
		// behind.
		level.setBlockAndUpdate(pos, replacement.defaultBlockState());
	}

	private static boolean isOre(BlockState state) {
		return state.is(TensuraBlockTags.ORES);
	}

	private static Block replacementForOre(BlockState state) {
		// The Nether check comes first, so a Nether ore becomes netherrack whatever its id
		// contains.
		if (state.is(TensuraBlockTags.ORES_NETHER)) {
			return Blocks.NETHERRACK;
		}
		// Example: deepslate_iron_ore contains "deepslate" and becomes deepslate, while iron_ore
		// becomes stone.
		String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		return path.contains("deepslate") ? Blocks.DEEPSLATE : Blocks.STONE;
	}

	private static double getEP(LivingEntity entity) {
		return TensuraEPCapability.getEP(entity);
	}

	/**
	 * Tiers: at least 2,000,000 gives 20; 500,001 up to 2,000,000 gives 14; 20,001 up to 500,001
	 * gives 8; anything below 20,001 gives 5.
	 */
	private static double getPunchBonus(double ep) {
		if (ep >= 2_000_000.0D) {
			return 20.0D;
		}
		if (ep >= 500_001.0D) {
			return 14.0D;
		}
		if (ep >= 20_001.0D) {
			return 8.0D;
		}
		return 5.0D;
	}

	/**
	 * Entities without the attribute are skipped. The old modifier is removed first because adding
	 * a modifier whose id is already present throws.
	 */
	private static void applyOrReplaceModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
		AttributeInstance inst = entity.getAttribute(attribute);
		if (inst == null) {
			return;
		}
		inst.removeModifier(id);
		inst.addPermanentModifier(new AttributeModifier(id, amount, operation));
	}

	private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
		AttributeInstance inst = entity.getAttribute(attribute);
		if (inst != null) {
			inst.removeModifier(id);
		}
	}

	private static List<UUID> getCloneList(ManasSkillInstance instance) {
		List<UUID> result = new ArrayList<>();
		// Type 8 is the NBT string tag id, so entries of any other type are left out of the list.
		ListTag list = instance.getOrCreateTag().getList(TAG_CLONES, 8);
		for (int i = 0; i < list.size(); i++) {
			try {
				// Malformed UUID strings are skipped, so one bad entry does not discard the rest.
				result.add(UUID.fromString(list.getString(i)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	private static void saveCloneList(ManasSkillInstance instance, List<UUID> uuids) {
		ListTag list = new ListTag();
		for (UUID uuid : uuids) {
			list.add(StringTag.valueOf(uuid.toString()));
		}
		// The whole stored list is replaced, so the list passed in becomes the full record.
		instance.getOrCreateTag().put(TAG_CLONES, list);
		instance.markDirty();
	}

	private static void pruneCloneList(ManasSkillInstance instance, ServerLevel level) {
		List<UUID> current = getCloneList(instance);
		current.removeIf(uuid -> {
			Entity e = level.getEntity(uuid);
			// Clones that are unloaded, removed, dead or of the wrong entity type all leave the
			// list.
			return !(e instanceof CloneEntity clone) || !clone.isAlive();
		});
		saveCloneList(instance, current);
	}

	private static void stripProblematicCloneRegeneration(CloneEntity clone) {
		SkillStorage cloneSkills = SkillAPI.getSkillsFrom(clone);
		// Each regeneration skill is forgotten only if the clone holds it, and the effects are
		// then cleared separately.
		cloneSkills.getSkill(CommonSkills.SELF_REGENERATION.get()).ifPresent(skill -> cloneSkills.forgetSkill(CommonSkills.SELF_REGENERATION.get()));
		cloneSkills.getSkill(ExtraSkills.ULTRASPEED_REGENERATION.get()).ifPresent(skill -> cloneSkills.forgetSkill(ExtraSkills.ULTRASPEED_REGENERATION.get()));
		cloneSkills.getSkill(ExtraSkills.INFINITE_REGENERATION.get()).ifPresent(skill -> cloneSkills.forgetSkill(ExtraSkills.INFINITE_REGENERATION.get()));
		clone.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
		clone.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
		clone.removeEffect(MobEffects.REGENERATION);
	}
}
