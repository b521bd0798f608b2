/*
 * Defines an ultimate skill that replaces a mastered Reverser skill when the learner has picked up
 * enough of four materials. A learner then gets six modes that change held items, spawn golems,
 * add barriers or change majin and chaos flags. onLearnSkill checks the gamerule, the Reverser
 * mastery and the pickup statistics for the four materials against config costs. After a
 * successful evolution it records the player in skillOwner. The toggle check and the static damage
 * handler both read that field. nextMode cycles modes 1 to 6, and onPressed sends each mode to its
 * own private method.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.block.SimpleBlock;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.items.TensuraMaterialItems;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;

import io.github.Memoires.trmysticism.registry.entity.MysticismEntityTypes;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

public class DeusExMachinaSkill extends Skill {
    /**
     * The fixed id lets complexOreBarrier find and remove the modifier it added on an earlier
     * press.
     */
    private static final UUID COMPLEX_BARRIER_UUID = UUID.fromString("accb1984-0eae-49a3-9c62-eeeeeeeeeeee");
    // The first player to evolve this skill; any other learner is refused
    private UUID skillOwner;

    /**
     * Ordered tiers for mineralDomination; a held item moves one position along this list.
     */
    private static final List<Item> ORE_TIERS = List.of(
            Items.f_41834_,
            Items.f_41833_,
            Items.f_42010_,
            Items.f_42419_
    );

    /**
     * Eight items, one of which is handed out when mineralDomination runs with an empty main hand.
     */
    private static final List<Item> RANDOM_MINERALS = List.of(
            Items.f_41834_,
            Items.f_41833_,
            Items.f_150965_,
            Items.f_42415_,
            Items.f_42451_,
            Items.f_42534_,
            Items.f_42616_,
            Items.f_42419_
    );

    /**
     * Pool for refineMinerals. Entries are drawn with equal weight, so the entry listed twice
     * comes up two times in twenty-two.
     */
    private static final List<Item> RANDOM_ORES = List.of(
            Items.f_41834_,
            Items.f_151050_,
            Items.f_41835_,
            Items.f_42200_,
            Items.f_150965_,
            Items.f_151051_,
            Items.f_41977_,
            Items.f_42153_,
            Items.f_41853_,
            Items.f_41854_,
            Items.f_41833_,
            Items.f_151053_,
            Items.f_42010_,
            Items.f_41959_,
            Items.f_42107_,
            Items.f_42110_,
            Items.f_42110_,
            TensuraMaterialItems.MAGIC_STONE.get(),
            ((SimpleBlock)TensuraBlocks.MAGIC_ORE.get()).m_5456_(),
            ((SimpleBlock)TensuraBlocks.SILVER_ORE.get()).m_5456_(),
            ((SimpleBlock)TensuraBlocks.MAGIC_ORE_BLOCK.get()).m_5456_(),
            ((SimpleBlock)TensuraBlocks.RAW_SILVER_BLOCK.get()).m_5456_()
    );

    public DeusExMachinaSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public double getObtainingEpCost() {
        // The same 800000 is added back to base magicule when a second player is refused in
        // onLearnSkill.
        return 800000.0;
    }

    public boolean meetEPRequirement(Player entity, double newEP) {
        // With the gamerule off, the EP requirement always fails, whatever skills the player has.
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Looks up Reverser through the registry by id. The requirement is met only if that skill
        // is both present and mastered; an absent skill yields false.
        ManasSkill PrideSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.REVERSER.getId());
        return storage.getSkill(PrideSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Majin is true after this block in every case: it is set unless chaos and majin were both
        // already true.
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }
        });
        TensuraEPCapability.sync(entity);

        // Only player learners get the evolution logic; negative mastery and temporary copies skip
        // it after the flag update above.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill reverserSkill = UniqueSkills.REVERSER.get();

            // Refusal happens only once an owner is recorded and this learner differs. The first
            // successful learner never hits this branch.
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                // Both Reverser and this skill are removed, then base magicule is raised and EP
                // recalculated.
                storage.getSkill(reverserSkill).ifPresent(storage::forgetSkill);
                storage.forgetSkill(instance);

                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 800000.0, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                // Every refused player is sent the refusal message.
                player.m_5661_(
                        Component.m_237115_("trnightmare.skill.learn_failed")
                                .m_130940_(ChatFormatting.RED),
                        false);
                return;
            }

            // Without a mastered Reverser the method stops here, so nothing is counted and no
            // owner is set.
            if (!SkillUtils.isSkillMastered(player, reverserSkill)) return;

            // Materials are counted from the player's pickup statistics
            int demonEssence = 0;
            int holyEssence = 0;
            int elementalEssence = 0;
            int hihirokane = 0;

            // The counts stay 0 for a non-server player, which fails any cost above 0.
            if (player instanceof ServerPlayer serverPlayer) {
                demonEssence = serverPlayer.m_8951_()
                        .m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
                holyEssence = serverPlayer.m_8951_()
                        .m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
                elementalEssence = serverPlayer.m_8951_()
                        .m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                hihirokane = serverPlayer.m_8951_()
                        .m_13015_(Stats.f_12982_.m_12902_(TensuraMaterialItems.HIHIIROKANE_INGOT.get()));
            }

            // Costs come from config on every call, so a changed config applies to the next
            // learner.
            int demonCost = NightmareUltimateConfig.INSTANCE.DeusExDemonCost.get();
            int holyCost = NightmareUltimateConfig.INSTANCE.DeusExHolyCost.get();
            int elementalCost = NightmareUltimateConfig.INSTANCE.DeusExElementalCost.get();
            int hihiroCost = NightmareUltimateConfig.INSTANCE.DeusExHihiroCost.get();

            boolean hasDemon = demonEssence >= demonCost;
            boolean hasHoly = holyEssence >= holyCost;
            boolean hasElemental = elementalEssence >= elementalCost;
            boolean hasHihiro = hihirokane >= hihiroCost;
            boolean evolvedSuccessfully = false;

            // If any material is short, nothing is sent to the player and evolvedSuccessfully
            // stays false.
            if (hasDemon && hasHoly && hasElemental && hasHihiro) {
                List<TensuraSkill> required = List.of((TensuraSkill) reverserSkill);
                // Reverser is passed as the single required skill for the shared evolution helper.
                if (TRNHelper.ultimateEvolution(player, required)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success")
                            .m_130940_(ChatFormatting.GOLD), false);

                    if (player instanceof ServerPlayer serverPlayer) {
                        // Each counted stat is passed its cost negated. With 12 demon essence
                        // counted and a cost of 10, the call passes -10 for that stat.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()), -demonCost);
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()), -holyCost);
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), -elementalCost);
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(TensuraMaterialItems.HIHIIROKANE_INGOT.get()), -hihiroCost);
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed")
                            .m_130940_(ChatFormatting.RED), false);
                }
            }

            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();

                // Reverser is removed only after a successful evolution; the new skill stays
                // learned.
                storage.getSkill(reverserSkill).ifPresent(storage::forgetSkill);

                player.m_5661_(
                        Component.m_237110_("trnightmare.skill.deus.obtainment",
                                reverserSkill.getName(), currentSkill.getName()
                        ).m_130940_(ChatFormatting.DARK_PURPLE),
                        false
                );

                // Ownership is recorded last, so a failed or short evolution never claims the
                // skill.
                skillOwner = player.m_20148_();
            }
        }
    }

    /**
     * Only the recorded owner may toggle; any non-player returns false through isOwner.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return isOwner(living);
    }

    // Cancels incoming damage while the skill is slotted, except for the excluded source types
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Non-player entities are never protected. Only the recorded owner with the skill slotted
        // is covered.
        if (!(event.getEntity() instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // The lookup goes by the registered skill. The owner check below runs on the object
        // returned by getSkill(), which holds skillOwner.
        Optional<ManasSkillInstance> optionalSkill = storage.getSkill(UltimateSkills.DEUS_EX_MACHINA.get());
        if (optionalSkill.isEmpty()) return;

        ManasSkillInstance skill = optionalSkill.get();
        if (!(skill.getSkill() instanceof TensuraSkill tensuraSkill)) return;
        if (!tensuraSkill.isInSlot(player)) return;
        if (!(tensuraSkill instanceof DeusExMachinaSkill deus) || !deus.isOwner(player)) return;

        DamageSource source = event.getSource();
        // If any of these four source checks is true, the event is left alone and the damage goes
        // through.
        if (source.m_19387_() || source.m_19372_() || source.m_19384_() || source.m_19379_()) {
            return;
        }

        // Cancelling the event is the whole protection; the sound below is feedback only.
        event.setCanceled(true);

        player.f_19853_.m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_12387_,
                SoundSource.PLAYERS,
                0.6F,
                1.2F
        );
    }

    private boolean isOwner(LivingEntity entity) {
        // A null skillOwner means nobody owns the skill yet, so every entity is refused.
        return entity instanceof Player player && skillOwner != null && skillOwner.equals(player.m_20148_());
    }

    public int modes() {
        return 6;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Modes wrap within 1 to 6. Forward from 6 gives 1, reverse from 1 gives 6. Out-of-range
        // values also wrap: forward from 0 gives 1, reverse from 0 gives 6.
        int current = instance.getMode();
        return reverse
                ? (current <= 1 ? 6 : current - 1)
                : (current >= 6 ? 1 : current + 1);
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.domination");
            case 2 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.barrier");
            case 3 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.production");
            case 4 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.fusion");
            case 5 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.chaotic");
            case 6 -> Component.m_237115_("trnightmare.skill.deus_ex_machina.refine");
            // Any mode outside 1 to 6 maps to the key "None".
            default -> Component.m_237115_("None");
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, boolean shift) {
        if (!(entity instanceof Player player)) return;

        // A mode outside 1 to 6 matches no case, so pressing does nothing.
        switch (instance.getMode()) {
            case 1 -> mineralDomination(player, shift, instance);
            case 2 -> complexOreBarrier(player, instance);
            case 3 -> golemProduction(player, shift, instance);
            case 4 -> invertedFusion(player, shift, instance);
            case 5 -> chaoticBarrier(player, instance);
            case 6 -> refineMinerals(player, instance);
        }
    }

    private void mineralDomination(Player player, boolean shift, ManasSkillInstance instance) {
        ItemStack held = player.m_21205_();

        // An empty hand gets one random mineral with a stack of one. The tier logic below is
        // skipped.
        if (held.m_41619_()) {
            Item random = RANDOM_MINERALS.get(player.m_217043_().m_188503_(RANDOM_MINERALS.size()));
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(random));
            player.m_5661_(Component.m_237115_("trnightmare.skill.deus_ex_machina.random"), true);
            return;
        }

        Item current = held.m_41720_();
        int index = ORE_TIERS.indexOf(current);

        // Items not in ORE_TIERS are left unchanged and only the invalid key is shown.
        if (index == -1) {
            player.m_5661_(Component.m_237115_("trnightmare.skill.deus_ex_machina.invalid"), true);
            return;
        }

        // Shift steps one tier down, otherwise one tier up
        int newIndex = shift ? index - 1 : index + 1;

        // Both ends stop here. Shift at index 0 gives -1, and stepping up at index 3 gives 4, so
        // both show the limit key and keep the held stack.
        if (newIndex >= 0 && newIndex < ORE_TIERS.size()) {
            // The result keeps the held count. Holding 64 at index 1 and stepping up leaves 64
            // items of the index 2 tier.
            ItemStack upgraded = new ItemStack(ORE_TIERS.get(newIndex), held.m_41613_());
            player.m_21008_(InteractionHand.MAIN_HAND, upgraded);

            String key = shift
                    ? "trnightmare.skill.deus_ex_machina.downgrade"
                    : "trnightmare.skill.deus_ex_machina.upgrade";

            player.m_5661_(Component.m_237115_(key), true);
        } else {
            player.m_5661_(Component.m_237115_("trnightmare.skill.deus_ex_machina.limit"), true);
        }
    }

    private void complexOreBarrier(Player player, ManasSkillInstance instance) {
        // Two base layers plus one per five hihirokane consumed
        int consumed = player.getPersistentData().m_128451_("hihirokaneConsumed");
        // Floating division keeps fractions. With 12 consumed, the bonus is 2.4 and the total is
        // 4.4; with 0 consumed the total is 2.
        double bonusLayers = (double) consumed / 5.0;
        double total = 2.0 + bonusLayers;

        AttributeInstance attr = player.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        if (attr != null) {
            // Removing by the same UUID first makes repeated presses replace the modifier instead
            // of stacking it.
            attr.m_22120_(COMPLEX_BARRIER_UUID);

            attr.m_22125_(new AttributeModifier(
                    COMPLEX_BARRIER_UUID,
                    "Complex Ore Barrier",
                    total,
                    AttributeModifier.Operation.ADDITION
            ));
        }

        // The cast truncates for display only. A total of 4.4 shows as 4 layers, while the
        // modifier still adds 4.4.
        player.m_5661_(Component.m_237113_("Ore Barrier Activated (" + (int) total + " layers)")
                        .m_130940_(ChatFormatting.GRAY),
                true);
    }

    private void golemProduction(Player player, boolean shift, ManasSkillInstance instance) {
        Level level = player.m_9236_();
        // Shift spawns one of five golem types chosen at random at the player's position. Without
        // shift, one fixed entity type is spawned there.
        if (shift) {
            List<EntityType<?>> types = List.of(
                    MysticismEntityTypes.LOW_MAGISTEEL_GOLEM.get(),
                    MysticismEntityTypes.HIGH_MAGISTEEL_GOLEM.get(),
                    MysticismEntityTypes.PURE_MAGISTEEL_GOLEM.get(),
                    MysticismEntityTypes.ORICHALCUM_GOLEM.get(),
                    MysticismEntityTypes.ADAMANTITE_GOLEM.get()
            );

            EntityType<?> type = types.get(player.m_217043_().m_188503_(types.size()));
            // The level is cast to ServerLevel before spawning, with MobSpawnType.SPAWN_EGG and
            // the player's block position.
            type.m_20592_(
                    (ServerLevel) level,
                    null,
                    null,
                    player.m_20183_(),
                    MobSpawnType.SPAWN_EGG,
                    true,
                    true
            );

            player.m_5661_(Component.m_237113_("Random Golem Body Produced."), true);
        } else {
            EntityType.f_20460_.m_20592_(
                    (ServerLevel) level,
                    null,
                    null,
                    player.m_20183_(),
                    MobSpawnType.SPAWN_EGG,
                    true,
                    true
            );

            player.m_5661_(Component.m_237113_("Iron Golem Summoned."), true);
        }
    }

    private void invertedFusion(Player player, boolean shift, ManasSkillInstance instance) {
        TensuraEPCapability.getFrom(player).ifPresent(cap -> {
            // Shift only ever sets chaos to true; nothing in this mode clears it.
            if (shift) {
                cap.setChaos(true);
                player.m_5661_(Component.m_237113_("Forced Chaos Fusion")
                        .m_130940_(ChatFormatting.DARK_RED), true);
            } else {
                // Without shift, majin flips each press, so two presses restore the original
                // state.
                cap.setMajin(!cap.isMajin());
                player.m_5661_(Component.m_237113_("Majin State Swapped")
                        .m_130940_(ChatFormatting.DARK_PURPLE), true);
            }
            // The sync runs for both branches, and only when the EP capability is present.
            TensuraEPCapability.sync(player);
        });
    }

    private void chaoticBarrier(Player player, ManasSkillInstance instance) {
        // Duration is 300 ticks, which is 15 seconds at 20 ticks per second. Amplifier 0 is the
        // first level.
        player.m_7292_(new MobEffectInstance(
                NightmareMobEffects.DEUS_BARRIER.get(),
                300,
                0
        ));

        player.m_5661_(Component.m_237113_("Chaotic Barrier: DEUS_BARRIER applied")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    private void refineMinerals(Player player, ManasSkillInstance instance) {
        ItemStack held = player.m_21205_();

        // An empty hand does nothing, and so does any held item other than the one checked below.
        if (held.m_41619_()) return;

        if (held.m_41720_() == Items.f_42594_) {
            int count = held.m_41613_();
            // The whole stack becomes one random ore entry with the same count. Refining 32 items
            // gives 32 of one drawn item, not a mix.
            ItemStack newStack = new ItemStack(
                    RANDOM_ORES.get(player.m_217043_().m_188503_(RANDOM_ORES.size())),
                    count
            );
            player.m_21008_(InteractionHand.MAIN_HAND, newStack);
            player.m_5661_(Component.m_237115_("trnightmare.skill.deus_ex_machina.refined"), true);
            player.m_5496_(SoundEvents.f_12442_, 0.8f, 1.1f);
        }
    }
}
