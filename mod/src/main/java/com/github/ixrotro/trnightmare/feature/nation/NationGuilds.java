package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The nation's labor guilds. Members take one guild each; while the nation has at least one
 * Guild Hall condition block, the online members of each guild give that guild a strength
 * factor.
 *
 * <p><b>Strength = diminishing returns, capped.</b> The first member contributes 1.0; each
 * further member adds a share that shrinks by the configured falloff, up to the configured
 * maximum factor. Only <b>online</b> members count, and only while the nation has a Guild Hall.
 * Factors are cached for a configured number of game ticks and invalidated on logins, logouts
 * and guild choices.
 *
 * <p>Effects are <b>bonuses, not gates</b>: no guild / no Hall ⇒ factor 0 ⇒ base behaviour.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationGuilds {

    private static final int INCOME_TICKS = 1200;

    /** Game ticks per hour (20 TPS × 3600 s). */
    private static final double TICKS_PER_HOUR = 20.0D * 3600.0D;

    private static final Map<UUID, Roster> ROSTERS = new HashMap<>();

    /** nationId → accumulated fractional coins owed from Merchant income. */
    private static final Map<UUID, Double> INCOME = new HashMap<>();

    /**
     * Both arrays are indexed by NationProfession ordinal. The field at holds the game time the
     * roster was built.
     */
    private record Roster(float[] factors, int[] online, boolean hall, long at) {}

    private NationGuilds() {}

    private static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** Drop the factor cache (called when membership/choices change; cheap to rebuild). */
    public static void invalidate() {
        ROSTERS.clear();
    }

    // ------------------------------------------------------------------ factors

    /** The member's current guild, or {@code null}. */
    @Nullable
    public static NationProfession professionOf(Nation nation, UUID player) {
        Nation.Member member = nation.member(player);
        return member == null ? null : NationProfession.byKey(member.profession);
    }

    /** Labor-strength factor for a guild in a nation (0 when no Hall / empty guild). */
    public static float factor(MinecraftServer server, @Nullable Nation nation, NationProfession profession) {
        if (nation == null) {
            return 0.0F;
        }
        return roster(server, nation).factors()[profession.ordinal()];
    }

    /** On-duty member count of a guild in a nation (0 when inactive). */
    public static int online(MinecraftServer server, Nation nation, NationProfession profession) {
        // Unlike factor, this method does not accept a null nation.
        return roster(server, nation).online()[profession.ordinal()];
    }

    /** Total members of a guild in a nation (online or not). */
    public static int total(Nation nation, NationProfession profession) {
        // This count ignores both the Guild Hall and online status.
        int count = 0;
        for (Nation.Member member : nation.members().values()) {
            if (profession.key().equals(member.profession)) {
                count++;
            }
        }
        return count;
    }

    /** Whether a Guild Hall is working in this nation (guilds inactive without one). */
    public static boolean hasHall(MinecraftServer server, Nation nation) {
        return roster(server, nation).hall();
    }

    private static Roster roster(MinecraftServer server, Nation nation) {
        long now = server.overworld().getGameTime();
        Roster cached = ROSTERS.get(nation.id());
        // A cached roster is reused only while game time has not gone backwards and it is younger
        // than guildCacheTicks, which is floored at 20 ticks. Rebuilding walks every member and
        // counts Guild Hall blocks, so this limits how often that work runs.
        if (cached != null && now >= cached.at() && now - cached.at() < Math.max(20, config().guildCacheTicks)) {
            return cached;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        boolean hall = NationConditionBlocks.count(server, nation, NationConditionBlock.Kind.GUILD_HALL) > 0;
        int[] online = new int[NationProfession.values().length];
        // Without a Guild Hall every count stays 0, so every factor is 0 and all guild bonuses
        // switch off.
        if (hall) {
            for (Map.Entry<UUID, Nation.Member> entry : nation.members().entrySet()) {
                NationProfession profession = NationProfession.byKey(entry.getValue().profession);
                // Only members who are currently online and have a recognised guild key are
                // counted.
                if (profession != null && server.getPlayerList().getPlayer(entry.getKey()) != null) {
                    online[profession.ordinal()]++;
                }
            }
        }
        float[] factors = new float[online.length];
        for (int i = 0; i < online.length; i++) {
            factors[i] = (float) strength(online[i], cfg);
        }
        Roster roster = new Roster(factors, online, hall, now);
        ROSTERS.put(nation.id(), roster);
        return roster;
    }

    private static double strength(int count, NightmareExtraSkillConfig.Nation cfg) {
        if (count <= 0) {
            return 0.0D;
        }
        double factor = 1.0D;
        double share = Math.max(0.0D, cfg.guildExtraMemberFactor);
        double falloff = Math.max(0.0D, Math.min(1.0D, cfg.guildExtraFalloff));
        // Each extra online member adds the current share, and the share then shrinks by the
        // falloff. For example, with share 0.5, falloff 0.5 and 3 members, the strength is 1 + 0.5
        // + 0.25 = 1.75. The loop stops early once the share drops to 0.0001 or below.
        for (int i = 1; i < count && share > 0.0001D; i++) {
            factor += share;
            share *= falloff;
        }
        // The cap is never below 1.0, so a single online member always gives exactly 1.0.
        return Math.min(Math.max(1.0D, cfg.guildMaxFactor), factor);
    }

    // ------------------------------------------------------------------ membership

    /**
     * Joins a guild, or resigns when {@code profession} is {@code null}. Changing an existing
     * guild is rate-limited by {@code guildChangeCooldownMinutes}.
     */
    public static boolean choose(ServerPlayer player, @Nullable NationProfession profession) {
        NationWorldData data = NationService.data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            return fail(player, "no_nation");
        }
        Nation.Member member = nation.member(player.getUUID());
        String key = profession == null ? "" : profession.key();
        // Choosing the guild already held returns false and sends no message.
        if (member.profession.equals(key)) {
            return false; // no-op
        }
        long now = player.getServer().overworld().getGameTime();
        // INCOME_TICKS (1200) also serves as ticks per minute at 20 TPS. For example, a cooldown
        // of 5 minutes is 6000 ticks.
        long waitTicks = Math.max(0, config().guildChangeCooldownMinutes) * (long) INCOME_TICKS;
        // Only a member who already has a guild is held by the cooldown, and that includes
        // resigning. A first join from no guild, or a member whose professionTime is
        // Long.MIN_VALUE, is never held.
        if (!member.profession.isEmpty() && member.professionTime != Long.MIN_VALUE && now >= member.professionTime
                && now - member.professionTime < waitTicks) {
            long left = waitTicks - (now - member.professionTime);
            // This is ceiling division, and the wait shown is never below 1 minute. For example, 1
            // tick left shows 1, and 1201 ticks left shows 2.
            long minutes = Math.max(1L, (left + INCOME_TICKS - 1L) / INCOME_TICKS);
            return fail(player, "guild_cooldown", minutes);
        }
        member.profession = key;
        member.professionTime = now;
        data.touch();
        // This clears the cached rosters of every nation, not only this one.
        invalidate();
        if (profession == null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.guild_resigned")
                    .withStyle(ChatFormatting.YELLOW), false);
        } else {
            NationService.broadcast(player.getServer(), nation, Component.translatable(
                    "trnightmare.nation.msg.guild_joined", player.getDisplayName(), profession.displayName())
                    .withStyle(ChatFormatting.GREEN));
        }
        return true;
    }

    // ------------------------------------------------------------------ query API for the systems

    /** Smith: craft bonus, scaled by guild strength. */
    public static float smithCraftBonus(MinecraftServer server, @Nullable Nation nation) {
        return (float) (Math.max(0.0D, config().smithCraftBonus) * factor(server, nation, NationProfession.SMITH));
    }

    /** Warden: patrol bonus, scaled by guild strength. */
    public static float wardenPatrolBonus(MinecraftServer server, @Nullable Nation nation) {
        return (float) (Math.max(0.0D, config().wardenPatrolBonus) * factor(server, nation, NationProfession.WARDEN));
    }

    /** Warden: raid reduction, clamped to 0–1. */
    public static double wardenRaidReduction(MinecraftServer server, Nation nation) {
        return Math.max(0.0D, Math.min(1.0D, config().wardenRaidReduction
                * factor(server, nation, NationProfession.WARDEN)));
    }

    /** Warden: whether raiders are revealed (enabled in config and the guild is active). */
    public static boolean wardenReveal(MinecraftServer server, Nation nation) {
        // The factor is above 0 only while a Hall exists and at least one Warden is online.
        return config().wardenRevealRaiders && factor(server, nation, NationProfession.WARDEN) > 0.0F;
    }

    /** Merchant: discount, clamped to 0–0.5. */
    public static double merchantDiscount(MinecraftServer server, @Nullable Nation nation) {
        // The discount never exceeds 0.5, however strong the guild is.
        return Math.max(0.0D, Math.min(0.5D, config().merchantDiscount
                * factor(server, nation, NationProfession.MERCHANT)));
    }

    /** Scholar: class speed bonus, scaled by guild strength. */
    public static double scholarClassSpeed(MinecraftServer server, Nation nation) {
        return Math.max(0.0D, config().scholarClassSpeed * factor(server, nation, NationProfession.SCHOLAR));
    }

    /** Scholar: education bonus, scaled by guild strength. */
    public static double scholarEducation(MinecraftServer server, Nation nation) {
        return Math.max(0.0D, config().scholarEducationBonus * factor(server, nation, NationProfession.SCHOLAR));
    }

    @Nullable
    private static Nation homeNation(ServerPlayer player) {
        NationWorldData data = NationService.data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        // The home nation counts only while the player stands in a chunk claimed by their own
        // nation. The check compares the two by identity.
        if (nation != null && data.nationAt(player.level().dimension(),
                player.chunkPosition().toLong()) == nation) {
            return nation;
        }
        return null;
    }

    // ------------------------------------------------------------------ event hooks

    /**
     * Smith: anvil use in the home land — break chance scales down and part of the level cost
     * is refunded.
     */
    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Nation nation = homeNation(player);
        float smith = factor(player.getServer(), nation, NationProfession.SMITH);
        if (smith <= 0.0F) {
            return;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        // The break chance is multiplied by 1 − min(1, reduction × factor), so it never goes
        // negative. For example, a reduction of 0.3 at factor 1.75 keeps 47.5% of the original
        // chance.
        event.setBreakChance((float) (event.getBreakChance()
                * Math.max(0.0D, 1.0D - Math.min(1.0D, cfg.smithAnvilBreakReduction * smith))));
        // Creative players pay no levels, so they get no refund. For example, a cost of 10 with a
        // refund of 0.2 × 1.5 returns floor(3.0) = 3 levels.
        if (!player.getAbilities().instabuild && player.containerMenu instanceof AnvilMenu anvil) {
            int refund = (int) Math.floor(anvil.getCost()
                    * Math.min(1.0D, Math.max(0.0D, cfg.smithAnvilRefund * smith)));
            if (refund > 0) {
                player.giveExperienceLevels(refund);
                player.displayClientMessage(Component.translatable("trnightmare.nation.msg.guild_smith_refund",
                        refund).withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /**
     * Alchemist: potions drunk in the home land last longer (extends the active effect of the
     * same kind and amplifier — instant/infinite effects are untouched).
     */
    @SubscribeEvent
    public static void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getItem().getItem() instanceof PotionItem)) {
            return;
        }
        PotionContents contents = event.getItem().get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return;
        }
        Nation nation = homeNation(player);
        float alchemist = factor(player.getServer(), nation, NationProfession.ALCHEMIST);
        if (alchemist <= 0.0F) {
            return;
        }
        double extra = Math.max(0.0D, config().alchemistPotionDuration * alchemist);
        for (MobEffectInstance drunk : contents.getAllEffects()) {
            Holder<MobEffect> effect = drunk.getEffect();
            if (effect.value().isInstantenous() || drunk.isInfiniteDuration()) {
                continue;
            }
            MobEffectInstance current = player.getEffect(effect);
            // Only an active effect with the same amplifier and a finite duration is extended. The
            // new instance carries the summed duration and keeps the current display flags.
            if (current != null && current.getAmplifier() == drunk.getAmplifier()
                    && !current.isInfiniteDuration()) {
                // The bonus comes from the potion's own duration, not from the remaining time. For
                // example, 3600 ticks drunk with extra 0.25 adds 900 ticks.
                int bonus = (int) Math.round(drunk.getDuration() * extra);
                if (bonus > 0) {
                    player.addEffect(new MobEffectInstance(effect,
                            current.getDuration() + bonus, current.getAmplifier(),
                            current.isAmbient(), current.isVisible(), current.showIcon()));
                }
            }
        }
    }

    /**
     * Merchant: every {@code INCOME_TICKS} server ticks, each nation with an active Merchant guild
     * earns factor × {@code merchantCofferPerHour} per hour into its coffer
     * (fractional accumulator — small rates still pay out eventually).
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // This runs once every 1200 server ticks, which is once a minute at 20 TPS.
        if (server.getTickCount() % INCOME_TICKS != 0) {
            return;
        }
        double perTick = Math.max(0.0D, config().merchantCofferPerHour) / TICKS_PER_HOUR;
        if (perTick <= 0.0D) {
            return;
        }
        NationWorldData data = NationService.data(server);
        for (Nation nation : data.all()) {
            float factor = factor(server, nation, NationProfession.MERCHANT);
            if (factor <= 0.0F) {
                continue;
            }
            // The fractional remainder is kept only in memory, so any unpaid fraction is lost when
            // the server stops.
            double bank = INCOME.getOrDefault(nation.id(), 0.0D);
            // This credits the coins earned over one INCOME_TICKS interval. For example, 60 per
            // hour gives 1.0 per interval at factor 1. At factor 1.5 it gives 1.5, which pays 1
            // coin and carries 0.5 to the next interval.
            bank += perTick * INCOME_TICKS * factor;
            int coins = (int) Math.floor(bank);
            if (coins > 0) {
                nation.setCoffer(nation.coffer() + coins);
                data.touch();
                bank -= coins;
            }
            INCOME.put(nation.id(), bank);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A login changes the online counts, so the cached rosters are dropped.
        invalidate();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout changes the online counts, so the cached rosters are dropped.
        invalidate();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a server stop within the same JVM. Clearing them keeps rosters
        // and income from one world out of the next.
        ROSTERS.clear();
        INCOME.clear();
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
