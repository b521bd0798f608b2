/*
 * Gives a two-mode unique skill that records living entities and later pulls them to the player,
 * or banishes a targeted entity. In summon mode, a sneaking press stores the targeted entity as an
 * entry in the skill instance's NBT, and a plain press opens a menu of the stored entries. Picking
 * an entry goes through summonFromMenu, which finds the entity in any loaded level and teleports
 * it beside the player. In banish mode, holding the key for 30 ticks hands the target to
 * SummonerBanishment. The entry list is rebuilt from NBT on every read, and every write replaces
 * the whole compound and marks the instance dirty.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.SummonerMenu;
import com.github.ixrotro.trnightmare.menu.SummonerMenu.SummonEntry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SummonerSkill extends Skill {
	public static final int MODE_SUMMON = 0;
	public static final int MODE_BANISH = 1;
	private static final String TAG_SUMMON_ENTRIES = "summoner_entries";
	/**
	 * Used only as the largest ring radius when searching for a landing spot; the range for
	 * picking a target comes from the config's summonRange instead.
	 */
	private static final int DEFAULT_SUMMON_RANGE = 16;
	/**
	 * At 20 ticks per second this is a 1.5 second hold.
	 */
	private static final int BANISH_HOLD_TICKS = 30;
	private static final double BANISH_RANGE = 24.0D;
	private static final int BANISH_COOLDOWN = 10;

	public SummonerSkill() {
		super(SkillType.UNIQUE);
	}

	/**
	 * Reads the config on each call and falls back to a fresh Summoner with default values when
	 * the registry or its field is null, so callers never get null.
	 */
	private static NightmareUniqueSkillConfig.Summoner cfg(){
		NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
		return root != null && root.Summoner != null ? root.Summoner : new NightmareUniqueSkillConfig.Summoner();
	}

	@Override
	public double getDefaultAcquiringMagiculeCost(){
		return cfg().mpAcquirement;
	}

	@Override
	public boolean checkAcquiringRequirement(Player entity, double newEP){
		// Always false, so the normal EP-based acquisition check never grants this skill.
		return false;
	}

	@Override
	public int getMaxMastery(){
		return cfg().maxMastery;
	}

	@Override
	public int getModes(ManasSkillInstance instance){
		return 2;
	}

	@Override
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse){
		// Only two modes exist, so reverse makes no difference; any value other than MODE_SUMMON
		// switches back to summon.
		return mode == MODE_SUMMON ? MODE_BANISH : MODE_SUMMON;
	}

	@Override
	public Component getModeName(ManasSkillInstance instance, int mode){
		return Component.translatable(mode == MODE_BANISH ? "trnightmare.skill.summoner.mode.banish" : "trnightmare.skill.summoner.mode.summon");
	}

	@Override
	public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity){
		// Entries are created only when absent, so relearning the skill keeps the recorded list.
		if(!instance.getOrCreateTag().contains(TAG_SUMMON_ENTRIES)){
			saveEntries(instance, new ArrayList<>());
		}
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){
		// Banish mode is handled by onHeld, and menus and entry storage need the server-side
		// player, so client calls stop here.
		if(mode != MODE_SUMMON || !(entity instanceof ServerPlayer)){
			return;
		}
		ServerPlayer player = (ServerPlayer) entity;
		if(player.isShiftKeyDown()){
			addTargetToMenu(instance, player);
		}else{
			openSummonMenu(player, instance);
		}
	}

	@Override
	public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode){
		if(mode != MODE_BANISH){
			return false;
		}
		// Public and static with a cooldown mode parameter so other callers can reuse the hold
		// logic and put the cooldown on their own mode.
		return holdBanishment(instance, entity, heldTicks, MODE_BANISH);
	}

	public static boolean holdBanishment(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int cooldownMode){
		if(!(entity.level() instanceof ServerLevel)){
			return false;
		}
		ServerLevel level = (ServerLevel) entity.level();
		// Particles appear on ticks 0, 4, 8 and so on, giving eight bursts before the hold
		// completes at tick 30.
		if(heldTicks % 4 == 0){
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + 1.0, entity.getZ(), 6, 0.6, 0.8, 0.6, 0.05);
		}
		// Returning true keeps the hold going; from tick 30 on the banish is tried once and false
		// ends the hold.
		if(heldTicks < BANISH_HOLD_TICKS){
			return true;
		}
		LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, BANISH_RANGE, false);
		if(target != null && target != entity){
			// Mastery and cooldown are applied only when the banish succeeds; a failed banish
			// gives no message here.
			if(SummonerBanishment.banish(entity, target)){
				instance.addMasteryPoint(entity);
				instance.setCoolDown(BANISH_COOLDOWN, cooldownMode);
			}
		}else{
			if(entity instanceof Player){
				((Player) entity).displayClientMessage(Component.translatable("trnightmare.skill.summoner.no_target"), true);
			}
		}
		return false;
	}

	public static void addTargetToMenu(ManasSkillInstance instance, ServerPlayer player){
		LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().summonRange, false);
		if(target == null || target == player){
			player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.no_target"), true);
			return;
		}
		List<SummonEntry> entries = getEntries(instance);
		// Duplicates are detected by UUID string, so the same entity is never stored twice, even
		// after it is renamed.
		if(entries.stream().anyMatch(entry -> entry.getUuid().equals(target.getUUID().toString()))){
			player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.already_added", target.getName()), true);
			return;
		}
		// The cap is at least 1 even when the config holds 0 or less. With a cap of 5 and five
		// entries, the oldest entry at index 0 is dropped, and the new entry brings the list back
		// to five.
		if(entries.size() >= Math.max(1, cfg().maxSummonEntries)){
			entries.remove(0);
		}
		entries.add(createEntry(target));
		saveEntries(instance, entries);
		player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.added", target.getName()), true);
	}

	public static void summonFromMenu(ServerPlayer player, ManasSkillInstance instance, SummonEntry entry){
		if(instance == null || entry == null){
			return;
		}
		// An entry whose entity cannot be found in any loaded level, for example because it died
		// or is unloaded, is removed from the list rather than kept.
		Optional<LivingEntity> targetOpt = findEntity(player, entry.getUuid());
		if(targetOpt.isEmpty()){
			List<SummonEntry> entries = getEntries(instance);
			entries.removeIf(candidate -> candidate.getUuid().equals(entry.getUuid()));
			saveEntries(instance, entries);
			player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.target_missing"), true);
			return;
		}
		LivingEntity target = targetOpt.get();
		// Summoning yourself is ignored without a message.
		if(target == player){
			return;
		}
		// The stored last-known location is refreshed from where the entity was before the
		// teleport.
		entry.setDimension(target.level().dimension().location().toString());
		entry.setX(target.getX());
		entry.setY(target.getY());
		entry.setZ(target.getZ());
		updateEntry(instance, entry);
		// The returned position is the floor block, so adding 1.0 to Y sets the entity on top of
		// it, and adding 0.5 to X and Z centres it.
		BlockPos summonPos = findSummonPosition(player, target);
		target.teleportTo((ServerLevel) player.level(), summonPos.getX() + 0.5, summonPos.getY() + 1.0, summonPos.getZ() + 0.5, Set.of(), target.getYRot(), target.getXRot());
		instance.addMasteryPoint(player);
		player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.summoned", target.getName()), true);
	}

	public static void openSummonMenu(ServerPlayer player, ManasSkillInstance instance){
		List<SummonEntry> entries = getEntries(instance);
		if(entries.isEmpty()){
			player.displayClientMessage(Component.translatable("trnightmare.skill.summoner.none"), true);
			return;
		}
		// The entries go both to the server-side menu and into the open buffer, so the client can
		// build the same list.
		player.openMenu(new SimpleMenuProvider(
				(syncId, inv, p) -> new SummonerMenu(syncId, inv, entries, instance),
				Component.translatable("trnightmare.skill.summoner.menu")),
				buf -> SummonerMenu.writeOpenBuffer(buf, entries));
	}

	/**
	 * A matching UUID is replaced in place so the entry keeps its menu position; otherwise it is
	 * appended at the end.
	 */
	private static void updateEntry(ManasSkillInstance instance, SummonEntry entry) {
		List<SummonEntry> entries = getEntries(instance);
		for(int i = 0; i < entries.size(); i++){
			if(entries.get(i).getUuid().equals(entry.getUuid())){
				entries.set(i, entry);
				saveEntries(instance, entries);
				return;
			}
		}
		entries.add(entry);
		saveEntries(instance, entries);
	}

	private static List<SummonEntry> getEntries(ManasSkillInstance instance) {
		CompoundTag entriesTag = instance.getOrCreateTag().getCompound(TAG_SUMMON_ENTRIES);
		List<SummonEntry> entries = new ArrayList<>();
		List<String> keys = new ArrayList<>(entriesTag.getAllKeys());
		// Tags are stored by UUID key, and key iteration order is not fixed, so the saved order
		// value restores insertion order. A missing order value reads as 0.
		keys.sort(Comparator.comparingInt(key -> entriesTag.getCompound(key).getInt("order")));
		for(String key : keys){
			CompoundTag entryTag = entriesTag.getCompound(key);
			entries.add(new SummonEntry(
					entryTag.getString("uuid"),
					entryTag.getString("name"),
					entryTag.getString("entityType"),
					entryTag.getString("dimension"),
					entryTag.getDouble("x"),
					entryTag.getDouble("y"),
					entryTag.getDouble("z")
			));
		}
		return entries;
	}

	private static void saveEntries(ManasSkillInstance instance, List<SummonEntry> entries) {
		CompoundTag entriesTag = new CompoundTag();
		for(SummonEntry entry : entries){
			CompoundTag entryTag = new CompoundTag();
			entryTag.putString("uuid", entry.getUuid());
			entryTag.putString("name", entry.getName());
			entryTag.putString("entityType", entry.getEntityType());
			entryTag.putString("dimension", entry.getDimension());
			entryTag.putDouble("x", entry.getX());
			entryTag.putDouble("y", entry.getY());
			entryTag.putDouble("z", entry.getZ());
			// The size before this put gives the orders 0, 1, 2 and so on in list order.
			entryTag.putInt("order", entriesTag.size());
			// Keying by UUID means a repeated UUID overwrites the earlier tag instead of adding a
			// second one.
			entriesTag.put(entry.getUuid(), entryTag);
		}
		instance.getOrCreateTag().put(TAG_SUMMON_ENTRIES, entriesTag);
		instance.markDirty();
	}

	private static SummonEntry createEntry(LivingEntity entity) {
		return new SummonEntry(
				entity.getUUID().toString(),
				entity.getName().getString(),
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
				entity.level().dimension().location().toString(),
				entity.getX(), entity.getY(), entity.getZ()
		);
	}

	private static Optional<LivingEntity> findEntity(ServerPlayer player, String uuid) {
		try {
			// A malformed UUID string throws IllegalArgumentException, which is turned into an
			// empty result.
			UUID targetId = UUID.fromString(uuid);
			for(ServerLevel level : player.server.getAllLevels()){
				Entity entity = level.getEntity(targetId);
				// An entity with this UUID that is not living is skipped, and the search moves on
				// to the next level.
				if(entity instanceof LivingEntity){
					return Optional.of((LivingEntity) entity);
				}
			}
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	private static BlockPos findSummonPosition(ServerPlayer player, LivingEntity target) {
		BlockPos base = player.blockPosition();
		// Searches square rings of radius 1 to 16 around the player's block at the same height and
		// returns the first spot where an entity can stand. If none is found, it falls back to the
		// block under the player.
		for(int radius = 1; radius <= DEFAULT_SUMMON_RANGE; radius++){
			for(int dx = -radius; dx <= radius; dx++){
				for(int dz = -radius; dz <= radius; dz++){
					// Skips interior cells, so each radius tests only its perimeter; for radius 1
					// these are the eight cells around the player.
					if(Math.abs(dx) != radius && Math.abs(dz) != radius){
						continue;
					}
					BlockPos candidate = base.offset(dx, 0, dz);
					if(canStandAt(player.level(), candidate)){
						// Returns the floor block, not the standing block, to match the +1.0
						// offset the caller adds.
						return candidate.below();
					}
				}
			}
		}
		return base.below();
	}

	/**
	 * A spot needs a non-air block below it and air at both the feet and head blocks, giving a
	 * two-block gap above the floor.
	 */
	private static boolean canStandAt(Level level, BlockPos pos) {
		BlockState floorState = level.getBlockState(pos.below());
		return !floorState.isAir()
				&& level.getBlockState(pos).isAir()
				&& level.getBlockState(pos.above()).isAir();
	}

	@Override
	@Nullable
	public MutableComponent getName() {
		return Component.translatable("trnightmare.skill.summoner");
	}

	@Override
	public MutableComponent getSkillDescription() {
		return Component.translatable("trnightmare.skill.summoner.description");
	}

}
