/*
 * Extends loot tables as they load by matching each table's id. The hell ruins chest gets a
 * single-roll pool that yields one Tensura magic tome a quarter of the time, with its skill data
 * taken from the hell ruins skill tag. Each listed wizard tower chest, from Tensura or this mod,
 * instead gets a single-roll weighted pool that gives a Holy tome, a Forbidden tome or nothing.
 * The two branches never both apply, and other tables are left as they are.
 */
package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.template.function.ApplySkillDataFunction;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

/**
 * Adds Nightmare-specific tome loot pools:
 *
 * <ul>
 *   <li>{@code chests/hell_ruins} — a Tensura magic tome with a skill from
 *       {@link #HELL_RUINS_TOME}, chance {@link #HELL_RUINS_TOME_CHANCE}.</li>
 *   <li>Wizard tower chests — rare tower tomes: {@code 6.84%} Holy tower tomes
 *       and {@code 0.152%} Forbidden tower tomes.</li>
 * </ul>
 *
 * Skill membership lives in the skill tags; only the item and weighting are
 * coded here.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TomeLootHandler {

    /**
     * Skill tag whose members can appear on Holy wizard tower tomes. Membership comes from data,
     * so changing which skills drop means editing the tag rather than this class.
     */
    public static final TagKey<ManasSkill> HOLY_TOWER_TOME =
            tag("holy_tower_tome");

    public static final TagKey<ManasSkill> FORBIDDEN_TOWER_TOME =
            tag("forbidden_tower_tome");

    public static final TagKey<ManasSkill> HELL_RUINS_TOME =
            tag("hell_ruins_tome");

    /**
     * Loot table id compared with each loaded table's name to choose the hell ruins branch.
     */
    private static final ResourceLocation HELL_RUINS =
            tensura("chests/hell_ruins");

    /**
     * Gates the whole hell ruins pool rather than weighting an entry: the pool rolls once and
     * yields a tome 25% of the time and nothing otherwise.
     */
    private static final float HELL_RUINS_TOME_CHANCE = 0.25F;

    /**
     * Table ids that receive the rare tome pool. Ids in this mod's namespace are matched the same
     * way as Tensura's, and the handler only acts on tables that actually load.
     */
    private static final Set<ResourceLocation> WIZARD_TOWERS = Set.of(
            tensura("chests/buried_wizard_tower"),
            tensura("chests/burnt_wizard_tower"),
            tensura("chests/frozen_wizard_tower"),
            tensura("chests/rotted_wizard_tower"),
            tensura("chests/ruined_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/deep_dark_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/nether_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/ocean_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/end_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/jungle_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/cherry_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/mushroom_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/savanna_wizard_tower"),
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "chests/mountain_wizard_tower")
    );

    private static final double AVERAGE_SPELL_CHANCE = 0.076;
    private static final int HOLY_SPELLS = 9;
    private static final int FORBIDDEN_SPELLS = 2;
    /**
     * The wizard tower pool's weights are shares of this total, and the empty entry takes the
     * remainder: 100000 - 6840 - 152 = 93008. One roll therefore gives 6.84% Holy, 0.152%
     * Forbidden and 93.008% nothing.
     */
    private static final int TOTAL_WEIGHT = 100_000;
    /**
     * Rounding a whole-valued double leaves 6840, and the int cast gives the type setWeight needs.
     */
    private static final int HOLY_WEIGHT =
            (int) Math.round(
                    6840.0
            );
    private static final int FORBIDDEN_WEIGHT =
            (int) Math.round(
                    152.0
            );

    private TomeLootHandler() {}

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        if (event.getName().equals(HELL_RUINS)) {
            // Adds a pool alongside the table's existing ones, so the chest's usual contents still
            // generate.
            event.getTable().addPool(LootPool.lootPool()
                    .name("trnightmare_hell_tomes")
                    .setRolls(ConstantValue.exactly(1))
                    .when(LootItemRandomChanceCondition.randomChance(
                            HELL_RUINS_TOME_CHANCE
                    ))
                    .add(LootItem.lootTableItem(
                                    TensuraMaterialItems.MAGIC_TOME.get()
                            )
                            .apply(ApplySkillDataFunction.applyTag(
                                    HELL_RUINS_TOME
                            )))
                    .build());
            // Returns here so the hell ruins table never also gets the tower pool.
            return;
        }

        if (!WIZARD_TOWERS.contains(event.getName())) {
            return;
        }

        // One roll across three weighted entries. Both tome entries use the same item and differ
        // only in the skill tag they apply.
        event.getTable().addPool(LootPool.lootPool()
                .name("trnightmare_rare_tomes")
                .setRolls(ConstantValue.exactly(1))
                .add(LootItem.lootTableItem(
                                TensuraMaterialItems.MAGIC_TOME.get()
                        )
                        .setWeight(HOLY_WEIGHT)
                        .apply(ApplySkillDataFunction.applyTag(
                                HOLY_TOWER_TOME
                        )))
                .add(LootItem.lootTableItem(
                                TensuraMaterialItems.MAGIC_TOME.get()
                        )
                        .setWeight(FORBIDDEN_WEIGHT)
                        .apply(ApplySkillDataFunction.applyTag(
                                FORBIDDEN_TOWER_TOME
                        )))
                .add(EmptyLootItem.emptyItem()
                        .setWeight(
                                TOTAL_WEIGHT - HOLY_WEIGHT - FORBIDDEN_WEIGHT
                        ))
                .build());
    }

    /**
     * Builds a tag key in the skill registry under the trnightmare namespace; for example,
     * "holy_tower_tome" becomes trnightmare:holy_tower_tome.
     */
    private static TagKey<ManasSkill> tag(String path) {
        return TagKey.create(
                SkillAPI.getSkillRegistryKey(),
                ResourceLocation.fromNamespaceAndPath(
                        "trnightmare",
                        path
                )
        );
    }

    /**
     * Shorthand for ids in the tensura namespace; for example, "chests/hell_ruins" becomes
     * tensura:chests/hell_ruins.
     */
    private static ResourceLocation tensura(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }
}
