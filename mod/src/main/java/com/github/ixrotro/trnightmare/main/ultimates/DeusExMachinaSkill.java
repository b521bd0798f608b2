/*
 * Implements an ultimate skill that a player can only gain with Reverser mastered and enough
 * recorded use of demon, holy and elemental essences and hihi'irokane ingots, with the first
 * successful learner recorded in memory as the only one allowed to toggle it. Static event
 * handlers run for every player: equipping or placing hihi'irokane items into a slot feeds a
 * persistent counter, each tick turns that counter into armor and toughness modifiers, and
 * incoming damage is scaled or re-sent when the barrier effect is present. Key presses use the
 * instance's active mode to pick one of six mineral, barrier, golem, alignment, barrier-effect and
 * refining actions.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.item.TensuraArmorItems;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.NotNull;

@EventBusSubscriber(modid = "trnightmare")
public class DeusExMachinaSkill extends Skill {

    /**
     * Fixed modifier ids let each apply step remove the old modifier and add a new one, so
     * repeated calls replace the bonus instead of stacking it.
     */
    private static final ResourceLocation DEUS_COMPLEX_BARRIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_complex_barrier");
    private static final ResourceLocation DEUS_HIHIRO_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_hihiro_armor");
    private static final ResourceLocation DEUS_HIHIRO_TOUGH = ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_hihiro_toughness");

    /**
     * Per-thread flag set while this class re-applies damage itself, so the nested damage event it
     * triggers is ignored.
     */
    private static final ThreadLocal<Boolean> REENTRY = ThreadLocal.withInitial(()->false);

    /**
     * Set only in onLearnSkill after a successful evolution; read by the learn check and isOwner.
     * Nothing in this class stores it in NBT.
     */
    private UUID skillOwner;

    public DeusExMachinaSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Used by the static handlers, which run for every player and must first check that this skill
     * is present.
     */
    private static boolean hasDeusSkill(Player player) {
        return SkillUtils.hasSkill(player, UltimateSkills.DEUS_EX_MACHINA.get());
    }

    /**
     * Equals the 800000 base magicules given back when a second player's learning attempt is
     * undone.
     */
    public double getObtainingEpCost() {
        return 800000D;
    }

    /**
     * newEP is not consulted; the skill needs the ULTIMATED_SKILLS gamerule enabled and Reverser
     * already learned and mastered, and a missing Reverser counts as not met.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS))
            return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill req = ManasSkillRegistryCompat.get(UniqueSkills.REVERSER.getId());
        return storage.getSkill(req).map(inst -> inst.isMastered(entity)).orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {

        // Runs before any of the checks below, so every learner ends up Majin: the value is only
        // left alone when the entity is already both chaos and Majin.
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }
        });
        TensuraEPCapability.sync(entity);

        // Negative mastery and temporary copies stop here, after the Majin change but before any
        // cost or ownership logic.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill reverser = UniqueSkills.REVERSER.get();

        // Another player already owns this skill. The learner loses Reverser and this skill, gets
        // 800000 base magicules back, the same as getObtainingEpCost, and nothing more happens.
        if (skillOwner != null && !skillOwner.equals(player.getUUID())) {
            storage.getSkill(reverser).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);

            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 800000L, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        // Without mastered Reverser the skill stays learned but no evolution, cost deduction or
        // ownership happens.
        if (!SkillUtils.isSkillMastered(player, reverser)) return;

        // Counts come from the ITEM_USED statistic, so a player that is not a ServerPlayer keeps
        // zeros and passes only when every configured cost is zero or less.
        int demonEssence = 0, holyEssence = 0, elementalEssence = 0, hihirokane = 0;
        if (player instanceof ServerPlayer sp) {
            demonEssence = sp.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
            holyEssence = sp.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
            elementalEssence = sp.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            hihirokane = sp.getStats().getValue(Stats.ITEM_USED.get(TensuraMaterialItems.HIHIIROKANE_INGOT.get()));
        }

        int demonCost = NightmareUltimateConfig.INSTANCE.DeusExDemonCost.get();
        int holyCost = NightmareUltimateConfig.INSTANCE.DeusExHolyCost.get();
        int elemCost = NightmareUltimateConfig.INSTANCE.DeusExElementalCost.get();
        int hihiroCost = NightmareUltimateConfig.INSTANCE.DeusExHihiroCost.get();

        // All four counts must reach their configured costs. For example, with a demon cost of 10,
        // using 9 daemon essences fails even if the other three are met.
        boolean ok = demonEssence >= demonCost
                && holyEssence >= holyCost
                && elementalEssence >= elemCost
                && hihirokane >= hihiroCost;

        boolean evolved = false;
        if (ok) {
            List<TensuraSkill> required = List.of(reverser);
            // Costs are only taken off if TRNHelper reports the evolution worked; a failed
            // evolution keeps the counts and only shows a message.
            if (TRNHelper.ultimateEvolution(player, required)) {
                evolved = true;
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD),
                        false
                );
                if (player instanceof ServerPlayer sp1) {
                    // Negative awards lower each statistic by its cost, so an earlier 12 daemon
                    // essence uses with a cost of 10 leave 2 toward any later attempt.
                    sp1.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()), -demonCost);
                    sp1.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), -holyCost);
                    sp1.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), -elemCost);
                    sp1.awardStat(Stats.ITEM_USED.get(TensuraMaterialItems.HIHIIROKANE_INGOT.get()), -hihiroCost);
                }
            } else {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED),
                        false
                );
            }
        }

        if (evolved) {
            Skill current = (Skill) instance.getSkill();
            // Reverser is forgotten only on success; its id is also what the message shows as the
            // source skill.
            storage.getSkill(reverser).ifPresent(storage::forgetSkill);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.deus.obtainment", reverser.getName(), current.getName()).withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
            // From here on, other players who learn this skill hit the early branch that removes
            // it.
            skillOwner = player.getUUID();
        }
    }

    /**
     * Called once per item by onEquipmentChange, so a stack of 3 ingots adds 9 three times: 27.
     * Items outside the list add nothing, and this method does not check whether the player has
     * the skill.
     */
    public static void consumeHihirokane(LivingEntity entity, ItemStack consumedStack) {
        if (entity instanceof Player player) {
            int value = 0;
            Item item = consumedStack.getItem();

            // Nugget 1, ingot 9, boots and helmet 14, leggings 17, chestplate 19.
            if (item == TensuraMaterialItems.HIHIIROKANE_NUGGET.get()) value = 1;
            else if (item == TensuraMaterialItems.HIHIIROKANE_INGOT.get()) value = 9;
            else if (item == TensuraArmorItems.HIHIIROKANE_BOOTS.get()) value = 14;
            else if (item == TensuraArmorItems.HIHIIROKANE_LEGGINGS.get()) value = 17;
            else if (item == TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get()) value = 19;
            else if (item == TensuraArmorItems.HIHIIROKANE_HELMET.get()) value = 14;

            if (value > 0) {
                CompoundTag data = player.getPersistentData();
                int current = data.getInt("hihirokaneConsumed");
                // The counter is capped at 9999; with 9995 stored, adding an ingot gives 9999, not
                // 10004.
                int newTotal = Math.min(current + value, 9999);
                data.putInt("hihirokaneConsumed", newTotal);
            }
        }
    }

    /**
     * Armor equals the counter and toughness is floor(counter × 0.15): 27 gives 27 armor and
     * floor(4.05) = 4 toughness. A player without the skill is treated as 0, so both modifiers are
     * removed.
     */
    private static void applyHihiroArmor(Player player) {
        int consumed = hasDeusSkill(player) ? player.getPersistentData().getInt("hihirokaneConsumed") : 0;
        double armor = consumed;
        double tough = Math.floor(consumed * 0.15);

        AttributeInstance arm = player.getAttribute(Attributes.ARMOR);
        if (arm != null) {
            // Removing first means a changed counter, or a lost skill, is reflected on the next
            // call instead of adding a second modifier.
            if (arm.hasModifier(DEUS_HIHIRO_ARMOR)) arm.removeModifier(DEUS_HIHIRO_ARMOR);
            if (armor > 0) arm.addPermanentModifier(new AttributeModifier(DEUS_HIHIRO_ARMOR, armor, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance at = player.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (at != null) {
            if (at.hasModifier(DEUS_HIHIRO_TOUGH)) at.removeModifier(DEUS_HIHIRO_TOUGH);
            if (tough > 0) at.addPermanentModifier(new AttributeModifier(DEUS_HIHIRO_TOUGH, tough, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only players holding this skill have hihi'irokane taken from their slots.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!hasDeusSkill(player)) return;

        ItemStack newStack = event.getTo();
        // The event reports the item now in the slot; emptying a slot is ignored.
        if (newStack.isEmpty()) return;

        Item item = newStack.getItem();

        if (item == TensuraArmorItems.HIHIIROKANE_BOOTS.get() ||
                item == TensuraArmorItems.HIHIIROKANE_LEGGINGS.get() ||
                item == TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get() ||
                item == TensuraArmorItems.HIHIIROKANE_HELMET.get() ||
                item == TensuraMaterialItems.HIHIIROKANE_INGOT.get() ||
                item == TensuraMaterialItems.HIHIIROKANE_NUGGET.get()) {

            // Counts once per item in the stack, then the whole stack is deleted from the slot
            // below.
            for (int i = 0; i < newStack.getCount(); i++) consumeHihirokane(player, newStack);

            // Armor, ingots and nuggets are all counted one by one and then taken out of their
            // slot; only armor pieces also show a message.
            player.setItemSlot(event.getSlot(), ItemStack.EMPTY);
            // Any ArmorItem also passes this test, but only hihi'irokane items reach it because of
            // the outer check.
            if (item instanceof ArmorItem
                    || item == TensuraArmorItems.HIHIIROKANE_HELMET.get()
                    || item == TensuraArmorItems.HIHIIROKANE_BOOTS.get()
                    || item == TensuraArmorItems.HIHIIROKANE_LEGGINGS.get()
                    || item == TensuraArmorItems.HIHIIROKANE_CHESTPLATE.get()) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("Hihi'irokane armor consumed by Mineral Eater!"),
                        true
                );
            }

            // Applied right away so the bonus does not wait for the next tick.
            applyHihiroArmor(player);
        }
    }

    /**
     * Runs after every player tick, for players with or without the skill, keeping the modifiers
     * matched to the counter and skill.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        applyHihiroArmor(e.getEntity());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Only the UUID recorded at evolution may toggle; while skillOwner is null nobody can.
        return isOwner(living);
    }

    private boolean isOwner(LivingEntity entity) {
        return entity instanceof Player p && (skillOwner != null && skillOwner.equals(p.getUUID()));
    }

    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    /**
     * Wraps around the six modes: from 5 forward gives 6 mod 6 = 0, from 0 in reverse gives
     * floorMod(-1, 6) = 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.domination");
            case 1 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.barrier");
            case 2 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.production");
            case 3 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.fusion");
            case 4 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.chaotic");
            case 5 -> component = Component.translatable("trnightmare.skill.deus_ex_machina.refine");
            // Out-of-range modes get a translation keyed by the literal "None".
            default -> component = Component.translatable("None");
        }
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Shift is read from the entity and selects the alternate form of modes 0, 2 and 3.
        boolean shift = entity.isShiftKeyDown();
        if (!(entity instanceof Player player)) return;
        // The mode comes from the instance's stored active mode, not the mode argument; values
        // outside 0–5 do nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> mineralDomination(player, shift, instance);
            case 1 -> complexOreBarrier(player, instance);
            case 2 -> golemProduction(player, shift, instance);
            case 3 -> invertedFusion(player, shift, instance);
            case 4 -> chaoticBarrier(player, instance);
            case 5 -> refineMinerals(player, instance);
        }
    }

    /**
     * Handles damage to and from players with the DEUS_BARRIER effect; the victim reduction runs
     * before the attacker check, so both can apply to one hit.
     */
    @SubscribeEvent
    public static void onLivingHurt_ChaoticBarrierHooks(LivingIncomingDamageEvent event) {
        // target.hurt below raises this event again; returning here keeps the nested hit from
        // being reduced or inverted a second time.
        if (REENTRY.get()) return;

        if (event.getEntity() instanceof Player victim && victim.hasEffect(NightmareMobEffects.DEUS_BARRIER)) {
            float amt = event.getAmount();
            // A victim with the barrier takes 70 percent: 10 damage becomes 7.
            event.setAmount(amt * 0.7F);
        }

        Entity srcEnt = event.getSource().getEntity();
        if (srcEnt instanceof Player attacker) {
            // Attacks by players without the barrier keep their original source.
            if (!attacker.hasEffect(NightmareMobEffects.DEUS_BARRIER)) return;

            DamageSource old = event.getSource();
            DamageSource inverted = invertDamageSource(old, attacker);
            if (inverted != null) {
                LivingEntity target = event.getEntity();
                float amt = event.getAmount();
                // The original hit is cancelled and the same amount, already reduced if the victim
                // also has the barrier, is dealt again with the swapped source.
                event.setCanceled(true);
                REENTRY.set(true);
                try {
                    target.hurt(inverted, amt);
                } finally {
                    // Cleared in finally so an exception from hurt cannot leave the thread
                    // ignoring all later damage events.
                    REENTRY.set(false);
                }
            }
        }
    }

    /**
     * Swaps damage kinds: non-magic damage becomes holy, and magic damage becomes a plain player
     * or mob attack from the attacker.
     */
    private static DamageSource invertDamageSource(DamageSource old, LivingEntity attacker) {
        boolean isMagic = DamageSourceCompat.isMagic(old);
        if (!isMagic) {
            try {
                return LegacyTensuraDamageSources.holyDamage(attacker);
            } catch (Throwable ignore) {
                // Used if creating the holy damage source throws; the attacker is both the direct
                // and indirect cause.
                return attacker.damageSources().indirectMagic(attacker, attacker);
            }
        } else {
            if (attacker instanceof Player p) {
                return attacker.damageSources().playerAttack(p);
            } else {
                return attacker.damageSources().mobAttack(attacker);
            }
        }
    }

    /**
     * Ordered ladder for mineralDomination; a press moves one step up, or one down with shift.
     */
    private static final List<Item> ORE_TIERS = List.of(
            Items.IRON_ORE,
            Items.GOLD_ORE,
            Items.DIAMOND_ORE,
            Items.NETHERITE_SCRAP
    );

    /**
     * Pool for items not on the ladder, picked with equal chance for each entry.
     */
    private static final List<Item> RANDOM_MINERALS = List.of(
            Items.IRON_ORE,
            Items.GOLD_ORE,
            Items.COPPER_ORE,
            Items.DIAMOND,
            Items.REDSTONE,
            Items.LAPIS_LAZULI,
            Items.EMERALD,
            Items.NETHERITE_SCRAP
    );

    /**
     * A held ladder item is replaced by a single item of the next tier, so a stack of 5 iron ore
     * becomes 1 gold ore.
     */
    private void mineralDomination(Player player, boolean shift, ManasSkillInstance instance) {
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty() && ORE_TIERS.contains(held.getItem())) {
            Item current = held.getItem();
            int idx = ORE_TIERS.indexOf(current);
            int next = shift ? idx - 1 : idx + 1;
            // Shift on iron ore or a normal press on netherite scrap leaves the item unchanged and
            // only shows the limit message.
            if (next < 0 || next >= ORE_TIERS.size()) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.deus_ex_machina.limit"), true);
                return;
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ORE_TIERS.get(next)));
            String key = shift ? "trnightmare.skill.deus_ex_machina.downgrade" : "trnightmare.skill.deus_ex_machina.upgrade";
            player.displayClientMessage(Component.translatable(key), true);
            return;
        }

        // Reached for an empty hand and for any item not on the ladder; whatever is held is
        // replaced by one random mineral.
        Item random = RANDOM_MINERALS.get(player.getRandom().nextInt(RANDOM_MINERALS.size()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(random));
        player.displayClientMessage(Component.translatable("trnightmare.skill.deus_ex_machina.random"), true);
    }

    /**
     * The multilayer barrier bonus is 2 plus the hihi'irokane counter divided by 5: 27 consumed
     * gives 7.4.
     */
    private void complexOreBarrier(Player player, ManasSkillInstance instance) {
        int consumed = player.getPersistentData().getInt("hihirokaneConsumed");
        double bonusLayers = consumed / 5.0;
        double total = 2.0 + bonusLayers;

        AttributeInstance attr = player.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr != null) {
            // Replacing the modifier means pressing again updates the layer count instead of
            // adding more.
            if (attr.hasModifier(DEUS_COMPLEX_BARRIER)) attr.removeModifier(DEUS_COMPLEX_BARRIER);
            attr.addPermanentModifier(new AttributeModifier(DEUS_COMPLEX_BARRIER, total, AttributeModifier.Operation.ADD_VALUE));
        }

        // The cast drops the fraction, so 7.4 shows as 7 layers.
        player.displayClientMessage(Component.literal("Ore Barrier Activated (" + (int) total + " layers)").withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Both branches spawn an iron golem at the player's block position, differing only in the
     * message, and only on the server side.
     */
    private void golemProduction(Player player, boolean shift, ManasSkillInstance instance) {
        Level level = player.level();
        if (level instanceof ServerLevel sl) {
            if (shift) {
                EntityType.IRON_GOLEM.spawn(sl, null, null, player.blockPosition(), MobSpawnType.SPAWN_EGG, true, true);
                player.displayClientMessage(Component.literal("Random Golem Body Produced."), true);
            } else {
                EntityType.IRON_GOLEM.spawn(sl, null, null, player.blockPosition(), MobSpawnType.SPAWN_EGG, true, true);
                player.displayClientMessage(Component.literal("Iron Golem Summoned."), true);
            }
        }
    }

    private void invertedFusion(Player player, boolean shift, ManasSkillInstance instance) {
        TensuraEPCapability.getFrom(player).ifPresent(cap -> {
            if (shift) {
                // Shift forces chaos alignment without changing the Majin flag.
                cap.setAlignment(Alignment.CHAOS);
                player.displayClientMessage(Component.literal("Forced Chaos Fusion").withStyle(ChatFormatting.DARK_RED), true);
            } else {
                // A normal press flips the Majin flag; changes are synced to clients in either
                // case.
                cap.setMajin(!cap.isMajin());
                player.displayClientMessage(Component.literal("Majin State Swapped").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            TensuraEPCapability.sync(player);
        });
    }

    private void chaoticBarrier(Player player, ManasSkillInstance instance) {
        // 300 ticks is 15 seconds at the normal 20 ticks per second, amplifier 0; the damage hook
        // above checks for this effect.
        player.addEffect(new MobEffectInstance(NightmareMobEffects.DEUS_BARRIER, 300, 0, false, true));
        player.displayClientMessage(Component.literal("Chaotic Barrier active"), true);
    }

    /**
     * Holds 22 entries; emerald block appears twice, so it is drawn with chance 2/22 while each
     * other item has 1/22.
     */
    private static final List<Item> RANDOM_ORES = List.of(
            Items.IRON_ORE, Items.RAW_IRON, Items.COAL_ORE, Items.COAL_BLOCK,
            Items.COPPER_ORE, Items.RAW_COPPER, Items.REDSTONE_ORE, Items.REDSTONE_BLOCK,
            Items.LAPIS_ORE, Items.LAPIS_BLOCK, Items.GOLD_ORE, Items.RAW_GOLD,
            Items.DIAMOND_ORE, Items.DIAMOND_BLOCK, Items.EMERALD_ORE,
            Items.EMERALD_BLOCK, Items.EMERALD_BLOCK,
            TensuraMaterialItems.MAGIC_STONE.get(),
            TensuraBlocks.MAGIC_ORE.get().asItem(),
            TensuraBlocks.SILVER_ORE.get().asItem(),
            TensuraBlocks.MAGIC_ORE_BLOCK.get().asItem(),
            TensuraBlocks.RAW_SILVER_BLOCK.get().asItem()
    );

    /**
     * Only cobblestone is refined; any other held item, or an empty hand, does nothing.
     */
    private void refineMinerals(Player player, ManasSkillInstance instance) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return;

        if (held.getItem() == Items.COBBLESTONE) {
            int count = held.getCount();
            // One random result is drawn for the whole stack and the count is kept, so 64
            // cobblestone becomes 64 of a single item.
            ItemStack newStack = new ItemStack(
                    RANDOM_ORES.get(player.getRandom().nextInt(RANDOM_ORES.size())),
                    count
            );
            player.setItemInHand(InteractionHand.MAIN_HAND, newStack);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.deus_ex_machina.refined"),
                    true
            );
            player.playSound(SoundEvents.STONE_BREAK, 0.8F, 1.1F);
        }
    }
}
