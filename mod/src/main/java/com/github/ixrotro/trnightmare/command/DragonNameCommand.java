/*
 * Handles /dragonname, which lets a player give a surname to a dragon held in their inner world.
 * The dragon word and the surname are validated first, then the caller's Inner World instance goes
 * through the imprint, reputation, surname and magicule checks in a fixed order. Magicule is
 * drained only after every check has passed, so a failed attempt costs nothing. After the surname
 * and reputation are written, the player may be self-named; soul authority for that is found
 * either in DealWorldData or by scanning other online players for a matching soul item.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.family.FamilyHelper;
import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.item.SoulItem;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Command for giving a Veldanavan a surname. It requires an inner world, a
 * mentality image of the named Veldanavan with at least 100 reputation, no
 * surname yet, and at least 150000 Max Magicule (which is drained). On
 * success the Veldanavan gets the surname, the player gains reputation, and
 * the player may take the surname as their own family name.
 */
public final class DragonNameCommand {

	/**
	 * Used only for tab completion; which words are accepted is decided by
	 * DragonType.fromCommandName.
	 */
	private static final List<String> DRAGON_NAMES = List.of("Veldora", "Velgrynd", "Velzard", "Velgaia");

	/**
	 * Thrown from execute, these appear as error messages to the caller. The numbers passed into
	 * LOW_REP, LOW_MAX_MP and NOT_ENOUGH_MP are written separately from the 100 and 150000 checks
	 * in execute, so both must be changed together.
	 */
	private static final SimpleCommandExceptionType NEED_INNER_WORLD =
			new SimpleCommandExceptionType(Component.translatable("trnightmare.command.dragonname.no_inner_world"));
	private static final SimpleCommandExceptionType UNKNOWN_DRAGON =
			new SimpleCommandExceptionType(Component.translatable("trnightmare.command.dragonname.unknown_dragon"));
	private static final SimpleCommandExceptionType NOT_IMPRINTED =
			new SimpleCommandExceptionType(Component.translatable("trnightmare.command.dragonname.not_imprinted"));
	private static final SimpleCommandExceptionType LOW_REP = new SimpleCommandExceptionType(
			Component.translatable("trnightmare.command.dragonname.low_rep", 100));
	private static final SimpleCommandExceptionType ALREADY_SURNAMED =
			new SimpleCommandExceptionType(Component.translatable("trnightmare.command.dragonname.already_surnamed"));
	private static final SimpleCommandExceptionType LOW_MAX_MP = new SimpleCommandExceptionType(
			Component.translatable("trnightmare.command.dragonname.low_max_mp", 150000));
	private static final SimpleCommandExceptionType NOT_ENOUGH_MP = new SimpleCommandExceptionType(
			Component.translatable("trnightmare.command.dragonname.not_enough_mp", 150000));

	private DragonNameCommand() {
	}

	/**
	 * There is no permission requirement, so any player can run this. Because greedyString takes
	 * the rest of the input, a surname may contain spaces.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("dragonname")
				.then(Commands.argument("dragon", StringArgumentType.word())
						.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DRAGON_NAMES, builder))
						.then(Commands.argument("surname", StringArgumentType.greedyString())
								.executes(DragonNameCommand::execute)));
	}

	private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();

		DragonType type = DragonType.fromCommandName(StringArgumentType.getString(ctx, "dragon"));
		if (type == null) {
			throw UNKNOWN_DRAGON.create();
		}
		// The length is checked after trimming, so "  Tempest " becomes "Tempest" (7 characters);
		// the allowed range is 1 to 32. This check returns 0 with a message, while later checks
		// throw.
		String surname = StringArgumentType.getString(ctx, "surname").trim();
		if (surname.isEmpty() || surname.length() > 32) {
			ctx.getSource().sendFailure(
					Component.translatable("trnightmare.command.dragonname.bad_surname").withStyle(ChatFormatting.RED));
			return 0;
		}

		Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(CommonSkills.INNER_WORLD.get());
		if (opt.isEmpty()) {
			throw NEED_INNER_WORLD.create();
		}
		ManasSkillInstance instance = opt.get();
		if (!InnerWorldDragonData.hasMentalImage(instance, type)) {
			throw NOT_IMPRINTED.create();
		}
		// The threshold is inclusive: a reputation of exactly 100 passes.
		if (InnerWorldDragonData.getRep(instance, type) < 100) {
			throw LOW_REP.create();
		}
		// This check makes naming one-time per dragon, since a successful run sets the surname
		// below.
		if (InnerWorldDragonData.hasSurname(instance, type)) {
			throw ALREADY_SURNAMED.create();
		}
		// Max magicule is checked before the drain, so LOW_MAX_MP covers a pool too small overall.
		// A player whose maximum is large enough can still get NOT_ENOUGH_MP if drainEnergy
		// returns false.
		double maxMp = EnergyHelper.getMaxMagicule(player);
		if (maxMp < 150000.0) {
			throw LOW_MAX_MP.create();
		}
		if (!EnergyHelper.drainEnergy(player, null, 150000.0, false,
				EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
			throw NOT_ENOUGH_MP.create();
		}

		// All writes come after the drain has succeeded: first the surname, then +100 reputation,
		// then the optional self-naming.
		InnerWorldDragonData.setSurname(instance, type, surname);
		InnerWorldDragonData.addRep(instance, type, 100, player);
		trySelfNamePlayer(player, surname);

		ctx.getSource().sendSuccess(() -> Component.translatable(
				"trnightmare.command.dragonname.success", type.chatName(), surname,
				100).withStyle(ChatFormatting.GOLD), false);
		return 1;
	}

	/**
	 * Gives the player their own name and the surname as family name, unless
	 * they have a permanent owner, or they are not nameable and nobody holds
	 * soul authority over them. An existing name or family name is kept.
	 */
	private static void trySelfNamePlayer(ServerPlayer player, String surname) {
		IExistence existence = TensuraStorages.getExistenceFrom(player);
		// A permanent owner ends the attempt before any soul-authority lookup or inventory scan is
		// done.
		if (existence.getPermanentOwner() != null) {
			return;
		}
		boolean hasSoulAuthority = false;
		DealWorldData worldData = DealWorldData.get(player.serverLevel());
		UUID soulOwner = worldData.getSoulOwner(player.getUUID());
		if (soulOwner != null) {
			hasSoulAuthority = true;
		}
		// The scan of online players runs only when DealWorldData has no soul owner recorded,
		// because it is the expensive path.
		if (!hasSoulAuthority) {
			hasSoulAuthority = anyoneHasSoulItemFor(player);
		}
		if (!existence.isNameable() && !hasSoulAuthority) {
			return;
		}
		// A name is only ever added, never overwritten: it is set from the game-profile name only
		// when the existence has none yet.
		if (existence.getName() == null) {
			existence.setName(player.getGameProfile().getName());
			existence.markDirty();
		}
		// An existing family name is kept, even though the dragon has just received the surname.
		if (CharacterNameHelper.familyName(player) == null) {
			FamilyHelper.applyFamilyName(player, surname);
		}
	}

	/**
	 * Returns false when the player has no server. The target's own inventories are skipped, so
	 * only another player's soul item grants authority. The loop stops at the first match.
	 */
	private static boolean anyoneHasSoulItemFor(ServerPlayer target) {
		MinecraftServer server = target.getServer();
		if (server == null) {
			return false;
		}
		for (ServerPlayer online : server.getPlayerList().getPlayers()) {
			if (online.equals(target)) {
				continue;
			}
			if (hasSoulItemFor(online, target.getUUID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the main inventory, then the ender chest, then the storage of each learned skill
	 * that implements ISpatialStorage, and returns on the first match. The cost grows with online
	 * players times slots.
	 */
	private static boolean hasSoulItemFor(ServerPlayer viewer, UUID targetUuid) {
		for (int i = 0; i < viewer.getInventory().getContainerSize(); i++) {
			if (isSoulItemFor(viewer.getInventory().getItem(i), targetUuid)) {
				return true;
			}
		}
		for (int i = 0; i < viewer.getEnderChestInventory().getContainerSize(); i++) {
			if (isSoulItemFor(viewer.getEnderChestInventory().getItem(i), targetUuid)) {
				return true;
			}
		}
		Collection<ManasSkillInstance> learnedSkills = SkillAPI.getSkillsFrom(viewer).getLearnedSkills();
		for (ManasSkillInstance instance : learnedSkills) {
			ManasSkill skill = instance.getSkill();
			if (skill instanceof ISpatialStorage storage) {
				SpatialStorageContainer container = storage.getSpatialStorage(instance, viewer.registryAccess());
				for (int i = 0; i < container.getContainerSize(); i++) {
					if (isSoulItemFor(container.getItem(i), targetUuid)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isSoulItemFor(ItemStack stack, UUID targetUuid) {
		if (stack.isEmpty() || !(stack.getItem() instanceof SoulItem)) {
			return false;
		}
		// Stacks without custom data fall back to CustomData.EMPTY, whose tag has no
		// soul_owner_uuid, so they fail the next check instead of throwing.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (tag == null || !tag.hasUUID("soul_owner_uuid")) {
			return false;
		}
		// A stack matches only if it is a SoulItem and its stored UUID equals the target's UUID.
		return tag.getUUID("soul_owner_uuid").equals(targetUuid);
	}
}
