/*
 * Runs the server side of a skill that links an owner to other players in a hive and drives timed
 * sessions on one linked member at a time. Link offers and symbiosis consent requests go out as
 * clickable chat buttons and are kept in short-lived maps keyed by the target. Accepted links are
 * stored through HiveData. Each owner's active sessions (sync, conversion, viewing, siphon,
 * invigorate, symbiosis) sit in a per-owner State created by action or consent. tick and second
 * then apply their per-tick and per-second effects, end sessions whose target is gone or whose
 * cost can't be paid, and drop the State once it is idle. Sessions that change a target lend
 * skills or add attribute modifiers, which the matching stop method or reclaim removes again.
 * sendState packs everything into one packet for the owner's client. All three maps are static
 * HashMaps, so pending offers and sessions last only as long as the running server.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.host;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.HostControlPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostControllerPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostStatePacket;
import com.github.ixrotro.trnightmare.network.play2server.HostInputPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class HostSessions {
   /**
    * Screen ids carried as the first field of HostStatePacket.
    */
   public static final int SCREEN_NONE = 0;
   public static final int SCREEN_DEVELOPMENT = 1;
   public static final int SCREEN_MANAGEMENT = 2;
   /**
    * 3 and 4 are the pseudo-mode numbers that convert, askSymbiosis and sendState pass.
    */
   public static final int LEARN_CONVERSION = 3;
   public static final int LEARN_SYMBIOSIS = 4;
   /**
    * The methods below spell these keys as string literals rather than through the constants, so
    * renaming a key means changing both.
    */
   public static final String TAG_BIOMASS = "HostBiomass";
   public static final String TAG_SELECTED = "HostSelected";
   private static final String TAG_SYMBIOSIS_READY = "HostSymbiosisReady";
   /**
    * locked() reads this game-time stamp from the owner's persistent data; a missing or zero value
    * counts as never hurt.
    */
   public static final String HURT_AT = "trnightmare_host_hurt_at";
   /**
    * Stored on the target player, not the owner, so reclaim can undo a loan with only the target
    * at hand, for example from departed.
    */
   private static final String LENT = "trnightmare_host_lent";
   /**
    * Shared by both sync boost modifiers; addOrUpdateTransientModifier with the same id replaces
    * rather than stacks, so second() can reapply the boost every second without it growing.
    */
   private static final ResourceLocation SYNC_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "host_synchronize");
   /**
    * One id for all four symbiosis modifiers, so stopSymbiosis can remove each by this id alone.
    */
   private static final ResourceLocation SYMBIOSIS_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "host_symbiosis");
   /**
    * Keyed by owner UUID. Entries are created only by state(), and removed by endAll or by
    * second() once every session is idle.
    */
   private static final Map<UUID, HostSessions.State> STATES = new HashMap<>();
   /**
    * Keyed by the target's UUID, so a player holds at most one pending link offer; a newer offer
    * from any owner overwrites the older one.
    */
   private static final Map<UUID, HostSessions.Offer> OFFERS = new HashMap<>();
   /**
    * Same shape as OFFERS but kept apart, so a pending link offer and a symbiosis consent request
    * to the same player don't overwrite each other.
    */
   private static final Map<UUID, HostSessions.Offer> CONSENTS = new HashMap<>();

   private HostSessions() {
   }

   public static NightmareUniqueSkillConfig.Host cfg() {
      return HostSkill.cfg();
   }

   /**
    * Only action and consent go through here; every other reader uses STATES.get, so checking
    * state never creates an empty entry.
    */
   private static HostSessions.State state(UUID owner) {
      return STATES.computeIfAbsent(owner, id -> new HostSessions.State());
   }

   /**
    * Sends to the action bar (overlay flag true), so the text replaces itself instead of filling
    * chat; a null player is silently skipped.
    */
   private static void tell(@Nullable Player player, Component text) {
      if (player != null) {
         player.displayClientMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE), true);
      }
   }

   /**
    * Goes to chat rather than the action bar, used where the text must stay readable, such as
    * offer terms and accept buttons.
    */
   private static void say(Player player, Component text) {
      player.sendSystemMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
   }

   @Nullable
   private static ServerPlayer online(MinecraftServer server, @Nullable UUID id) {
      if (id == null) {
         return null;
      } else {
         ServerPlayer player = server.getPlayerList().getPlayer(id);
         return player != null && !player.isRemoved() && player.isAlive() ? player : null;
      }
   }

   public static int linkLimit(ManasSkillInstance instance, Player owner) {
      return instance.isMastered(owner) ? cfg().linkLimitMastered : cfg().linkLimit;
   }

   /**
    * Returns a copy of the hive's member ids, so callers can keep iterating while drop changes the
    * hive.
    */
   public static List<UUID> members(ServerPlayer owner) {
      return new ArrayList<>(HiveData.get(owner.getServer()).hive(owner.getUUID()).members.keySet());
   }

   public static List<ServerPlayer> onlineMembers(ServerPlayer owner) {
      List<ServerPlayer> out = new ArrayList<>();

      for (UUID id : members(owner)) {
         ServerPlayer player = online(owner.getServer(), id);
         if (player != null) {
            out.add(player);
         }
      }

      return out;
   }

   @Nullable
   private static UUID selectedId(ServerPlayer owner, ManasSkillInstance instance) {
      List<UUID> members = members(owner);
      if (members.isEmpty()) {
         return null;
      } else {
         int slot = Math.floorMod(instance.getOrCreateTag().getInt("HostSelected"), members.size());
         return members.get(slot);
      }
   }

   /**
    * step is +1 or -1 from action(); floorMod keeps it in range both ways, so -1 from slot 0 with
    * 3 members lands on slot 2. The announced name is the one stored in the hive map, not the live
    * player name.
    */
   public static void scroll(ServerPlayer owner, ManasSkillInstance instance, int step) {
      List<UUID> members = members(owner);
      if (members.isEmpty()) {
         tell(owner, Component.translatable("trnightmare.skill.host.no_members"));
      } else {
         int next = Math.floorMod(instance.getOrCreateTag().getInt("HostSelected") + step, members.size());
         instance.getOrCreateTag().putInt("HostSelected", next);
         instance.markDirty();
         tell(
            owner,
            Component.translatable("trnightmare.skill.host.selected", HiveData.get(owner.getServer()).hive(owner.getUUID()).members.get(members.get(next)))
         );
         sendState(owner, instance, 0);
      }
   }

   /**
    * Picks the player in the owner's line of sight within offerRange and sends them a link offer,
    * unless that player already belongs to some hive or the owner's hive is at its link limit.
    */
   public static void offer(ServerPlayer owner, ManasSkillInstance instance) {
      double range = cfg().offerRange;
      Vec3 from = owner.getEyePosition();
      Vec3 to = from.add(owner.getLookAngle().scale(range));
      // The search box is the owner's box swept along the look vector and grown by one block, so
      // targets near the ray but off its exact line are still tested.
      AABB area = owner.getBoundingBox().expandTowards(owner.getLookAngle().scale(range)).inflate(1.0);
      EntityHitResult hit = ProjectileUtil.getEntityHitResult(
         owner,
         from,
         to,
         area,
         entity -> entity instanceof ServerPlayer && !entity.isSpectator() && !entity.isInvisible(),
         range * range
      );
      if (hit != null && hit.getEntity() instanceof ServerPlayer target) {
         HiveData data = HiveData.get(owner.getServer());
         if (data.ownerOf(target.getUUID()) != null) {
            tell(owner, Component.translatable("trnightmare.skill.host.offer.taken", target.getDisplayName()));
            return;
         }

         if (data.hive(owner.getUUID()).members.size() >= linkLimit(instance, owner)) {
            tell(owner, Component.translatable("trnightmare.skill.host.offer.full"));
            return;
         }

         // Expiry is a game-time tick: offerSeconds of 30 gives now plus 600 ticks.
         OFFERS.put(target.getUUID(), new HostSessions.Offer(owner.getUUID(), owner.level().getGameTime() + cfg().offerSeconds * 20L));
         String name = owner.getGameProfile().getName();
         say(target, Component.translatable("trnightmare.skill.host.offer.received", owner.getDisplayName()));
         say(target, Component.translatable("trnightmare.skill.host.offer.terms"));
         // The buttons carry the owner's profile name, not a UUID, so answer() has to find the
         // owner by name and then compare UUIDs with the stored offer.
         target.sendSystemMessage(
            button("trnightmare.skill.host.accept", "/hivemind accept " + name, ChatFormatting.GREEN)
               .append(Component.literal("  "))
               .append(button("trnightmare.skill.host.decline", "/hivemind decline " + name, ChatFormatting.RED))
         );
         tell(owner, Component.translatable("trnightmare.skill.host.offer.sent", target.getDisplayName()));
      } else {
         tell(owner, Component.translatable("trnightmare.skill.host.offer.no_target"));
      }
   }

   /**
    * Wraps the translated label in brackets and makes the whole text run the given command when
    * clicked.
    */
   private static MutableComponent button(String key, String command, ChatFormatting colour) {
      return Component.literal("[")
         .append(Component.translatable(key))
         .append("]")
         .withStyle(style -> style.withColor(colour).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
   }

   /**
    * Resolves a pending link offer. The offer must exist, name the same owner and not be past its
    * expiry tick (the expiry tick itself still counts). A mismatched or expired call leaves the
    * map untouched and reports the offer as expired.
    */
   public static boolean answer(ServerPlayer target, String ownerName, boolean accept) {
      HostSessions.Offer offer = OFFERS.get(target.getUUID());
      ServerPlayer owner = target.getServer().getPlayerList().getPlayerByName(ownerName);
      if (offer != null && owner != null && offer.owner().equals(owner.getUUID()) && offer.expires() >= target.level().getGameTime()) {
         // Removed before accept or decline is looked at, so any valid answer uses the offer up,
         // even if the link then fails.
         OFFERS.remove(target.getUUID());
         if (!accept) {
            say(owner, Component.translatable("trnightmare.skill.host.offer.declined", target.getDisplayName()));
            return true;
         } else {
            ManasSkillInstance instance = HostSkill.held(owner);
            HiveData data = HiveData.get(target.getServer());
            // Rechecked because things may have changed since the offer went out: the owner may no
            // longer hold the skill, the target may have joined another hive, or the hive may have
            // filled.
            if (instance != null && data.ownerOf(target.getUUID()) == null && data.hive(owner.getUUID()).members.size() < linkLimit(instance, owner)) {
               data.link(owner.getUUID(), target.getUUID(), target.getGameProfile().getName());
               say(owner, Component.translatable("trnightmare.skill.host.linked", target.getDisplayName()));
               say(target, Component.translatable("trnightmare.skill.host.joined", owner.getDisplayName()));
               instance.addMasteryPoint(owner);
               sendState(owner, instance, 0);
               return true;
            } else {
               say(target, Component.translatable("trnightmare.skill.host.offer.expired"));
               return false;
            }
         }
      } else {
         say(target, Component.translatable("trnightmare.skill.host.offer.expired"));
         return false;
      }
   }

   /**
    * Lets a member leave their own hive; returns false when they aren't linked to anyone.
    */
   public static boolean leave(ServerPlayer member) {
      HiveData data = HiveData.get(member.getServer());
      UUID ownerId = data.ownerOf(member.getUUID());
      if (ownerId == null) {
         say(member, Component.translatable("trnightmare.skill.host.not_linked"));
         return false;
      } else {
         drop(member.getServer(), ownerId, member.getUUID());
         say(member, Component.translatable("trnightmare.skill.host.left"));
         return true;
      }
   }

   /**
    * Ends every session the owner runs on this member before unlinking, so lent skills and
    * modifiers are removed while the state still names the member. The owner is told and refreshed
    * only when unlink reports a change and the owner is online.
    */
   public static void drop(MinecraftServer server, UUID ownerId, UUID member) {
      ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
      endFor(server, ownerId, member);
      if (HiveData.get(server).unlink(ownerId, member) && owner != null) {
         say(owner, Component.translatable("trnightmare.skill.host.unlinked"));
         ManasSkillInstance instance = HostSkill.held(owner);
         if (instance != null) {
            sendState(owner, instance, 0);
         }
      }
   }

   /**
    * Only clears the session slots that point at this member; siphon and invigorate put nothing on
    * the target, so nulling them is enough. Does nothing when the owner has no state or is
    * offline.
    */
   private static void endFor(MinecraftServer server, UUID ownerId, UUID member) {
      HostSessions.State state = STATES.get(ownerId);
      ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
      if (state != null && owner != null) {
         if (member.equals(state.synced)) {
            stopSync(owner, state);
         }

         if (member.equals(state.viewing)) {
            stopView(owner, state);
         }

         if (member.equals(state.symbiosis)) {
            stopSymbiosis(owner, state);
         }

         if (member.equals(state.siphon)) {
            state.siphon = null;
         }

         if (member.equals(state.invigorate)) {
            state.invigorate = null;
         }
      }
   }

   /**
    * Stops the three sessions that change the target or the owner's view and then throws away the
    * owner's whole state, siphon and invigorate included. HostRide.part runs even without state,
    * so a stray ride is still ended.
    */
   public static void endAll(ServerPlayer owner) {
      HostSessions.State state = STATES.get(owner.getUUID());
      if (state != null) {
         stopSync(owner, state);
         stopView(owner, state);
         stopSymbiosis(owner, state);
         STATES.remove(owner.getUUID());
      }

      HostRide.part(owner, null);
   }

   /**
    * Cleans up for a player leaving in either role: pending requests addressed to them, sessions
    * they own, and sessions their owner runs on them. reclaim then removes anything lent to them.
    */
   public static void departed(ServerPlayer player) {
      OFFERS.remove(player.getUUID());
      CONSENTS.remove(player.getUUID());
      endAll(player);
      UUID ownerId = HiveData.get(player.getServer()).ownerOf(player.getUUID());
      if (ownerId != null) {
         endFor(player.getServer(), ownerId, player.getUUID());
      }

      reclaim(player);
   }

   public static boolean synced(ServerPlayer owner) {
      HostSessions.State state = STATES.get(owner.getUUID());
      return state != null && state.synced != null;
   }

   /**
    * Stops viewing, siphon and invigorate but leaves sync and symbiosis running; returns whether
    * anything was stopped.
    */
   public static boolean stopManagement(ServerPlayer owner) {
      HostSessions.State state = STATES.get(owner.getUUID());
      if (state == null) {
         return false;
      } else {
         boolean stopped = false;
         if (state.viewing != null) {
            stopView(owner, state);
            stopped = true;
         }

         if (state.siphon != null || state.invigorate != null) {
            state.siphon = null;
            state.invigorate = null;
            stopped = true;
         }

         if (stopped) {
            tell(owner, Component.translatable("trnightmare.skill.host.management.stopped"));
         }

         return stopped;
      }
   }

   /**
    * True while the owner is within combatLockSeconds of the hurt stamp. A stamp later than the
    * current time is ignored. Example: hurt at 1000, now 1100, lock 10 s (200 ticks) → since 100,
    * locked. Sends its own message only when locked.
    */
   private static boolean locked(ServerPlayer owner) {
      long hurt = owner.getPersistentData().getLong("trnightmare_host_hurt_at");
      long since = owner.level().getGameTime() - hurt;
      if (hurt > 0L && since >= 0L && since < cfg().combatLockSeconds * 20L) {
         tell(owner, Component.translatable("trnightmare.skill.host.combat_locked"));
         return true;
      } else {
         return false;
      }
   }

   /**
    * Once a main host is set, sync is allowed only on that member.
    */
   public static boolean mainBlocks(ServerPlayer owner, UUID selected) {
      UUID main = HiveData.get(owner.getServer()).hive(owner.getUUID()).mainHost;
      return main != null && !main.equals(selected);
   }

   /**
    * Dispatches a client action code: 0 and 1 scroll the selection, 2 toggles sync, 3 toggles
    * conversion, 4 toggles viewing, 5 siphon, 6 invigorate, 7 symbiosis and 8 unlinks the selected
    * member. Toggles stop an active session of that kind before trying to start one.
    */
   public static void action(ServerPlayer owner, int action) {
      ManasSkillInstance instance = HostSkill.held(owner);
      if (instance == null) {
         return;
      }

      // 1 for actions 2 and 3, 2 for everything else; only read by the controller check after the
      // switch.
      int screen = action != 2 && action != 3 ? 2 : 1;
      if (action == 1 || action == 0) {
         scroll(owner, instance, action == 1 ? 1 : -1);
      } else {
         HostSessions.State state = state(owner.getUUID());
         UUID selected = selectedId(owner, instance);
         if (selected == null) {
            tell(owner, Component.translatable("trnightmare.skill.host.no_members"));
         } else {
            ServerPlayer target = online(owner.getServer(), selected);
            switch (action) {
               case 2:
                  if (state.synced != null) {
                     stopSync(owner, state);
                  } else if (mainBlocks(owner, selected)) {
                     tell(owner, Component.translatable("trnightmare.skill.host.main_only"));
                  } else if (require(owner, target) && state.viewing == null && state.symbiosis == null && !locked(owner)) {
                     startSync(owner, instance, state, target);
                  }
                  break;
               case 3:
                  convert(owner, instance, state);
                  break;
               case 4:
                  if (state.viewing != null) {
                     stopView(owner, state);
                  } else if (require(owner, target) && state.synced == null && state.symbiosis == null && !locked(owner)) {
                     state.viewing = target.getUUID();
                     HostRide.merge(owner, target);
                     tell(owner, Component.translatable("trnightmare.skill.host.view.start", target.getDisplayName()));
                     tell(target, Component.translatable("trnightmare.skill.host.view.watched", owner.getDisplayName()));
                     instance.addMasteryPoint(owner);
                  }
                  break;
               case 5:
                  // Siphon and invigorate run alongside other sessions and are not blocked by the
                  // combat lock.
                  if (state.siphon != null) {
                     state.siphon = null;
                  } else if (require(owner, target)) {
                     state.siphon = target.getUUID();
                     tell(target, Component.translatable("trnightmare.skill.host.siphon.drained", owner.getDisplayName()));
                     instance.addMasteryPoint(owner);
                  }
                  break;
               case 6:
                  if (state.invigorate != null) {
                     state.invigorate = null;
                  } else if (require(owner, target)) {
                     state.invigorate = target.getUUID();
                     instance.addMasteryPoint(owner);
                  }
                  break;
               case 7:
                  if (state.symbiosis != null) {
                     stopSymbiosis(owner, state);
                  } else if (require(owner, target)) {
                     askSymbiosis(owner, instance, state, target);
                  }
                  break;
               case 8:
                  drop(owner.getServer(), owner.getUUID(), selected);
            }

            // Sent after every branch, including failed ones and drops, so the client screen
            // always reflects the result.
            sendState(owner, instance, 0);
            // Tells the owner's client that a view has begun (third field true); stopView sends
            // the same packet with false.
            if (screen == 2 && action == 4 && state.viewing != null) {
               PacketDistributor.sendToPlayer(owner, new HostControllerPacket(false, -1, true));
            }
         }
      }
   }

   /**
    * A target counts as reachable only when online, not spectating and not reported as riding by
    * HostRide.riding, which keeps one player from being merged into two sessions.
    */
   private static boolean require(ServerPlayer owner, @Nullable ServerPlayer target) {
      if (target != null && !target.isSpectator() && !HostRide.riding(target)) {
         return true;
      } else {
         tell(owner, Component.translatable("trnightmare.skill.host.unreachable"));
         return false;
      }
   }

   /**
    * Order matters: conversion is reset for the new target, the owner is merged onto the target,
    * then two skills are lent and the mastery/learning boost applied. stopSync undoes the last two
    * through reclaim.
    */
   private static void startSync(ServerPlayer owner, ManasSkillInstance instance, HostSessions.State state, ServerPlayer target) {
      state.synced = target.getUUID();
      state.converting = false;
      HostRide.merge(owner, target);
      lend(target, ExtraSkills.MAGIC_SENSE.get());
      lend(target, ExtraSkills.THOUGHT_ACCELERATION.get());
      boost(target, instance.isMastered(owner) ? cfg().syncBoostMastered : cfg().syncBoost);
      tell(owner, Component.translatable("trnightmare.skill.host.sync.start", target.getDisplayName()));
      tell(target, Component.translatable("trnightmare.skill.host.sync.joined", owner.getDisplayName()));
      instance.addMasteryPoint(owner);
   }

   /**
    * Clears the slot before cleanup, so a repeated call is a no-op. When the target is offline
    * nothing is reclaimed here; departed reclaims from that player separately.
    */
   private static void stopSync(ServerPlayer owner, HostSessions.State state) {
      if (state.synced != null) {
         ServerPlayer target = owner.getServer().getPlayerList().getPlayer(state.synced);
         state.synced = null;
         state.converting = false;
         if (target != null) {
            reclaim(target);
         }

         HostRide.part(owner, target);
         tell(owner, Component.translatable("trnightmare.skill.host.sync.end"));
      }
   }

   /**
    * Only releases the owner's ride and tells the client; viewing puts nothing on the target to
    * undo.
    */
   private static void stopView(ServerPlayer owner, HostSessions.State state) {
      if (state.viewing != null) {
         state.viewing = null;
         HostRide.part(owner, null);
         PacketDistributor.sendToPlayer(owner, new HostControllerPacket(false, -1, false));
      }
   }

   /**
    * Adds the same flat amount to both mastery gain and learning gain under one id.
    */
   private static void boost(ServerPlayer target, double amount) {
      transientModifier(target, TensuraAttributes.ABILITY_MASTERY_GAIN, SYNC_ID, amount);
      transientModifier(target, TensuraAttributes.ABILITY_LEARNING_GAIN, SYNC_ID, amount);
   }

   /**
    * Transient modifiers are not saved with the player, so a boost cannot outlive a server
    * restart; a missing attribute is skipped.
    */
   private static void transientModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
      AttributeInstance instance = player.getAttribute(attribute);
      if (instance != null) {
         instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
      }
   }

   private static void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id) {
      AttributeInstance instance = player.getAttribute(attribute);
      if (instance != null) {
         instance.removeModifier(id);
      }
   }

   // Each lent skill is recorded as "learned|<id>" or "toggled|<id>" so reclaim() knows how to undo it.
   private static void lend(ServerPlayer target, ManasSkill skill) {
      // A skill the target lacks is learned fresh at mastery 0 and marked CannotCopy and
      // no_plundering. If learnSkill fails nothing is recorded, so reclaim won't touch it.
      SkillStorage storage = SkillAPI.getSkillsFrom(target);
      Optional<ManasSkillInstance> existing = storage.getSkill(skill);
      ManasSkillInstance instance;
      String entry;
      if (existing.isEmpty()) {
         instance = skill.createDefaultInstance();
         instance.setMastery(0.0);
         instance.getOrCreateTag().putBoolean("CannotCopy", true);
         instance.getOrCreateTag().putBoolean("no_plundering", true);
         if (!storage.learnSkill(instance)) {
            return;
         }

         // Re-read from storage in case storage keeps a different instance object than the one
         // passed in.
         instance = storage.getSkill(skill).orElse(instance);
         entry = "learned|" + skill.getRegistryName();
      } else {
         instance = existing.get();
         // A skill the target already has toggled on, or with negative mastery, is left alone and
         // not recorded, so reclaim never switches off something the player turned on themselves.
         if (instance.isToggled() || instance.getMastery() < 0.0) {
            return;
         }

         entry = "toggled|" + skill.getRegistryName();
      }

      instance.setToggled(true);
      skill.onToggleOn(instance, target);
      instance.markDirty();
      storage.markDirty();
      // Type 8 asks for a list of string tags; a missing key yields a new empty list, which is why
      // it is written back with put.
      ListTag list = target.getPersistentData().getList("trnightmare_host_lent", 8);
      list.add(StringTag.valueOf(entry));
      target.getPersistentData().put("trnightmare_host_lent", list);
   }

   /**
    * Removes both sync boosts unconditionally, then walks the lent list: every entry's skill is
    * toggled off, and "learned" entries are also forgotten. Entries with no separator or an
    * unparsable id are skipped. The whole list is cleared afterwards, so a second call only
    * removes modifiers.
    */
   public static void reclaim(ServerPlayer target) {
      removeModifier(target, TensuraAttributes.ABILITY_MASTERY_GAIN, SYNC_ID);
      removeModifier(target, TensuraAttributes.ABILITY_LEARNING_GAIN, SYNC_ID);
      CompoundTag data = target.getPersistentData();
      if (data.contains("trnightmare_host_lent")) {
         SkillStorage storage = SkillAPI.getSkillsFrom(target);

         for (Tag raw : data.getList("trnightmare_host_lent", 8)) {
            String entry = raw.getAsString();
            // The limit of 2 keeps anything after the first bar in the id: "learned|ns:path"
            // splits into "learned" and "ns:path".
            String[] parts = entry.split("\\|", 2);
            ResourceLocation id = parts.length < 2 ? null : ResourceLocation.tryParse(parts[1]);
            if (id != null) {
               storage.getSkill(id).ifPresent(instance -> {
                  instance.setToggled(false);
                  instance.getSkill().onToggleOff(instance, target);
                  if (parts[0].equals("learned")) {
                     storage.forgetSkill(instance.getSkill());
                  }
               });
            }
         }

         data.remove("trnightmare_host_lent");
         storage.markDirty();
      }
   }

   /**
    * A pseudo-mode counts as learned once the points stored under its mode id reach the skill's
    * requirement; a skill that isn't a TensuraSkill never counts as learned.
    */
   private static boolean learned(ManasSkillInstance instance, ServerPlayer owner, int pseudoMode) {
      if (instance.getSkill() instanceof TensuraSkill skill) {
         return instance.getOrCreateTag().getDouble(skill.getModeId(instance, pseudoMode)) >= skill.getLearningPointRequirement(instance, owner, pseudoMode);
      } else {
         return false;
      }
   }

   /**
    * Returns true when this call was spent on learning and false once the mode is already learned,
    * so callers go on only on false. The progress message truncates and caps the points: have 7.5
    * of 10 shows "7/10", and an overshoot shows need/need.
    */
   private static boolean study(ManasSkillInstance instance, ServerPlayer owner, int pseudoMode, String key) {
      if (learned(instance, owner, pseudoMode)) {
         return false;
      } else {
         TensuraSkill skill = (TensuraSkill)instance.getSkill();
         skill.learnMode(instance, owner, pseudoMode);
         instance.markDirty();
         double have = instance.getOrCreateTag().getDouble(skill.getModeId(instance, pseudoMode));
         double need = skill.getLearningPointRequirement(instance, owner, pseudoMode);
         tell(owner, Component.translatable("trnightmare.skill.host.learning", Component.translatable(key), (int)Math.min(have, need), (int)need));
         return true;
      }
   }

   /**
    * A second press turns conversion off. Otherwise it needs an active sync, and each press goes
    * into learning until the pseudo-mode is learned. After that a press starts conversion, and if
    * the hive has no main host yet, the synced member becomes it.
    */
   private static void convert(ServerPlayer owner, ManasSkillInstance instance, HostSessions.State state) {
      if (state.converting) {
         state.converting = false;
      } else if (state.synced == null) {
         tell(owner, Component.translatable("trnightmare.skill.host.convert.needs_sync"));
      } else if (!study(instance, owner, LEARN_CONVERSION, "trnightmare.skill.host.conversion")) {
         state.converting = true;
         HiveData data = HiveData.get(owner.getServer());
         if (data.hive(owner.getUUID()).mainHost == null) {
            data.setMainHost(owner.getUUID(), state.synced);
            ServerPlayer target = online(owner.getServer(), state.synced);
            if (target != null) {
               say(owner, Component.translatable("trnightmare.skill.host.convert.main", target.getDisplayName()));
               say(target, Component.translatable("trnightmare.skill.host.convert.chosen", owner.getDisplayName()));
            }
         }
      }
   }

   /**
    * Symbiosis needs a mastered skill, then learning presses, then an expired cooldown (remaining
    * ticks rounded up to seconds: 21 ticks → 2). Sync, viewing and the combat lock all block it.
    * At least one second's biomass cost is required up front. Config decides between starting at
    * once and asking the target through CONSENTS.
    */
   private static void askSymbiosis(ServerPlayer owner, ManasSkillInstance instance, HostSessions.State state, ServerPlayer target) {
      if (!instance.isMastered(owner)) {
         tell(owner, Component.translatable("trnightmare.skill.host.symbiosis.mastery"));
      } else if (!study(instance, owner, LEARN_SYMBIOSIS, "trnightmare.skill.host.symbiosis")) {
         long wait = instance.getOrCreateTag().getLong("HostSymbiosisReady") - owner.level().getGameTime();
         if (wait > 0L) {
            tell(owner, Component.translatable("trnightmare.skill.host.symbiosis.cooldown", (wait + 19L) / 20L));
         } else if (state.synced == null && state.viewing == null && !locked(owner)) {
            if (instance.getOrCreateTag().getDouble("HostBiomass") < cfg().symbiosisCost) {
               tell(owner, Component.translatable("trnightmare.skill.host.no_biomass"));
            } else if (!cfg().symbiosisAsksEachTime) {
               startSymbiosis(owner, instance, state, target);
            } else {
               CONSENTS.put(target.getUUID(), new HostSessions.Offer(owner.getUUID(), owner.level().getGameTime() + cfg().offerSeconds * 20L));
               String name = owner.getGameProfile().getName();
               say(target, Component.translatable("trnightmare.skill.host.symbiosis.ask", owner.getDisplayName()));
               target.sendSystemMessage(button("trnightmare.skill.host.accept", "/hivemind consent " + name, ChatFormatting.GREEN));
               tell(owner, Component.translatable("trnightmare.skill.host.offer.sent", target.getDisplayName()));
            }
         }
      }
   }

   /**
    * Resolves a symbiosis request like answer() does. The preconditions are rechecked, including
    * that the target is still in the owner's hive. A failed recheck returns false without an
    * expiry message; only require and locked report their own reasons.
    */
   public static boolean consent(ServerPlayer target, String ownerName) {
      HostSessions.Offer offer = CONSENTS.get(target.getUUID());
      ServerPlayer owner = target.getServer().getPlayerList().getPlayerByName(ownerName);
      if (offer != null && owner != null && offer.owner().equals(owner.getUUID()) && offer.expires() >= target.level().getGameTime()) {
         CONSENTS.remove(target.getUUID());
         ManasSkillInstance instance = HostSkill.held(owner);
         HostSessions.State state = state(owner.getUUID());
         if (instance != null
            && state.symbiosis == null
            && state.synced == null
            && state.viewing == null
            && !locked(owner)
            && require(owner, target)
            && HiveData.get(target.getServer()).hive(owner.getUUID()).members.containsKey(target.getUUID())) {
            startSymbiosis(owner, instance, state, target);
            sendState(owner, instance, 0);
            return true;
         } else {
            return false;
         }
      } else {
         say(target, Component.translatable("trnightmare.skill.host.offer.expired"));
         return false;
      }
   }

   /**
    * Gives the target a share of the owner's maximum magicule, aura and health and of the owner's
    * current armor, each rounded up: max health 20 with share 0.25 gives +5. The modifiers go on
    * first, so the top-ups that follow are capped against the raised maxima. symbiosisEnd is now
    * plus symbiosisSeconds*20 ticks.
    */
   private static void startSymbiosis(ServerPlayer owner, ManasSkillInstance instance, HostSessions.State state, ServerPlayer target) {
      double share = cfg().symbiosisShare;
      double magicule = Math.ceil(EnergyHelper.getMaxMagicule(owner) * share);
      double aura = Math.ceil(EnergyHelper.getMaxAura(owner) * share);
      double health = Math.ceil(owner.getMaxHealth() * share);
      double armor = Math.ceil(owner.getArmorValue() * share);
      state.symbiosis = target.getUUID();
      state.symbiosisEnd = owner.level().getGameTime() + cfg().symbiosisSeconds * 20L;
      HostRide.merge(owner, target);
      transientModifier(target, TensuraAttributes.MAX_MAGICULE, SYMBIOSIS_ID, magicule);
      transientModifier(target, TensuraAttributes.MAX_AURA, SYMBIOSIS_ID, aura);
      transientModifier(target, Attributes.MAX_HEALTH, SYMBIOSIS_ID, health);
      transientModifier(target, Attributes.ARMOR, SYMBIOSIS_ID, armor);
      target.setHealth((float)Math.min(target.getMaxHealth(), target.getHealth() + health));
      IExistence existence = TensuraStorages.getExistenceFrom(target);
      existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(target), existence.getMagicule() + magicule));
      existence.setAura(Math.min(EnergyHelper.getMaxAura(target), existence.getAura() + aura));
      existence.markDirty();
      // Sends the target's entity id to the owner's client with the first field true;
      // stopSymbiosis sends false and -1.
      PacketDistributor.sendToPlayer(owner, new HostControllerPacket(true, target.getId(), false));
      say(target, Component.translatable("trnightmare.skill.host.symbiosis.taken", owner.getDisplayName()));
      tell(owner, Component.translatable("trnightmare.skill.host.symbiosis.start", target.getDisplayName()));
      instance.addMasteryPoint(owner);
   }

   /**
    * Removes the four modifiers and clamps current health, magicule and aura down to the lowered
    * maxima. The cooldown is set on the owner's skill whether or not the target was online, and
    * the owner's ride and client controller are released in every case.
    */
   private static void stopSymbiosis(ServerPlayer owner, HostSessions.State state) {
      if (state.symbiosis != null) {
         ServerPlayer target = owner.getServer().getPlayerList().getPlayer(state.symbiosis);
         state.symbiosis = null;
         if (target != null) {
            removeModifier(target, TensuraAttributes.MAX_MAGICULE, SYMBIOSIS_ID);
            removeModifier(target, TensuraAttributes.MAX_AURA, SYMBIOSIS_ID);
            removeModifier(target, Attributes.MAX_HEALTH, SYMBIOSIS_ID);
            removeModifier(target, Attributes.ARMOR, SYMBIOSIS_ID);
            if (target.getHealth() > target.getMaxHealth()) {
               target.setHealth(target.getMaxHealth());
            }

            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(target), existence.getMagicule()));
            existence.setAura(Math.min(EnergyHelper.getMaxAura(target), existence.getAura()));
            existence.markDirty();
            PacketDistributor.sendToPlayer(target, HostControlPacket.released());
            say(target, Component.translatable("trnightmare.skill.host.symbiosis.released"));
         }

         ManasSkillInstance instance = HostSkill.held(owner);
         if (instance != null) {
            instance.getOrCreateTag().putLong("HostSymbiosisReady", owner.level().getGameTime() + cfg().symbiosisCooldownSeconds * 20L);
            instance.markDirty();
         }

         HostRide.part(owner, null);
         PacketDistributor.sendToPlayer(owner, new HostControllerPacket(false, -1, false));
         tell(owner, Component.translatable("trnightmare.skill.host.symbiosis.end"));
      }
   }

   /**
    * Relays the owner's movement, look, attack, use and hotbar input to the symbiosis target as a
    * control packet; input is dropped when there is no symbiosis or the target is offline.
    */
   public static void input(ServerPlayer owner, HostInputPacket packet) {
      HostSessions.State state = STATES.get(owner.getUUID());
      if (state != null && state.symbiosis != null) {
         ServerPlayer target = online(owner.getServer(), state.symbiosis);
         if (target != null) {
            PacketDistributor.sendToPlayer(
               target,
               new HostControlPacket(
                  true,
                  packet.forward(),
                  packet.strafe(),
                  packet.flags(),
                  packet.yaw(),
                  packet.pitch(),
                  packet.attacks(),
                  packet.uses(),
                  packet.slot()
               )
            );
         }
      }
   }

   /**
    * Per-tick upkeep. With no state it only makes sure the owner isn't left riding. Otherwise the
    * owner is held to the session target, with symbiosis before sync before viewing. A vanished
    * target ends that member's sessions and refreshes the client.
    */
   public static void tick(ServerPlayer owner, ManasSkillInstance instance) {
      HostSessions.State state = STATES.get(owner.getUUID());
      if (state == null) {
         if (HostRide.riding(owner)) {
            HostRide.part(owner, null);
         }
      } else {
         MinecraftServer server = owner.getServer();
         long now = owner.level().getGameTime();
         UUID attached = state.symbiosis != null ? state.symbiosis : (state.synced != null ? state.synced : state.viewing);
         if (attached != null) {
            ServerPlayer target = online(server, attached);
            if (target == null) {
               endFor(server, owner.getUUID(), attached);
               sendState(owner, instance, 0);
            } else {
               HostRide.hold(owner, target);
            }
         }

         // Symbiosis ends here on time and in second() when biomass runs out, whichever comes
         // first.
         if (state.symbiosis != null && now >= state.symbiosisEnd) {
            stopSymbiosis(owner, state);
         }

         // Invigorate runs every 5 ticks, so per-second cost and heal are split in four.
         if (state.invigorate != null && now % 5L == 0L) {
            ServerPlayer target = online(server, state.invigorate);
            boolean mastered = instance.isMastered(owner);
            double cost = (mastered ? cfg().invigorateCostMastered : cfg().invigorateCost) / 4.0;
            double biomass = instance.getOrCreateTag().getDouble("HostBiomass");
            // Stops on a missing target or when biomass can't cover one step. A target at full
            // health neither heals nor costs biomass, but the session stays on.
            if (target == null || biomass < cost) {
               state.invigorate = null;
            } else if (target.getHealth() < target.getMaxHealth()) {
               target.heal((mastered ? cfg().invigorateHealMastered : cfg().invigorateHeal) / 4.0F);
               instance.getOrCreateTag().putDouble("HostBiomass", biomass - cost);
            }
         }
      }
   }

   /**
    * Per-second upkeep in a fixed order: siphon fills biomass, sync drains the target and may run
    * conversion, then symbiosis pays its biomass. The state is dropped once idle.
    */
   public static void second(ServerPlayer owner, ManasSkillInstance instance) {
      HostSessions.State state = STATES.get(owner.getUUID());
      if (state != null) {
         MinecraftServer server = owner.getServer();
         boolean mastered = instance.isMastered(owner);
         CompoundTag tag = instance.getOrCreateTag();
         if (state.siphon != null) {
            ServerPlayer target = online(server, state.siphon);
            // Biomass only grows up to biomassCap. When room is zero or less the siphon stays on
            // but drains nothing.
            double room = cfg().biomassCap - tag.getDouble("HostBiomass");
            if (target == null) {
               state.siphon = null;
            } else if (room > 0.0) {
               double ratio = Math.max(0.01, mastered ? cfg().siphonRatioMastered : cfg().siphonRatio);
               IExistence existence = TensuraStorages.getExistenceFrom(target);
               // The drain is capped by siphonDrain, by the target's magicule and by room*ratio,
               // and biomass grows by drained/ratio, so the gain never passes room. Example: ratio
               // 2, siphonDrain 50, target 100, room 10 → drained 20, biomass +10. The 0.01 floor
               // keeps the division positive. An empty target ends the siphon.
               double drained = Math.min(Math.min(cfg().siphonDrain, existence.getMagicule()), room * ratio);
               if (drained <= 0.0) {
                  state.siphon = null;
               } else {
                  existence.setMagicule(existence.getMagicule() - drained);
                  existence.markDirty();
                  tag.putDouble("HostBiomass", tag.getDouble("HostBiomass") + drained / ratio);
               }
            }
         }

         if (state.synced != null) {
            ServerPlayer target = online(server, state.synced);
            if (target == null) {
               stopSync(owner, state);
            } else {
               // Reapplied each second so a change in mastery takes effect without restarting
               // sync.
               boost(target, mastered ? cfg().syncBoostMastered : cfg().syncBoost);
               IExistence existence = TensuraStorages.getExistenceFrom(target);
               double drain = mastered ? cfg().syncDrainMastered : cfg().syncDrain;
               // The target pays the sync cost from its own magicule; when it can't, sync stops
               // and conversion stops with it.
               if (existence.getMagicule() < drain) {
                  stopSync(owner, state);
               } else {
                  existence.setMagicule(existence.getMagicule() - drain);
                  if (mastered) {
                     existence.setAura(Math.min(EnergyHelper.getMaxAura(target), existence.getAura() + cfg().syncAuraMastered));
                  }

                  existence.markDirty();
                  if (state.converting) {
                     conversion(owner, target, instance, state, mastered);
                  }
               }
            }
         }

         if (state.symbiosis != null) {
            double biomass = tag.getDouble("HostBiomass");
            if (biomass < cfg().symbiosisCost) {
               stopSymbiosis(owner, state);
            } else {
               tag.putDouble("HostBiomass", biomass - cfg().symbiosisCost);
            }
         }

         // converting is not part of idle(), which is fine because conversion only runs while
         // synced is set.
         if (state.idle()) {
            STATES.remove(owner.getUUID());
         }

         instance.markDirty();
      }
   }

   /**
    * Each second of conversion costs the same amount of biomass and of the owner's own magicule.
    * Both the owner and the target then gain maximum magicule and aura. If either pool is short,
    * conversion switches off while sync keeps running.
    */
   private static void conversion(
      ServerPlayer owner, ServerPlayer target, ManasSkillInstance instance, HostSessions.State state, boolean mastered
   ) {
      CompoundTag tag = instance.getOrCreateTag();
      double drain = mastered ? cfg().conversionDrainMastered : cfg().conversionDrain;
      double biomass = tag.getDouble("HostBiomass");
      IExistence existence = TensuraStorages.getExistenceFrom(owner);
      if (!(biomass < drain) && !(existence.getMagicule() < drain)) {
         tag.putDouble("HostBiomass", biomass - drain);
         existence.setMagicule(existence.getMagicule() - drain);
         existence.markDirty();
         double gain = mastered ? cfg().conversionGainMastered : cfg().conversionGain;
         grow(owner, gain);
         grow(target, gain);
         // True in a 20-tick window of every 600 ticks, so a once-per-second caller awards roughly
         // one mastery point per 30 seconds.
         if (owner.tickCount % 600 < 20) {
            instance.addMasteryPoint(owner);
         }
      } else {
         state.converting = false;
         tell(owner, Component.translatable("trnightmare.skill.host.convert.starved"));
      }
   }

   /**
    * Splits the gain evenly between base maximum magicule and aura: a gain of 10 raises each by 5.
    */
   private static void grow(ServerPlayer player, double gain) {
      EnergyHelper.setMaxMagicule(player, EnergyHelper.getBaseMaxMagicule(player) + gain * 0.5);
      EnergyHelper.setMaxAura(player, EnergyHelper.getBaseMaxAura(player) + gain * 0.5);
   }

   /**
    * Builds the owner's full client view. Offline members are sent with zeros and an offline flag.
    * The selected slot uses the same floorMod as selectedId. The main-host index is -1 when none
    * is set or it isn't in the list. The symbiosis cooldown is rounded up to whole seconds.
    */
   public static void sendState(ServerPlayer owner, ManasSkillInstance instance, int screen) {
      HostSessions.State state = STATES.get(owner.getUUID());
      HiveData.Hive hive = HiveData.get(owner.getServer()).hive(owner.getUUID());
      List<HostStatePacket.Member> members = new ArrayList<>();
      hive.members.forEach((id, name) -> {
         ServerPlayer player = owner.getServer().getPlayerList().getPlayer(id);
         if (player == null) {
            members.add(new HostStatePacket.Member(id, name, false, 0.0F, 0.0F, 0.0, 0.0));
         } else {
            members.add(
               new HostStatePacket.Member(
                  id,
                  name,
                  true,
                  player.getHealth(),
                  player.getMaxHealth(),
                  TensuraStorages.getExistenceFrom(player).getMagicule(),
                  EnergyHelper.getMaxMagicule(player)
               )
            );
         }
      });
      // Bitmask of active sessions and unlocks for the client screen.
      int flags = 0;
      if (state != null) {
         flags |= state.synced != null ? 1 : 0;
         flags |= state.converting ? 2 : 0;
         flags |= state.viewing != null ? 4 : 0;
         flags |= state.siphon != null ? 8 : 0;
         flags |= state.invigorate != null ? 16 : 0;
         flags |= state.symbiosis != null ? 32 : 0;
      }

      flags |= instance.isMastered(owner) ? 64 : 0;
      flags |= learned(instance, owner, LEARN_CONVERSION) ? 128 : 0;
      flags |= learned(instance, owner, LEARN_SYMBIOSIS) ? 256 : 0;
      long cooldown = Math.max(0L, instance.getOrCreateTag().getLong("HostSymbiosisReady") - owner.level().getGameTime());
      int selected = members.isEmpty() ? 0 : Math.floorMod(instance.getOrCreateTag().getInt("HostSelected"), members.size());
      int main = -1;

      // No break: if the id matched twice the last index would win, though map keys are unique.
      for (int i = 0; i < members.size(); i++) {
         if (members.get(i).id().equals(hive.mainHost)) {
            main = i;
         }
      }

      PacketDistributor.sendToPlayer(
         owner,
         new HostStatePacket(
            screen, instance.getOrCreateTag().getDouble("HostBiomass"), cfg().biomassCap, flags, selected, main, (int)((cooldown + 19L) / 20L), members
         )
      );
   }

   /**
    * Linear scan over every owner's state; true when the entity is anyone's current symbiosis
    * target.
    */
   public static boolean controlled(Entity entity) {
      for (HostSessions.State state : STATES.values()) {
         if (entity.getUUID().equals(state.symbiosis)) {
            return true;
         }
      }

      return false;
   }

   /**
    * One owner's sessions; each UUID names the member that session acts on, or null when the
    * session is off. converting only has meaning while synced is set, and both startSync and
    * stopSync reset it.
    */
   private static final class State {
      @Nullable
      UUID synced;
      boolean converting;
      @Nullable
      UUID viewing;
      @Nullable
      UUID siphon;
      @Nullable
      UUID invigorate;
      @Nullable
      UUID symbiosis;
      long symbiosisEnd;

      /**
       * converting and symbiosisEnd are ignored here; they only matter alongside synced and
       * symbiosis.
       */
      boolean idle() {
         return this.synced == null && this.viewing == null && this.siphon == null && this.invigorate == null && this.symbiosis == null;
      }
   }

   /**
    * A pending request: the owner who sent it and the last game tick at which it can still be
    * answered.
    */
   private record Offer(UUID owner, long expires) {
   }
}
