/*
 * Runs a courtship ladder between players and their NPCs and keeps both sides of each union in
 * step. A per-player compound in the persistent-data attachment maps partner UUIDs to stage
 * ordinals and names, while the NPC's LifeData holds a single partner and stage. Talk actions come
 * in through eligible, which decides what is offered, and perform, which checks again, rolls the
 * chance and returns an Act for the caller to apply. Stage changes go through advance, which
 * writes the NPC bond, the NPC partner field, the stage timestamp and the player map together. The
 * rest reads that state to drive jealousy, weddings, spouse mood, learning, following, warping and
 * guarding, and event handlers clear links when an NPC partner dies.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Romance: crush → (ask out) → dating → (propose with a ring) → engaged → (wed) → married.
 *
 * <p>
 * The relationship is recorded on both sides: on the player (partner map and names) and on the NPC's LifeData
 * ({@link LifeData#partner}). {@code maxSpouses} limits how many engaged or married unions a player may hold.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeRomance {

    /**
     * Only static members are used, so the constructor is private and no instance exists.
     */
    private LifeRomance() {}

    /**
     * Every romance tunable is read through here on each call, so a config reload takes effect on
     * the next call.
     */
    private static SubordinateLifeConfig.Romance cfg() {
        return SubordinateLife.config().romance;
    }

    /** Title granted on marriage. */
    public static final ResourceLocation SPOUSE_TITLE = TitleAPI.id("spouse");

    /**
     * Custom-data keys engraved on an engagement ring.
     */
    public static final String RING_SPOUSE = "Spouse";
    /**
     * Companion key to RING_SPOUSE that stores the betrothed's display name at the time of the
     * proposal.
     */
    public static final String RING_NAME = "SpouseName";

    /**
     * Name of the sub-compound inside the persistent-data attachment that holds all of this
     * player's romance state.
     */
    private static final String ROOT = "trnightmare_romance";
    private static final String PARTNERS = "Partners"; // partnerUUID -> stage ordinal
    private static final String NAMES = "Names"; // partnerUUID -> last known name
    /**
     * Game time of the last spouse warp, used for its cooldown. It sits directly in the romance
     * root and is absent before the first warp.
     */
    private static final String LAST_WARP = "LastWarp";
    /**
     * Game time of the player's last child. It is read and written only through lastChild and
     * setLastChild.
     */
    private static final String LAST_CHILD = "LastChild";

    /**
     * Game time at which the current romance stage was reached.
     */
    static final String SINCE = "RomanceSince";

    // ==================================================================
    // The player's half of the arrangement
    // ==================================================================

    private static CompoundTag root(ServerPlayer player) {
        // The attachment compound is fetched fresh on each call. The romance root is created on
        // first use, so callers never see a missing section.
        CompoundTag all = player.getData(NightmareAttachments.PERSISTENT_DATA);
        if (!all.contains(ROOT)) all.put(ROOT, new CompoundTag());
        // getCompound returns the stored tag, so edits through the returned compound land in the
        // attachment directly.
        return all.getCompound(ROOT);
    }

    /**
     * Same lazy creation as root, applied one level down to the Partners and Names maps.
     */
    private static CompoundTag section(CompoundTag root, String key) {
        if (!root.contains(key)) root.put(key, new CompoundTag());
        return root.getCompound(key);
    }

    /**
     * partnerUUID -> stage, for every union this player is part of.
     */
    public static Map<UUID, RomanceStage> partners(ServerPlayer player) {
        // The map is rebuilt from NBT on every call, so changes made to it are not written back.
        // Use setPlayerPartner to change state.
        Map<UUID, RomanceStage> out = new LinkedHashMap<>();
        CompoundTag tag = section(root(player), PARTNERS);
        // Keys are UUID strings and values are RomanceStage ordinals, as written by
        // setPlayerPartner.
        for (String key : tag.getAllKeys()) {
            try {
                // A malformed key throws IllegalArgumentException from UUID.fromString and is
                // skipped instead of aborting the whole read.
                out.put(UUID.fromString(key), RomanceStage.byId(tag.getInt(key)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Returns the name stored when the union was last advanced. For an unknown partner, getString
     * on the missing key yields an empty string.
     */
    public static String partnerName(ServerPlayer player, UUID partner) {
        return section(root(player), NAMES).getString(partner.toString());
    }

    /**
     * The player-side writer for a single union. Names are stored and removed together with the
     * stage, so both maps always hold the same keys.
     */
    static void setPlayerPartner(ServerPlayer player, UUID partner, RomanceStage stage, String name) {
        CompoundTag root = root(player);
        CompoundTag tag = section(root, PARTNERS);
        CompoundTag names = section(root, NAMES);
        if (stage == RomanceStage.NONE || stage == RomanceStage.CRUSH) {
            // Only dating and beyond are recorded on the player.
            tag.remove(partner.toString());
            // Dropping a crush or ending a union erases the partner name too, so partnerName for
            // that UUID returns empty afterwards.
            names.remove(partner.toString());
        } else {
            // The stage is stored as an ordinal, so reordering RomanceStage constants would change
            // what existing saves mean.
            tag.putInt(partner.toString(), stage.ordinal());
            // The name is saved each time the stage is written, so the latest display name passed
            // in replaces any older one.
            names.putString(partner.toString(), name);
        }
        // The title lifts once the last marriage ends.
        if (TitleAPI.has(player, SPOUSE_TITLE)) refreshTitle(player);
    }

    /** Grants or lifts the spouse title by whether the player is married to an NPC or to another player. */
    public static void refreshTitle(ServerPlayer player) {
        // With the title feature disabled, nothing is granted or revoked, even if the player
        // already holds the title.
        if (!cfg().spouseTitle) return;
        // Counts NPC marriages from the player map and player-to-player marriages from
        // PlayerBonds, so either kind keeps the title.
        boolean wed = married(player) || PlayerBonds.get(player.getServer()).romances(player.getUUID()).containsValue(RomanceStage.MARRIED);
        if (wed) TitleAPI.grant(player, SPOUSE_TITLE);
        else if (TitleAPI.has(player, SPOUSE_TITLE)) TitleAPI.revoke(player, SPOUSE_TITLE);
    }

    /**
     * Checks only the NPC unions kept on this player; player-to-player bonds from PlayerBonds are
     * not counted here.
     */
    public static boolean married(ServerPlayer player) {
        return partners(player).values().contains(RomanceStage.MARRIED);
    }

    /**
     * Returns the first married entry in map iteration order. With several spouses allowed, which
     * one is returned is not otherwise specified.
     */
    @Nullable
    public static UUID spouse(ServerPlayer player) {
        for (Map.Entry<UUID, RomanceStage> e : partners(player).entrySet()) {
            if (e.getValue() == RomanceStage.MARRIED) return e.getKey();
        }
        return null;
    }

    /**
     * Engaged-or-wed unions, with {@code except} (the one being wooed or broken with) not counted.
     */
    static int committed(ServerPlayer player, @Nullable UUID except) {
        // Example: with maxSpouses 2, a player engaged to A and married to B who proposes to C
        // gets committed = 2 and hits the limit. Re-checking A for the wedding gives 1, so A can
        // still wed.
        int n = 0;
        for (Map.Entry<UUID, RomanceStage> e : partners(player).entrySet()) {
            // Comparing to a null except is false for every key, so null counts all unions.
            if (!e.getKey().equals(except) && e.getValue().atLeast(RomanceStage.ENGAGED)) n++;
        }
        return n;
    }

    /**
     * A living entity by UUID, searched across every level.
     */
    @Nullable
    static LivingEntity find(@Nullable MinecraftServer server, @Nullable UUID id) {
        // Each level is searched in turn. Only a loaded, living entity counts, so a dead, unloaded
        // or offline partner yields null.
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            // Dead entities still found by UUID are skipped, so callers treat them as absent.
            if (e instanceof LivingEntity le && le.isAlive()) return le;
        }
        return null;
    }

    // ==================================================================
    // Gates — which romance actions are offered
    // ==================================================================

    private static boolean ring(ItemStack stack) {
        // A ring is recognised by item type alone. Whether it is already engraved is checked
        // separately in propose.
        return stack.is(TRNightmareItems.ENGAGEMENT_RING.get());
    }

    /**
     * The romance and social actions currently available: crushes ask out, partners kiss and date, the devoted may propose, the
     * engaged wed, the married raise a family, and any partner may break up.
     */
    public static List<TalkAction> eligible(ServerPlayer player, LivingEntity npc, LifeData data, LifeData.Bond bond) {
        // Actions are appended in a fixed order, which callers may rely on for display.
        List<TalkAction> out = new ArrayList<>();
        // Beasts get none of these actions.
        if (data.beast()) return out;
        // The romance stage of this bond is separate from the friendship stage from bond.stage().
        // Both are checked below.
        RomanceStage stage = bond.romance();
        if (cfg().enabled) {
            // Asking out needs a crush plus at least close-friend standing. A crush at a lower
            // friendship level offers nothing here.
            if (stage == RomanceStage.CRUSH && bond.stage().atLeast(RelationStage.CLOSE_FRIEND)) out.add(TalkAction.ASK_OUT);
            if (stage.atLeast(RomanceStage.DATING)) {
                out.add(TalkAction.KISS);
                out.add(TalkAction.DATE);
            }
            // Proposing needs dating plus the top relation stage, DEVOTED. The ring and
            // spouse-limit checks come later, in propose.
            if (stage == RomanceStage.DATING && bond.stage() == RelationStage.DEVOTED) out.add(TalkAction.PROPOSE);
            if (stage == RomanceStage.ENGAGED) out.add(TalkAction.WED);
            // A married couple gets the family option only when LifeFamily.canHaveChild allows it
            // for this NPC.
            if (stage == RomanceStage.MARRIED && LifeFamily.canHaveChild(npc)) out.add(TalkAction.FAMILY);
            if (stage.atLeast(RomanceStage.DATING)) out.add(TalkAction.BREAK_UP);
        }
        // Adoption, petitions, requests and rumours are offered even when romance is disabled,
        // because they sit outside the enabled block.
        if (LifeFamily.adoptable(player, npc, data, bond)) out.add(TalkAction.ADOPT);
        // A pending social petition needs the owner's answer.
        if (LifeSocial.pendingKind(data) >= 0 && player.getUUID().equals(SubordinateLife.ownerId(npc))) {
            out.add(TalkAction.APPROVE);
            out.add(TalkAction.DENY);
        }
        // A pending request needs the owner's answer.
        if (LifeRequests.pending(data) && player.getUUID().equals(SubordinateLife.ownerId(npc))) {
            out.add(TalkAction.ACCEPT_REQUEST);
            out.add(TalkAction.DECLINE_REQUEST);
        }
        // Rumours depend on the gossip config rather than the romance config.
        if (SubordinateLife.config().gossip.enabled) out.add(TalkAction.RUMOURS);
        return out;
    }

    /**
     * Romance modifiers to a talk action's success chance: affection above the close-friend threshold helps asking out, shy NPCs
     * are easier to propose to, and jealousy hurts kisses and dates.
     */
    static float chanceBonus(LifeData data, LifeData.Bond bond, TalkAction action) {
        // These bonuses are added to a base chance computed elsewhere, presumably LifeTalk.chance.
        // A negative result lowers it.
        if (data.beast()) return 0.0f;
        SubordinateLifeConfig cfg = SubordinateLife.config();
        float bonus = 0.0f;
        if (action == TalkAction.ASK_OUT) {
            // Only affection above the close-friend threshold counts. Example: affection 80,
            // closeAffection 60 and weight 0.5 give (80 - 60) / 100 * 0.5 = 0.1. Affection below
            // the threshold gives 0, not a penalty.
            bonus += (float) (Math.max(0.0, bond.affection() - cfg.bonds.closeAffection) / 100.0 * cfg.romance.askOutAffectionWeight);
            if (data.has(LifeTrait.ROMANTIC)) bonus += 0.1f;
        }
        // Unlike the fixed +0.1 for romantic NPCs, the shy bonus comes from config.
        if (action == TalkAction.PROPOSE && data.personality() == Personality.SHY) bonus += (float) cfg.romance.shyProposeChance;
        // Jealousy takes a flat 0.15 off both kisses and dates.
        if ((action == TalkAction.KISS || action == TalkAction.DATE) && data.has(Condition.JEALOUS)) bonus -= 0.15f;
        return bonus;
    }

    // ==================================================================
    // Actions
    // ==================================================================

    public record Act(boolean success, String result, float affection, float respect, float mood, float chance, int emote,
            String milestone) {}

    /**
     * Runs a romance or social action and reports its effects for the caller to apply. {@code null} if the action is not
     * currently offered.
     */
    @Nullable
    static Act perform(ServerPlayer player, LivingEntity npc, LifeData data, LifeData.Bond bond, TalkAction action) {
        // Eligibility is checked again, so a stale menu choice or a forged request for an action
        // not offered returns null and changes nothing.
        if (!eligible(player, npc, data, bond).contains(action)) return null;
        SubordinateLifeConfig.Romance cfg = cfg();
        // NPC level game time stamps stage changes and drives the wedding-delay check.
        long now = npc.level().getGameTime();
        UUID uuid = player.getUUID();
        return switch (action) {
            case ASK_OUT -> {
                // Someone already with another partner says no.
                if (data.partner() != null && !uuid.equals(data.partner())) {
                    yield new Act(false, "taken", 0, 0, -2, 0, 3, "");
                }
                float chance = LifeTalk.chance(player, npc, data, bond, action);
                // The roll succeeds only when nextFloat is below chance. A chance of 0 or less
                // never succeeds, and 1 or more always does.
                if (npc.getRandom().nextFloat() >= chance) {
                    // A refusal cools the romance points.
                    bond.setRomancePoints(bond.romancePoints() * 0.7f);
                    yield new Act(false, "fail", (float) cfg.askOutFailAffection, 0, (float) cfg.askOutFailMood, chance, 3, "");
                }
                // advance writes both sides of the union and resets the stage timestamp before the
                // conditions change.
                advance(player, npc, data, RomanceStage.DATING, now);
                SubordinateLife.removeCondition(npc, Condition.JEALOUS);
                SubordinateLife.addCondition(npc, Condition.LOVESICK, 0.5f);
                yield new Act(true, "success", (float) cfg.askOutAffection, 0, (float) cfg.askOutMood, chance, 0, "dating");
            }
            case KISS -> {
                float chance = LifeTalk.chance(player, npc, data, bond, action);
                if (npc.getRandom().nextFloat() >= chance) {
                    yield new Act(false, "fail", (float) cfg.kissFailAffection, 0, (float) cfg.kissFailMood, chance, 3, "");
                }
                // Romance points change only on success. A failed kiss leaves them as they were,
                // unlike a failed ask-out.
                bond.setRomancePoints(bond.romancePoints() + (float) cfg.kissRomance);
                SubordinateLife.removeCondition(npc, Condition.JEALOUS);
                // Shy partners get a flat 2 extra affection on a successful kiss only.
                float extra = data.personality() == Personality.SHY ? 2.0f : 0.0f; // shy partners gain extra affection
                yield new Act(true, "success", (float) cfg.kissAffection + extra, 0, (float) cfg.kissMood, chance, 0, "");
            }
            case DATE -> {
                float chance = LifeTalk.chance(player, npc, data, bond, action);
                if (npc.getRandom().nextFloat() >= chance) {
                    // Bad dates happen.
                    yield new Act(false, "fail", 0, 0, (float) cfg.dateFailMood, chance, 3, "");
                }
                // A successful date adds romance points and swaps jealousy and stress for a mild
                // contented condition.
                bond.setRomancePoints(bond.romancePoints() + (float) cfg.dateRomance);
                SubordinateLife.removeCondition(npc, Condition.JEALOUS);
                SubordinateLife.removeCondition(npc, Condition.STRESSED);
                SubordinateLife.addCondition(npc, Condition.CONTENT, 0.4f);
                yield new Act(true, "success", (float) cfg.dateAffection, 0, (float) cfg.dateMood, chance, 0, "");
            }
            // The remaining actions are handled by their own methods or by other features, which
            // build the Act themselves.
            case PROPOSE -> propose(player, npc, data, bond, now);
            case WED -> wed(player, npc, data, now);
            case BREAK_UP -> breakUp(player, npc, data, bond);
            case FAMILY -> LifeFamily.playerChild(player, npc, data);
            case ADOPT -> LifeFamily.adopt(player, npc, data);
            case APPROVE, DENY -> LifeSocial.answer(player, npc, data, action == TalkAction.APPROVE);
            case RUMOURS -> LifeGossip.tell(player, npc, data);
            case ACCEPT_REQUEST, DECLINE_REQUEST -> LifeRequests.answer(player, npc, data, action == TalkAction.ACCEPT_REQUEST);
            // Any other TalkAction, such as FLIRT, is not handled here and yields null.
            default -> null;
        };
    }

    /**
     * The checks run in order: ring, engraving, spouse limit, proud respect, then the chance roll.
     * Only the last can fail with a chance value on the Act.
     */
    private static Act propose(ServerPlayer player, LivingEntity npc, LifeData data, LifeData.Bond bond, long now) {
        SubordinateLifeConfig.Romance cfg = cfg();
        // The ring may be held in either hand.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The main hand is checked first, so when both hands hold rings the main-hand one is used
        // and engraved.
        if (!ring(held)) held = player.getItemInHand(InteractionHand.OFF_HAND);
        if (!ring(held)) {
            hint(player, "trnightmare.sublife.msg.need_ring");
            return new Act(false, "no_ring", 0, 0, 0, 0, 3, "");
        }
        // copyTag gives a detached copy for reading. The real change is made later through
        // CustomData.update.
        CompoundTag tags = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // An engraved ring can only be used again for the same NPC. A blank ring, or one engraved
        // for this NPC, passes.
        if (tags.hasUUID(RING_SPOUSE) && !tags.getUUID(RING_SPOUSE).equals(npc.getUUID())) {
            hint(player, "trnightmare.sublife.msg.ring_taken");
            return new Act(false, "no_ring", 0, 0, 0, 0, 3, "");
        }
        // A maxSpouses of 0 or less is treated as 1, so a player can always hold at least one
        // union. The NPC being proposed to is excluded from the count.
        if (committed(player, npc.getUUID()) >= Math.max(1, cfg.maxSpouses)) {
            // Proposing beyond the limit still costs affection and mood.
            return new Act(false, "limit", -4, 0, -6, 0, 2, "");
        }
        // A proud NPC refuses outright below the respect threshold, before any roll, at a smaller
        // cost than the limit refusal.
        if (data.personality() == Personality.PROUD && bond.respect() < cfg.proudProposeRespect) {
            return new Act(false, "proud", -1, 0, -3, 0, 2, "");
        }
        float chance = LifeTalk.chance(player, npc, data, bond, TalkAction.PROPOSE);
        if (npc.getRandom().nextFloat() >= chance) {
            return new Act(false, "fail", (float) cfg.proposeFailAffection, 0, (float) cfg.proposeFailMood, chance, 3, "");
        }
        // Engrave the ring with the betrothed.
        CustomData.update(DataComponents.CUSTOM_DATA, held, t -> {
            t.putUUID(RING_SPOUSE, npc.getUUID());
            t.putString(RING_NAME, npc.getDisplayName().getString());
        });
        // advance resets the RomanceSince stamp, so the wedding delay in wed counts from this
        // engagement.
        advance(player, npc, data, RomanceStage.ENGAGED, now);
        float extra = data.personality() == Personality.SHY ? (float) cfg.shyProposeAffection : 0.0f; // speechless and beaming
        npc.level().playSound(null, npc.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 1.0f, 1.3f);
        // Proud NPCs also give 3 respect on acceptance, on top of the affection gain.
        return new Act(true, "success", (float) cfg.proposeAffection + extra, data.personality() == Personality.PROUD ? 3.0f : 0.0f,
                (float) cfg.proposeMood, chance, 0, "engaged");
    }

    /**
     * Sends a grey action-bar message (the true flag) instead of a chat line.
     */
    private static void hint(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
    }

    private static Act wed(ServerPlayer player, LivingEntity npc, LifeData data, long now) {
        SubordinateLifeConfig.Romance cfg = cfg();
        // RomanceSince is missing and reads as 0 when no stage has been stamped. The since > 0
        // test then skips the delay.
        long since = data.custom().getLong(SINCE);
        // The now >= since guard skips the wait if the stored time is ahead of the current game
        // time. Example: delay 24000, since 1000, now 5000 gives elapsed 4000 and a wait of 20000
        // ticks.
        if (since > 0 && now >= since && now - since < cfg.weddingDelayTicks) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.sublife.msg.wedding_wait", SubordinateLife.time(cfg.weddingDelayTicks - (now - since)))
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return new Act(false, "too_soon", 0, 0, 0, 0, -1, "");
        }
        // The limit is checked again at the wedding because other unions may have been formed
        // since the engagement.
        if (committed(player, npc.getUUID()) >= Math.max(1, cfg.maxSpouses)) {
            return new Act(false, "limit", 0, 0, -6, 0, 3, "");
        }
        // The state change comes before the title grant, celebration, memory and gossip, so those
        // see the couple as married.
        advance(player, npc, data, RomanceStage.MARRIED, now);
        SubordinateLife.addCondition(npc, Condition.CONTENT, 0.8f);
        SubordinateLife.addCondition(npc, Condition.INSPIRED, 0.5f);
        // Granted directly instead of through refreshTitle; setPlayerPartner in advance only
        // refreshes when the title is already held.
        if (cfg.spouseTitle) TitleAPI.grant(player, SPOUSE_TITLE);
        celebrate(npc, player, player.getName(), npc.getDisplayName(), SubordinateLife.ownerId(npc));
        LifeMemories.add(npc, data, LifeMemories.Kind.WEDDING, player.getName().getString(), false);
        LifeGossip.seed(npc, SubordinateLife.ownerId(npc), LifeGossip.Kind.WEDDING, npc.getDisplayName().getString(), npc.getUUID(),
                player.getName().getString(), false, true);
        // A wedding that reaches this point always succeeds, and its chance is reported as 1.
        return new Act(true, "success", (float) cfg.weddingAffection, 5.0f, (float) cfg.weddingMood, 1.0f, 4, "married");
    }

    private static Act breakUp(ServerPlayer player, LivingEntity npc, LifeData data, LifeData.Bond bond) {
        SubordinateLifeConfig.Romance cfg = cfg();
        // Read before setRomance clears the stage; afterwards the bond would no longer show
        // MARRIED.
        boolean divorce = bond.romance() == RomanceStage.MARRIED;
        SubordinateLife.setRomance(npc, player.getUUID(), RomanceStage.NONE, divorce ? "divorce" : "break_up");
        bond.setRomancePoints(0.0f);
        // The NPC's partner field is cleared only when it points at this player, so a link to
        // someone else is left as it is.
        if (player.getUUID().equals(data.partner())) data.setPartner(null, RomanceStage.NONE);
        // Removing RomanceSince means a later engagement starts the wedding delay from a fresh
        // stamp.
        data.custom().remove(SINCE);
        setPlayerPartner(player, npc.getUUID(), RomanceStage.NONE, "");
        SubordinateLife.removeCondition(npc, Condition.LOVESICK);
        SubordinateLife.removeCondition(npc, Condition.CONTENT);
        // Divorce and break-up each have their own grief severity.
        SubordinateLife.addCondition(npc, Condition.GRIEVING, (float) (divorce ? cfg.divorceGriefSeverity : cfg.breakUpGriefSeverity));
        // Short-fused personalities get emote code 2 instead of 3. Both outcomes count as
        // unsuccessful with chance 1.
        boolean spite = data.personality().shortFused();
        return new Act(false, divorce ? "divorce" : "break_up", (float) (divorce ? cfg.divorceAffection : cfg.breakUpAffection), -5.0f,
                (float) (divorce ? cfg.divorceMood : cfg.breakUpMood), 1.0f, spite ? 2 : 3, divorce ? "divorced" : "broke_up");
    }

    /**
     * The single place a stage is raised. The NPC bond, NPC partner, timestamp, family memory and
     * player map are written here in one go.
     */
    private static void advance(ServerPlayer player, LivingEntity npc, LifeData data, RomanceStage stage, long now) {
        SubordinateLife.setRomance(npc, player.getUUID(), stage, "romance");
        // The NPC keeps one partner, so advancing with this player replaces any other partner on
        // the NPC side without touching that other party's records.
        data.setPartner(player.getUUID(), stage);
        data.custom().putLong(SINCE, now);
        LifeFamily.remember(data, player.getUUID(), player.getName().getString());
        setPlayerPartner(player, npc.getUUID(), stage, npc.getDisplayName().getString());
    }

    // ==================================================================
    // Celebration
    // ==================================================================

    /**
     * Fireworks and sounds at the wedding, a mood boost for nearby NPCs of the same owner (excluding {@code other}), and an
     * announcement to the owner's nation or the owner alone. Nothing is announced without an owner.
     */
    static void celebrate(LivingEntity entity, @Nullable LivingEntity other, Component first, Component second, @Nullable UUID owner) {
        // Does nothing on a client level, since sounds, rockets and messages here are server-side
        // only.
        if (!(entity.level() instanceof ServerLevel level)) return;
        LifeEmoteFxPacket.send(entity, 4);
        level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0f, 1.2f);
        level.playSound(null, entity.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.NEUTRAL, 1.0f, 1.6f);
        // One configured rocket stack is built and each spawned rocket gets its own copy.
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        rocket.set(
                DataComponents.FIREWORKS,
                new Fireworks(
                        1,
                        List.of(
                                new FireworkExplosion(
                                        FireworkExplosion.Shape.STAR,
                                        IntList.of(0xFF8FB6, 0xFFFFFF),
                                        IntList.of(0xFFD47E),
                                        false,
                                        true),
                                new FireworkExplosion(
                                        FireworkExplosion.Shape.SMALL_BALL,
                                        IntList.of(0xFFD47E, 0xF4B8D8),
                                        IntList.of(),
                                        true,
                                        false))));
        for (int i = 0; i < 3; i++) {
            // Each offset lies in [-3, 3) blocks on X and Z, so the three rockets land around the
            // entity, half a block above its feet.
            double ox = (level.getRandom().nextDouble() - 0.5) * 6.0, oz = (level.getRandom().nextDouble() - 0.5) * 6.0;
            level.addFreshEntity(new FireworkRocketEntity(level, entity.getX() + ox, entity.getY() + 0.5, entity.getZ() + oz, rocket.copy()));
        }
        double range = cfg().weddingGuestRange;
        // The search box grows by weddingGuestRange on every side of the entity's bounding box, so
        // it is a box, not a sphere.
        List<LivingEntity> guests = level.getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(range),
                g -> g != entity
                        && g != other
                        && g.isAlive()
                        && !(g instanceof Player)
                        && (owner != null && owner.equals(SubordinateLife.ownerId(g))));
        for (LivingEntity guest : guests) {
            SubordinateLife.modifyMood(guest, (float) cfg().weddingGuestMood, "wedding");
            LifeConsequences.emote(guest, 1);
        }
        if (owner == null) return;
        // Announce to the owner's nation, or to the owner alone.
        MinecraftServer server = level.getServer();
        Component text = Component.translatable("trnightmare.sublife.msg.wedding", first, second);
        Nation nation = NationService.data(server).nationOf(owner);
        // The broadcast goes to the online members of the owner's nation. If broadcast is off or
        // the owner has no nation, only the owner is told if online.
        if (cfg().weddingBroadcast && nation != null) {
            for (UUID member : nation.members().keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(member);
                // Each recipient gets its own styled copy, so the shared translatable text itself
                // is not changed.
                if (p != null) p.sendSystemMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        } else {
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            if (p != null) p.sendSystemMessage(text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** A wedding of two players: each player's household celebrates. */
    static void celebrate(LivingEntity entity, @Nullable LivingEntity other, Component first, Component second, @Nullable UUID owner, @Nullable UUID otherOwner) {
        // The first household always celebrates at entity, with other excluded from its guest
        // list.
        celebrate(entity, other, first, second, owner);
        // The second celebration runs only when the other side has a different owner, so one
        // household is not toasted twice.
        if (other != null && otherOwner != null && !otherOwner.equals(owner)) celebrate(other, entity, first, second, otherOwner);
    }

    /**
     * A player courts another player ({@code other}): the player's NPC partners may notice, as in {@link #afterTalk}.
     */
    public static void noticeCheat(ServerPlayer player, UUID other, Component otherName) {
        SubordinateLifeConfig.Romance cfg = cfg();
        if (!cfg.enabled) return;
        // The range is squared so it can be compared with distanceToSqr without a square root.
        double range = cfg.cheatWitnessRange * cfg.cheatWitnessRange;
        for (Map.Entry<UUID, RomanceStage> e : partners(player).entrySet()) {
            // The player being courted is skipped when they are also a recorded partner.
            if (e.getKey().equals(other)) continue;
            LivingEntity partner = find(player.getServer(), e.getKey());
            LifeData pd = partner == null ? null : SubordinateLife.get(partner);
            if (pd == null || pd.beast()) continue;
            // Seeing requires the same level and being within range. Partners elsewhere may still
            // hear of it.
            boolean seen = partner.level() == player.level() && partner.distanceToSqr(player) <= range;
            // An unseen partner reacts only when the roll falls below cheatGossipChance. Example:
            // a chance of 0.25 means about one in four far-off partners hears.
            if (!seen && partner.getRandom().nextDouble() >= cfg.cheatGossipChance) continue;
            // Hearsay costs half the affection of being seen. Example: a cheatAffection of -6
            // becomes -3.
            SubordinateLife.modifyBond(partner, player.getUUID(), (float) cfg.cheatAffection * (seen ? 1.0f : 0.5f), 0, "cheat");
            // The emote and the warning message only come when addCondition reports the condition
            // was applied.
            if (SubordinateLife.addCondition(partner, Condition.JEALOUS, (float) (seen ? cfg.cheatJealousSeverity : cfg.cheatGossipSeverity))) {
                LifeConsequences.emote(partner, 2);
                player.sendSystemMessage(Component.translatable(
                                seen ? "trnightmare.sublife.msg.cheat_seen" : "trnightmare.sublife.msg.cheat_heard",
                                partner.getDisplayName(), otherName)
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    // ==================================================================
    // Callback — an NPC's talk may wound the player's other relationships
    // ==================================================================

    /**
     * A successful romantic talk can make the player's other partners, and the NPC's own partner nearby, jealous.
     */
    static void afterTalk(ServerPlayer player, LivingEntity npc, LifeData data, LifeTalk.Outcome outcome) {
        // Failed talks and talks with romance disabled cause no jealousy.
        if (!outcome.success() || !cfg().enabled) return;
        TalkAction action = outcome.action();
        // FLIRT counts here even though perform does not handle it, because this hook receives
        // outcomes from the wider talk system.
        if (action != TalkAction.FLIRT && action != TalkAction.KISS && action != TalkAction.DATE && action != TalkAction.ASK_OUT
                && action != TalkAction.PROPOSE) return;
        SubordinateLifeConfig.Romance cfg = cfg();
        MinecraftServer server = player.getServer();
        double range = cfg.cheatWitnessRange * cfg.cheatWitnessRange;
        // Makes sure only one cheat rumour is seeded per talk, naming the first other partner
        // found.
        boolean seeded = false;
        // The player's other partners: witnesses always notice, others may hear of it.
        for (Map.Entry<UUID, RomanceStage> e : partners(player).entrySet()) {
            // The NPC just wooed is not jealous of itself.
            if (e.getKey().equals(npc.getUUID())) continue;
            if (!seeded) {
                seeded = true;
                // The rumour is seeded before the partner lookup, so gossip spreads even when no
                // partner is loaded to react.
                LifeGossip.seed(
                        npc, SubordinateLife.ownerId(npc), LifeGossip.Kind.CHEAT, npc.getDisplayName().getString(),
                        e.getKey(), partnerName(player, e.getKey()), false, true);
            }
            LivingEntity partner = find(server, e.getKey());
            LifeData pd = partner == null ? null : SubordinateLife.get(partner);
            if (pd == null || pd.beast()) continue;
            boolean seen = partner.level() == player.level() && partner.distanceToSqr(player) <= range;
            if (!seen && partner.getRandom().nextDouble() >= cfg.cheatGossipChance) continue;
            // Example: a seen base of 0.3 plus 0.15 for a spouse plus 0.1 for a clingy or romantic
            // partner gives 0.55. Both trait bonuses add only one 0.1 together.
            float severity = (float) (seen ? cfg.cheatJealousSeverity : cfg.cheatGossipSeverity);
            if (e.getValue() == RomanceStage.MARRIED) severity += 0.15f;
            if (pd.has(LifeTrait.CLINGY) || pd.has(LifeTrait.ROMANTIC)) severity += 0.1f;
            SubordinateLife.modifyBond(partner, player.getUUID(), (float) cfg.cheatAffection * (seen ? 1.0f : 0.5f), 0, "cheat");
            if (SubordinateLife.addCondition(partner, Condition.JEALOUS, severity)) {
                LifeConsequences.emote(partner, 2);
                player.sendSystemMessage(Component.translatable(
                                seen ? "trnightmare.sublife.msg.cheat_seen" : "trnightmare.sublife.msg.cheat_heard",
                                partner.getDisplayName(), npc.getDisplayName())
                        .withStyle(ChatFormatting.RED));
            }
        }
        // Second part: the wooed NPC's own partner, when someone other than this player, may see
        // it too.
        UUID currentPartner = data.partner();
        if (currentPartner != null && !currentPartner.equals(player.getUUID())) {
            LivingEntity partner = find(server, currentPartner);
            // Unlike the player's partners, this partner must be in range of the NPC, and no
            // gossip roll is made for it.
            if (partner != null && partner.level() == npc.level() && partner.distanceToSqr(npc) <= range && SubordinateLife.get(partner) != null) {
                // The affection penalty falls on the wooed NPC, not on the player.
                SubordinateLife.modifyBond(partner, npc.getUUID(), -3.0f, 0, "cheat");
                if (SubordinateLife.addCondition(partner, Condition.JEALOUS, (float) cfg.cheatGossipSeverity)) {
                    LifeConsequences.emote(partner, 2);
                }
            }
        }
    }

    // ==================================================================
    // Drama adapter — the partner's presence in the morale curve
    // ==================================================================

    /**
     * Mood change from the NPC's partner: the owner nearby when the owner is the partner, otherwise the NPC partner's pull.
     */
    static float moodPull(LivingEntity npc, LifeData data, @Nullable ServerPlayer owner, boolean ownerNear) {
        // Beasts have no partner effects, so their mood gets nothing from here.
        if (data.beast()) return 0.0f;
        float delta = 0.0f;
        UUID partner = data.partner();
        // The owner branch applies only when the NPC's partner is the online owner passed in. Any
        // other partner, including an offline owner, uses the social pull below.
        if (partner != null && owner != null && partner.equals(owner.getUUID()) && cfg().enabled) {
            // The owner is the partner: being near lifts the mood.
            double range = cfg().spouseNearRange;
            // The range is squared here to match distanceToSqr. The owner must also be in the same
            // level.
            boolean near = owner.level() == npc.level() && owner.distanceToSqr(npc) <= range * range;
            // Dating and engaged partners get the dating bonus; only marriage gets the spouse
            // value.
            if (near) delta += (float) (data.partnerStage() == RomanceStage.MARRIED ? cfg().spouseNearMood : cfg().datingNearMood);
        } else if (partner != null) {
            // Runs even when romance is disabled, because this branch has no enabled check.
            delta += LifeSocial.partnerPull(npc, data, partner);
        }
        return delta;
    }

    /**
     * Learning bonus while the married player partner is near. 0 everywhere else.
     */
    static double learningBonus(LivingEntity student, LifeData data) {
        // Only a married player spouse counts. An NPC spouse leads to an empty player lookup below
        // and so a bonus of 0.
        if (!cfg().enabled || data.partnerStage() != RomanceStage.MARRIED || data.partner() == null || student.getServer() == null) {
            return 0.0;
        }
        ServerPlayer owner = student.getServer().getPlayerList().getPlayer(data.partner());
        double range = cfg().spouseNearRange;
        // The full configured bonus applies within range, with no falloff by distance.
        return owner != null && owner.level() == student.level() && owner.distanceToSqr(student) <= range * range
                ? cfg().spouseNearLearning
                : 0.0;
    }

    // ==================================================================
    // Spouse follow
    // ==================================================================

    /**
     * A married NPC walks toward its player spouse when farther than the follow range but within the maximum range, unless it is
     * fighting, sitting, holding a stored job or sulking.
     */
    static void tick(LivingEntity npc, LifeData data) {
        SubordinateLifeConfig.Romance cfg = cfg();
        // Followers need romance and spouse-following enabled plus a married partner, who must be
        // an online player.
        if (!cfg.enabled || !cfg.spouseFollows || data.partnerStage() != RomanceStage.MARRIED || data.partner() == null
                || npc.getServer() == null) return;
        ServerPlayer owner = npc.getServer().getPlayerList().getPlayer(data.partner());
        // Only pathfinding mobs can follow. A mob with a combat target keeps fighting instead of
        // walking away.
        if (owner == null || owner.level() != npc.level() || !(npc instanceof PathfinderMob mob) || mob.getTarget() != null) return;
        if (npc instanceof TamableAnimal wolf && wolf.isOrderedToSit()) return; // told to stay
        // A stored job or an active sulk takes priority over following the spouse.
        if (LeaderJobAssignmentHelper.hasStoredJob(npc) || data.drama().sulking(npc.level().getGameTime())) return;
        double distance = owner.distanceToSqr(npc);
        // Example: follow range 6 and max range 32 mean walking only when the squared distance is
        // above 36 and below 1024. Closer spouses stay put and farther ones are left.
        if (distance <= cfg.spouseFollowRange * cfg.spouseFollowRange) return;
        if (distance >= cfg.spouseFollowMaxRange * cfg.spouseFollowMaxRange) return;
        // A navigation request at 1.15 times base speed, sent again each tick while the conditions
        // hold.
        mob.getNavigation().moveTo(owner, 1.15);
    }

    // ==================================================================
    // Spouse warp
    // ==================================================================

    /**
     * Teleports the player to their spouse, subject to the cooldown. {@code true} iff the player moved.
     */
    public static boolean warp(ServerPlayer player) {
        SubordinateLifeConfig.Romance cfg = cfg();
        // Returns false without a message when the feature is off; the messages below only cover a
        // missing spouse, cooldown and a lost spouse.
        if (!cfg.enabled || !cfg.spouseWarpEnabled) return false;
        // Uses the first married partner from spouse(), so with several spouses the target is
        // fixed by map order.
        UUID spouseId = spouse(player);
        if (spouseId == null) {
            player.displayClientMessage(Component.translatable("trnightmare.sublife.msg.no_spouse").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        CompoundTag root = root(player);
        long now = player.serverLevel().getGameTime();
        // Starts at -1 when the player has never warped, which skips the cooldown test below.
        long last = root.contains(LAST_WARP) ? root.getLong(LAST_WARP) : -1;
        // Example: cooldown 6000, last 1000, now 3000 leaves 4000 ticks to wait. If now is before
        // last, the cooldown is ignored.
        if (last >= 0 && now >= last && now - last < cfg.spouseWarpCooldownTicks) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.sublife.msg.warp_cooldown", SubordinateLife.time(cfg.spouseWarpCooldownTicks - (now - last)))
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        LivingEntity spouse = find(player.getServer(), spouseId);
        // An NPC spouse that is unloaded or dead is reported as lost using the stored name, and
        // the cooldown is not used.
        if (!(spouse != null && spouse.level() instanceof ServerLevel target)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.sublife.msg.warp_lost", partnerName(player, spouseId)).withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        // The stamp is written before teleporting, so the cooldown starts with this successful
        // warp.
        root.putLong(LAST_WARP, now);
        // Keeps the player's facing and moves them across dimensions to the spouse's exact
        // position.
        player.teleportTo(target, spouse.getX(), spouse.getY(), spouse.getZ(), player.getYRot(), player.getXRot());
        target.playSound(null, spouse.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        LifeEmoteFxPacket.send(spouse, 0);
        player.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.warped", spouse.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // ==================================================================
    // Child cooldown
    // ==================================================================

    /**
     * Game time of the player's last child, or {@code -1} if none.
     */
    static long lastChild(ServerPlayer player) {
        // Missing data gives -1, which callers can tell apart from a real game time of 0.
        CompoundTag root = root(player);
        return root.contains(LAST_CHILD) ? root.getLong(LAST_CHILD) : -1;
    }

    /**
     * Overwrites any earlier time; no check is made that the new time is later.
     */
    static void setLastChild(ServerPlayer player, long time) {
        root(player).putLong(LAST_CHILD, time);
    }

    // ==================================================================
    // Spouse guard and death
    // ==================================================================

    /**
     * When a player is hurt by a living attacker, their married spouses in range target the attacker.
     */
    @SubscribeEvent
    public static void onOwnerHurt(LivingDamageEvent.Post event) {
        // Only server players can call their spouses for help.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Damage absorbed down to zero or less does not trigger the guard.
        if (!cfg().enabled || !cfg().spouseGuards || event.getNewDamage() <= 0) return;
        // Environmental damage with no living source, and self-inflicted damage, are ignored.
        if (!(event.getSource().getEntity() instanceof LivingEntity hostile) || hostile == player) return;
        MinecraftServer server = player.getServer();
        double range = cfg().spouseGuardRange * cfg().spouseGuardRange;
        for (Map.Entry<UUID, RomanceStage> e : partners(player).entrySet()) {
            // Engaged or dating partners do not guard. A spouse that is itself the attacker is
            // skipped so it never targets itself.
            if (e.getValue() != RomanceStage.MARRIED || e.getKey().equals(hostile.getUUID())) continue;
            LivingEntity spouse = find(server, e.getKey());
            // Only a Mob can take a target, so other living spouses are skipped.
            if (!(spouse instanceof Mob mob)) continue;
            if (!(spouse.level() == player.level() && spouse.distanceToSqr(player) <= range)) continue;
            // Spouses never turn on their own side.
            if (SubordinateLife.sameOwner(spouse, hostile)) continue;
            // The target is set right away, replacing any target the spouse already had.
            mob.setTarget(hostile);
        }
    }

    /**
     * LOW priority runs after most other death handlers, so handlers that cancel the death usually
     * run first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Players are skipped as the dead party; only an NPC death with a partner link is handled
        // here.
        if (dead.level().isClientSide() || dead instanceof Player) return;
        LifeData data = SubordinateLife.get(dead);
        MinecraftServer server = dead.getServer();
        if (data == null || data.partner() == null || server == null) return;
        UUID partnerId = data.partner();
        UUID deadId = dead.getUUID();
        // An online player partner is handled at once by lose, which checks the player's own
        // record first.
        ServerPlayer bridge = server.getPlayerList().getPlayer(partnerId);
        if (bridge != null) {
            lose(bridge, deadId, dead.getDisplayName());
            return;
        }
        // Otherwise the partner may be a loaded NPC; find returns null for offline players and
        // unloaded NPCs alike.
        LivingEntity survivor = find(server, partnerId);
        if (survivor == null) {
            // The partner may be an offline player: remember the loss and report it at login.
            if (data.partnerStage().atLeast(RomanceStage.DATING)) {
                // Only dating or later is queued, matching what setPlayerPartner stores. An
                // unloaded NPC partner also lands here and is left unreported.
                LOSSES.computeIfAbsent(partnerId, k -> new ArrayList<>()).add(deadId);
            }
            return;
        }
        // Clear the surviving NPC partner's side on a later server task.
        server.execute(() -> {
            LifeData sd = SubordinateLife.get(survivor);
            // Skips the clean-up if the survivor's partner changed before the task ran, so a new
            // union is not erased.
            if (sd == null || !deadId.equals(sd.partner())) return;
            sd.setPartner(null, RomanceStage.NONE);
            sd.custom().remove(SINCE);
            // bondIfPresent does not create a bond, so a survivor with no bond record is left
            // without one.
            LifeData.Bond bond = sd.bondIfPresent(deadId);
            if (bond != null) bond.setRomance(RomanceStage.NONE);
        });
    }

    /**
     * Erases the player's record of the dead partner, and with it the stored name, after sending
     * the message.
     */
    private static void lose(ServerPlayer player, UUID dead, Component name) {
        // Protects against stale links where only the NPC side still pointed at this player.
        if (!partners(player).containsKey(dead)) return; // not a recorded partner
        player.sendSystemMessage(
                Component.translatable("trnightmare.sublife.msg.partner_died", name).withStyle(ChatFormatting.DARK_PURPLE));
        setPlayerPartner(player, dead, RomanceStage.NONE, "");
    }

    /**
     * Maps an offline player's UUID to NPC partners who died while they were away. It lives only
     * in memory, is filled by onDeath and emptied by onLogin or server stop.
     */
    private static final Map<UUID, List<UUID>> LOSSES = new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Report partners who died while the player was offline.
        List<UUID> buried = LOSSES.remove(player.getUUID());
        if (buried == null) return;
        for (UUID deadId : buried) {
            // The stored name is read before lose erases it, so the message still names the dead
            // partner.
            lose(player, deadId, Component.literal(partnerName(player, deadId)));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so that queued losses from one server run do not reach a later run in the same
        // process.
        LOSSES.clear();
    }

    // ==================================================================
    // Titles
    // ==================================================================

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The married requirement checks only NPC unions on the player, not player-to-player
        // marriages from PlayerBonds.
        TitleAPI.registerRequirement("married", (player, req) -> married(player));
    }
}
