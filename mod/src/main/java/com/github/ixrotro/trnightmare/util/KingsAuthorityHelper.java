/*
 * Lets a user take temporary control of a living target and, if asked, opens a naming screen whose
 * next naming costs no magicule. tryDominate runs its checks in a fixed order: self or dead
 * target, mind-control eligibility, the EP ratio, magicule, permanent ownership, then the
 * force-tame event. Only after every check passes does it change the target or spend magicule. The
 * free naming depends on shared player state. tryDominate sets a persistent flag just before
 * opening the menu, the hook from registerNamingHook reads it and clears it, and the menu's
 * removed override clears it as well.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;

import dev.architectury.event.EventResult;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.entity.template.TensuraMountEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.menu.NamingMenu;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared temporary-domination mechanic behind King's Authority.
 */
public final class KingsAuthorityHelper {

    /**
     * Player persistent-data key that marks the next naming as free; it is set only by tryDominate
     * and removed by the naming hook or by the menu closing.
     */
    private static final String TAG_FREE_NAMING = "trnightmare_ka_free_naming";

    private KingsAuthorityHelper() {}

    public static void registerNamingHook() {
        // The hook must be registered before any free naming can take effect, because tryDominate
        // only sets the flag and the cost is zeroed here through the event's mutable mpCost.
        TensuraEntityEvents.NAMING_EVENT.register((TensuraEntityEvents.NamingEvent) (target, namer, originalCost, mpCost, namingType, newName) -> {
            if (namer instanceof Player player && player.getPersistentData().getBoolean(TAG_FREE_NAMING)) {
                // The flag is removed before the cost is zeroed, so only one naming is free. If
                // the menu closes without a naming, the flag is removed when the menu closes.
                player.getPersistentData().remove(TAG_FREE_NAMING);
                mpCost.set(0.0);
            }
            // The hook always passes, so the naming and any other listeners go ahead and only the
            // cost changes.
            return EventResult.pass();
        });
    }

    /** Tries to dominate {@code target}; returns whether it succeeded. */
    public static boolean tryDominate(LivingEntity user, LivingEntity target,
                                      double epRatio, int temporaryTime, boolean openNaming) {
        if (target == user || !target.isAlive()) return false;
        if (!CharmSkill.canMindControl(target, user.level())) return false;

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // For example, with epRatio 0.5 and target EP 1000 the user needs at least 500 EP, and a
        // user with 499 gets the low_ep message.
        if (TensuraEPCapability.getEP(user) < TensuraEPCapability.getEP(target) * epRatio) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.dominator.kings_authority.low_ep")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The cost is the target's max EP, paid from the user's magicule, so a target with max EP
        // 2000 needs at least 2000 magicule, and exactly 2000 leaves the user at 0.
        double mpCost = EnergyHelper.getMaxEP(target);
        IExistence userExistence = TensuraStorages.getExistenceFrom(user);
        if (userExistence.getMagicule() < mpCost) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.dominator.kings_authority.no_mp")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // This check fails without sending a message, unlike the EP and magicule checks.
        if (OwnershipCompatHelper.hasPermanentOwner(target, user.getUUID())) return false;
        // Other listeners can veto through this event. A false result returns before any effect,
        // owner or magicule change, so a refused domination costs nothing.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker()
                .tame(target, user, false).isFalse()) return false;

        // Temporary ownership is set first, lasting as long as the mind control given with it,
        // then each entity kind gets its own owner reset below.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                temporaryTime, 0, false, false, false), user);
        existence.setTemporaryOwner(user.getUUID());
        UUID ownerUuid = user.getUUID();

        // Clearing the mob's current target and aggression stops a hostile mob from attacking its
        // new owner.
        if (target instanceof Mob mob) {
            SubordinateHelper.removeTarget(mob);
            mob.setTarget(null);
            mob.setAggressive(false);
        }
        // Only the first matching kind gets its owner reset, so a TamableAnimal never takes the
        // Tensura branches.
        if (target instanceof TamableAnimal tamable) {
            tamable.setTame(true, true);
            tamable.setOwnerUUID(ownerUuid);
        } else if (target instanceof TensuraMountEntity mount) {
            mount.resetOwner(ownerUuid);
        } else if (target instanceof TensuraTamableEntity tensura) {
            tensura.resetOwner(ownerUuid);
        }

        // Magicule is deducted only here, after ownership has been applied, and the storage is
        // marked dirty once the value has changed.
        userExistence.setMagicule(userExistence.getMagicule() - mpCost);
        userExistence.markDirty();

        // Naming opens only for server players and nameable targets; in every other case the
        // domination still succeeds.
        if (openNaming && existence.isNameable() && user instanceof ServerPlayer serverPlayer) {
            // The flag is set before the menu opens so that the naming hook already sees it.
            serverPlayer.getPersistentData().putBoolean(TAG_FREE_NAMING, true);
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new NamingMenu(id, inv, p, target.getId()) {
                                // Clearing the flag on close stops an unused free naming from
                                // carrying over to a later, unrelated naming.
                                @Override
                                public void removed(Player player) {
                                    super.removed(player);
                                    player.getPersistentData().remove(TAG_FREE_NAMING);
                                }
                            },
                            Component.translatable("tensura.naming.title")),
                    buf -> buf.writeInt(target.getId()));
        }
        return true;
    }
}
