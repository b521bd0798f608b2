/*
 * Runs the Devil Fruit mechanics on the server: ripe hipokute grass broken by a non-creative
 * player may drop a fruit that is still free, eating it binds that fruit to the player and grants
 * its skill, and an awakening step swaps the base skill for the awakened one. DevilFruitData is
 * the single registry every path consults and updates, tracking each fruit's issued token, eater
 * and awakened flag. A player tick handler reconciles skills and the HOLDER_TAG marker with that
 * registry every 40 ticks, and applies the water slowdown and sinking. An operator command lists,
 * gives, awakens or frees fruits through the same helpers.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit;

import com.github.ixrotro.trnightmare.config.mechanic.DevilFruitConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.GomuGomuSkill;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Devil Fruit mechanics: rare spawns from hipokute grass, the
 * eat → awaken progression, the one-fruit-per-player / one-eater-per-fruit
 * rules and the water weakness.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DevilFruits {

    /**
     * Registry key of the block that can drop fruit; onBreak compares the broken block's key
     * against it.
     */
    private static final ResourceLocation HIPOKUTE = ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_grass");
    /**
     * Id of the speed modifier added while soaked; onPlayerTick uses it both to test whether the
     * modifier is present and to remove it.
     */
    private static final ResourceLocation WATER_SLOW = ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_fruit/water_slow");
    /** Persistent-data marker: which Devil Fruit a player has eaten. */
    public static final String HOLDER_TAG = "trnightmareDevilFruit";

    private DevilFruits() {
    }

    private static DevilFruitConfig cfg() {
        return DevilFruitConfig.get();
    }

    /** A fresh item stack for the given fruit. */
    public static ItemStack stack(DevilFruit fruit) {
        // The item is picked by the fruit's ordinal, so the DEVIL_FRUITS list must follow the
        // declaration order of DevilFruit.
        return new ItemStack(TRNightmareItems.DEVIL_FRUITS.get(fruit.ordinal()).get());
    }

    /** The fruit an entity has eaten, or null if it has not eaten one. */
    @Nullable
    public static DevilFruit fruitOf(LivingEntity entity) {
        // On the client there is no server registry, so the answer comes from the persistent-data
        // marker. onPlayerTick and eat keep that marker in step with the registry.
        if (entity.level().isClientSide()) {
            return DevilFruit.byId(entity.getPersistentData().getString(HOLDER_TAG));
        }
        // On the server the registry is the authority; with no server the entity counts as not
        // holding a fruit.
        MinecraftServer server = entity.level().getServer();
        return server == null ? null : DevilFruitData.get(server).fruitOf(entity.getUUID());
    }

    /** Whether a fruit user is in water and weakened by it. */
    public static boolean weakened(LivingEntity entity) {
        // The cheap config check comes first, so the fruit lookup only runs when water weakness is
        // on and the entity is in water.
        return cfg().waterWeakness && entity.isInWater() && fruitOf(entity) != null;
    }

    // --- Spawning from hipokute grass ---------------------------------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        DevilFruitConfig c = cfg();
        // Only server levels roll drops, and nothing happens while the feature is disabled.
        if (!c.enabled || !(event.getLevel() instanceof ServerLevel level)) return;
        // Creative breaks and breaks with no player never roll, so fruit cannot be farmed in
        // creative mode.
        if (event.getPlayer() == null || event.getPlayer().isCreative()) return;
        BlockState state = event.getState();
        if (!HIPOKUTE.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return;
        if (!mature(state)) return;                       // harvest rolls only on the ripe plant
        // nextDouble lies in [0, 1), so a dropChance of 0.05 passes about one break in twenty; 0
        // or less never passes and 1 or more always does.
        if (level.getRandom().nextDouble() >= c.dropChance) return;

        DevilFruitData data = DevilFruitData.get(level.getServer());
        // Only fruits the registry reports as free are candidates, so a fruit that is already out
        // in the world or eaten is not duplicated.
        List<DevilFruit> free = new ArrayList<>();
        for (DevilFruit fruit : DevilFruit.values()) {
            if (data.free(fruit)) free.add(fruit);
        }
        if (free.isEmpty()) return;                       // no fruit is free to spawn
        // Uniform pick among the free fruits: with three free, nextInt(3) gives an index from 0 to
        // 2.
        DevilFruit fruit = free.get(level.getRandom().nextInt(free.size()));
        Vec3 at = Vec3.atCenterOf(event.getPos());
        // Spawning registers the token before the item exists, so the dropped copy is the one eat
        // will accept.
        spawn(level, data, fruit, at);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2F, 0.6F);
        level.sendParticles(ParticleTypes.WITCH, at.x, at.y, at.z, 24, 0.3, 0.3, 0.3, 0.02);
    }

    /** True if the block's "age" property is at its maximum, or if it has no such property. */
    private static boolean mature(BlockState state) {
        // Returns at the first integer property named "age"; any other property is ignored.
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty age && "age".equals(property.getName())) {
                // The maximum age is the largest allowed value, for example 3 when age ranges over
                // 0..3, so the plant counts as ripe only at age 3. orElse(0) covers an empty value
                // set.
                int max = age.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
                return state.getValue(age) >= max;
            }
        }
        // Blocks without an age property always count as ripe.
        return true;
    }

    /** Registers {@code fruit} as out in the world and drops its item entity. */
    private static ItemEntity spawn(ServerLevel level, DevilFruitData data, DevilFruit fruit, Vec3 at) {
        // OR-ing in the low bit makes the token odd and therefore never zero; zero is reserved to
        // mean an item with no token, which eat treats specially and list reads as not out.
        long token = level.getRandom().nextLong() | 1L;
        // The registry records the token first; the stamped stack then carries the same value, and
        // only stacks holding this token are eaten successfully.
        data.issue(fruit, token);
        ItemStack stack = stack(fruit);
        DevilFruitItem.stamp(stack, token);
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack);
        // The fruit must not vanish through despawn timers while the registry still counts it as
        // out in the world.
        item.setUnlimitedLifetime();
        level.addFreshEntity(item);
        return item;
    }

    /** Frees a fruit whose world item was lost, so it can spawn again. */
    public static void lost(MinecraftServer server, DevilFruit fruit, long token) {
        // Passes the token read from the lost item to the registry, which takes it from there.
        DevilFruitData.get(server).lose(fruit, token);
    }

    /** Fruit item entities never despawn. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Covers every fruit item entity entering a server level, including stacks not created by
        // spawn, such as ones dropped by a player.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item
                && item.getItem().getItem() instanceof DevilFruitItem) {
            item.setUnlimitedLifetime();
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only server-side fruit item entities are considered; anything else leaving a level is
        // ignored.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity item)
                || !(item.getItem().getItem() instanceof DevilFruitItem fruit)) return;
        // Fell far below the world.
        if (item.getY() < event.getLevel().getMinBuildHeight() - 32 && event.getLevel().getServer() != null) {
            lost(event.getLevel().getServer(), fruit.fruit(), DevilFruitItem.token(item.getItem()));
        }
    }

    // --- Eating and awakening -----------------------------------------

    /**
     * Eats a fruit. With secondFruitKills set, eating a second Devil Fruit
     * kills the player and frees both fruits.
     */
    public static void eat(ServerPlayer player, DevilFruit fruit, long token) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        DevilFruitData data = DevilFruitData.get(server);
        ServerLevel level = player.serverLevel();

        // Items without a token are accepted only from creative players while the fruit is still free.
        boolean creativeFresh = token == 0L && player.isCreative() && data.free(fruit);
        // Otherwise the item's token must equal the registry's current token: if the registry
        // holds 5, a stack stamped 5 is eaten and a stack stamped 7 or 0 withers.
        if (!creativeFresh && (token == 0L || data.token(fruit) != token)) {
            // A copy whose token no longer matches the registry.
            player.sendSystemMessage(Component.translatable("trnightmare.devil_fruit.withered")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        DevilFruit current = data.fruitOf(player.getUUID());
        // With secondFruitKills off, a player who already holds a fruit falls through to the
        // normal eating path below.
        if (current != null && cfg().secondFruitKills) {
            // Both fruits are released before the player dies, so each can spawn again from grass.
            data.release(current);
            data.release(fruit);                 // the eaten copy is spent – free to spawn again
            // Skills and the marker are removed at once rather than waiting for the next 40-tick
            // upkeep pass.
            forget(player, current);
            player.getPersistentData().remove(HOLDER_TAG);
            player.sendSystemMessage(Component.translatable("trnightmare.devil_fruit.second")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("trnightmare.devil_fruit.reborn", player.getDisplayName(),
                            stack(current).getHoverName(), stack(fruit).getHoverName())
                            .withStyle(ChatFormatting.DARK_PURPLE), false);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 1.0F, 0.6F);
            level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1, player.getZ(),
                    60, 0.4, 0.8, 0.4, 0.05);
            // A generic kill with an enormous amount is meant to end the player whatever their
            // health or armour.
            player.hurt(player.damageSources().genericKill(), 1.0E12F);
            return;
        }

        // The registry is updated before the marker and skill, since onPlayerTick derives
        // everything else from the registry.
        data.eaten(fruit, player.getUUID());
        player.getPersistentData().putString(HOLDER_TAG, fruit.id());
        // A fruit whose skill id is missing from the registry is still recorded as eaten; only the
        // skill grant is skipped.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(fruit.skillId());
        if (skill != null) {
            SkillHelper.learnSkill(player, skill);
        }
        player.sendSystemMessage(Component.translatable("trnightmare.devil_fruit.eaten", stack(fruit).getHoverName())
                .withStyle(ChatFormatting.DARK_PURPLE));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.8F, 0.8F);
        level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1, player.getZ(),
                40, 0.4, 0.8, 0.4, 0.05);
    }

    /** Forgets both of a fruit's skills (its base skill and any awakened form). */
    private static void forget(ServerPlayer player, DevilFruit fruit) {
        // The awakened id may be null for fruits without an awakened form; forgetSkill handles
        // that by doing nothing.
        forgetSkill(player, fruit.skillId());
        forgetSkill(player, fruit.awakenedSkillId());
    }

    private static void forgetSkill(ServerPlayer player, @Nullable ResourceLocation id) {
        // Forgets only skills that are both registered and currently held by the player, so asking
        // for an absent skill is harmless.
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
            SkillAPI.getSkillsFrom(player).forgetSkill(skill);
        }
    }

    /** The skill a fruit's user actually has: awakened form if there is one and it is awakened, base otherwise. */
    public static ResourceLocation activeSkillId(MinecraftServer server, DevilFruit fruit) {
        ResourceLocation awakened = fruit.awakenedSkillId();
        // For example, an awakened fruit with an awakened id returns that id, while a fruit with
        // no awakened id always returns its base id even when flagged awakened.
        return awakened != null && DevilFruitData.get(server).awakened(fruit) ? awakened : fruit.skillId();
    }

    /**
     * Awakens a fruit user: swaps the fruit's base skill for its awakened
     * counterpart, carrying mastery over. Returns false if there is nothing to awaken.
     */
    public static boolean awaken(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        DevilFruitData data = DevilFruitData.get(server);
        DevilFruit fruit = data.fruitOf(player.getUUID());
        // Refuses players without a fruit, fruits with no awakened form, and fruits already
        // awakened, so awakening happens at most once per fruit.
        if (fruit == null || fruit.awakenedSkillId() == null || data.awakened(fruit)) return false;

        ManasSkill base = SkillAPI.getSkillRegistry().get(fruit.skillId());
        ManasSkill evolved = SkillAPI.getSkillRegistry().get(fruit.awakenedSkillId());
        if (evolved == null) return false;
        // Mastery is read before the base skill is forgotten below; reversing the order would lose
        // it and carry over 0.
        double mastery = base == null ? 0
                : SkillAPI.getSkillsFrom(player).getSkill(base).map(ManasSkillInstance::getMastery).orElse(0D);
        // The fruit is flagged awakened before the skill swap, so activeSkillId, and with it the
        // tick upkeep, already wants the evolved skill.
        data.awaken(fruit);
        forgetSkill(player, fruit.skillId());
        SkillHelper.learnSkill(player, evolved);
        SkillAPI.getSkillsFrom(player).getSkill(evolved).ifPresent(instance -> {
            // Keeps whichever mastery is higher, so an evolved skill the player somehow already
            // held never loses progress.
            instance.setMastery(Math.max(instance.getMastery(), mastery));
            instance.markDirty();
            // Only the Gomu Gomu skill gets an extra awakening hook; other evolved skills just
            // receive mastery.
            if (evolved instanceof GomuGomuSkill gomu) {
                gomu.awakening(player, instance);
            }
        });
        SkillAPI.getSkillsFrom(player).markDirty();

        player.sendSystemMessage(Component.translatable("trnightmare.devil_fruit.nika.self")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("trnightmare.devil_fruit.nika.awakened", player.getDisplayName())
                        .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    // --- Ticking: skill upkeep and water weakness ---------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DevilFruitConfig c = cfg();

        // Upkeep runs once every 40 ticks (two seconds at 20 ticks per second) instead of every
        // tick.
        if (player.tickCount % 40 == 0) {
            // Skill upkeep every 40 ticks, keyed by the fruit the registry
            // records for the player, so stray markers and stale skills are corrected.
            DevilFruit fruit = DevilFruitData.get(player.server).fruitOf(player.getUUID());
            // An empty id stands for holding no fruit and is compared with the marker below.
            String id = fruit == null ? "" : fruit.id();
            // The only Devil Fruit skills a player may hold are their own —
            // their base form and, if awakened, their awakened form.
            for (DevilFruit other : DevilFruit.values()) {
                // When the player holds no fruit, fruit is null and every fruit's skills are
                // removed.
                if (other != fruit) {
                    forget(player, other);
                }
            }
            if (fruit != null) {
                ResourceLocation wanted = activeSkillId(player.server, fruit);
                // Drops whichever form is not wanted: the awakened form before awakening, the base
                // form after it.
                forgetSkill(player, wanted.equals(fruit.skillId()) ? fruit.awakenedSkillId() : fruit.skillId());
                ManasSkill own = SkillAPI.getSkillRegistry().get(wanted);
                // Re-grants the wanted skill if it went missing, for example after it was
                // forgotten elsewhere.
                if (own != null && SkillAPI.getSkillsFrom(player).getSkill(own).isEmpty()) {
                    SkillHelper.learnSkill(player, own);
                }
            }
            // Rewrites the marker only when it differs from the registry, removing it outright
            // when no fruit is held.
            if (!id.equals(player.getPersistentData().getString(HOLDER_TAG))) {
                if (id.isEmpty()) {
                    player.getPersistentData().remove(HOLDER_TAG);
                } else {
                    player.getPersistentData().putString(HOLDER_TAG, id);
                }
            }
        }

        // The marker, not the registry, decides holding here, which avoids a registry lookup on
        // every tick.
        boolean held = !player.getPersistentData().getString(HOLDER_TAG).isEmpty();
        boolean soaked = c.waterWeakness && held && player.isInWater()
                && !player.isCreative() && !player.isSpectator();

        // Water slows whatever the movement speed currently is — other mods'
        // buffs included — via a transient multiplier that exists only while soaked.
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The modifier is added only when absent and removed only when present, so it is never
            // stacked and never left behind on leaving water.
            boolean has = speed.getModifier(WATER_SLOW) != null;
            if (soaked && !has) {
                // waterSlow is clamped to [0, 1] and negated; as a total multiplier it scales the
                // final speed by (1 + amount), so 0.4 gives 0.6 times the speed and 1 stops
                // movement entirely.
                speed.addTransientModifier(new AttributeModifier(WATER_SLOW,
                        -Math.max(0D, Math.min(1D, c.waterSlow)), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!soaked && has) {
                speed.removeModifier(WATER_SLOW);
            }
        }

        // Sinking: damp horizontal motion, pull downwards and stop swimming.
        if (soaked && !player.onGround()) {
            Vec3 v = player.getDeltaMovement();
            // Each tick horizontal motion is multiplied by 0.6 and vertical motion is forced down
            // at least sinkSpeed: with v.y = 0.1 and sinkSpeed = 0.05 the result is -0.05, while a
            // faster fall such as -0.3 is kept.
            player.setDeltaMovement(v.x * 0.6, Math.min(v.y, -Math.max(0D, c.sinkSpeed)), v.z * 0.6);
            player.setSwimming(false);
            // Marks the changed motion to be sent to the client, which would otherwise keep
            // predicting normal swimming.
            player.hurtMarked = true;
        }
    }

    // --- Command -------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Permission level 2 restricts the command to operators; the bare command lists every
        // fruit's state.
        return Commands.literal("devilfruit")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("give")
                        .then(Commands.argument("fruit", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ids(), builder))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> give(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "fruit"),
                                                EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("awaken")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    // awaken already refuses players with nothing to awaken, so
                                    // the command only reports the result.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    if (awaken(target)) {
                                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                                "trnightmare.devil_fruit.command.awaken", target.getDisplayName()), true);
                                        return 1;
                                    }
                                    ctx.getSource().sendFailure(Component.translatable(
                                            "trnightmare.devil_fruit.command.cannot_awaken", target.getDisplayName()));
                                    return 0;
                                })))
                .then(Commands.literal("free")
                        .then(Commands.argument("fruit", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ids(), builder))
                                .executes(ctx -> free(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "fruit")))));
    }

    /** The fruit ids, for tab-completion. */
    private static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (DevilFruit fruit : DevilFruit.values()) {
            out.add(fruit.id());
        }
        return out;
    }

    /**
     * Each fruit is reported as eaten, out or free, checked in that order.
     */
    private static int list(CommandSourceStack source) {
        DevilFruitData data = DevilFruitData.get(source.getServer());
        for (DevilFruit fruit : DevilFruit.values()) {
            UUID holder = data.holder(fruit);
            Component state;
            if (holder != null) {
                // Offline holders are shown by their UUID because no display name is available.
                ServerPlayer online = source.getServer().getPlayerList().getPlayer(holder);
                state = Component.translatable("trnightmare.devil_fruit.state.eaten",
                        online != null ? online.getDisplayName() : Component.literal(holder.toString()));
            } else if (data.token(fruit) != 0L) {
                state = Component.translatable("trnightmare.devil_fruit.state.out");
            } else {
                state = Component.translatable("trnightmare.devil_fruit.state.free");
            }
            Component line = stack(fruit).getHoverName().copy().append(": ").append(state);
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int give(CommandSourceStack source, String id, ServerPlayer target) throws CommandSyntaxException {
        DevilFruit fruit = DevilFruit.byId(id);
        if (fruit == null) {
            source.sendFailure(Component.translatable("trnightmare.devil_fruit.unknown", id));
            return 0;
        }
        DevilFruitData data = DevilFruitData.get(source.getServer());
        // Give goes through spawn like a grass drop, so it only works for a free fruit and
        // registers a real token.
        if (!data.free(fruit)) {
            source.sendFailure(Component.translatable("trnightmare.devil_fruit.taken", stack(fruit).getHoverName()));
            return 0;
        }
        // The item is dropped half a block above the target instead of being inserted into the
        // inventory.
        ItemEntity item = spawn(target.serverLevel(), data, fruit, target.position().add(0, 0.5, 0));
        // Removes the pickup delay so the target can collect the fruit at once.
        item.setNoPickUpDelay();
        source.sendSuccess(() -> Component.translatable("trnightmare.devil_fruit.given",
                stack(fruit).getHoverName(), target.getDisplayName()), true);
        return 1;
    }

    private static int free(CommandSourceStack source, String id) {
        DevilFruit fruit = DevilFruit.byId(id);
        if (fruit == null) {
            source.sendFailure(Component.translatable("trnightmare.devil_fruit.unknown", id));
            return 0;
        }
        DevilFruitData data = DevilFruitData.get(source.getServer());
        UUID holder = data.holder(fruit);
        // Only an online holder has skills and marker removed here; an offline holder is
        // reconciled by the tick upkeep after rejoining, once the registry no longer names them.
        if (holder != null) {
            ServerPlayer online = source.getServer().getPlayerList().getPlayer(holder);
            if (online != null) {
                forget(online, fruit);
                online.getPersistentData().remove(HOLDER_TAG);
            }
        }
        // Released even when nobody holds the fruit, which also covers fruit that is out in the
        // world.
        data.release(fruit);
        source.sendSuccess(() -> Component.translatable("trnightmare.devil_fruit.freed",
                stack(fruit).getHoverName()), true);
        return 1;
    }
}
