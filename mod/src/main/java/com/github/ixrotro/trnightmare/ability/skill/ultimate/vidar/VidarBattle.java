/*
 * Runs a timed duel inside the player's inner world against a hostile double of a rival the player
 * has marked enough times, and spends stored swords during combat. press either leaves an active
 * duel, cycles the chosen rival while sneaking, or starts one once the cooldown and location
 * checks pass. start records the way home, teleports the player, stores a Session in ACTIVE under
 * the player's UUID and calls spawnDouble. onDeath counts each kill of the double as a win, grants
 * a sword for each of the first five wins and schedules the next round. onServerTick ends sessions
 * that are finished or invalid and respawns or retargets doubles, and end tears a session down.
 * onAttack, blueSword and blackSword consume the stored swords through VidarData.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.effect.NecroticEffect;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.network.play2client.ReprisalFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.MemorySkillSealHelper;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldReturnAnchorHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.authlib.GameProfile;

import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class VidarBattle {
    /**
     * Persistent-data key on each double that holds its owner's UUID; onDeath reads it to find the
     * session that the dead double belongs to.
     */
    public static final String TAG_CLONE = "trnightmare_vidar_double";
    /**
     * At most one session per player UUID; end removes the entry, so inBattle turns false as soon
     * as teardown begins.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /**
     * A sword's index in this array equals the win count minus one: the first win grants red (0),
     * the second blue (1), and so on. onAttack uses the same indices.
     */
    private static final String[] SWORD_KEYS = {"red", "blue", "yellow", "green", "black"};

    private VidarBattle() {}

    public static boolean inBattle(UUID owner) {
        return ACTIVE.containsKey(owner);
    }

    /**
     * Handles a skill press; in every branch except starting a duel, it only sends a message or
     * changes the selection and then returns.
     */
    public static void press(ManasSkillInstance instance, LivingEntity casterEntity, boolean sneaking) {
        if (!(casterEntity instanceof ServerPlayer player) || player.getServer() == null) return;
        // A second press during a duel ends it with a teleport home, and end also puts the battle
        // mode on cooldown.
        if (ACTIVE.containsKey(player.getUUID())) {
            end(player.getUUID(), player.getServer(), true);
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.left").withStyle(ChatFormatting.GRAY));
            return;
        }
        List<ReprisalData.Rival> rivals = eligible(instance);
        if (rivals.isEmpty()) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.none",
                    VidarSkill.cfg().battleMarks).withStyle(ChatFormatting.RED));
            return;
        }
        // The chosen rival is stored on the skill instance. If it is missing or no longer
        // eligible, no entry matches and index stays 0, so the first eligible rival is used.
        String preferred = instance.getOrCreateTag().getString("VidarBattleRival");
        int index = 0;
        for (int i = 0; i < rivals.size(); i++) {
            if (rivals.get(i).id().toString().equals(preferred)) index = i;
        }
        if (sneaking) {
            // Sneaking only moves the selection, wrapping around, and never starts a duel: with 3
            // eligible rivals, index 2 becomes 0. If no rival was stored, the first sneak selects
            // index 1.
            index = (index + 1) % rivals.size();
            ReprisalData.Rival selected = rivals.get(index);
            instance.getOrCreateTag().putString("VidarBattleRival", selected.id().toString());
            instance.markDirty();
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.selected",
                    name(selected), selected.marks()).withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // The checks run in this order (cooldown, owns an inner world, not already in one), so
        // only the first failing check is reported.
        if (instance.onCoolDown(VidarSkill.MODE_BATTLE)) {
            VidarSkill.message(player, Component.translatable("trnightmare.reprisal.cooldown",
                    instance.getCoolDown(VidarSkill.MODE_BATTLE)).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!InnerWorldAccess.hasInnerWorld(player)) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.no_inner_world")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (NightmareDimensions.isInnerWorld(player.level())) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.already_inside")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        start(player, instance, rivals.get(index));
    }

    /**
     * Keeps, in the order ReprisalData.all returns them, the rivals whose mark count meets the
     * configured battleMarks threshold.
     */
    private static List<ReprisalData.Rival> eligible(ManasSkillInstance instance) {
        List<ReprisalData.Rival> out = new ArrayList<>();
        int needed = VidarSkill.cfg().battleMarks;
        for (ReprisalData.Rival rival : ReprisalData.all(instance)) {
            if (rival.marks() >= needed) out.add(rival);
        }
        return out;
    }

    private static String name(ReprisalData.Rival rival) {
        // Falls back to the UUID text when no name was recorded for the rival.
        return rival.name().isEmpty() ? rival.id().toString() : rival.name();
    }

    private static void start(ServerPlayer player, ManasSkillInstance instance, ReprisalData.Rival rival) {
        MinecraftServer server = player.getServer();
        // The rival is only snapshotted when it can be found right now; otherwise spawnDouble uses
        // whatever VidarData already holds for that rival.
        LivingEntity target = CommandmentCommon.findLiving(server, rival.id());
        if (target != null) VidarData.snapshot(instance, target);
        // The home position is captured before the teleport, because after it the player's level
        // and coordinates are those of the inner world.
        Return home = new Return(player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
        InnerWorldReturnAnchorHelper.rememberReturn(player.getUUID(), player);
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, player.getUUID());
        SpawnPointHelper.teleportToAcrossDimensions(player, inner.dimension(),
                InnerWorldDimensionService.spawnX(), InnerWorldDimensionService.spawnY(),
                InnerWorldDimensionService.spawnZ(), player.getYRot(), player.getXRot());
        Session session = new Session(player.getUUID(), rival.id(), name(rival), home,
                inner.getGameTime() + Math.max(30, VidarSkill.cfg().battleSeconds) * 20L);
        // The session is stored before spawnDouble runs because a failed spawn calls end, which
        // must find the session in order to remove it and send the player home.
        ACTIVE.put(player.getUUID(), session);
        inner.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.5f);
        VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.start", session.rivalName)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        spawnDouble(session, player, instance, inner);
    }

    /**
     * Creates one round's double next to the inner-world spawn and points it at the player; it is
     * called once by start and again by the tick handler for each later round.
     */
    private static void spawnDouble(Session session, ServerPlayer player, ManasSkillInstance instance, ServerLevel inner) {
        // Falls back to the player's own maximum EP when nothing positive is recorded for the
        // rival.
        double rivalEp = VidarData.ep(instance, session.rival);
        if (rivalEp <= 0d) rivalEp = EnergyHelper.getMaxEP(player);
        Vec3 position = new Vec3(InnerWorldDimensionService.spawnX() + 6d,
                InnerWorldDimensionService.spawnY(), InnerWorldDimensionService.spawnZ());
        // Half the rival's EP goes to both energy arguments: a rival EP of 10000 passes 5000 and
        // 5000, while applySummonExistence below receives the full 10000.
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, player, inner,
                rivalEp * 0.5d, rivalEp * 0.5d, CloneEntity.CopySkill.NONE, position);
        // If the clone cannot be summoned, the whole duel ends and the player is teleported home.
        if (clone == null) {
            VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.failed")
                    .withStyle(ChatFormatting.RED));
            end(player.getUUID(), player.getServer(), true);
            return;
        }
        // The double is an ownerless, hostile copy of the rival that targets the player.
        clone.setTame(false, false);
        clone.setOwnerUUID(null);
        // The existence storage carries owner links of its own, so these are cleared as well, not
        // just the tame owner.
        IExistence existence = TensuraStorages.getExistenceFrom(clone);
        if (existence != null) {
            existence.setPermanentOwner(null);
            existence.setTemporaryOwner(null);
            existence.markDirty();
        }
        clone.setCustomName(Component.literal(session.rivalName).withStyle(ChatFormatting.DARK_RED));
        clone.setCustomNameVisible(true);
        // The profile name is cut to 16 characters: a 20-character rival name keeps only its first
        // 16.
        clone.setProfile(new ResolvableProfile(new GameProfile(session.rival,
                session.rivalName.length() > 16 ? session.rivalName.substring(0, 16) : session.rivalName)));
        clone.getPersistentData().putUUID(TAG_CLONE, player.getUUID());
        OtherworlderProfile ai = new OtherworlderProfile();
        ai.testEntity = false;
        ai.behavior = "hostile";
        // Copies the rival kit recorded in VidarData and appends the sentient skill id before the
        // AI profile grants them all to the clone.
        ArrayList<String> skills = new ArrayList<>(VidarData.kit(instance, session.rival));
        skills.add("nightmareutils:sentient");
        ai.skillIds = skills;
        ai.skillNameTokens = new ArrayList<>();
        SentientBossSkillBootstrap.grantMasterAndToggleAll(clone, ai);
        SummonExistenceHelper.applySummonExistence(clone, rivalEp);
        // Setting both the target and the last attacker makes the double aim at the player right
        // away.
        clone.setTarget(player);
        clone.setLastHurtByMob(player);
        // The session tracks only the current double's UUID; a respawnAt of 0 means no respawn is
        // pending.
        session.clone = clone.getUUID();
        session.respawnAt = 0L;
        ReprisalFxPacket.send(clone, 3, clone.position(), clone.position(),
                clone.getBbHeight(), 1);
        // Shows the round as wins + 1 out of battleWins, with battleWins raised to at least 1.
        VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.round",
                session.wins + 1, Math.max(1, VidarSkill.cfg().battleWins), session.rivalName)
                .withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Tears a session down; it does nothing if no session exists for the owner, and it stops after
     * discarding the double if the owner is offline.
     */
    public static void end(UUID owner, @Nullable MinecraftServer server, boolean teleportHome) {
        // The session is removed first, so repeated or nested calls for the same owner do nothing
        // after the first one.
        Session session = ACTIVE.remove(owner);
        if (session == null || server == null) return;
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(server, owner);
        if (session.clone != null) {
            Entity duel = inner.getEntity(session.clone);
            if (duel != null) duel.discard();
        }
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        // An offline owner gets no cooldown, teleport or message, although the double has already
        // been removed.
        if (player == null) return;
        ManasSkillInstance instance = VidarCombat.held(player);
        if (instance != null) {
            // The cooldown is applied even when the duel fails to start, and it is never less than
            // 1.
            instance.setCoolDown(Math.max(1, VidarSkill.cfg().battleCooldownSeconds), VidarSkill.MODE_BATTLE);
            instance.markDirty();
        }
        // Goes home only when asked to and the player is still in an inner world. If the saved
        // dimension no longer resolves to a level, the player is sent to the same coordinates in
        // the overworld.
        if (teleportHome && NightmareDimensions.isInnerWorld(player.level())) {
            InnerWorldReturnAnchorHelper.clearReturn(player);
            Return home = session.home;
            ResourceKey<Level> dimension = server.getLevel(home.dimension()) == null
                    ? Level.OVERWORLD : home.dimension();
            SpawnPointHelper.teleportToAcrossDimensions(player, dimension, home.x(), home.y(), home.z(),
                    home.yRot(), home.xRot());
        } else if (!NightmareDimensions.isInnerWorld(player.level())) {
            InnerWorldReturnAnchorHelper.clearReturn(player);
        }
        VidarSkill.message(player, Component.translatable("trnightmare.vidar.battle.end",
                session.wins, instance == null ? 0 : VidarData.swordCount(instance))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide || ACTIVE.isEmpty()) return;
        // The owner died: the duel ends without a teleport, and the death itself is left to other
        // handlers.
        Session owned = ACTIVE.get(dead.getUUID());
        if (owned != null) {
            end(dead.getUUID(), dead.getServer(), false);
            return;
        }
        if (!dead.getPersistentData().hasUUID(TAG_CLONE)) return;
        UUID owner = dead.getPersistentData().getUUID(TAG_CLONE);
        Session session = ACTIVE.get(owner);
        // Ignores doubles from earlier rounds or from sessions that have ended, because only the
        // UUID stored for the current round counts.
        if (session == null || !dead.getUUID().equals(session.clone) || dead.getServer() == null) return;
        // Clearing the clone here keeps the tick handler from reading the kill as a vanished
        // double.
        session.clone = null;
        session.wins++;
        ServerPlayer player = dead.getServer().getPlayerList().getPlayer(owner);
        ManasSkillInstance vidar = player == null ? null : VidarCombat.held(player);
        // The win just counted picks the sword: win 1 grants index 0 (red). Wins past the fifth
        // grant nothing, and no sword is granted if the owner is offline or not holding the skill.
        int sword = session.wins - 1;
        if (vidar != null && sword >= 0 && sword < SWORD_KEYS.length) {
            VidarData.addSword(vidar, sword);
            vidar.addMasteryPoint(player);
            ReprisalFxPacket.send(player, 0, player.position(), player.getLookAngle(),
                    player.getBbHeight(), 30);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1f, 1.4f);
            player.sendSystemMessage(Component.translatable("trnightmare.vidar.sword.gained",
                    Component.translatable("trnightmare.vidar.sword." + SWORD_KEYS[sword]))
                    .withStyle(ChatFormatting.GOLD));
        }
        // With battleWins 3, the third kill ends the duel and sends the player home. Earlier kills
        // set the next spawn to battleRespawnSeconds times 20 ticks from now, with a minimum of 1
        // second.
        if (session.wins >= Math.max(1, VidarSkill.cfg().battleWins)) {
            end(owner, dead.getServer(), true);
        } else {
            session.respawnAt = dead.level().getGameTime()
                    + Math.max(1, VidarSkill.cfg().battleRespawnSeconds) * 20L;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only every 10th server tick does any work.
        if (ACTIVE.isEmpty() || event.getServer().getTickCount() % 10 != 0) return;
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Iterates over a copy, because end removes entries from ACTIVE during the loop.
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.owner);
            if (player == null || !player.isAlive() || now >= session.endsAt
                    || !NightmareDimensions.isInnerWorld(player.level())) {
                // The teleport home happens only if the player is still alive and inside: an
                // expired timer teleports, but a player who left the inner world or died is only
                // cleaned up.
                end(session.owner, server, player != null && player.isAlive()
                        && NightmareDimensions.isInnerWorld(player.level()));
                continue;
            }
            ServerLevel inner = player.serverLevel();
            // Between rounds: the duel ends if the player no longer holds the skill; otherwise the
            // next double spawns once respawnAt is set and reached.
            if (session.clone == null) {
                ManasSkillInstance vidar = VidarCombat.held(player);
                if (vidar == null) {
                    end(session.owner, server, true);
                } else if (session.respawnAt > 0L && now >= session.respawnAt) {
                    spawnDouble(session, player, vidar, inner);
                }
                continue;
            }
            Entity duel = inner.getEntity(session.clone);
            // Catches a double that is missing, unloaded or dead without its death having been
            // handled by onDeath.
            if (!(duel instanceof CloneEntity clone) || !clone.isAlive()) {
                // The double vanished without a death event; schedule a new one.
                if (session.respawnAt == 0L) {
                    session.clone = null;
                    session.respawnAt = now + Math.max(1, VidarSkill.cfg().battleRespawnSeconds) * 20L;
                }
                continue;
            }
            // Re-aims a double that has lost its target or whose target has died.
            if (clone.getTarget() == null || !clone.getTarget().isAlive()) clone.setTarget(player);
        }
    }

    /** Consumes one stored offensive sword on hit, checked in the order red, green, yellow. */
    public static void onAttack(VidarSkill skill, ManasSkillInstance instance, LivingEntity owner,
                                LivingEntity target, DamageSource cause) {
        // Nothing happens while VidarCombat reports a return in progress, on self-hits, or against
        // dead targets.
        if (VidarCombat.returning() || target == owner || !target.isAlive()) return;
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        // At most one sword is used per hit, because each branch returns after consuming its
        // sword.
        if (VidarData.useSword(instance, 0)) {
            swordFx(owner, target, "red");
            VidarCombat.strike(target, VidarCombat.trueSource(skill, instance, owner,
                    2), (float) cfg.redDamage);
            return;
        }
        if (VidarData.useSword(instance, 3)) {
            swordFx(owner, target, "green");
            VidarCombat.strike(target, VidarCombat.trueSource(skill, instance, owner,
                    2), (float) cfg.greenDamage);
            // The previous modifier is removed first so that repeated green swords replace the
            // health bonus rather than stack it, and the owner is then healed by the same amount.
            AttributeInstance health = owner.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                health.removeModifier(VidarCombat.GREEN_HEALTH);
                health.addTransientModifier(new AttributeModifier(VidarCombat.GREEN_HEALTH,
                        cfg.greenHealth, AttributeModifier.Operation.ADD_VALUE));
                owner.heal((float) cfg.greenHealth);
            }
            // Records the game tick at which the green bonus runs out: greenSeconds 10 gives now
            // plus 200.
            ReprisalData.putLong(instance, "VidarGreenUntil",
                    owner.level().getGameTime() + Math.max(1, cfg.greenSeconds) * 20L);
            return;
        }
        if (VidarData.useSword(instance, 2)) {
            swordFx(owner, target, "yellow");
            // Gathers every learned unique skill of the target that is not temporary and has
            // mastery of at least 0, then seals each one for yellowSealSeconds.
            List<ManasSkillInstance> unique = new ArrayList<>();
            for (ManasSkillInstance skills : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (!skills.isTemporarySkill() && skills.getMastery() >= 0d
                        && (skills.getSkill() instanceof Skill covered)
                        && covered.getType() == Skill.SkillType.UNIQUE) unique.add(skills);
            }
            for (ManasSkillInstance original : unique) {
                seal(owner, target, original, Math.max(1, cfg.yellowSealSeconds));
            }
        }
    }

    /**
     * Player targets hit by a server player get a memory seal timed in ticks (5 seconds becomes
     * 100). Any other case puts the skill on cooldown for the given number of seconds, provided
     * the skill has an id.
     */
    private static void seal(LivingEntity owner, LivingEntity target,
                             ManasSkillInstance original, int seconds) {
        if (target instanceof Player && owner instanceof ServerPlayer sealer) {
            MemorySkillSealHelper.sealSkill(target, sealer, original, seconds * 20L);
        } else if (original.getSkillId() != null) {
            VidarCombat.cooldownSkill(target, original.getSkillId().toString(), seconds);
        }
    }

    /** Plays the sword beam effect and announces which sword was used. */
    private static void swordFx(LivingEntity owner, LivingEntity target, String keyName) {
        // The beam runs from 60% of the owner's height to 55% of the target's, and its size is 70%
        // of the target's height, but never less than 0.8.
        Vec3 start = owner.position().add(0d, owner.getBbHeight() * 0.60d, 0d);
        Vec3 end = target.position().add(0d, target.getBbHeight() * 0.55d, 0d);
        ReprisalFxPacket.send(owner, 2, start, end,
                Math.max(0.8f, target.getBbHeight() * 0.7f), 1);
        VidarSkill.message(owner, Component.translatable("trnightmare.vidar.sword.used",
                Component.translatable("trnightmare.vidar.sword." + keyName))
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Gives the attacker heavy gravity; the configured level counts from 1 while the amplifier
     * counts from 0, so blueGravityLevel 3 becomes amplifier 2.
     */
    static void blueSword(LivingEntity owner, LivingEntity attacker) {
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        swordFx(owner, attacker, "blue");
        attacker.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVY_GRAVITY,
                Math.max(1, cfg.blueGravitySeconds) * 20,
                Math.max(0, cfg.blueGravityLevel - 1), false, true, true));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1f, 0.7f);
    }

    /**
     * Seals the ability that caused the damage, but only for Tensura damage and only if the
     * attacker owns that skill. It then applies necrosis and strips regeneration from the
     * attacker.
     */
    static void blackSword(ManasSkillInstance instance, LivingEntity owner,
                           LivingEntity attacker, DamageSource cause) {
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        swordFx(owner, attacker, "black");
        if (cause instanceof TensuraDamageSource tensura) {
            ManasSkillInstance used = tensura.tensura$getAbilityInstance();
            ManasSkillInstance attackerOwned = used == null ? null
                    : SkillAPI.getSkillsFrom(attacker).getSkill(used.getSkill()).orElse(null);
            if (attackerOwned != null) seal(owner, attacker, attackerOwned, Math.max(1, cfg.blackSealSeconds));
        }
        // Necrosis is applied only if the effect is registered; the regeneration strip below runs
        // either way.
        BuiltInRegistries.MOB_EFFECT.getHolder(NecroticEffect.ID).ifPresent(effect ->
                attacker.addEffect(new MobEffectInstance(effect,
                        Math.max(1, cfg.blackNecrosisSeconds) * 20, 0, false, false, true)));
        NecroticEffect.stripRegeneration(attacker);
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /**
     * The position and facing captured before entering the inner world, which end uses to send the
     * player back.
     */
    private record Return(ResourceKey<Level> dimension,
                          double x, double y, double z, float yRot, float xRot) {}

    /**
     * Per-duel state: the final fields are fixed at start, while wins, clone and respawnAt change
     * from round to round.
     */
    private static final class Session {
        final UUID owner;
        final UUID rival;
        final String rivalName;
        final Return home;
        /**
         * Absolute game tick at which the tick handler ends the duel.
         */
        final long endsAt;
        int wins;
        @Nullable UUID clone;
        long respawnAt;

        Session(UUID owner, UUID rival, String rivalName, Return home, long endsAt) {
            this.owner = owner;
            this.rival = rival;
            this.rivalName = rivalName;
            this.home = home;
            this.endsAt = endsAt;
        }
    }
}
