/*
 * Moves magicule between online members of the same family. Clients send an action code to
 * handleAction: 0 refreshes the family snapshot, 1 gives magicule to a member, and 2 asks a member
 * for magicule. A gift is drawn first from the magicule stored in the provider's two family
 * skills, then from the provider's own pool. Pending requests and gift cooldowns live in static
 * in-memory maps keyed by player UUID, and those entries are removed when a player logs out.
 */
package com.github.ixrotro.trnightmare.feature.family;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.FamilyWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class FamilyMagiculeService {
    /**
     * NBT key on each family skill's tag that holds the magicule stored in that skill.
     */
    public static final String TAG_STORED = "storedMagicule";
    /**
     * Minimum game ticks between two gifts from the same provider.
     */
    private static final long MIN_PROVIDE_INTERVAL_TICKS = 8L;
    /**
     * A request lasts 1200 ticks, which is one minute at the standard 20 ticks per second.
     */
    private static final long REQUEST_LIFETIME_TICKS = 20L * 60L;
    private static final double PROVIDE_FRACTION = 0.05D;
    private static final double PROVIDE_MINIMUM = 50.0D;
    /**
     * The outer key is the player being asked, the inner key is the requester, and the value is
     * the game tick at which the request expires. Expired entries are filtered out by time and are
     * not removed eagerly.
     */
    private static final Map<java.util.UUID, Map<java.util.UUID, Long>> REQUESTS = new ConcurrentHashMap<>();
    /**
     * Game tick of each provider's last successful start of a gift.
     */
    private static final Map<java.util.UUID, Long> LAST_PROVIDE = new ConcurrentHashMap<>();

    private FamilyMagiculeService() {
    }

    /**
     * Only players holding one of these two skills may give magicule; asking for it has no such
     * check.
     */
    public static boolean usesFamilyMode(ServerPlayer player) {
        return skill(player, UniqueSkills.SENTIENT_BEING.get()).isPresent()
                || skill(player, UniqueSkills.CARNATION.get()).isPresent();
    }

    public static void open(ServerPlayer player) {
        if (FamilyWorldData.get(player.serverLevel()).getFamily(player.getUUID()) == null) {
            player.displayClientMessage(Component.translatable("trnightmare.family_magicule.no_family")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        sendSnapshot(player, true);
    }

    public static void sendSnapshot(ServerPlayer viewer, boolean open) {
        FamilyWorldData data = FamilyWorldData.get(viewer.serverLevel());
        String family = data.getFamilyName(viewer.getUUID());
        if (family == null) {
            return;
        }
        long now = viewer.serverLevel().getGameTime();
        // The requests aimed at the viewer decide which members are flagged as asking the viewer
        // for magicule.
        Map<java.util.UUID, Long> map = REQUESTS.getOrDefault(viewer.getUUID(), Map.of());
        List<TrNightmarePayloads.FamilyMember> members = new ArrayList<>();
        for (FamilyWorldData.MemberEntry entry : data.getMembers(viewer.getUUID())) {
            ServerPlayer member = viewer.server.getPlayerList().getPlayer(entry.uuid());
            boolean requesting = map.getOrDefault(entry.uuid(), 0L) > now;
            // Offline members are listed with their stored name and all magicule figures set to
            // zero.
            if (member == null) {
                members.add(new TrNightmarePayloads.FamilyMember(entry.uuid(), entry.name(), false,
                        entry.owner(), requesting, 0.0D, 0.0D, 0.0D, 0.0D));
            } else {
                IExistence ep = TensuraStorages.getExistenceFrom(member);
                members.add(new TrNightmarePayloads.FamilyMember(entry.uuid(), member.getGameProfile().getName(),
                        true, entry.owner(), requesting, ep.getMagicule(), EnergyHelper.getMaxMagicule(member),
                        stored(member, UniqueSkills.SENTIENT_BEING.get()), stored(member, UniqueSkills.CARNATION.get())));
            }
        }
        NightmareNetwork.sendTo(new TrNightmarePayloads.FamilySnapshot(open, family, members), viewer);
    }

    public static void handleAction(ServerPlayer sender, int action, java.util.UUID target) {
        switch (action) {
            case 0 -> sendSnapshot(sender, false);
            case 1 -> provide(sender, target);
            case 2 -> request(sender, target);
            default -> {
            }
        }
    }

    private static void provide(ServerPlayer provider, java.util.UUID targetId) {
        long now = provider.serverLevel().getGameTime();
        Long last = LAST_PROVIDE.get(provider.getUUID());
        // Gifts sent within 8 ticks of the last recorded one are dropped silently.
        if (last != null && now - last < MIN_PROVIDE_INTERVAL_TICKS) {
            return;
        }
        ServerPlayer receiver = familyTarget(provider, targetId);
        if (receiver == null || !usesFamilyMode(provider)) {
            return;
        }
        // The cooldown starts only after the target and skill checks pass, but it starts before
        // the fullness check, so trying to fill a full target still uses up the cooldown.
        LAST_PROVIDE.put(provider.getUUID(), now);
        IExistence target = TensuraStorages.getExistenceFrom(receiver);
        double max = EnergyHelper.getMaxMagicule(receiver);
        double missing = max - target.getMagicule();
        if (missing <= 0.0D) {
            return;
        }
        // Gives 5% of the receiver's maximum, but at least 50, and never more than is missing. For
        // example, a maximum of 2000 gives 100, and a maximum of 600 gives 50. If only 20 is
        // missing, 20 is given.
        double provided = Math.min(missing, Math.max(PROVIDE_MINIMUM, max * PROVIDE_FRACTION));
        double drained = drain(provider, provided);
        if (drained <= 0.0D) {
            provider.displayClientMessage(Component.translatable("trnightmare.family_magicule.empty")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The receiver gets only what was actually drained, which may be less than the planned
        // amount, and the total is capped at the maximum.
        target.setMagicule(Math.min(max, target.getMagicule() + drained));
        target.markDirty();
        // A gift answers the receiver's pending request to this provider, so that request is
        // removed.
        Map<java.util.UUID, Long> pending = REQUESTS.get(provider.getUUID());
        if (pending != null) {
            pending.remove(receiver.getUUID());
        }
        receiver.serverLevel().playSound(null, receiver.getX(), receiver.getY(), receiver.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6F, 1.4F);
        sendSnapshot(provider, false);
    }

    /**
     * The sources are tried in a fixed order. Take a need of 100 with 30 stored in SENTIENT_BEING
     * and 40 in CARNATION: it takes 30, then 40, then the remaining 30 from the provider's own
     * magicule.
     */
    private static double drain(ServerPlayer provider, double needed) {
        double remaining = needed;
        for (Skill skillType : List.of(UniqueSkills.SENTIENT_BEING.get(), UniqueSkills.CARNATION.get())) {
            Optional<ManasSkillInstance> optional = skill(provider, skillType);
            if (optional.isEmpty() || remaining <= 0.0D) {
                continue;
            }
            double stored = optional.get().getOrCreateTag().getDouble(TAG_STORED);
            double taken = Math.min(stored, remaining);
            if (taken > 0.0D) {
                optional.get().getOrCreateTag().putDouble(TAG_STORED, stored - taken);
                optional.get().markDirty();
                remaining -= taken;
            }
        }
        // The provider's own pool is used only for what the stored amounts could not cover.
        if (remaining > 0.0D) {
            IExistence ep = TensuraStorages.getExistenceFrom(provider);
            double taken = Math.min(ep.getMagicule(), remaining);
            if (taken > 0.0D) {
                ep.setMagicule(ep.getMagicule() - taken);
                ep.markDirty();
                remaining -= taken;
            }
        }
        // Returns the amount actually removed; this is 0 when every source is empty.
        return needed - remaining;
    }

    private static void request(ServerPlayer requester, java.util.UUID targetId) {
        ServerPlayer target = familyTarget(requester, targetId);
        if (target == null) {
            return;
        }
        long expires = requester.serverLevel().getGameTime() + REQUEST_LIFETIME_TICKS;
        // The request is stored under the target, so it appears in the target's snapshot; asking
        // the same member again only pushes back the expiry.
        REQUESTS.computeIfAbsent(target.getUUID(), ignored -> new ConcurrentHashMap<>())
                .put(requester.getUUID(), expires);
        target.sendSystemMessage(Component.translatable("trnightmare.family_magicule.requested", requester.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        requester.displayClientMessage(Component.translatable("trnightmare.family_magicule.request_sent", target.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    private static ServerPlayer familyTarget(ServerPlayer sender, java.util.UUID targetId) {
        // A player cannot target themselves, and a missing target id is ignored.
        if (targetId == null || targetId.equals(sender.getUUID())) {
            return null;
        }
        FamilyWorldData data = FamilyWorldData.get(sender.serverLevel());
        FamilyWorldData.FamilyRecord family = data.getFamily(sender.getUUID());
        if (family == null || !family.members().containsKey(targetId)) {
            return null;
        }
        // Returns null when the target is a family member who is offline, so both gifts and
        // requests need the target to be online.
        return sender.server.getPlayerList().getPlayer(targetId);
    }

    private static double stored(ServerPlayer player, ManasSkill skill) {
        return skill(player, skill).map(instance -> instance.getOrCreateTag().getDouble(TAG_STORED)).orElse(0.0D);
    }

    private static Optional<ManasSkillInstance> skill(ServerPlayer player,
            ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().getUUID();
        REQUESTS.remove(id);
        REQUESTS.values().forEach(map -> map.remove(id));
        LAST_PROVIDE.remove(id);
    }
}
