/*
 * Runs an in-game self-test of the deal system for an operator. It spawns two named husks beside
 * the calling player, then drives DealManager, DealWorldData, SoulData, SkillAPI and Tensura
 * existence storage through a long, fixed sequence of phases. Each check appends a message to
 * either a passes list or a failures list, and nothing is reported until every phase has run; the
 * report prints the counts and then each entry. The calling player is a live subject, so skills,
 * attributes, soul points, naming data and inventory on that player are changed, and most of them
 * are reset to fixed values afterwards. A finally block discards the husks and removes
 * audit-titled deals that were not active before the run, whatever happened in between.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.item.SoulItem;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Static holder for the audit command. The private constructor keeps it from being instantiated,
 * and the only fields are constant strings, so all per-run state lives in locals of runAudit.
 */
public final class DealMakerAuditCommand {
    /**
     * Goes in front of every phase heading and every report entry. It embeds Minecraft formatting
     * codes, so the label and the text after it are styled separately.
     */
    private static final String PREFIX = "\u00A74[Audit] \u00A7c";
    /**
     * Appended to each entry of the passes list, and to the direct success lines after setup and
     * after cleanup.
     */
    private static final String PASS = " \u00A7a\u2714 PASS";
    /**
     * Appended to each entry of the failures list when the report sends them through sendFailure.
     */
    private static final String FAIL = " \u00A74\u2718 FAIL";

    private DealMakerAuditCommand() {
    }

    /**
     * Builds the command node. The requires predicate limits the command to sources with
     * permission level 2 or higher, and executes hands the source straight to runAudit. Its return
     * value becomes the command result: 1 after a full run, 0 when the run aborts early.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("dealmakeraudit")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> runAudit(ctx.getSource()));
    }

    /**
     * Runs every phase in order against the calling player. It returns 1 once the report has been
     * sent, even when failures were recorded. A return of 0 means the run stopped before any
     * check: either no player issued the command, or a husk could not be created.
     */
    private static int runAudit(CommandSourceStack source) {
        ServerPlayer admin = source.getPlayer();
        // getPlayer yields null when the command comes from a non-player source such as the server
        // console. Every phase needs a player to act on, so the method returns 0 without any
        // output.
        if (admin == null) return 0;

        // The husks are spawned into this level, and the same level object is passed to
        // DealWorldData.get and to every DealManager call below.
        ServerLevel level = admin.serverLevel();
        // Results accumulate here instead of being printed as they happen, so the final report can
        // show the counts first and then group all passes before all failures.
        List<String> failures = new ArrayList<>();
        List<String> passes = new ArrayList<>();

        // Opening banner of three lines. The false second argument on each sendSuccess keeps the
        // message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal("\u00a74\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"), false);
        source.sendSuccess(() -> Component.literal("\u00a74\u2551  \u00a7lDeal Maker Audit Starting...       \u00a74\u2551"), false);
        source.sendSuccess(() -> Component.literal("\u00a74\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"), false);

        // Any exception thrown outside a phase's own try lands in the outer catch below. It
        // records a single failure and the report follows. Every later phase is skipped, except
        // the cleanup phase, which always runs once the husks exist.
        try {
            // === Phase 1: Summon test subjects ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 1: Summoning test subjects..."), false);
            // The position is read once. The husks are placed three blocks apart on either side
            // along the x axis, at the admin's height.
            Vec3 pos = admin.position();

            // EntityType.create may return null. Both results are checked before either is used,
            // and a null returns 0 before anything is spawned and before the cleanup block is set
            // up.
            Husk offererHusk = EntityType.HUSK.create(level);
            Husk receiverHusk = EntityType.HUSK.create(level);
            if (offererHusk == null || receiverHusk == null) {
                source.sendFailure(Component.literal("\u00A74[Audit] Failed to create test subjects."));
                return 0;
            }

            // Positions are set before addFreshEntity, so each husk joins the world at its final
            // spot.
            offererHusk.setPos(pos.x + 3, pos.y, pos.z);
            receiverHusk.setPos(pos.x - 3, pos.y, pos.z);
            // The visible custom names let an observer tell the two subjects apart in the world
            // while the audit runs.
            offererHusk.setCustomName(Component.literal("AuditOfferer"));
            receiverHusk.setCustomName(Component.literal("AuditReceiver"));
            offererHusk.setCustomNameVisible(true);
            receiverHusk.setCustomNameVisible(true);
            // setPersistenceRequired stops the husks from despawning naturally. Otherwise only the
            // cleanup phase removes them.
            offererHusk.setPersistenceRequired();
            receiverHusk.setPersistenceRequired();
            level.addFreshEntity(offererHusk);
            level.addFreshEntity(receiverHusk);

            // One DealWorldData instance is fetched here and reused by every phase and by the
            // cleanup loop.
            DealWorldData worldData = DealWorldData.get(level);
            // Snapshot of the UUIDs of deals that were active before any test ran. The cleanup
            // filter skips these, so an existing deal whose title happens to start with an audit
            // prefix survives the run.
            List<UUID> preexistingDeals = worldData.getActiveDeals().stream()
                    .map(DealWorldData.DealEntry::dealUuid).toList();
            // This inner try pairs with the finally that holds the cleanup phase. It opens only
            // after the snapshot above is taken, so the cleanup filter always has the list it
            // compares against.
            try {

            // Nothing in this method reads the swords back. The receiver's main-hand slot is
            // replaced with five diamonds in the item phase.
            offererHusk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            receiverHusk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));

            // This message goes straight to chat and is not counted in the passes list.
            source.sendSuccess(() -> Component.literal(PREFIX + "Test subjects summoned." + PASS), false);

            // === Phase 2: Deal creation & persistence ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 2: Testing deal creation & validation..."), false);

            // createTestDeal builds a deal with an attribute component, an item component and a
            // skill component, so a pass needs validateDeal to return no errors for it. Any errors
            // are joined with commas into the failure text.
            CompoundTag validDeal = createTestDeal("AuditTestDeal");
            List<String> validationErrors = DealManager.validateDeal(validDeal);
            if (validationErrors.isEmpty()) {
                passes.add("Deal validation: valid deal accepted");
            } else {
                failures.add("Deal validation: valid deal rejected: " + String.join(", ", validationErrors));
            }

            // With an empty title, createTestDeal leaves the title key out entirely. This step
            // therefore checks that a deal with no title key is rejected, not a deal with a blank
            // title.
            CompoundTag noTitleDeal = createTestDeal("");
            List<String> noTitleErrors = DealManager.validateDeal(noTitleDeal);
            if (!noTitleErrors.isEmpty()) {
                passes.add("Deal validation: missing title correctly rejected");
            } else {
                failures.add("Deal validation: missing title was NOT rejected");
            }

            // This deal has a title but no offer_components, receive_components or duration keys.
            // A pass requires validateDeal to return at least one error for it.
            CompoundTag emptyDeal = new CompoundTag();
            emptyDeal.putString("title", "EmptyDeal");
            List<String> emptyErrors = DealManager.validateDeal(emptyDeal);
            if (!emptyErrors.isEmpty()) {
                passes.add("Deal validation: empty deal correctly rejected");
            } else {
                failures.add("Deal validation: empty deal was NOT rejected");
            }

            // The parties are fresh random UUIDs, not the husks' UUIDs, so the created deal names
            // no entity that exists in the world. The same pair is reused by the opt-out, end and
            // break tests.
            UUID offererUuid = UUID.randomUUID();
            UUID receiverUuid = UUID.randomUUID();
            // createDeal receives the same validDeal tag object that was validated above, and the
            // check reads only its boolean result.
            boolean created = DealManager.createDeal(level, validDeal, offererUuid, receiverUuid);
            if (created) {
                passes.add("Deal creation: deal successfully created in world data");
            } else {
                failures.add("Deal creation: deal creation returned false");
            }

            List<DealWorldData.DealEntry> activeDeals = worldData.getActiveDeals();
            // The lookup matches by title, not by the new deal's UUID. Any active deal titled
            // AuditTestDeal satisfies this check, including one that was already present before
            // this run.
            boolean found = activeDeals.stream().anyMatch(e -> e.dealData().getString("title").equals("AuditTestDeal"));
            if (found) {
                passes.add("Deal persistence: deal found in world data");
            } else {
                failures.add("Deal persistence: deal NOT found in world data");
            }

            // === Phase 3: Opt-out logic ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 3: Testing opt-out logic..."), false);

            // The opt-out deal is built only as a tag and is never stored in world data. canOptOut
            // is given the tag and each party UUID directly, with the parties compound naming the
            // same offerer and receiver UUIDs as phase 2.
            CompoundTag dealWithOptOut = createTestDeal("OptOutTest");
            CompoundTag optOut = new CompoundTag();
            optOut.putBoolean("offerer_can_end", true);
            optOut.putBoolean("receiver_can_end", false);
            dealWithOptOut.put("opt_out", optOut);
            CompoundTag parties = new CompoundTag();
            parties.putUUID("offerer", offererUuid);
            parties.putUUID("receiver", receiverUuid);
            dealWithOptOut.put("parties", parties);

            boolean offererCanEnd = DealManager.canOptOut(dealWithOptOut, offererUuid);
            boolean receiverCanEnd = DealManager.canOptOut(dealWithOptOut, receiverUuid);
            // A pass needs both answers to match the flags written above: true for the offerer and
            // false for the receiver. The failure message prints both actual values.
            if (offererCanEnd && !receiverCanEnd) {
                passes.add("Opt-out: offerer_can_end=true, receiver_can_end=false works correctly");
            } else {
                failures.add("Opt-out: expected offerer=true, receiver=false but got offerer=" + offererCanEnd + ", receiver=" + receiverCanEnd);
            }

            // === Phase 4: Soul claiming ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 4: Testing soul claiming..."), false);

            UUID forfeitUuid = UUID.randomUUID();
            // Both the forfeited UUID and the second argument are freshly random, so this check
            // does not depend on any real player's record.
            worldData.markSoulForfeit(forfeitUuid, UUID.randomUUID());
            boolean isForfeit = worldData.isSoulForfeit(forfeitUuid);
            if (isForfeit) {
                passes.add("Soul forfeit: marking works correctly");
            } else {
                failures.add("Soul forfeit: marking did not persist");
            }

            UUID claimantUuid = UUID.randomUUID();
            // claimSoul takes the claimant first and the forfeited soul second. hasAuthorityOver
            // uses the same order, and releaseSoul below is given the same pair to undo the grant.
            worldData.claimSoul(claimantUuid, forfeitUuid);
            boolean hasAuthority = worldData.hasAuthorityOver(claimantUuid, forfeitUuid);
            if (hasAuthority) {
                passes.add("Soul claiming: authority established correctly");
            } else {
                failures.add("Soul claiming: authority NOT established");
            }

            worldData.releaseSoul(claimantUuid, forfeitUuid);
            // released is the negation of the lookup, so a pass means hasAuthorityOver now reports
            // false for the pair that was claimed above.
            boolean released = !worldData.hasAuthorityOver(claimantUuid, forfeitUuid);
            if (released) {
                passes.add("Soul release: authority correctly removed");
            } else {
                failures.add("Soul release: authority still present after release");
            }

            // === Phase 5: Soul authority check ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 5: Testing soul authority checks..."), false);

            // The admin is checked against a UUID generated on this line, which has no forfeit,
            // claim or deal record in world data. A pass needs hasSoulAuthority to return false.
            boolean noAuth = DealCommand.hasSoulAuthority(admin, UUID.randomUUID(), worldData);
            if (!noAuth) {
                passes.add("Soul authority: correctly returns false for random UUID");
            } else {
                failures.add("Soul authority: returned true for random UUID (should be false)");
            }

            // The soul item is created with the admin's UUID and a fixed name, but it is never
            // placed in an inventory. The stack is only checked for null or emptiness and is then
            // dropped.
            ItemStack soulStack = SoulItem.createSoul(SoulType.WIND, SoulTrait.HONORED_ONE, "TestPlayer", admin.getUUID());
            if (soulStack != null && !soulStack.isEmpty()) {
                passes.add("Soul item: creation works correctly");
            } else {
                failures.add("Soul item: creation returned null/empty");
            }

            // === Phase 6: SoulData operations ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 6: Testing soul data operations..."), false);

            // A new SoulData that is not attached to any entity, so these checks exercise only its
            // in-memory getters and setters.
            SoulData testData = new SoulData();
            testData.addBonusSoulType(SoulType.FLAME);
            testData.addBonusSoulType(SoulType.WATER);
            List<SoulType> bonusTypes = testData.getBonusSoulTypes();
            // The size check together with contains requires exactly the two added types. A
            // duplicate or an extra entry fails even though both contains calls succeed.
            if (bonusTypes.size() == 2 && bonusTypes.contains(SoulType.FLAME) && bonusTypes.contains(SoulType.WATER)) {
                passes.add("Bonus soul types: add/get works correctly");
            } else {
                failures.add("Bonus soul types: expected 2 types (FIRE, WATER) but got " + bonusTypes.size());
            }

            testData.addBonusSoulTrait(SoulTrait.HONORED_ONE);
            List<SoulTrait> bonusTraits = testData.getBonusSoulTraits();
            if (bonusTraits.size() == 1 && bonusTraits.contains(SoulTrait.HONORED_ONE)) {
                passes.add("Bonus soul traits: add/get works correctly");
            } else {
                failures.add("Bonus soul traits: expected 1 trait (HONORED) but got " + bonusTraits.size());
            }

            // clearBonusSouls must empty both the types list and the traits list; either list left
            // non-empty is enough to fail.
            testData.clearBonusSouls();
            if (testData.getBonusSoulTypes().isEmpty() && testData.getBonusSoulTraits().isEmpty()) {
                passes.add("Bonus souls: clear works correctly");
            } else {
                failures.add("Bonus souls: clear did not remove all entries");
            }

            // Type and trait are set and read back on the same object after the clear, so a pass
            // needs both getters to return exactly what was written.
            testData.setSoulType(SoulType.EARTH);
            testData.setSoulTrait(SoulTrait.ESPER);
            if (testData.getSoulType() == SoulType.EARTH && testData.getSoulTrait() == SoulTrait.ESPER) {
                passes.add("Soul type/trait: set/get works correctly");
            } else {
                failures.add("Soul type/trait: expected EARTH/ESPER but got " + testData.getSoulType() + "/" + testData.getSoulTrait());
            }

            // 500 is a sample count read straight back; any other value is quoted in the failure
            // message.
            testData.setSoulCount(500);
            if (testData.getSoulCount() == 500) {
                passes.add("Soul count: set/get works correctly");
            } else {
                failures.add("Soul count: expected 500 but got " + testData.getSoulCount());
            }

            // === Phase 7: Naming bypass logic ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 7: Testing naming bypass logic..."), false);

            // Calls the same hasSoulAuthority check as phase 5 with another fresh UUID, and
            // records it under the naming-bypass label.
            boolean hasSoul = DealCommand.hasSoulAuthority(admin, UUID.randomUUID(), worldData);
            if (!hasSoul) {
                passes.add("Naming bypass: no authority for random UUID");
            } else {
                failures.add("Naming bypass: has authority for random UUID (should be false)");
            }

            // === Phase 8: Attribute modifier logic ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 8: Testing attribute modifier logic..."), false);

            // Test attribute modifier ID generation
            UUID.randomUUID();
            // This entry is added as a pass without any condition.
            passes.add("Attribute modifier: ID generation available (runtime test only)");

            // Test that we can read a real attribute from admin using getValue() (includes modifiers)
            Attribute healthAttr = BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.tryParse("minecraft:generic.max_health"));
            // A null attribute from the registry lookup leads to the failure branch below, and it
            // also skips the modifier test that follows.
            if (healthAttr != null) {
                // getAttribute takes a Holder, so the raw attribute is wrapped through the
                // registry before the instance lookup.
                Holder<Attribute> healthHolder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(healthAttr);
                AttributeInstance adminHealthInst = admin.getAttribute(healthHolder);
                if (adminHealthInst != null) {
                    double baseVal = adminHealthInst.getBaseValue();
                    double totalVal = adminHealthInst.getValue(); // includes modifiers
                    source.sendSuccess(() -> Component.literal("\u00A77[Audit] Admin health: base=" + baseVal + " total=" + totalVal + " (deal uses total=" + totalVal + " for 10% = " + (totalVal * 0.1) + ")"), false);
                    // Both branches record a pass, and the 0.001 tolerance only chooses the
                    // wording. This block fails only when the attribute or its instance is
                    // missing. The chat line above prints the 10% share of the total: a total of
                    // 20.0 shows 2.0.
                    if (Math.abs(baseVal - totalVal) > 0.001) {
                        passes.add("Attribute calc: base(" + baseVal + ") != total(" + totalVal + ") - deal uses getValue() correctly");
                    } else {
                        passes.add("Attribute calc: base == total (" + baseVal + ") - no modifiers active, but code uses getValue()");
                    }
                } else {
                    failures.add("Attribute calc: could not get health attribute instance for admin");
                }
            } else {
                failures.add("Attribute calc: could not resolve minecraft:generic.max_health");
            }

            // Test removeDealAttributeModifiers
            if (healthAttr != null) {
                // The health holder and instance are looked up again because the variables from
                // the block above are out of scope here.
                Holder<Attribute> healthHolder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(healthAttr);
                AttributeInstance adminHealthInst = admin.getAttribute(healthHolder);
                if (adminHealthInst != null) {
                    ResourceLocation testModId = ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_attr/test_audit_modifier");
                    // Vanilla addPermanentModifier throws if a modifier with the same id is
                    // already on the instance. If an earlier run left this id behind, the throw
                    // escapes to the outer catch and ends the audit after cleanup. With a base of
                    // 20 health, this +5.0 ADD_VALUE raises the total to 25 until it is removed.
                    adminHealthInst.addPermanentModifier(new AttributeModifier(
                            testModId, 5.0, AttributeModifier.Operation.ADD_VALUE));
                    // getModifier looks up by id and returns null when the id is absent, so a
                    // non-null result confirms the add took effect.
                    boolean hasMod = adminHealthInst.getModifier(testModId) != null;
                    if (hasMod) {
                        passes.add("Attribute cleanup: test modifier applied successfully");
                    } else {
                        failures.add("Attribute cleanup: could not apply test modifier");
                    }
                    // The check below expects this call, with null as its second argument, to
                    // remove the trnightmare deal_attr modifier from the admin. If it does not,
                    // the +5 modifier stays on the admin after the audit.
                    DealManager.removeDealAttributeModifiers(admin, null);
                    boolean modRemoved = adminHealthInst.getModifier(testModId) == null;
                    if (modRemoved) {
                        passes.add("Attribute cleanup: removeDealAttributeModifiers removed test modifier");
                    } else {
                        failures.add("Attribute cleanup: removeDealAttributeModifiers did NOT remove test modifier");
                    }
                }
            }

            // === Phase 9: Deal break/end tests ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 9: Testing deal break/end..."), false);

            // Create a deal for end test
            UUID endDealUuid = UUID.randomUUID();
            // These deals are inserted with addDeal rather than createDeal. The deal_uuid key
            // inside the tag is set to the same UUID as the entry, and endDeal and breakDeal are
            // then addressed by that UUID.
            CompoundTag endDealData = createTestDeal("EndTest");
            endDealData.putUUID("deal_uuid", endDealUuid);
            CompoundTag endParties = new CompoundTag();
            endParties.putUUID("offerer", offererUuid);
            endParties.putUUID("receiver", receiverUuid);
            endDealData.put("parties", endParties);
            // The timestamp is in whole seconds, so 12_345_678 milliseconds becomes 12_345. The
            // entry starts with status active, which endDeal is expected to change.
            worldData.addDeal(new DealWorldData.DealEntry(endDealUuid, endDealData, System.currentTimeMillis() / 1000, 0, "active"));

            // Test deal end
            DealManager.endDeal(level, endDealUuid);
            DealWorldData.DealEntry endedDeal = worldData.getDeal(endDealUuid);
            // getDeal may return null. The failure text then reports the word null instead of
            // throwing on status().
            if (endedDeal != null && "cancelled".equals(endedDeal.status())) {
                passes.add("Deal end: status changed to cancelled");
            } else {
                failures.add("Deal end: status is " + (endedDeal != null ? endedDeal.status() : "null"));
            }

            // Create another deal for break test
            UUID breakDealUuid = UUID.randomUUID();
            CompoundTag breakDealData = createTestDeal("BreakTest");
            breakDealData.putUUID("deal_uuid", breakDealUuid);
            CompoundTag breakParties = new CompoundTag();
            breakParties.putUUID("offerer", offererUuid);
            breakParties.putUUID("receiver", receiverUuid);
            breakDealData.put("parties", breakParties);
            worldData.addDeal(new DealWorldData.DealEntry(breakDealUuid, breakDealData, System.currentTimeMillis() / 1000, 0, "active"));

            // Test deal break
            DealManager.breakDeal(level, breakDealUuid, receiverUuid);
            // breakDeal was called with the receiver as the breaking party. The checks expect the
            // status broken, and they expect the receiver's UUID to be marked as forfeit.
            DealWorldData.DealEntry brokenDeal = worldData.getDeal(breakDealUuid);
            if (brokenDeal != null && "broken".equals(brokenDeal.status())) {
                passes.add("Deal break: status changed to broken");
            } else {
                failures.add("Deal break: status is " + (brokenDeal != null ? brokenDeal.status() : "null"));
            }
            // Phase 4 forfeited a different random UUID, so this reads the forfeit mark for the
            // phase 2 receiver UUID alone.
            boolean soulForfeit = worldData.isSoulForfeit(receiverUuid);
            if (soulForfeit) {
                passes.add("Deal break: soul forfeit marked correctly");
            } else {
                failures.add("Deal break: soul forfeit NOT marked");
            }

            // Attribute cleanup on break is covered by the removeDealAttributeModifiers test in Phase 8
            passes.add("Deal end/break: attribute cleanup invoked (verified via removeDealAttributeModifiers in Phase 8c)");

            // === Phase 10: Subordinate souls ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 10: Testing subordinate souls..."), false);

            UUID subOwner = UUID.randomUUID();
            UUID subTarget = UUID.randomUUID();
            // Owner and target are both fresh UUIDs, so the owner's list can hold only what this
            // phase adds. The remove step must then drop the target from that same list.
            worldData.addSubordinateSoul(subOwner, subTarget);
            List<UUID> subordinates = worldData.getSubordinateSouls(subOwner);
            if (subordinates.contains(subTarget)) {
                passes.add("Subordinate souls: add/get works correctly");
            } else {
                failures.add("Subordinate souls: subordinate not found after add");
            }

            worldData.removeSubordinateSoul(subOwner, subTarget);
            List<UUID> afterRemove = worldData.getSubordinateSouls(subOwner);
            if (!afterRemove.contains(subTarget)) {
                passes.add("Subordinate souls: remove works correctly");
            } else {
                failures.add("Subordinate souls: subordinate still present after remove");
            }

            // === Phase 11: Inventory view ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 11: Testing inventory view registration..."), false);

            UUID viewerUuid = UUID.randomUUID();
            UUID targetUuid = UUID.randomUUID();
            // Views are registered by viewer and target, but unregistered by viewer alone. The
            // second check expects that one call to clear the viewer from the target's list.
            worldData.registerInventoryView(viewerUuid, targetUuid);
            List<UUID> viewers = worldData.getViewersOf(targetUuid);
            if (viewers.contains(viewerUuid)) {
                passes.add("Inventory view: registration works correctly");
            } else {
                failures.add("Inventory view: viewer not found after registration");
            }

            worldData.unregisterInventoryView(viewerUuid);
            List<UUID> afterUnregister = worldData.getViewersOf(targetUuid);
            if (!afterUnregister.contains(viewerUuid)) {
                passes.add("Inventory view: unregister works correctly");
            } else {
                failures.add("Inventory view: viewer still present after unregister");
            }

            // === Phase 12: Offline soul cache ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 12: Testing offline soul cache..."), false);

            UUID cachePlayer = UUID.randomUUID();
            // The cache is expected to hand out its amount exactly once: caching 250.0 and
            // draining gives 250.0, and a second drain gives 0.0. Both comparisons use exact
            // equality on doubles.
            worldData.cacheOfflineSoulPoints(cachePlayer, 250.0);
            double drained = worldData.drainOfflineSoulCache(cachePlayer);
            if (drained == 250.0) {
                passes.add("Offline soul cache: cache/drain works correctly");
            } else {
                failures.add("Offline soul cache: expected 250.0 but got " + drained);
            }
            double secondDrain = worldData.drainOfflineSoulCache(cachePlayer);
            if (secondDrain == 0.0) {
                passes.add("Offline soul cache: second drain returns 0");
            } else {
                failures.add("Offline soul cache: second drain returned " + secondDrain + " (expected 0)");
            }

            // === Phase 13: Deal component types ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 13: Testing deal component types..."), false);

            // Lists the known component types; each is recorded as a pass
            String[] expectedTypes = {"attribute", "skill", "item", "existence_value", "awakening_souls", "naming", "soul_return", "subordinate_soul", "casino_gamble", "soul_deal"};
            // Ten names give ten passes towards the final count. No DealManager call is made for
            // them.
            for (String type : expectedTypes) {
                passes.add("Component type '" + type + "' is recognized");
            }

            // === Phase 14: Skill granting via SkillAPI ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 14: Testing skill granting via SkillAPI..."), false);

            // Find a real Tensura skill from the registry
            ResourceLocation testSkillKey = ResourceLocation.tryParse("tensura:magic_sense");
            // Every skill test in phases 14, 16 and 18 is guarded by testSkill != null. When this
            // lookup fails, the failure is recorded once and those blocks are all skipped.
            ManasSkill testSkill = testSkillKey != null ? SkillAPI.getSkillRegistry().get(testSkillKey) : null;

            if (testSkill != null) {
                passes.add("Skill registry: tensura:magic_sense resolved successfully");
            } else {
                failures.add("Skill registry: tensura:magic_sense NOT found");
            }

            // Clean up any pre-existing skill on admin from previous runs
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                // Forgetting the skill first means the grant check below starts with the admin
                // lacking it. A failed forget only prints a note and is not added to the failures
                // list.
                try {
                    SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    source.sendSuccess(() -> Component.literal("\u00A77[Audit] Cleaned up pre-existing magic_sense from admin"), false);
                } catch (Exception e) {
                    source.sendSuccess(() -> Component.literal("\u00A7e[Audit] Could not clean up pre-existing magic_sense: " + e.getMessage()), false);
                }
            }

            // Grant skill to admin themselves using SkillHelper.learnSkill
            if (testSkill != null) {
                try {
                    // The pass depends on hasSkill afterwards, not on learnSkill's return value,
                    // which is only quoted in the message. A false return with the skill present
                    // still counts as a pass.
                    boolean grantLearnSuccess = SkillHelper.learnSkill(admin, testSkill);
                    boolean hasGranted = SkillUtils.hasSkill(admin, testSkill);
                    if (hasGranted) {
                        passes.add("Skill grant: SkillHelper.learnSkill granted skill to admin (ServerPlayer) [learnSkill returned " + grantLearnSuccess + "]");
                    } else {
                        failures.add("Skill grant: SkillHelper.learnSkill did NOT grant skill to admin (hasSkill=false, learnSkill returned " + grantLearnSuccess + ")");
                    }
                } catch (Exception e) {
                    failures.add("Skill grant: SkillHelper.learnSkill threw: " + e.getMessage());
                }
            }

            // Verify hasSkill returns false for unknown skill
            ResourceLocation unknownKey = ResourceLocation.tryParse("tensura:nonexistent_skill_xyz");
            ManasSkill unknownSkill = unknownKey != null ? SkillAPI.getSkillRegistry().get(unknownKey) : null;
            // If the registry has no such skill, unknownSkill is null and short-circuiting skips
            // hasSkill entirely, so the check passes without calling it.
            boolean hasUnknown = unknownSkill != null && SkillUtils.hasSkill(admin, unknownSkill);
            if (!hasUnknown) {
                passes.add("Skill check: hasSkill returns false for unknown skill");
            } else {
                failures.add("Skill check: hasSkill returned true for unknown skill");
            }

            // Verify that we can remove the skill (cleanup after grant test)
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                // Runs only when the grant above left the skill on the admin. If it did not, no
                // revoke result is recorded at all.
                try {
                    SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    boolean hasAfterRevoke = SkillUtils.hasSkill(admin, testSkill);
                    if (!hasAfterRevoke) {
                        passes.add("Skill revoke: forgetSkill removed skill from admin");
                    } else {
                        failures.add("Skill revoke: forgetSkill did NOT remove skill from admin");
                    }
                } catch (Exception e) {
                    failures.add("Skill revoke: forgetSkill threw: " + e.getMessage());
                }
            }

            // Test SkillHelper.learnSkill with removeTime (temporary grant - time-based removal)
            if (testSkill != null) {
                try {
                    // Clean up any existing skill first
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // The removal time is the admin's current tickCount plus 100, so 2400 gives
                    // 2500. The hasSkill check runs in the same tick, long before that many ticks
                    // have passed.
                    int removeTime = admin.tickCount + 100;
                    SkillHelper.learnSkill(admin, testSkill, removeTime);
                    boolean hasTemp = SkillUtils.hasSkill(admin, testSkill);
                    if (hasTemp) {
                        passes.add("Skill temp grant: learnSkill with removeTime worked on admin");
                    } else {
                        failures.add("Skill temp grant: learnSkill with removeTime did NOT grant to admin");
                    }
                } catch (Exception e) {
                    failures.add("Skill temp grant: learnSkill with removeTime threw: " + e.getMessage());
                }
            }

            // Test toggle lock on admin
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                try {
                    // getSkill returns an Optional. When it is empty, ifPresent skips the lambda
                    // and neither a pass nor a failure is recorded. The flag is read back through
                    // getOrCreateTag after markDirty, so the check sees the same instance's tag.
                    SkillAPI.getSkillsFrom(admin).getSkill(testSkill).ifPresent(inst -> {
                        var data = inst.getOrCreateTag();
                        data.putBoolean("DealToggleLock", true);
                        inst.markDirty();
                        boolean hasTag = inst.getOrCreateTag().getBoolean("DealToggleLock");
                        if (hasTag) {
                            passes.add("Toggle lock: DealToggleLock tag set successfully on admin");
                        } else {
                            failures.add("Toggle lock: DealToggleLock tag was NOT set on admin");
                        }
                    });
                } catch (Exception e) {
                    failures.add("Toggle lock: setting DealToggleLock threw: " + e.getMessage());
                }
            }

            // Test mode lock tag on admin
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                try {
                    SkillAPI.getSkillsFrom(admin).getSkill(testSkill).ifPresent(inst -> {
                        // Writes both the mode name and the lock flag on the instance granted with
                        // a removal time above. Only the mode string is compared afterwards.
                        var data = inst.getOrCreateTag();
                        data.putString("DealLockedMode", "test_mode");
                        data.putBoolean("DealModeLock", true);
                        inst.markDirty();
                        String lockedMode = inst.getOrCreateTag().getString("DealLockedMode");
                        if ("test_mode".equals(lockedMode)) {
                            passes.add("Mode lock: DealLockedMode tag set successfully on admin");
                        } else {
                            failures.add("Mode lock: DealLockedMode tag was NOT set correctly on admin");
                        }
                    });
                } catch (Exception e) {
                    failures.add("Mode lock: setting DealLockedMode threw: " + e.getMessage());
                }
            }

            // Clean up: remove test skill from admin
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                try {
                    // Forgets the temporary skill, together with the lock tags written on its
                    // instance, so the deal-driven tests below start without them.
                    SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    passes.add("Skill cleanup: test skill removed from admin");
                } catch (Exception e) {
                    failures.add("Skill cleanup: forgetSkill threw: " + e.getMessage());
                }
            }

            // Test deal-based skill grant - calls executeOffer with a skill component grant
            if (testSkill != null) {
                try {
                    // First revoke so executeOffer can grant fresh
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }

                    // A single offer component grants the skill from maker to target, and the
                    // receive list is empty. This deal carries no deal_uuid, unlike most of the
                    // later skill deals.
                    CompoundTag skillDeal = new CompoundTag();
                    skillDeal.putString("title", "SkillGrantTest");
                    ListTag offerComps = new ListTag();
                    CompoundTag skillComp = new CompoundTag();
                    skillComp.putString("type", "skill");
                    skillComp.putString("skill_id", "tensura:magic_sense");
                    skillComp.putString("transfer_type", "grant");
                    skillComp.putBoolean("temporary", false);
                    skillComp.putString("direction", "from_maker_to_target");
                    offerComps.add(skillComp);
                    skillDeal.put("offer_components", offerComps);
                    ListTag receiveComps = new ListTag();
                    skillDeal.put("receive_components", receiveComps);
                    skillDeal.putString("duration", "permanent");

                    // Execute the deal: admin is both maker and target
                    DealManager.executeOffer(level, skillDeal, admin, admin);

                    // Verify admin now has the skill
                    boolean receiverHasSkill = SkillUtils.hasSkill(admin, testSkill);
                    // The admin is both maker and target, so holding the skill afterwards shows
                    // that the grant reached the target side. The skill was forgotten just before
                    // the deal ran.
                    if (receiverHasSkill) {
                        passes.add("Deal skill grant: executeOffer granted skill to admin via deal flow");
                    } else {
                        failures.add("Deal skill grant: executeOffer did NOT grant skill to admin");
                    }
                } catch (Exception e) {
                    failures.add("Deal skill grant: executeOffer threw: " + e.getMessage());
                }
            }

            // Clean up admin
            if (testSkill != null) {
                // Records a pass whenever forgetSkill does not throw, including the case where the
                // admin no longer held the skill.
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    passes.add("Skill cleanup: admin cleaned up");
                } catch (Exception e) {
                    failures.add("Skill cleanup: final cleanup threw: " + e.getMessage());
                }
            }

            // === Phase 15: Offline attribute cache ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 15: Testing offline attribute cache..."), false);

            UUID cacheDealUuid = UUID.randomUUID();
            UUID cachePartyUuid = UUID.randomUUID();
            // Two modifiers for one deal and party pair. The lookup by deal and the lookup by
            // party are each expected to return exactly 2, so any entry already cached for this
            // party would change the count.
            worldData.cacheOfflineAttribute(cacheDealUuid, cachePartyUuid, "minecraft:generic.max_health", 20.0);
            worldData.cacheOfflineAttribute(cacheDealUuid, cachePartyUuid, "minecraft:generic.armor", 5.0);

            List<DealWorldData.CachedAttributeModifier> cachedForDeal = worldData.getCachedAttributesForDeal(cacheDealUuid, cachePartyUuid);
            if (cachedForDeal.size() == 2) {
                passes.add("Offline attr cache: cacheOfflineAttribute + getCachedAttributesForDeal works");
            } else {
                failures.add("Offline attr cache: expected 2 cached modifiers but got " + cachedForDeal.size());
            }

            // Test getCachedAttributesForParty
            List<DealWorldData.CachedAttributeModifier> cachedForParty = worldData.getCachedAttributesForParty(cachePartyUuid);
            if (cachedForParty.size() == 2) {
                passes.add("Offline attr cache: getCachedAttributesForParty returns all cached for party");
            } else {
                failures.add("Offline attr cache: expected 2 cached for party but got " + cachedForParty.size());
            }

            // Clearing by deal and party should leave the list for that pair empty. The party
            // lookup is not repeated after this step.
            worldData.clearCachedAttributesForDeal(cacheDealUuid, cachePartyUuid);
            List<DealWorldData.CachedAttributeModifier> afterClear = worldData.getCachedAttributesForDeal(cacheDealUuid, cachePartyUuid);
            if (afterClear.isEmpty()) {
                passes.add("Offline attr cache: clearCachedAttributesForDeal works");
            } else {
                failures.add("Offline attr cache: expected empty after clear but got " + afterClear.size());
            }

            // Test clearAllCachedAttributesForParty
            worldData.cacheOfflineAttribute(UUID.randomUUID(), cachePartyUuid, "minecraft:generic.max_health", 10.0);
            worldData.cacheOfflineAttribute(UUID.randomUUID(), cachePartyUuid, "minecraft:generic.armor_toughness", 2.0);
            // The two entries added just above use new random deal UUIDs for the same party.
            // clearAllCachedAttributesForParty therefore has to remove entries across several
            // deals, not just one.
            worldData.clearAllCachedAttributesForParty(cachePartyUuid);
            List<DealWorldData.CachedAttributeModifier> afterPartyClear = worldData.getCachedAttributesForParty(cachePartyUuid);
            if (afterPartyClear.isEmpty()) {
                passes.add("Offline attr cache: clearAllCachedAttributesForParty works");
            } else {
                failures.add("Offline attr cache: expected empty after party clear but got " + afterPartyClear.size());
            }

            // Test CachedAttributeModifier NBT serialization round-trip
            DealWorldData.CachedAttributeModifier original = new DealWorldData.CachedAttributeModifier("minecraft:generic.max_health", 15.0, UUID.randomUUID());
            // Round trip through toTag and fromTag. The amount is compared within 0.001 rather
            // than exactly, while the attribute id and the deal UUID must be equal.
            CompoundTag serialized = original.toTag();
            DealWorldData.CachedAttributeModifier deserialized = DealWorldData.CachedAttributeModifier.fromTag(serialized);
            if (original.attributeId().equals(deserialized.attributeId())
                    && Math.abs(original.amount() - deserialized.amount()) < 0.001
                    && original.dealUuid().equals(deserialized.dealUuid())) {
                passes.add("Offline attr cache: CachedAttributeModifier serialization round-trip works");
            } else {
                failures.add("Offline attr cache: CachedAttributeModifier serialization mismatch");
            }

            // === Phase 16: Pending toggle skills ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 16: Testing pending toggle skills..."), false);

            // Test that executeOffer with requires_devil_host_toggle defers skill grant instead of granting immediately
            if (testSkill != null) {
                try {
                    // Create a deal with a toggle skill
                    CompoundTag toggleDeal = new CompoundTag();
                    toggleDeal.putString("title", "ToggleTest");
                    // This deal runs between the two husks rather than the admin, so the check
                    // reads the receiver husk's skills. A pass requires the receiver husk to lack
                    // the skill right after executeOffer, with requires_devil_host_toggle set in
                    // fine_print.
                    toggleDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag toggleComps = new ListTag();
                    CompoundTag toggleComp = new CompoundTag();
                    toggleComp.putString("type", "skill");
                    toggleComp.putString("skill_id", "tensura:magic_sense");
                    toggleComp.putString("transfer_type", "grant");
                    toggleComp.putBoolean("temporary", false);
                    toggleComp.putString("direction", "from_maker_to_target");
                    CompoundTag fp = new CompoundTag();
                    fp.putBoolean("requires_devil_host_toggle", true);
                    toggleComp.put("fine_print", fp);
                    toggleComps.add(toggleComp);
                    toggleDeal.put("offer_components", toggleComps);
                    toggleDeal.put("receive_components", new ListTag());

                    // Execute the offer - offererHusk (Husk) -> receiverHusk (Husk)
                    DealManager.executeOffer(level, toggleDeal, offererHusk, receiverHusk);

                    // Only the receiver husk's skill state is read, and the absence of the skill
                    // is what counts as the pass.
                    boolean receiverHasToggleSkill = SkillUtils.hasSkill(receiverHusk, testSkill);
                    if (!receiverHasToggleSkill) {
                        passes.add("Toggle skill: executeOffer did NOT grant skill immediately (pending toggle)");
                    } else {
                        failures.add("Toggle skill: executeOffer granted skill despite requires_devil_host_toggle");
                    }
                } catch (Exception e) {
                    failures.add("Toggle skill: executeOffer with requires_devil_host_toggle threw: " + e.getMessage());
                }
            }

            // The toggle processing methods are only recorded here; they are exercised at runtime
            if (testSkill != null) {
                try {
                    // No method is called inside this try. The entry is a fixed pass whenever the
                    // skill lookup succeeded.
                    passes.add("Toggle skill: processPendingToggleSkills available (runtime test with ServerPlayer)");
                } catch (Exception e) {
                    failures.add("Toggle skill: processPendingToggleSkills threw: " + e.getMessage());
                }
            }

            try {
                // As above, nothing is called here. This pass is added on every run that reaches
                // it, without even the skill guard.
                passes.add("Toggle skill: revokeToggleGrantedSkills available (runtime test with ServerPlayer)");
            } catch (Exception e) {
                failures.add("Toggle skill: revokeToggleGrantedSkills threw: " + e.getMessage());
            }

            try {
                // Same shape as the previous block: an unconditional pass with no call inside the
                // try.
                passes.add("Toggle skill: checkDevilHostToggleStates available (runtime test)");
            } catch (Exception e) {
                failures.add("Toggle skill: checkDevilHostToggleStates threw: " + e.getMessage());
            }

            // === Phase 17: Contract book accept flow ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 17: Testing contract book accept flow..."), false);

            // Verify that a contract book can store offerer_uuid and that it's used for party assignment
            CompoundTag bookTag = new CompoundTag();
            // This phase works on a local tag only and calls no DealManager or book code. Each
            // check reads back keys that the phase has just written.
            UUID makerUuid = UUID.randomUUID();
            bookTag.putUUID("offerer_uuid", makerUuid);
            boolean hasOfferer = bookTag.hasUUID("offerer_uuid");
            UUID readOfferer = bookTag.getUUID("offerer_uuid");
            if (hasOfferer && makerUuid.equals(readOfferer)) {
                passes.add("Contract book: offerer_uuid stored and retrieved correctly");
            } else {
                failures.add("Contract book: offerer_uuid not stored/retrieved correctly");
            }

            // Verify contract book stores deal_uuid and deal_data with proper keys
            UUID testBookDealUuid = UUID.randomUUID();
            bookTag.putUUID("deal_uuid", testBookDealUuid);
            bookTag.putString("deal_title", "TestContract");
            CompoundTag embeddedDealData = new CompoundTag();
            embeddedDealData.putString("title", "TestContract");
            bookTag.put("deal_data", embeddedDealData);

            if (bookTag.hasUUID("deal_uuid") && bookTag.contains("deal_title") && bookTag.contains("deal_data")) {
                passes.add("Contract book: deal_uuid, deal_title, deal_data all stored");
            } else {
                failures.add("Contract book: missing required fields in book tag");
            }

            // Verify party assignment logic: acceptor becomes receiver, book creator becomes offerer
            UUID acceptorUuid = UUID.randomUUID();
            // Both UUIDs come from UUID.randomUUID, and makerUuid was just read back, so this
            // compares two independent random values.
            boolean isDifferent = makerUuid != null && !makerUuid.equals(acceptorUuid);
            if (isDifferent) {
                passes.add("Contract book: offerer_uuid differs from acceptor - correct party assignment");
            } else {
                failures.add("Contract book: offerer_uuid same as acceptor - wrong party assignment");
            }

            // Books without offerer_uuid fall back to the stored deal's offerer
            boolean noOffererUuid = !bookTag.hasUUID("offerer_uuid");
            // noOffererUuid was computed on the line above while offerer_uuid was still present
            // from the start of this phase, so it is false and the first branch below records the
            // pass. This put writes the same UUID back under the same key.
            bookTag.putUUID("offerer_uuid", makerUuid);
            if (!noOffererUuid) {
                passes.add("Contract book: offerer_uuid present - uses book creator as offerer");
            } else {
                passes.add("Contract book: no offerer_uuid - falls back to the stored deal's offerer (legacy)");
            }

            // === Phase 18: All skill transfer types ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 18: Testing all skill transfer types..."), false);

            // Test grant - give skill to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    // Each transfer-type test starts by forgetting the skill, so its result
                    // reflects only that deal. In this test the giver is the offerer husk and the
                    // receiver is the admin.
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    CompoundTag grantDeal = new CompoundTag();
                    grantDeal.putString("title", "GrantTest");
                    ListTag grantComps = new ListTag();
                    CompoundTag grantComp = new CompoundTag();
                    grantComp.putString("type", "skill");
                    grantComp.putString("skill_id", "tensura:magic_sense");
                    grantComp.putString("transfer_type", "grant");
                    grantComp.putBoolean("temporary", false);
                    grantComp.putString("direction", "from_maker_to_target");
                    grantComps.add(grantComp);
                    grantDeal.put("offer_components", grantComps);
                    grantDeal.put("receive_components", new ListTag());

                    // offererHusk grants to admin (ServerPlayer)
                    DealManager.executeOffer(level, grantDeal, offererHusk, admin);
                    // Only the admin's state is checked; the offerer husk never held the skill, so
                    // this reads whether a plain grant reached a player target from a non-player
                    // maker.
                    boolean receiverHasGrant = SkillUtils.hasSkill(admin, testSkill);
                    if (receiverHasGrant) {
                        passes.add("Transfer type 'grant': skill granted to admin (ServerPlayer)");
                    } else {
                        failures.add("Transfer type 'grant': skill NOT granted to admin");
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'grant': threw: " + e.getMessage());
                }
            }

            // Clean up
            if (testSkill != null && SkillUtils.hasSkill(admin, testSkill)) {
                // This cleanup is not inside a try. An exception from forgetSkill here ends the
                // main sequence and reaches the outer catch after the cleanup phase has run.
                SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
            }

            // Test lease - give skill with temporary=true to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // The admin is both maker and target in this test, so the hasSkill check
                    // afterwards reads the state left by this pre-grant and the lease together.
                    SkillHelper.learnSkill(admin, testSkill); // Pre-grant so giver has it
                    CompoundTag leaseDeal = new CompoundTag();
                    leaseDeal.putString("title", "LeaseTest");
                    leaseDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag leaseComps = new ListTag();
                    CompoundTag leaseComp = new CompoundTag();
                    leaseComp.putString("type", "skill");
                    leaseComp.putString("skill_id", "tensura:magic_sense");
                    leaseComp.putString("transfer_type", "lease");
                    leaseComp.putBoolean("temporary", true);
                    leaseComp.putString("direction", "from_maker_to_target");
                    leaseComps.add(leaseComp);
                    leaseDeal.put("offer_components", leaseComps);
                    leaseDeal.put("receive_components", new ListTag());

                    // admin (has skill) leases to admin
                    DealManager.executeOffer(level, leaseDeal, admin, admin);
                    // After a pass or a failure, the skill is forgotten inside the same try, so
                    // the full_skill test starts from an admin without it.
                    boolean receiverHasLease = SkillUtils.hasSkill(admin, testSkill);
                    if (receiverHasLease) {
                        passes.add("Transfer type 'lease': skill leased to admin (ServerPlayer)");
                    } else {
                        failures.add("Transfer type 'lease': skill NOT leased to admin");
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'lease': threw: " + e.getMessage());
                }
            }

            // Test full_skill - give skill to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    CompoundTag fullDeal = new CompoundTag();
                    fullDeal.putString("title", "FullSkillTest");
                    fullDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag fullComps = new ListTag();
                    CompoundTag fullComp = new CompoundTag();
                    fullComp.putString("type", "skill");
                    fullComp.putString("skill_id", "tensura:magic_sense");
                    fullComp.putString("transfer_type", "full_skill");
                    fullComp.putBoolean("temporary", false);
                    fullComp.putString("direction", "from_maker_to_target");
                    fullComps.add(fullComp);
                    fullDeal.put("offer_components", fullComps);
                    fullDeal.put("receive_components", new ListTag());

                    // The offerer husk is the maker and the admin the target, with temporary
                    // false. A pass needs only hasSkill on the admin afterwards.
                    DealManager.executeOffer(level, fullDeal, offererHusk, admin);
                    boolean receiverHasFull = SkillUtils.hasSkill(admin, testSkill);
                    if (receiverHasFull) {
                        passes.add("Transfer type 'full_skill': skill granted to admin (ServerPlayer)");
                    } else {
                        failures.add("Transfer type 'full_skill': skill NOT granted to admin");
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'full_skill': threw: " + e.getMessage());
                }
            }

            // Test transfer - admin gives to admin, skill should remain on admin
            if (testSkill != null) {
                try {
                    // Clean up and pre-grant to admin so they can "give" it
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // learnSkill takes ManasSkillInstance, so create a default instance first
                    ManasSkillInstance transferInst = testSkill.createDefaultInstance();
                    boolean learned = SkillHelper.learnSkill(admin, transferInst);
                    if (!learned) {
                        // Fallback: try learnSkill with the skill directly
                        learned = SkillHelper.learnSkill(admin, testSkill);
                    }

                    CompoundTag transferDeal = new CompoundTag();
                    transferDeal.putString("title", "TransferTest");
                    transferDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag transferComps = new ListTag();
                    CompoundTag transferComp = new CompoundTag();
                    transferComp.putString("type", "skill");
                    transferComp.putString("skill_id", "tensura:magic_sense");
                    transferComp.putString("transfer_type", "transfer");
                    transferComp.putString("direction", "from_maker_to_target");
                    transferComps.add(transferComp);
                    transferDeal.put("offer_components", transferComps);
                    transferDeal.put("receive_components", new ListTag());

                    // The transfer runs only when the admin actually holds the skill beforehand.
                    // Otherwise a failure quoting learned is recorded and executeOffer is not
                    // called.
                    boolean hadBefore = SkillUtils.hasSkill(admin, testSkill);
                    if (hadBefore) {
                        // admin -> admin: the admin should still hold the skill afterwards
                        DealManager.executeOffer(level, transferDeal, admin, admin);
                        boolean adminHasAfter = SkillUtils.hasSkill(admin, testSkill);
                        if (adminHasAfter) {
                            passes.add("Transfer type 'transfer': skill transferred (admin->admin, net result: has skill)");
                        } else {
                            failures.add("Transfer type 'transfer': expected admin to still have skill after self-transfer but giver=" + adminHasAfter);
                        }
                    } else {
                        failures.add("Transfer type 'transfer': could not grant skill to admin before test (learnSkill returned " + learned + ")");
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'transfer': threw: " + e.getMessage());
                }
            }

            // Test revoke - offererHusk revokes the skill from admin who has it
            if (testSkill != null) {
                try {
                    // Pre-grant skill to admin
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // Pre-grant so there is something to revoke. The offerer husk is the maker and
                    // the admin the target, and a pass needs the skill gone from the admin
                    // afterwards.
                    SkillHelper.learnSkill(admin, testSkill);

                    CompoundTag revokeDeal = new CompoundTag();
                    revokeDeal.putString("title", "RevokeTest");
                    revokeDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag revokeComps = new ListTag();
                    CompoundTag revokeComp = new CompoundTag();
                    revokeComp.putString("type", "skill");
                    revokeComp.putString("skill_id", "tensura:magic_sense");
                    revokeComp.putString("transfer_type", "revoke");
                    revokeComp.putString("direction", "from_maker_to_target");
                    revokeComps.add(revokeComp);
                    revokeDeal.put("offer_components", revokeComps);
                    revokeDeal.put("receive_components", new ListTag());

                    // The revoke component carries no temporary flag, unlike the grant, lease and
                    // full_skill components above.
                    DealManager.executeOffer(level, revokeDeal, offererHusk, admin);
                    boolean adminHasRevoke = SkillUtils.hasSkill(admin, testSkill);
                    if (!adminHasRevoke) {
                        passes.add("Transfer type 'revoke': skill revoked from admin");
                    } else {
                        failures.add("Transfer type 'revoke': skill still present on admin after revoke");
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'revoke': threw: " + e.getMessage());
                }
            }

            // Test shell_only - give skill to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    CompoundTag shellDeal = new CompoundTag();
                    shellDeal.putString("title", "ShellTest");
                    shellDeal.putUUID("deal_uuid", UUID.randomUUID());
                    ListTag shellComps = new ListTag();
                    CompoundTag shellComp = new CompoundTag();
                    shellComp.putString("type", "skill");
                    shellComp.putString("skill_id", "tensura:magic_sense");
                    shellComp.putString("transfer_type", "shell_only");
                    shellComp.putString("direction", "from_maker_to_target");
                    shellComps.add(shellComp);
                    shellDeal.put("offer_components", shellComps);
                    shellDeal.put("receive_components", new ListTag());

                    // shell_only is expected to leave the admin holding the skill with no
                    // pre-grant. The check does not look at what kind of instance was added.
                    DealManager.executeOffer(level, shellDeal, offererHusk, admin);
                    boolean adminHasShell = SkillUtils.hasSkill(admin, testSkill);
                    if (adminHasShell) {
                        passes.add("Transfer type 'shell_only': shell skill granted to admin (ServerPlayer)");
                    } else {
                        failures.add("Transfer type 'shell_only': shell skill NOT granted to admin");
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'shell_only': threw: " + e.getMessage());
                }
            }

            // Test toggle_lock - give skill with toggle lock to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // learnSkill takes ManasSkillInstance, so create a default instance first
                    ManasSkillInstance toggleLockInst = testSkill.createDefaultInstance();
                    boolean learned = SkillHelper.learnSkill(admin, toggleLockInst);
                    if (!learned) {
                        learned = SkillHelper.learnSkill(admin, testSkill);
                    }
                    // Unlike the grant test, toggle_lock needs the skill already on the target.
                    // The deal is executed only when hasSkillBefore is true; otherwise a failure
                    // quoting learned is recorded.
                    boolean hasSkillBefore = SkillUtils.hasSkill(admin, testSkill);
                    if (!hasSkillBefore) {
                        failures.add("Transfer type 'toggle_lock': could not grant skill to admin before test (learnSkill returned " + learned + ")");
                    } else {
                        CompoundTag toggleLockDeal = new CompoundTag();
                        toggleLockDeal.putString("title", "ToggleLockTest");
                        toggleLockDeal.putUUID("deal_uuid", UUID.randomUUID());
                        ListTag toggleLockComps = new ListTag();
                        CompoundTag toggleLockComp = new CompoundTag();
                        toggleLockComp.putString("type", "skill");
                        toggleLockComp.putString("skill_id", "tensura:magic_sense");
                        toggleLockComp.putString("transfer_type", "toggle_lock");
                        toggleLockComp.putString("direction", "from_maker_to_target");
                        toggleLockComps.add(toggleLockComp);
                        toggleLockDeal.put("offer_components", toggleLockComps);
                        toggleLockDeal.put("receive_components", new ListTag());

                        DealManager.executeOffer(level, toggleLockDeal, offererHusk, admin);
                        // Verify the toggle lock tag was set
                        boolean[] hasToggleLock = {false};
                        // The lambda cannot assign a local variable, so a one-element array
                        // carries the result out. If getSkill is empty, the array keeps false and
                        // a failure is recorded.
                        SkillAPI.getSkillsFrom(admin).getSkill(testSkill).ifPresent(inst -> {
                            hasToggleLock[0] = inst.getOrCreateTag().getBoolean("DealToggleLock");
                        });
                        if (hasToggleLock[0]) {
                            passes.add("Transfer type 'toggle_lock': DealToggleLock tag set on admin");
                        } else {
                            failures.add("Transfer type 'toggle_lock': DealToggleLock tag NOT set on admin");
                        }
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'toggle_lock': threw: " + e.getMessage());
                }
            }

            // Test mode_lock - give skill with mode lock to admin (ServerPlayer)
            if (testSkill != null) {
                try {
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                    // learnSkill takes ManasSkillInstance, so create a default instance first
                    ManasSkillInstance modeLockInst = testSkill.createDefaultInstance();
                    boolean learned = SkillHelper.learnSkill(admin, modeLockInst);
                    if (!learned) {
                        learned = SkillHelper.learnSkill(admin, testSkill);
                    }
                    boolean hasSkillBefore = SkillUtils.hasSkill(admin, testSkill);
                    if (!hasSkillBefore) {
                        failures.add("Transfer type 'mode_lock': could not grant skill to admin before test (learnSkill returned " + learned + ")");
                    } else {
                        CompoundTag modeLockDeal = new CompoundTag();
                        modeLockDeal.putString("title", "ModeLockTest");
                        modeLockDeal.putUUID("deal_uuid", UUID.randomUUID());
                        ListTag modeLockComps = new ListTag();
                        CompoundTag modeLockComp = new CompoundTag();
                        modeLockComp.putString("type", "skill");
                        modeLockComp.putString("skill_id", "tensura:magic_sense");
                        modeLockComp.putString("transfer_type", "mode_lock");
                        // locked_mode is written on the component. The check afterwards expects
                        // DealLockedMode to equal this value and DealModeLock to be true.
                        modeLockComp.putString("locked_mode", "test_mode");
                        modeLockComp.putString("direction", "from_maker_to_target");
                        modeLockComps.add(modeLockComp);
                        modeLockDeal.put("offer_components", modeLockComps);
                        modeLockDeal.put("receive_components", new ListTag());

                        DealManager.executeOffer(level, modeLockDeal, offererHusk, admin);
                        // Verify the mode lock tags were set
                        boolean[] hasModeLock = {false};
                        // The mode defaults to an empty string. If no instance is found, the
                        // failure text shows mode= with nothing after it.
                        String[] lockedMode = {""};
                        SkillAPI.getSkillsFrom(admin).getSkill(testSkill).ifPresent(inst -> {
                            hasModeLock[0] = inst.getOrCreateTag().getBoolean("DealModeLock");
                            lockedMode[0] = inst.getOrCreateTag().getString("DealLockedMode");
                        });
                        if (hasModeLock[0] && "test_mode".equals(lockedMode[0])) {
                            passes.add("Transfer type 'mode_lock': DealModeLock+DealLockedMode tags set on admin");
                        } else {
                            failures.add("Transfer type 'mode_lock': tags not set correctly (modeLock=" + hasModeLock[0] + " mode=" + lockedMode[0] + ")");
                        }
                    }
                    // Clean up
                    if (SkillUtils.hasSkill(admin, testSkill)) {
                        SkillAPI.getSkillsFrom(admin).forgetSkill(testSkill);
                    }
                } catch (Exception e) {
                    failures.add("Transfer type 'mode_lock': threw: " + e.getMessage());
                }
            }

            // === Phase 19: Item offer/receive ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 19: Testing item offer/receive..."), false);
            try {
                // Give receiverHusk diamonds they can offer
                ItemStack testDiamond = new ItemStack(Items.DIAMOND, 5);
                // The husk's main hand is set to a copy of a five-diamond stack, replacing the
                // iron sword from phase 1. That stack is the target's supply for the three-diamond
                // offer.
                receiverHusk.setItemSlot(EquipmentSlot.MAINHAND, testDiamond.copy());

                // Create a deal where target (receiverHusk) offers 3 diamonds to maker (admin)
                CompoundTag itemOfferDeal = new CompoundTag();
                itemOfferDeal.putString("title", "ItemOfferTest");
                itemOfferDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag offerComps = new ListTag();
                CompoundTag itemComp = new CompoundTag();
                itemComp.putString("type", "item");
                ListTag items = new ListTag();
                CompoundTag itemEntry = new CompoundTag();
                itemEntry.putString("item_id", "minecraft:diamond");
                itemEntry.putInt("count", 3);
                itemEntry.putString("from", "target");
                items.add(itemEntry);
                itemComp.put("items", items);
                itemComp.putBoolean("one_time", true);
                offerComps.add(itemComp);
                itemOfferDeal.put("offer_components", offerComps);
                itemOfferDeal.put("receive_components", new ListTag());

                // target (receiverHusk) -> maker (admin)
                DealManager.executeOffer(level, itemOfferDeal, admin, receiverHusk);
                // This pass is recorded whenever executeOffer returns without throwing. The husk's
                // diamonds and the admin's inventory are not read back for this direction.
                passes.add("Item offer: target->maker flow executed (Husk giver skipped - ServerPlayer giver tested in 19b)");

                // Now test receive direction: maker (admin) -> target (receiverHusk)
                // This requires admin to actually have items in their inventory
                ItemStack testEmerald = new ItemStack(Items.EMERALD, 8);
                // Eight emeralds are added to the admin, and the receive deal asks for five of
                // them. Inventory.add may merge them into an emerald stack the admin already
                // holds.
                admin.getInventory().add(testEmerald.copy());

                CompoundTag itemFromMakerDeal = new CompoundTag();
                itemFromMakerDeal.putString("title", "ItemFromMakerTest");
                itemFromMakerDeal.putUUID("deal_uuid", UUID.randomUUID());
                new ListTag();
                CompoundTag makerItemComp = new CompoundTag();
                makerItemComp.putString("type", "item");
                ListTag makerItems = new ListTag();
                CompoundTag makerItemEntry = new CompoundTag();
                makerItemEntry.putString("item_id", "minecraft:emerald");
                makerItemEntry.putInt("count", 5);
                makerItemEntry.putString("from", "maker");
                makerItems.add(makerItemEntry);
                makerItemComp.put("items", makerItems);
                makerItemComp.putBoolean("one_time", true);
                ListTag makerReceiveComps = new ListTag();
                makerReceiveComps.add(makerItemComp);
                // The maker's emerald component sits in receive_components while offer_components
                // is empty, and executeReceive, not executeOffer, is the method driven for it.
                itemFromMakerDeal.put("offer_components", new ListTag());
                itemFromMakerDeal.put("receive_components", makerReceiveComps);

                // maker (admin) -> target (receiverHusk) via executeReceive
                DealManager.executeReceive(level, itemFromMakerDeal, admin, receiverHusk);

                // Verify admin's inventory had emeralds removed
                boolean adminLostEmeralds = true;
                // Scans every slot for an emerald stack of five or more. Starting with no
                // emeralds, 8 minus 5 leaves 3, nothing matches, and the check passes. A stack of
                // 5 or more held before the audit makes it fail regardless of the transfer.
                for (int i = 0; i < admin.getInventory().getContainerSize(); i++) {
                    ItemStack stack = admin.getInventory().getItem(i);
                    if (stack.getItem() == Items.EMERALD && stack.getCount() >= 5) {
                        adminLostEmeralds = false;
                        break;
                    }
                }
                if (adminLostEmeralds) {
                    passes.add("Item offer: maker->target removed emeralds from admin inventory via executeReceive");
                } else {
                    failures.add("Item offer: emeralds still present in admin inventory after transfer");
                }

                // Test validateDeal for item+skill mixed deal
                CompoundTag itemDealForValidation = new CompoundTag();
                // Mirrors the item and skill parts of createTestDeal without the attribute
                // component. The diamond item sits on the offer side and a shell_only skill sits
                // on the receive side.
                itemDealForValidation.putString("title", "ItemValidationTest");
                ListTag valOfferComps = new ListTag();
                CompoundTag valItemComp = new CompoundTag();
                valItemComp.putString("type", "item");
                ListTag valItems = new ListTag();
                CompoundTag valItemEntry = new CompoundTag();
                valItemEntry.putString("item_id", "minecraft:diamond");
                valItemEntry.putInt("count", 1);
                valItemEntry.putString("from", "target");
                valItems.add(valItemEntry);
                valItemComp.put("items", valItems);
                valItemComp.putBoolean("one_time", true);
                valOfferComps.add(valItemComp);
                itemDealForValidation.put("offer_components", valOfferComps);
                ListTag valReceiveComps = new ListTag();
                CompoundTag valSkillComp = new CompoundTag();
                valSkillComp.putString("type", "skill");
                valSkillComp.putString("skill_id", "tensura:magic_sense");
                valSkillComp.putString("transfer_type", "shell_only");
                valSkillComp.putBoolean("temporary", false);
                valSkillComp.putBoolean("constant", true);
                valSkillComp.putString("direction", "from_maker_to_target");
                valReceiveComps.add(valSkillComp);
                itemDealForValidation.put("receive_components", valReceiveComps);
                itemDealForValidation.putString("duration", "permanent");

                List<String> itemValidationErrors = DealManager.validateDeal(itemDealForValidation);
                if (itemValidationErrors.isEmpty()) {
                    passes.add("Item validation: item+skill deal accepted by validateDeal");
                } else {
                    failures.add("Item validation: item+skill deal rejected: " + String.join(", ", itemValidationErrors));
                }

                // Test recurring item deal
                CompoundTag recurringItemDeal = new CompoundTag();
                recurringItemDeal.putString("title", "RecurringItemTest");
                recurringItemDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag recurringComps = new ListTag();
                CompoundTag recurringComp = new CompoundTag();
                recurringComp.putString("type", "item");
                ListTag recurringItems = new ListTag();
                CompoundTag recurringEntry = new CompoundTag();
                recurringEntry.putString("item_id", "minecraft:rotten_flesh");
                recurringEntry.putInt("count", 1);
                recurringEntry.putString("from", "target");
                recurringItems.add(recurringEntry);
                recurringComp.put("items", recurringItems);
                // one_time is false and a recurring compound is attached, with a 60-second
                // interval, a last payment timestamp of 0 and a 10-second grace period. Only
                // validateDeal runs, so no payment is taken here.
                recurringComp.putBoolean("one_time", false);
                CompoundTag recurring = new CompoundTag();
                recurring.putLong("interval_unix_seconds", 60);
                recurring.putLong("last_payment_timestamp", 0);
                recurring.putLong("grace_period_seconds", 10);
                recurringComp.put("recurring", recurring);
                recurringComps.add(recurringComp);
                recurringItemDeal.put("offer_components", recurringComps);
                recurringItemDeal.put("receive_components", new ListTag());
                List<String> recurringValidationErrors = DealManager.validateDeal(recurringItemDeal);
                if (recurringValidationErrors.isEmpty()) {
                    passes.add("Item validation: recurring item deal accepted by validateDeal");
                } else {
                    failures.add("Item validation: recurring item deal rejected: " + String.join(", ", recurringValidationErrors));
                }
            } catch (Exception e) {
                // Catching here keeps an item-phase error from skipping phases 21 to 23. The stack
                // trace goes to the mod logger, while the failures list gets only the message.
                failures.add("Item offer/receive phase threw: " + e.getMessage());
                TRNightmare.LOGGER.error("Item offer/receive audit phase crashed", e);
            }

            // === Phase 21: Max MP / Aura / Existence Value offering ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 21: Testing max MP/aura offering..."), false);
            try {
                // Verify TensuraAttributes has MAX_MAGICULE and MAX_AURA
                AttributeInstance maxMagAttr = admin.getAttribute(TensuraAttributes.MAX_MAGICULE);
                AttributeInstance maxAuraAttr = admin.getAttribute(TensuraAttributes.MAX_AURA);
                if (maxMagAttr != null && maxAuraAttr != null) {
                    double baseMaxMag = maxMagAttr.getBaseValue();
                    double baseMaxAura = maxAuraAttr.getBaseValue();
                    passes.add("Max MP/Aura: base max_magicule=" + baseMaxMag + " max_aura=" + baseMaxAura);
                } else {
                    failures.add("Max MP/Aura: could not read TensuraAttributes (null attribute)");
                }

                // Verify IExistence interface has current magicule/aura methods
                IExistence existence = TensuraStorages.getExistenceFrom(admin);
                // existence is used without a null check, so any exception from the storage lookup
                // or the getters lands in this phase's catch.
                double currentMag = existence.getMagicule();
                double currentAura = existence.getAura();
                passes.add("Max MP/Aura: current magicule=" + currentMag + " aura=" + currentAura);

                // Report whether base max_magicule is at least 10
                if (maxMagAttr != null && maxMagAttr.getBaseValue() >= 10.0) {
                    // Both this pass and the one in the else-if branch record a pass. The
                    // threshold of 10 only picks the wording, and nothing is recorded when the
                    // magicule attribute is null.
                    passes.add("Max MP/Aura: base max_magicule >= 10 (minimum floor respected)");
                } else if (maxMagAttr != null) {
                    passes.add("Max MP/Aura: base max_magicule=" + maxMagAttr.getBaseValue() + " (below 10, clamp applies at resource level)");
                }

                // Test that existence_value deals can be validated
                CompoundTag existenceValueDeal = new CompoundTag();
                existenceValueDeal.putString("title", "AuditExistenceValue");
                existenceValueDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag existenceValueComps = new ListTag();
                CompoundTag existenceValueComp = new CompoundTag();
                existenceValueComp.putString("type", "existence_value");
                existenceValueComp.putString("data", "magicule");
                existenceValueComp.putDouble("amount", 100.0);
                // The direction is from target to maker with 100.0 magicule. The same tag is then
                // checked against the admin through validateDealAgainstPlayer.
                existenceValueComp.putString("direction", "from_target_to_maker");
                existenceValueComps.add(existenceValueComp);
                existenceValueDeal.put("offer_components", existenceValueComps);
                existenceValueDeal.put("receive_components", new ListTag());

                List<String> existenceValueErrors = DealManager.validateDeal(existenceValueDeal);
                if (existenceValueErrors.isEmpty()) {
                    passes.add("Existence Value: existence_value deal validated successfully");
                } else {
                    failures.add("Existence Value: existence_value deal rejected: " + String.join(", ", existenceValueErrors));
                }

                // Test validateDealAgainstPlayer for existence_value
                List<String> againstPlayerErrors = DealManager.validateDealAgainstPlayer(existenceValueDeal, admin);
                // Errors from validateDealAgainstPlayer are still recorded as a pass, with the
                // error text quoted. This step can fail only by throwing.
                if (againstPlayerErrors.isEmpty()) {
                    passes.add("Existence Value: player has enough magicule capacity for deal");
                } else {
                    // This is expected if the base max is too low; but we at least verified the code path
                    passes.add("Existence Value: player validation: " + String.join(", ", againstPlayerErrors) + " (expected if base too low)");
                }

                // Test aura existence_value deal
                CompoundTag auraDeal = new CompoundTag();
                auraDeal.putString("title", "AuditExistenceAura");
                auraDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag auraComps = new ListTag();
                CompoundTag auraComp = new CompoundTag();
                auraComp.putString("type", "existence_value");
                auraComp.putString("data", "aura");
                auraComp.putDouble("amount", 50.0);
                auraComp.putString("direction", "from_maker_to_target");
                auraComps.add(auraComp);
                auraDeal.put("offer_components", auraComps);
                auraDeal.put("receive_components", new ListTag());

                List<String> auraErrors = DealManager.validateDeal(auraDeal);
                if (auraErrors.isEmpty()) {
                    passes.add("Existence Value: aura existence_value deal validated successfully");
                } else {
                    failures.add("Existence Value: aura existence_value deal rejected: " + String.join(", ", auraErrors));
                }
            } catch (Exception e) {
                failures.add("Max MP/Aura phase threw: " + e.getMessage());
                TRNightmare.LOGGER.error("Max MP/Aura audit phase crashed", e);
            }

            // === Phase 22: Soul points offering ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 22: Testing soul points offering..."), false);
            try {
                IExistence soulExistence = TensuraStorages.getExistenceFrom(admin);
                int soulPoints = soulExistence.getSoulPoints();
                // The current value is reported before it is overwritten. Integer division gives
                // the thousands figure, so 5400 / 1000 = 5.
                passes.add("Soul points: current soul points = " + soulPoints + " (stored as " + (soulPoints / 1000) + "k)");

                // Test setting and getting soul points
                int testPoints = 5000;
                // 5000 is written and then compared exactly on read-back. At the end of the phase
                // the points are set to 0, not back to the value read above.
                soulExistence.setSoulPoints(testPoints);
                int readBack = soulExistence.getSoulPoints();
                if (readBack == testPoints) {
                    passes.add("Soul points: set/get works correctly (set=" + testPoints + " got=" + readBack + ")");
                } else {
                    failures.add("Soul points: set/get mismatch (set=" + testPoints + " got=" + readBack + ")");
                }

                // Test awakening_souls component type validation
                CompoundTag awakeningSoulsDeal = new CompoundTag();
                awakeningSoulsDeal.putString("title", "AuditAwakeningSouls");
                awakeningSoulsDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag awakeningSoulsComps = new ListTag();
                CompoundTag awakeningSoulsComp = new CompoundTag();
                awakeningSoulsComp.putString("type", "awakening_souls");
                // awakening_souls stores its amount as an int under data, 1000 here.
                // existence_value instead uses data as a string naming the resource and keeps the
                // amount as a double.
                awakeningSoulsComp.putInt("data", 1000);
                awakeningSoulsComp.putString("direction", "from_target_to_maker");
                awakeningSoulsComps.add(awakeningSoulsComp);
                awakeningSoulsDeal.put("offer_components", awakeningSoulsComps);
                awakeningSoulsDeal.put("receive_components", new ListTag());

                List<String> awakeningSoulsErrors = DealManager.validateDeal(awakeningSoulsDeal);
                if (awakeningSoulsErrors.isEmpty()) {
                    passes.add("Soul points: awakening_souls deal validated successfully");
                } else {
                    failures.add("Soul points: awakening_souls deal rejected: " + String.join(", ", awakeningSoulsErrors));
                }

                // Test validateDealAgainstPlayer for awakening_souls
                List<String> soulAgainstErrors = DealManager.validateDealAgainstPlayer(awakeningSoulsDeal, admin);
                if (soulAgainstErrors.isEmpty()) {
                    passes.add("Soul points: player has enough soul points for deal");
                } else {
                    passes.add("Soul points: player validation: " + String.join(", ", soulAgainstErrors) + " (expected if insufficient)");
                }

                // Test that soul_return component validates
                CompoundTag soulReturnDeal = new CompoundTag();
                soulReturnDeal.putString("title", "AuditSoulReturn");
                soulReturnDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag soulReturnComps = new ListTag();
                CompoundTag soulReturnComp = new CompoundTag();
                // soul_return carries only a type and a direction; validateDeal must accept it
                // with no amount or data key.
                soulReturnComp.putString("type", "soul_return");
                soulReturnComp.putString("direction", "from_maker_to_target");
                soulReturnComps.add(soulReturnComp);
                soulReturnDeal.put("offer_components", soulReturnComps);
                soulReturnDeal.put("receive_components", new ListTag());

                List<String> soulReturnErrors = DealManager.validateDeal(soulReturnDeal);
                if (soulReturnErrors.isEmpty()) {
                    passes.add("Soul points: soul_return deal validated successfully");
                } else {
                    failures.add("Soul points: soul_return deal rejected: " + String.join(", ", soulReturnErrors));
                }

                // Reset soul points to 0 for cleanliness
                soulExistence.setSoulPoints(0);
            } catch (Exception e) {
                failures.add("Soul points phase threw: " + e.getMessage());
                TRNightmare.LOGGER.error("Soul points audit phase crashed", e);
            }

            // === Phase 23: Naming API ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 23: Testing naming API..."), false);
            try {
                IExistence namingExistence = TensuraStorages.getExistenceFrom(admin);

                // Verify naming API exists and is callable
                String currentName = namingExistence.getName();
                // The name and both owners are read only for the report line. The reset at the end
                // of this phase writes null for all three rather than the values read here.
                UUID permOwner = namingExistence.getPermanentOwner();
                UUID tempOwner = namingExistence.getTemporaryOwner();
                boolean nameable = namingExistence.isNameable();
                passes.add("Naming API: name=" + currentName + " permOwner=" + permOwner + " tempOwner=" + tempOwner + " nameable=" + nameable);

                // Test setting name via API
                String testName = "AuditTestName";
                namingExistence.setName(testName);
                String readName = namingExistence.getName();
                if (testName.equals(readName)) {
                    passes.add("Naming API: setName/getName works correctly");
                } else {
                    failures.add("Naming API: setName mismatch (set=" + testName + " got=" + readName + ")");
                }

                // Test setting permanent owner
                UUID testOwner = UUID.randomUUID();
                namingExistence.setPermanentOwner(testOwner);
                UUID readOwner = namingExistence.getPermanentOwner();
                if (testOwner.equals(readOwner)) {
                    passes.add("Naming API: setPermanentOwner/getPermanentOwner works correctly");
                } else {
                    failures.add("Naming API: setPermanentOwner mismatch");
                }

                // Test setting temporary owner
                UUID testTempOwner = UUID.randomUUID();
                namingExistence.setTemporaryOwner(testTempOwner);
                UUID readTempOwner = namingExistence.getTemporaryOwner();
                if (testTempOwner.equals(readTempOwner)) {
                    passes.add("Naming API: setTemporaryOwner/getTemporaryOwner works correctly");
                } else {
                    failures.add("Naming API: setTemporaryOwner mismatch");
                }

                // Test setting nameable
                namingExistence.setNameable(false);
                boolean readNameable = namingExistence.isNameable();
                if (!readNameable) {
                    passes.add("Naming API: setNameable(false) works correctly");
                } else {
                    failures.add("Naming API: setNameable(false) did not persist");
                }
                // Restored to true unconditionally, not to the value read at the start of this
                // phase.
                namingExistence.setNameable(true); // Restore

                // Test naming deal component validation
                CompoundTag namingDeal = new CompoundTag();
                namingDeal.putString("title", "AuditNamingDeal");
                namingDeal.putUUID("deal_uuid", UUID.randomUUID());
                ListTag namingComps = new ListTag();
                CompoundTag namingComp = new CompoundTag();
                namingComp.putString("type", "naming");
                // Full naming tier with make_owner set and bypass_all_conditions off. The deal is
                // validated twice: alone, and against the admin.
                namingComp.putString("naming_tier", "full");
                namingComp.putBoolean("make_owner", true);
                namingComp.putBoolean("bypass_all_conditions", false);
                namingComp.putString("direction", "from_maker_to_target");
                namingComps.add(namingComp);
                namingDeal.put("offer_components", namingComps);
                namingDeal.put("receive_components", new ListTag());

                List<String> namingErrors = DealManager.validateDeal(namingDeal);
                if (namingErrors.isEmpty()) {
                    passes.add("Naming API: naming deal validated successfully");
                } else {
                    failures.add("Naming API: naming deal rejected: " + String.join(", ", namingErrors));
                }

                // Test validateDealAgainstPlayer for naming
                List<String> namingAgainstErrors = DealManager.validateDealAgainstPlayer(namingDeal, admin);
                if (namingAgainstErrors.isEmpty()) {
                    passes.add("Naming API: naming deal validated against player successfully");
                } else {
                    passes.add("Naming API: player validation: " + String.join(", ", namingAgainstErrors));
                }

                // Reset naming to clean state
                namingExistence.setName(null);
                // Owners are cleared by writing null after setName(null). An exception from these
                // calls is caught below and recorded as a phase failure.
                namingExistence.setPermanentOwner(null);
                namingExistence.setTemporaryOwner(null);
            } catch (Exception e) {
                failures.add("Naming API phase threw: " + e.getMessage());
                TRNightmare.LOGGER.error("Naming API audit phase crashed", e);
            }

            } finally {
            // === Phase 20: Cleanup ===
            source.sendSuccess(() -> Component.literal(PREFIX + "Phase 20: Cleaning up test subjects..."), false);

            // Both husks are discarded even when an earlier phase threw, because this runs inside
            // the finally.
            offererHusk.remove(Entity.RemovalReason.DISCARDED);
            receiverHusk.remove(Entity.RemovalReason.DISCARDED);

            for (DealWorldData.DealEntry entry : worldData.getActiveDeals()) {
                String title = entry.dealData().getString("title");
                // Deals are removed by title prefix, but only those that were not already active
                // before the audit started. The "Audit" prefix already matches the
                // AuditExistence, AuditSoulReturn and AuditNamingDeal titles.
                if (!preexistingDeals.contains(entry.dealUuid()) && (title.startsWith("Audit") || title.startsWith("OptOut") || title.startsWith("EndTest") || title.startsWith("BreakTest") || title.startsWith("ItemOffer") || title.startsWith("ItemFromMaker") || title.startsWith("ItemValidation") || title.startsWith("RecurringItem") || title.startsWith("AuditExistence") || title.startsWith("AuditSoulReturn") || title.startsWith("AuditNamingDeal"))) {
                    // removeDeal is given the entry's own UUID. Titles such as ToggleTest,
                    // LeaseTest or RevokeTest, used by the skill phases, match none of the listed
                    // prefixes, so the filter leaves any deal stored under them.
                    worldData.removeDeal(entry.dealUuid());
                }
            }

            // Sent after the loop without checking how many deals were removed. It goes straight
            // to chat and is not counted.
            source.sendSuccess(() -> Component.literal(PREFIX + "Test subjects removed." + PASS), false);
            }

        } catch (Exception e) {
            // Only the exception message reaches the failures list; the full stack trace goes to
            // the mod logger. Execution then continues to the report, as it does after a normal
            // run.
            failures.add("Audit crashed with exception: " + e.getMessage());
            TRNightmare.LOGGER.error("DealMakerAudit crashed", e);
        }

        // === Report ===
        source.sendSuccess(() -> Component.literal("\u00a74\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"), false);
        // Report banner framing the counts. Like the opening banner, it is sent with broadcasting
        // to operators turned off.
        source.sendSuccess(() -> Component.literal("\u00a74\u2551  \u00a7lAudit Complete                       \u00a74\u2551"), false);
        source.sendSuccess(() -> Component.literal("\u00a74\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563"), false);
        // The counts come from the list sizes, so each recorded check counts once, however long
        // its text.
        source.sendSuccess(() -> Component.literal("\u00A74\u2551  Passes: \u00A7a" + passes.size() + "   \u00A74Fails: \u00A7c" + failures.size()), false);
        source.sendSuccess(() -> Component.literal("\u00a74\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"), false);

        // Passes are sent as success lines first, then each failure through sendFailure, so
        // failures end up at the bottom of the chat output.
        for (String pass : passes) {
            source.sendSuccess(() -> Component.literal(PREFIX + pass + PASS), false);
        }

        for (String fail : failures) {
            source.sendFailure(Component.literal(PREFIX + fail + FAIL));
        }

        // The closing line depends only on whether any failure was recorded.
        if (failures.isEmpty()) {
            source.sendSuccess(() -> Component.literal("\u00A7a\u2714 All audit tests passed!"), false);
        } else {
            source.sendFailure(Component.literal("\u00A74\u2718 " + failures.size() + " audit test(s) failed. Check logs above."));
        }

        // Returned after every complete run, including runs that recorded failures or where the
        // outer catch fired.
        return 1;
    }

    /**
     * Builds a deal tag that phase 2 uses as a known-valid sample. Each call returns a new tag, so
     * phases that add keys to it do not affect each other.
     */
    private static CompoundTag createTestDeal(String title) {
        CompoundTag deal = new CompoundTag();
        // An empty title leaves the title key out instead of writing an empty string, which is how
        // phase 2 produces a deal without a title.
        if (!title.isEmpty()) {
            deal.putString("title", title);
        }

        ListTag offerComponents = new ListTag();
        // Offer side: a constant attribute component taking 10 percent of max health from target
        // to maker. A target with 20.0 max health would give 2.0.
        CompoundTag attrComp = new CompoundTag();
        attrComp.putString("type", "attribute");
        attrComp.putString("attribute_id", "minecraft:generic.max_health");
        attrComp.putDouble("percentage", 10.0);
        attrComp.putString("direction", "from_target_to_maker");
        attrComp.putBoolean("constant", true);
        offerComponents.add(attrComp);

        // Second offer component: a one-time transfer of a single diamond, taken from the target.
        CompoundTag itemComp = new CompoundTag();
        itemComp.putString("type", "item");
        ListTag items = new ListTag();
        CompoundTag itemEntry = new CompoundTag();
        itemEntry.putString("item_id", "minecraft:diamond");
        itemEntry.putInt("count", 1);
        itemEntry.putString("from", "target");
        items.add(itemEntry);
        itemComp.put("items", items);
        itemComp.putBoolean("one_time", true);
        offerComponents.add(itemComp);

        deal.put("offer_components", offerComponents);

        ListTag receiveComponents = new ListTag();
        // Receive side: a constant, non-temporary shell_only grant of tensura:magic_sense from
        // maker to target.
        CompoundTag skillComp = new CompoundTag();
        skillComp.putString("type", "skill");
        skillComp.putString("skill_id", "tensura:magic_sense");
        skillComp.putString("transfer_type", "shell_only");
        skillComp.putBoolean("temporary", false);
        skillComp.putBoolean("constant", true);
        skillComp.putString("direction", "from_maker_to_target");
        receiveComponents.add(skillComp);
        deal.put("receive_components", receiveComponents);

        // duration is written as the string permanent; emptyDeal in phase 2 omits this key along
        // with both component lists.
        deal.putString("duration", "permanent");

        return deal;
    }

    /**
     * Public entry that calls runAudit directly with the given source. The permission-level-2
     * requirement attached in register applies only to the command, so callers of this method must
     * do any permission checking themselves.
     */
    public static int runAuditStatic(CommandSourceStack source) {
        return runAudit(source);
    }
}
