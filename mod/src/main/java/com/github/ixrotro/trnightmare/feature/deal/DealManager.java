/*
 * Deals pass validateDeal, then createDeal, which writes a uuid and the parties onto the tag and
 * stores a copy in DealWorldData with a start time and an expiry in wall-clock seconds.
 * executeOffer and executeReceive both run the offer or receive list through executeComponents,
 * each with its own default giver and taker. Attribute effects carry a modifier id built from the
 * deal uuid and the component index, so removeDealAttributeModifiers can strip one deal's
 * modifiers, or all of them, by prefix; each end or break then recounts the luck bonus. Breaking
 * records a soul forfeit that claimSoul and redirectSoulPointsIfSoulless later read back through
 * DealWorldData. Steps that act on the parties reach only players found on the server's player
 * list.
 */
package com.github.ixrotro.trnightmare.feature.deal;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.flame.SoulBankHelper;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulTypeBonuses;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Central logic of the Deal Maker / Pazuzu contract system: validation, storage in
 * {@link DealWorldData}, opting out, ending and breaking deals, and carrying out the
 * offer / receive components of a deal.
 *
 * A deal is a CompoundTag with "title", "offer_components", "receive_components", optional
 * "duration", "onetime", "opt_out" {offerer_can_end, receiver_can_end}, "parties" {offerer, receiver}
 * and, once stored, "deal_uuid". The offer section is what the target (receiver) gives the maker
 * (offerer), the receive section what the maker gives the target; a component's "direction" says
 * which way it runs. A deal stored without a receiver (a contract book's) is "pending", one stored
 * with both parties "active"; accepting a book marks it "accepted", and carrying it out "active".
 */
public final class DealManager {
    private DealManager() {}

    /**
     * Validation rejects any type outside this set, but "max_resource", "soul_essence" and
     * "casino_gamble" have no case in executeComponents, so carrying them out only writes a debug
     * log line.
     */
    public static final Set<String> KNOWN_TYPES = Set.of(
            "attribute", "skill", "item", "existence_value", "devil_power", "awakening_souls",
            "subordinate_soul", "naming", "soul_deal", "soul_return", "soul_trait", "elemental_soul",
            "max_resource", "soul_essence", "casino_gamble");
    /**
     * Skill id looked up by hasPazuzu; soul components fail validateDealAgainstPlayer without it.
     */
    private static final ResourceLocation PAZUZU = ResourceLocation.fromNamespaceAndPath("trnightmare", "pazuzu");
    /**
     * Skill learned by ensureDealParticipantsHaveDevilHost, and the holder that fine-print skills
     * are attached to as sub-skills.
     */
    private static final ResourceLocation DEVIL_HOST = ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_host");
    /**
     * Fixed id of the luck modifier, so applyDealCountAttributeModifier can replace its own
     * earlier value.
     */
    private static final ResourceLocation DEAL_COUNT_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_count");
    /**
     * Attribute modifier paths are "deal_<uuid>_<index>", and removal matches on this prefix under
     * the "trnightmare" namespace.
     */
    private static final String DEAL_MODIFIER_PREFIX = "deal_";

    /**
     * Makes registerDealMakerGameruleHooks act only on its first call in a JVM.
     */
    private static boolean gameruleHooksRegistered;

    // ── Validation ──────────────────────────────────────────────

    public static List<String> validateDeal(CompoundTag deal) {
        // A null deal yields this single error, and the list is returned before any field is read.
        List<String> errors = new ArrayList<>();
        if (deal == null) {
            errors.add("Deal data is missing.");
            return errors;
        }
        if (!deal.contains("title") || deal.getString("title").isBlank()) errors.add("Deal has no title.");
        // 10 is the NBT compound tag id, so a missing key, or a list of another element type,
        // reads as empty here.
        ListTag offer = deal.getList("offer_components", 10);
        ListTag receive = deal.getList("receive_components", 10);
        // Either section may be empty on its own; only a deal with neither is rejected.
        if (offer.isEmpty() && receive.isEmpty()) errors.add("Deal has no offer or receive components.");
        validateComponents(offer, "offer", errors);
        validateComponents(receive, "receive", errors);
        return errors;
    }

    /**
     * Errors are tagged with the section and index, for example "receive component 2 has no
     * type.", and an untyped or unknown component skips its type-specific checks.
     */
    private static void validateComponents(ListTag list, String section, List<String> errors) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag comp = list.getCompound(i);
            String type = comp.getString("type");
            String where = section + " component " + i;
            if (type.isEmpty()) {
                errors.add(where + " has no type.");
                continue;
            }
            if (!KNOWN_TYPES.contains(type)) {
                errors.add(where + " has unknown type '" + type + "'.");
                continue;
            }
            switch (type) {
                case "devil_power" -> {
                    if ("offer".equals(section)) errors.add("Devil power can only be in the receive section.");
                    // A missing percentage reads as 0 and passes.
                    if (comp.getDouble("percentage") < 0 || comp.getDouble("percentage") > 100) errors.add(where + ": devil power percentage must be 0..100.");
                }
                case "skill" -> {
                    String id = comp.getString("skill_id");
                    // Only the syntax of the id is checked here; an id that parses but is
                    // unregistered passes, and executeSkill then returns without effect.
                    if (id.isEmpty() || ResourceLocation.tryParse(id) == null) errors.add(where + ": invalid skill id '" + id + "'.");
                    String tt = comp.getString("transfer_type");
                    // An empty transfer type is allowed and takes the plain learn path in
                    // executeSkill.
                    if (!tt.isEmpty() && !DealCreationHelper.SKILL_TRANSFER_TYPES.contains(tt)) errors.add(where + ": unknown transfer type '" + tt + "'.");
                }
                case "item" -> {
                    ListTag items = comp.getList("items", 10);
                    // A component with no items passes when it has a "data" string.
                    if (items.isEmpty() && comp.getString("data").isEmpty()) errors.add(where + ": no items.");
                    for (int j = 0; j < items.size(); j++) {
                        CompoundTag it = items.getCompound(j);
                        ResourceLocation id = ResourceLocation.tryParse(it.getString("item_id"));
                        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) errors.add(where + ": unknown item '" + it.getString("item_id") + "'.");
                        // A count that is absent passes, and executeItem treats it as 1.
                        if (it.contains("count") && it.getInt("count") <= 0) errors.add(where + ": item count must be positive.");
                    }
                }
                case "attribute" -> {
                    // Only the syntax is checked; executeAttribute later skips ids missing from
                    // the attribute registry.
                    if (ResourceLocation.tryParse(comp.getString("attribute_id")) == null) errors.add(where + ": invalid attribute id.");
                }
                case "existence_value", "awakening_souls" -> {
                    // Zero or a missing amount is allowed and means "everything the giver has" at
                    // execution time.
                    if (comp.contains("amount") && comp.getDouble("amount") < 0) errors.add(where + ": amount cannot be negative.");
                }
                default -> { }
            }
        }
    }

    /** Checks the parts of a deal that depend on the player who would fulfil it. */
    public static List<String> validateDealAgainstPlayer(CompoundTag deal, ServerPlayer player) {
        // Starts from the structural errors; with a null player only those are returned.
        List<String> errors = new ArrayList<>(validateDeal(deal));
        if (player == null) return errors;
        boolean pazuzu = hasPazuzu(player);
        for (String section : new String[]{"offer_components", "receive_components"}) {
            ListTag list = deal.getList(section, 10);
            for (int i = 0; i < list.size(); i++) {
                String type = list.getCompound(i).getString("type");
                // The "soul_" prefix covers soul_deal, soul_return, soul_trait and soul_essence.
                // One error is added per matching component, so two soul components repeat the
                // message.
                if (!pazuzu && (type.startsWith("soul_") || type.equals("elemental_soul") || type.equals("subordinate_soul"))) {
                    errors.add("Soul-related components require Pazuzu.");
                }
            }
        }
        return errors;
    }

    // ── Storage / lifecycle ─────────────────────────────────────

    public static boolean createDeal(ServerLevel level, CompoundTag deal, UUID offerer, UUID receiver) {
        // Returns false without reasons, so callers wanting messages must call validateDeal
        // themselves.
        if (level == null || deal == null || !validateDeal(deal).isEmpty()) return false;
        try {
            // An existing deal_uuid is kept, so storing the same tag again reuses its id. The
            // caller's tag is itself changed here, getting the uuid and the parties.
            UUID dealUuid = deal.hasUUID("deal_uuid") ? deal.getUUID("deal_uuid") : UUID.randomUUID();
            deal.putUUID("deal_uuid", dealUuid);
            // getCompound hands back a new empty tag when "parties" is absent, which is why it is
            // put back below.
            CompoundTag parties = deal.getCompound("parties");
            if (offerer != null) parties.putUUID("offerer", offerer);
            if (receiver != null) parties.putUUID("receiver", receiver);
            deal.put("parties", parties);
            // Same wall-clock seconds as CompoundTaskScheduler uses.
            long now = System.currentTimeMillis() / 1000L;
            long expires = parseDurationSeconds(deal.getString("duration"));
            // A deal with no receiver yet (a contract book's zero placeholder) waits for acceptance.
            String status = receiver == null || receiver.equals(new UUID(0, 0)) ? "pending" : "active";
            // An expiry of 0 means none. For example, "2h" at now = 1000 gives 7200, so the deal
            // expires at 8200. A copy is stored, so later edits to the caller's tag do not reach
            // the stored entry.
            DealWorldData.DealEntry entry = new DealWorldData.DealEntry(dealUuid, deal.copy(), now, expires > 0 ? now + expires : 0L, status);
            DealWorldData.get(level).addDeal(entry, level);
            return true;
        } catch (Exception e) {
            TRNightmare.LOGGER.error("Failed to create deal", e);
            return false;
        }
    }

    /** "permanent"/empty = never; otherwise "&lt;n&gt;[s|m|h|d]". */
    public static long parseDurationSeconds(String duration) {
        // Null, blank and "permanent" (in any case) all mean no expiry.
        if (duration == null || duration.isBlank() || "permanent".equalsIgnoreCase(duration)) return 0L;
        String d = duration.trim().toLowerCase();
        long mult = 1L;
        // A trailing letter picks the unit, and 's' or any other letter counts as seconds. For
        // example, "10m" gives 10 * 60 = 600 and "5x" gives 5.
        char last = d.charAt(d.length() - 1);
        if (Character.isLetter(last)) {
            mult = switch (last) { case 'm' -> 60L; case 'h' -> 3600L; case 'd' -> 86400L; default -> 1L; };
            d = d.substring(0, d.length() - 1);
        }
        try {
            // Unparseable input such as "1.5h" or a lone "h" gives 0. A negative result such as
            // "-3d" is clamped to 0.
            return Math.max(0L, Long.parseLong(d) * mult);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The offerer is checked first, so a player who is both parties is ruled by offerer_can_end. A
     * missing opt_out tag reads as false.
     */
    public static boolean canOptOut(CompoundTag deal, UUID player) {
        if (deal == null || player == null) return false;
        CompoundTag optOut = deal.getCompound("opt_out");
        CompoundTag parties = deal.getCompound("parties");
        if (parties.hasUUID("offerer") && player.equals(parties.getUUID("offerer"))) return optOut.getBoolean("offerer_can_end");
        if (parties.hasUUID("receiver") && player.equals(parties.getUUID("receiver"))) return optOut.getBoolean("receiver_can_end");
        return false;
    }

    public static void endDeal(ServerLevel level, UUID dealUuid) {
        // An unknown uuid is ignored.
        DealWorldData data = DealWorldData.get(level);
        DealWorldData.DealEntry entry = data.getDeal(dealUuid);
        if (entry == null) return;
        // The status changes before removeDealEffects, so the luck recount it triggers already
        // sees this deal as cancelled.
        data.updateDealStatus(dealUuid, "cancelled", level);
        removeDealEffects(level, entry);
    }

    /** The parties of a deal no longer in force lose its modifiers, and its cached offline ones are dropped. */
    public static void removeDealEffects(ServerLevel level, DealWorldData.DealEntry entry) {
        // Live modifiers are stripped only from online parties, while the cached values are
        // dropped for everyone.
        forEachParty(level, entry.dealData(), p -> {
            removeDealAttributeModifiers(p, entry.dealUuid());
            applyDealCountAttributeModifier(p);
        });
        DealWorldData.get(level).clearAllCachedAttributesForDeal(entry.dealUuid());
    }

    /** The breaker forfeits their soul to the other party. */
    public static void breakDeal(ServerLevel level, UUID dealUuid, UUID breaker) {
        // Unlike endDeal, this leaves the deal's cached attributes in DealWorldData.
        DealWorldData data = DealWorldData.get(level);
        DealWorldData.DealEntry entry = data.getDeal(dealUuid);
        if (entry == null) return;
        data.updateDealStatus(dealUuid, "broken", level);
        // With a null breaker the deal is only marked broken, and no soul is forfeited.
        if (breaker != null) data.markSoulForfeit(breaker, dealUuid);
        forEachParty(level, entry.dealData(), p -> {
            removeDealAttributeModifiers(p, dealUuid);
            applyDealCountAttributeModifier(p);
        });
    }

    public static boolean claimSoul(ServerLevel level, UUID claimant, UUID target) {
        DealWorldData data = DealWorldData.get(level);
        // Fails when the target's soul is not forfeit, is already claimed, or would be claimed by
        // its own owner.
        if (!data.isSoulForfeit(target) || data.isSoulClaimed(target) || claimant.equals(target)) return false;
        data.claimSoul(claimant, target);
        return true;
    }

    /**
     * Breaks every deal, drops cached attributes, then strips all deal modifiers from the player
     * if online. The "deal_" prefix used for a null uuid also matches "deal_count", so the luck
     * bonus goes too and is not recomputed here.
     */
    public static void onCharacterReset(ServerLevel level, UUID player) {
        DealWorldData data = DealWorldData.get(level);
        data.breakAllPlayerDeals(level, player);
        data.clearAllCachedAttributesForParty(player);
        clearToggleState(player);
        ServerPlayer sp = level.getServer().getPlayerList().getPlayer(player);
        if (sp != null) removeDealAttributeModifiers(sp, null);
    }

    /** Nothing is held per player: a deal's locks are flags on the receiver's skill instances and stay with them. */
    public static void clearToggleState(UUID player) {
    }

    public static void registerDealMakerGameruleHooks() {
        // Has no effect beyond the debug log line below.
        if (gameruleHooksRegistered) return;
        gameruleHooksRegistered = true;
        TRNightmare.LOGGER.debug("Deal Maker gamerule hooks registered");
    }

    public static boolean hasPazuzu(Player player) {
        // A null player is reported as lacking Pazuzu.
        return player != null && SkillAPI.getSkillsFrom(player).getSkill(PAZUZU).isPresent();
    }

    /**
     * Missing entries, an unregistered Devil Host and offline parties are skipped; parties who
     * already know the skill are left as they are.
     */
    public static void ensureDealParticipantsHaveDevilHost(ServerLevel level, UUID dealUuid) {
        DealWorldData.DealEntry entry = DealWorldData.get(level).getDeal(dealUuid);
        if (entry == null) return;
        ManasSkill host = SkillAPI.getRegistry().get(DEVIL_HOST);
        if (host == null) return;
        forEachParty(level, entry.dealData(), p -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(p);
            if (storage.getSkill(host).isEmpty()) storage.learnSkill(host);
        });
    }

    /**
     * A soulless (forfeit and claimed) player's soul gains go to the soul's owner.
     * @return true when the points were redirected and must not be credited to the player.
     */
    public static boolean redirectSoulPointsIfSoulless(ServerLevel level, ServerPlayer player, double points) {
        DealWorldData data = DealWorldData.get(level);
        UUID owner = data.getSoulOwner(player.getUUID());
        // No recorded owner means the player keeps their own points.
        if (owner == null) return false;
        ServerPlayer ownerPlayer = level.getServer().getPlayerList().getPlayer(owner);
        if (ownerPlayer != null) {
            com.github.ixrotro.trnightmare.ability.flame.SoulBankHelper.addSoulPoints(ownerPlayer, points);
        } else {
            // When the owner is offline the points are held in DealWorldData instead.
            data.cacheOfflineSoulPoints(owner, points);
        }
        // Returns true whether the points were paid directly or cached.
        return true;
    }

    // ── Attribute modifiers ─────────────────────────────────────

    /** Adds one point of a deal-count bonus per active deal (shown on the player via luck). */
    public static void applyDealCountAttributeModifier(ServerPlayer player) {
        if (player == null) return;
        // The count comes from DealWorldData for the player's current level, so three active deals
        // give +3 luck.
        int count = DealWorldData.get(player.serverLevel()).getActiveDealCount(player.getUUID());
        AttributeInstance inst = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.LUCK);
        if (inst == null) return;
        // Removing before adding keeps repeated calls from stacking. The modifier is transient, so
        // it is not saved with the player and must be reapplied.
        inst.removeModifier(DEAL_COUNT_MODIFIER);
        if (count > 0) inst.addTransientModifier(new AttributeModifier(DEAL_COUNT_MODIFIER, count, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Removes the modifiers of one deal, or of all deals when {@code dealUuid} is null. */
    public static void removeDealAttributeModifiers(LivingEntity entity, UUID dealUuid) {
        if (entity == null) return;
        // A uuid prefix such as "deal_<uuid>" matches that deal's "_0", "_1" and later ids.
        String prefix = dealUuid == null ? DEAL_MODIFIER_PREFIX : DEAL_MODIFIER_PREFIX + dealUuid;
        // Every registered attribute is scanned, because a deal's attribute component may target
        // any of them.
        for (Holder<Attribute> attr : BuiltInRegistries.ATTRIBUTE.holders().map(h -> (Holder<Attribute>) h).toList()) {
            AttributeInstance inst = entity.getAttribute(attr);
            if (inst == null) continue;
            // The modifiers are copied first, so removing one does not disturb the collection
            // being iterated.
            for (AttributeModifier mod : List.copyOf(inst.getModifiers())) {
                if (mod.id().getNamespace().equals("trnightmare") && mod.id().getPath().startsWith(prefix)) inst.removeModifier(mod.id());
            }
        }
    }

    // ── Execution ───────────────────────────────────────────────

    /** Carries out what the receiver (target) gives to the offerer (deal maker). */
    public static void executeOffer(ServerLevel level, CompoundTag deal, LivingEntity offerer, LivingEntity receiver) {
        // Giver and taker are receiver and offerer here, the reverse of executeReceive; a
        // component's "direction" can still override them.
        executeComponents(level, deal, deal.getList("offer_components", 10), offerer, receiver, receiver, offerer);
    }

    /** Carries out what the offerer gives to the receiver; an accepted deal is then in force ("active"). */
    public static void executeReceive(ServerLevel level, CompoundTag deal, LivingEntity offerer, LivingEntity receiver) {
        executeComponents(level, deal, deal.getList("receive_components", 10), offerer, receiver, offerer, receiver);
        DealWorldData data = DealWorldData.get(level);
        DealWorldData.DealEntry entry = deal.hasUUID("deal_uuid") ? data.getDeal(deal.getUUID("deal_uuid")) : null;
        // Only an "accepted" entry becomes "active"; pending, active and unstored deals keep their
        // status.
        if (entry != null && "accepted".equals(entry.status())) data.updateDealStatus(entry.dealUuid(), "active", level);
    }

    private static void executeComponents(ServerLevel level, CompoundTag deal, ListTag comps, LivingEntity maker, LivingEntity target,
                                          LivingEntity giver, LivingEntity taker) {
        // A deal that was never stored uses the all-zero uuid in modifier ids and forfeit records.
        UUID dealUuid = deal.hasUUID("deal_uuid") ? deal.getUUID("deal_uuid") : new UUID(0, 0);
        for (int i = 0; i < comps.size(); i++) {
            CompoundTag comp = comps.getCompound(i);
            LivingEntity from = giver, to = taker;
            // An unknown or missing direction leaves the section's defaults. For example,
            // "from_maker_to_target" in the offer section makes the maker give.
            if ("from_target_to_maker".equals(comp.getString("direction"))) { from = target; to = maker; }
            if ("from_maker_to_target".equals(comp.getString("direction"))) { from = maker; to = target; }
            // Each component fails on its own. A failure is logged, later components still run,
            // and earlier ones are not undone.
            try {
                switch (comp.getString("type")) {
                    case "skill" -> executeSkill(comp, from, to);
                    case "item" -> executeItem(comp, maker, target, from, to);
                    case "attribute" -> executeAttribute(level, comp, to, dealUuid, i);
                    case "devil_power" -> {
                        // Devil power is only recorded: the percentage is added to the giver's
                        // transferred total and to the taker's received total.
                        DealWorldData data = DealWorldData.get(level);
                        double pct = comp.getDouble("percentage");
                        data.addDevilPowerTransferred(from.getUUID(), pct);
                        data.addDevilPowerReceived(to.getUUID(), pct);
                    }
                    case "subordinate_soul" -> {
                        // A component without subordinate_uuid does nothing.
                        if (comp.hasUUID("subordinate_uuid")) DealWorldData.get(level).addSubordinateSoul(to.getUUID(), comp.getUUID("subordinate_uuid"));
                    }
                    // The giver's soul is forfeited under this deal's uuid, as in breakDeal.
                    case "soul_deal" -> DealWorldData.get(level).markSoulForfeit(from.getUUID(), dealUuid);
                    case "soul_return" -> {
                        DealWorldData data = DealWorldData.get(level);
                        // Frees the taker's soul from its current owner, if it has one.
                        if (data.getSoulOwner(to.getUUID()) != null) data.releaseSoul(data.getSoulOwner(to.getUUID()), to.getUUID());
                    }
                    case "existence_value" -> {
                        // "aura" moves base max aura, and any other data moves max magicule. For
                        // example, with had = 1000: amount 300 leaves 700 and gives +300; amount 0
                        // or missing moves all 1000; amount 5000 is capped at 1000.
                        boolean aura = "aura".equals(comp.getString("data"));
                        double had = aura ? EnergyHelper.getBaseMaxAura(from) : EnergyHelper.getBaseMaxMagicule(from);
                        double moved = comp.getDouble("amount") > 0 ? Math.min(had, comp.getDouble("amount")) : had;
                        if (aura) {
                            EnergyHelper.setMaxAura(from, had - moved);
                            EnergyHelper.setMaxAura(to, EnergyHelper.getBaseMaxAura(to) + moved);
                        } else {
                            EnergyHelper.setMaxMagicule(from, had - moved);
                            EnergyHelper.setMaxMagicule(to, EnergyHelper.getBaseMaxMagicule(to) + moved);
                        }
                    }
                    // Zero or a missing amount asks for Integer.MAX_VALUE, and the taker gains
                    // whatever tryConsumeSoulPoints returns.
                    case "awakening_souls" -> SoulBankHelper.addSoulPoints(to,
                            SoulBankHelper.tryConsumeSoulPoints(from, comp.getInt("amount") > 0 ? comp.getInt("amount") : Integer.MAX_VALUE));
                    case "soul_trait" -> {
                        // Both sides must be server players, or nothing happens. The trait is read
                        // before it is revoked from the giver.
                        if (from instanceof ServerPlayer fp && to instanceof ServerPlayer tp) {
                            SoulTrait trait = ISoulData.get(fp).getSoulTrait();
                            SoulCapabilityProvider.soulTraitRevoke(fp);
                            SoulData data = SoulCapabilityProvider.resolve(tp);
                            data.addBonusSoulTrait(trait);
                            SoulTraitHandler.applyTraitOnAssign(tp, trait);
                            SoulCapabilityProvider.persist(tp, data);
                        }
                    }
                    case "elemental_soul" -> {
                        // The giver's soul type is read before elementalSoulRevoke. A null type or
                        // a non-player side skips the component.
                        SoulType type = ISoulData.getSoulType(from);
                        if (type != null && from instanceof ServerPlayer fp && to instanceof ServerPlayer tp) {
                            SoulCapabilityProvider.elementalSoulRevoke(fp);
                            SoulData data = SoulCapabilityProvider.resolve(tp);
                            data.addBonusSoulType(type);
                            SoulCapabilityProvider.syncNightmareElement(tp, type);
                            ElementalSoulTypeBonuses.applyForSoulType(tp, type);
                            SoulCapabilityProvider.persist(tp, data);
                        }
                    }
                    case "naming" -> {
                        String name = comp.getString("name");
                        // A blank name leaves the taker's name unchanged.
                        if (!name.isBlank()) to.setCustomName(Component.literal(name));
                    }
                    // Reached by known types that have no case above, such as "max_resource".
                    default -> TRNightmare.LOGGER.debug("Deal component '{}' has no direct effect", comp.getString("type"));
                }
            } catch (Exception e) {
                TRNightmare.LOGGER.error("Failed to execute deal component {}", comp, e);
            }
        }
    }

    private static void executeSkill(CompoundTag comp, LivingEntity from, LivingEntity to) {
        ResourceLocation id = ResourceLocation.tryParse(comp.getString("skill_id"));
        // Unparseable or unregistered skill ids return quietly.
        if (id == null) return;
        ManasSkill skill = SkillAPI.getRegistry().get(id);
        if (skill == null) return;
        SkillStorage fromSkills = SkillAPI.getSkillsFrom(from);
        SkillStorage toSkills = SkillAPI.getSkillsFrom(to);
        String type = comp.getString("transfer_type");
        // Fine print that needs the Devil Host toggle puts the skill on the receiver's Devil Host as a
        // sub-skill, which is toggled on and off with the host.
        if (comp.getCompound("fine_print").getBoolean("requires_devil_host_toggle")) {
            if (SkillAPI.getRegistry().get(DEVIL_HOST) instanceof ISubAbilityModeHolder holder) {
                toSkills.getSkill(DEVIL_HOST).ifPresent(host -> holder.learnSubSkill(host, to, skill, 0, 100.0));
            }
            // This return skips transfer_type and the locks: the skill is neither learned directly
            // nor taken from the giver. A taker without Devil Host gets nothing.
            return;
        }
        switch (type) {
            // Only the taker forgets the skill; the giver is untouched.
            case "revoke" -> toSkills.forgetSkill(skill);
            case "transfer", "full_skill" -> {
                Optional<ManasSkillInstance> inst = fromSkills.getSkill(skill);
                // The taker gets a copy of the giver's instance, keeping its data, or a default
                // instance if the giver lacks the skill. A taker who already has it keeps their
                // own, but the giver still loses theirs.
                if (toSkills.getSkill(skill).isEmpty()) toSkills.learnSkill(inst.map(ManasSkillInstance::copy).orElseGet(skill::createDefaultInstance));
                // A self-transfer would otherwise delete the only copy.
                if (from != to) fromSkills.forgetSkill(skill);
            }
            default -> {
                // Empty, toggle_lock, mode_lock and any other value just grant the skill if the
                // taker lacks it, and the giver keeps theirs.
                if (toSkills.getSkill(skill).isEmpty()) toSkills.learnSkill(skill);
            }
        }
        // The locks are flags on the receiver's skill instance.
        if ("toggle_lock".equals(type) || "mode_lock".equals(type)) toSkills.getSkill(skill).ifPresent(inst -> {
            // Applies whether the skill was just learned or already owned; if the taker still
            // lacks the skill, no lock is set.
            CompoundTag tag = inst.getOrCreateTag();
            if ("toggle_lock".equals(type)) {
                tag.putBoolean("DealToggleLock", true);
            } else {
                tag.putBoolean("DealModeLock", true);
                tag.putString("DealLockedMode", comp.getString("locked_mode"));
            }
            inst.markDirty();
        });
    }

    /**
     * Items go the component's way when it has a "direction"; else each comes from the party its "from" names
     * ("maker" or "target"), else from the giver, and goes to the other.
     */
    private static void executeItem(CompoundTag comp, LivingEntity maker, LivingEntity target, LivingEntity giver, LivingEntity taker) {
        // The item list is read without the registry check that validation does; an id missing
        // from the registry is not skipped here.
        ListTag items = comp.getList("items", 10);
        for (int j = 0; j < items.size(); j++) {
            CompoundTag it = items.getCompound(j);
            ResourceLocation id = ResourceLocation.tryParse(it.getString("item_id"));
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            // A missing, zero or negative count is treated as 1.
            int count = Math.max(1, it.getInt("count"));
            // Any "direction" key, even one with an unknown value, makes every item's "from"
            // ignored, so giver and taker decide.
            String side = comp.contains("direction") ? "" : it.getString("from");
            LivingEntity from = "maker".equals(side) ? maker : "target".equals(side) ? target : giver;
            // For example, "target" makes the target give and the maker take.
            LivingEntity to = "maker".equals(side) ? target : "target".equals(side) ? maker : taker;
            // Creative-mode players and non-player givers are not charged, so the items are
            // created from nothing.
            if (from instanceof Player fp && !fp.getAbilities().instabuild) {
                // A limit of 0 only counts matching items, including those in the crafting grid.
                // If there are too few, this item is skipped and nothing is taken; otherwise the
                // second call removes exactly count.
                if (fp.getInventory().clearOrCountMatchingItems(s -> s.is(item), 0, fp.inventoryMenu.getCraftSlots()) < count) continue;
                fp.getInventory().clearOrCountMatchingItems(s -> s.is(item), count, fp.inventoryMenu.getCraftSlots());
            }
            // The stack is new, so any components on the removed items are not carried over.
            ItemStack stack = new ItemStack(item, count);
            if (to instanceof Player tp) {
                // If the inventory is full the stack is dropped at the player; non-player takers
                // spawn it at their position.
                if (!tp.getInventory().add(stack)) tp.drop(stack, false);
            } else {
                to.spawnAtLocation(stack);
            }
        }
    }

    private static void executeAttribute(ServerLevel level, CompoundTag comp, LivingEntity to, UUID dealUuid, int index) {
        ResourceLocation id = ResourceLocation.tryParse(comp.getString("attribute_id"));
        if (id == null) return;
        Optional<Holder.Reference<Attribute>> attr = BuiltInRegistries.ATTRIBUTE.getHolder(id);
        if (attr.isEmpty()) return;
        AttributeInstance inst = to.getAttribute(attr.get());
        // For example, percentage 25 gives 0.25, which as ADD_MULTIPLIED_BASE adds a quarter of
        // the base, so a base max health of 20 gains 5.
        double amount = comp.getDouble("percentage") / 100.0;
        if (inst == null) {
            // An entity without this attribute gets the amount cached under the deal and its uuid
            // instead.
            DealWorldData.get(level).cacheOfflineAttribute(dealUuid, to.getUUID(), id.toString(), amount);
            return;
        }
        // The index is the position in its own list, so an offer and a receive attribute at the
        // same position share one id, and the later one replaces the earlier. Removing first lets
        // a rerun replace the modifier instead of clashing with an existing id, and the permanent
        // modifier is saved with the entity.
        ResourceLocation modId = ResourceLocation.fromNamespaceAndPath("trnightmare", DEAL_MODIFIER_PREFIX + dealUuid + "_" + index);
        inst.removeModifier(modId);
        inst.addPermanentModifier(new AttributeModifier(modId, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Visits the offerer, then the receiver. Absent or offline parties are skipped, and a player
     * recorded as both is visited twice.
     */
    private static void forEachParty(ServerLevel level, CompoundTag deal, java.util.function.Consumer<ServerPlayer> action) {
        CompoundTag parties = deal.getCompound("parties");
        for (String key : new String[]{"offerer", "receiver"}) {
            if (!parties.hasUUID(key)) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(parties.getUUID(key));
            if (p != null) action.accept(p);
        }
    }
}
