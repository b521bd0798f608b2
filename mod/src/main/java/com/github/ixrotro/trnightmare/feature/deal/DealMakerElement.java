package com.github.ixrotro.trnightmare.feature.deal;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.fml.ModList;

/**
 * Manages Deal Maker elemental affinities for demons.
 * 
 * <p>A deal maker can be assigned a random elemental affinity that grants
 * additional skills and adds attribute boosts tied to their element.</p>
 * 
 * <h3>Element Rarities:</h3>
 * <ul>
 *   <li>Common (50%): Wind, Water, Earth, Flame</li>
 *   <li>Rare (35%): Space, Light (Mysticism only), Dark (Mysticism only)</li>
 *   <li>Legendary (10%): Lightning, Time, War, Arcane, Duality (Mysticism only)</li>
 *   <li>Mythical (5%): Anti-Magic, Holy (Mysticism only), Unholy (Mysticism only), Storm</li>
 * </ul>
 */
public final class DealMakerElement {

    // =========================================================================
    // Element Identifiers
    // =========================================================================
    public static final String ELEMENT_WIND = "wind";
    public static final String ELEMENT_WATER = "water";
    public static final String ELEMENT_EARTH = "earth";
    public static final String ELEMENT_FLAME = "flame";
    public static final String ELEMENT_SPACE = "space";
    public static final String ELEMENT_LIGHT = "light";
    public static final String ELEMENT_DARK = "dark";
    public static final String ELEMENT_LIGHTNING = "lightning";
    public static final String ELEMENT_TIME = "time";
    public static final String ELEMENT_WAR = "war";
    public static final String ELEMENT_ARCANE = "arcane";
    public static final String ELEMENT_DUALITY = "duality";
    public static final String ELEMENT_ANTI_MAGIC = "anti_magic";
    public static final String ELEMENT_HOLY = "holy";
    public static final String ELEMENT_UNHOLY = "unholy";
    public static final String ELEMENT_STORM = "storm";

    private DealMakerElement() {
        // Utility class - prevent instantiation
    }

    /**
     * Checks if a player has Pazuzu (which inherits Deal Maker) or Deal Maker directly.
     * 
     * @param player The player to check
     * @return true if the player has either Pazuzu or Deal Maker
     */
    public static boolean hasDealMakerOrPazuzu(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ResourceLocation.fromNamespaceAndPath("trnightmare", "pazuzu")).isPresent()) {
            return true;
        }
        Optional<ManasSkillInstance> dealMakerOpt = skills.getSkill(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_maker")
        );
        if (dealMakerOpt.isPresent()) {
            ManasSkillInstance inst = dealMakerOpt.get();
            // Deal Maker counts only when its mastery is zero or more. Pazuzu counts at any
            // mastery.
            return inst.getMastery() >= 0;
        }
        return false;
    }

    /**
     * Checks if a player has mastered Deal Maker (mastery ≥ 1000), or has Pazuzu
     * (which always counts as mastered).
     * 
     * @param player The player to check
     * @return true if the player has Pazuzu or has at least 1000 mastery on Deal Maker
     */
    public static boolean hasMasteredDealMakerOrPazuzu(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ResourceLocation.fromNamespaceAndPath("trnightmare", "pazuzu")).isPresent()) {
            return true;
        }
        Optional<ManasSkillInstance> dealMakerOpt = skills.getSkill(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_maker")
        );
        if (dealMakerOpt.isPresent()) {
            ManasSkillInstance inst = dealMakerOpt.get();
            // 1000 is the mastery threshold for the mastered check.
            return inst.getMastery() >= 1000;
        }
        return false;
    }

    // =========================================================================
    // Mysticism Optional Integration Check
    // =========================================================================
    // Some elements are only available when the Mysticism mod is loaded.
    // We check once at startup rather than every time an element is registered.
    // If Mysticism is missing, certain elements (light, dark, duality, holy, unholy)
    // will not appear in the random pool.

    private static final boolean MYSTICISM_LOADED = ModList.get().isLoaded("mysticism");

    // =========================================================================
    // Element Rarity
    // =========================================================================

    /**
     * Rarity tiers for elements, determining how frequently they are
     * randomly assigned.
     * 
     * <p>Each rarity has a weight used for weighted random selection:</p>
     * <ul>
     *   <li>{@link #COMMON} — Weight 50 (50% total probability)</li>
     *   <li>{@link #RARE} — Weight 35 (35% total probability)</li>
     *   <li>{@link #LEGENDARY} — Weight 10 (10% total probability)</li>
     *   <li>{@link #MYTHICAL} — Weight 5 (5% total probability)</li>
     * </ul>
     */
    public enum Rarity {
        /** Common elements: wind, water, earth, flame. Weight: 50 (50% probability). */
        COMMON(50),

        /** Rare elements: space, light, dark. Weight: 35 (35% probability). */
        RARE(35),

        /** Legendary elements: lightning, time, war, arcane, duality. Weight: 10 (10% probability). */
        LEGENDARY(10),

        /** Mythical elements: anti-magic, holy, unholy, storm. Weight: 5 (5% probability). */
        MYTHICAL(5);

        /** Weight for weighted random selection. Higher = more likely. */
        public final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }
    }

    // =========================================================================
    // Element Data
    // =========================================================================

    /**
     * Immutable data record representing a Deal Maker elemental affinity.
     * 
     * @param id           Unique element identifier (e.g., "wind", "flame")
     * @param displayName  Human-readable display name (e.g., "Wind", "Flame")
     * @param rarity       Rarity tier from {@link Rarity}
     * @param grantSkills  List of skill ResourceLocations to grant
     * @param attributeBoosts  List of attribute addition modifiers to apply
     */
    public record ElementData(
            String id,
            String displayName,
            Rarity rarity,
            List<String> grantSkills,
            List<AttributeBoost> attributeBoosts
    ) {

        /**
         * Represents an attribute that should be boosted for this element.
         * 
         * @param attributeId  The attribute ResourceLocation (e.g., "tensura:lightning_boost")
         * @param baseValue    The listed base value (the applied value is computed from power unlocked)
         */
        public record AttributeBoost(String attributeId, double baseValue) {}
    }

    // =========================================================================
    // Registered Elements
    // =========================================================================

    /**
     * Map of all registered elements, keyed by element ID.
     */
    private static final Map<String, ElementData> ELEMENTS = new LinkedHashMap<>();

    // =========================================================================
    // Player Persistent Data Constants
    // =========================================================================

    /** The key used to store element data in the player's persistent data compound. */
    private static final String DATA_KEY = "trnightmare_deal_element";

    /** Key for the element ID within the DATA_KEY compound. */
    private static final String ELEMENT_ID_KEY = "element_id";

    /** Key for the list of granted skill IDs within the DATA_KEY compound. */
    private static final String GRANTED_SKILLS_KEY = "granted_skills";

    // =========================================================================
    // Static Initialization - Register All Elements
    // =========================================================================

    static {
        // ---- COMMON Elements ----
        register(new ElementData(
            ELEMENT_WIND,
            "Wind",
            Rarity.COMMON,
            List.of("tensura:wind_transform", "tensura:magic_wind_transform"),
            List.of(
                new ElementData.AttributeBoost("tensura:wind_boost", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_WATER,
            "Water",
            Rarity.COMMON,
            List.of("tensura:water_transform", "tensura:magic_water_transform"),
            List.of(
                new ElementData.AttributeBoost("tensura:water_boost", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_EARTH,
            "Earth",
            Rarity.COMMON,
            List.of("tensura:earth_transform", "tensura:magic_earth_transform"),
            List.of(
                new ElementData.AttributeBoost("tensura:earth_boost", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_FLAME,
            "Flame",
            Rarity.COMMON,
            List.of("tensura:flame_transform", "tensura:magic_flame_transform"),
            List.of(
                new ElementData.AttributeBoost("tensura:flame_boost", 10)
            )
        ));

        // ---- RARE Elements ----
        // Space: always available
        register(new ElementData(
            ELEMENT_SPACE,
            "Space",
            Rarity.RARE,
            List.of("tensura:space_transform", "tensura:magic_space_transform"),
            List.of(
                new ElementData.AttributeBoost("tensura:space_boost", 10),
                new ElementData.AttributeBoost("tensura:space_resist_degradation", 10)
            )
        ));

        // Light & Dark: only available with Mysticism
        if (MYSTICISM_LOADED) {
            // MYSTICISM_LOADED is read once, when this class first initialises. The Mysticism
            // elements are added or left out for the whole run.
            register(new ElementData(
                ELEMENT_LIGHT,
                "Light",
                Rarity.RARE,
                List.of("tensura:light_transform", "tensura:magic_light_transform"),
                List.of(
                    new ElementData.AttributeBoost("tensura:light_boost", 10),
                    new ElementData.AttributeBoost("tensura:light_resist_degradation", 10)
                )
            ));

            register(new ElementData(
                ELEMENT_DARK,
                "Dark",
                Rarity.RARE,
                List.of("tensura:darkness_transform", "tensura:magic_darkness_transform"),
                List.of(
                    new ElementData.AttributeBoost("tensura:darkness_boost", 10),
                    new ElementData.AttributeBoost("tensura:darkness_resist_degradation", 10)
                )
            ));
        }

        // ---- LEGENDARY Elements ----
        // Lightning: always available (no Mysticism dependency)
        register(new ElementData(
            ELEMENT_LIGHTNING,
            "Lightning",
            Rarity.LEGENDARY,
            List.of(
                "tensura:wind_transform", "tensura:magic_wind_transform",
                "tensura:thunder_breath", "tensura:black_lightning"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:lightning_boost", 10),
                new ElementData.AttributeBoost("tensura:lightning_resist_degradation", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_TIME,
            "Time",
            Rarity.LEGENDARY,
            List.of(
                "tensura:space_transform", "tensura:magic_space_transform",
                "tensura:spacetime_manipulation"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:space_boost", 20),
                new ElementData.AttributeBoost("tensura:space_resist_degradation", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_WAR,
            "War",
            Rarity.LEGENDARY,
            List.of(
                "tensura:martial_master", "tensura:physical_attack_nullification"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:aura_regeneration_multiplier", 10),
                new ElementData.AttributeBoost("tensura:physical_resist_degradation", 10),
                new ElementData.AttributeBoost("tensura:dodge_strength", 10),
                new ElementData.AttributeBoost("tensura:magic_resist_degradation", 10)
            )
        ));

        register(new ElementData(
            ELEMENT_ARCANE,
            "Arcane",
            Rarity.LEGENDARY,
            List.of(
                "tensura:sage",
                "tensura:magic_aura",
                "trnightmare:forbidden_knowledge"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:magicule_regeneration_multiplier", 10),
                new ElementData.AttributeBoost("tensura:magic_resist_degradation", 10)
            )
        ));

        // Duality: only available with Mysticism
        if (MYSTICISM_LOADED) {
            register(new ElementData(
                ELEMENT_DUALITY,
                "Duality",
                Rarity.LEGENDARY,
                List.of(
                    // Light part
                    "tensura:light_transform", "tensura:magic_light_transform",
                    // Dark part
                    "tensura:darkness_transform", "tensura:magic_darkness_transform",
                    "trnightmare:holy_demonic_inversion"
                ),
                List.of(
                    new ElementData.AttributeBoost("tensura:light_boost", 10),
                    new ElementData.AttributeBoost("tensura:light_resist_degradation", 10),
                    new ElementData.AttributeBoost("tensura:darkness_boost", 10),
                    new ElementData.AttributeBoost("tensura:darkness_resist_degradation", 10)
                )
            ));
        }

        // ---- MYTHICAL Elements ----
        // Anti-Magic: always available (no Mysticism dependency)
        register(new ElementData(
            ELEMENT_ANTI_MAGIC,
            "Anti-Magic",
            Rarity.MYTHICAL,
            List.of(
                "tensura:law_manipulation", "tensura:anti_skill", "tensura:mana_manipulation",
                "tensura:magic_jamming", "tensura:martial_master", "tensura:physical_attack_nullification"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:anti_magic_area", 10),
                new ElementData.AttributeBoost("tensura:aura_regeneration_multiplier", 20),
                new ElementData.AttributeBoost("tensura:physical_resist_degradation", 20),
                new ElementData.AttributeBoost("tensura:dodge_strength", 20),
                new ElementData.AttributeBoost("tensura:magic_resist_degradation", 20),
                new ElementData.AttributeBoost("tensura:law_degradation", 10),
                new ElementData.AttributeBoost("tensura:magic_cost", 10)
            )
        ));

        // Holy & Unholy: only available with Mysticism
        if (MYSTICISM_LOADED) {
            register(new ElementData(
                ELEMENT_HOLY,
                "Holy",
                Rarity.MYTHICAL,
                List.of(
                    // Light
                    "tensura:light_transform", "tensura:magic_light_transform",
                    // Disintegration
                    "tensura:disintegration",
                    // Holy Cannon
                    "tensura:holy_cannon",
                    // Melt Strike
                    "tensura:melt_strike",
                    // Rejuvenate
                    "tensura:rejuvenate",
                    // Wedding Bell
                    "tensura:wedding_bell",
                    // Overdrive
                    "tensura:overdrive",
                    // Judgement Wall
                    "tensura:judgement_wall",
                    // Prayer
                    "tensura:prayer"
                ),
                List.of(
                    new ElementData.AttributeBoost("tensura:holy_boost", 10),
                    new ElementData.AttributeBoost("tensura:holy_resist_degradation", 10),
                    new ElementData.AttributeBoost("tensura:holy_resistance", 10)
                )
            ));

            register(new ElementData(
                ELEMENT_UNHOLY,
                "Unholy",
                Rarity.MYTHICAL,
                List.of(
                    // Darkness
                    "tensura:darkness_transform", "tensura:magic_darkness_transform",
                    // Dark Melt Slash
                    "tensura:dark_melt_slash",
                    // Dark Spirit
                    "tensura:dark_spirit",
                    // Black Flame
                    "tensura:black_flame",
                    // Molecular Manipulation
                    "tensura:molecular_manipulation",
                    // Forbidden Knowledge
                    "trnightmare:forbidden_knowledge"
                ),
                List.of(
                    new ElementData.AttributeBoost("tensura:darkness_boost", 20),
                    new ElementData.AttributeBoost("tensura:darkness_resist_degradation", 20)
                )
            ));
        }

        // Storm: always available
        register(new ElementData(
            ELEMENT_STORM,
            "Storm",
            Rarity.MYTHICAL,
            List.of(
                "tensura:wind_transform", "tensura:magic_wind_transform",
                "tensura:thunder_breath", "tensura:black_lightning",
                "tensura:space_transform", "tensura:magic_space_transform",
                "tensura:spacetime_manipulation"
            ),
            List.of(
                new ElementData.AttributeBoost("tensura:wind_boost", 20),
                new ElementData.AttributeBoost("tensura:lightning_boost", 20),
                new ElementData.AttributeBoost("tensura:space_boost", 20)
            )
        ));
    }

    /**
     * Registers an element in the element registry.
     * 
     * @param element The element data to register
     */
    private static void register(ElementData element) {
        // Static fields initialise in source order. MYSTICISM_LOADED and ELEMENTS are declared
        // above the static block that calls this method, so both are set by the time it runs.
        // Moving the block above either field would make this put fail, or would register the
        // Mysticism-only elements as if Mysticism were missing. A duplicate id replaces the
        // earlier entry but keeps its original position in the LinkedHashMap.
        ELEMENTS.put(element.id(), element);
    }

    /**
     * Returns a collection of all registered elements.
     * 
     * @return Collection of all {@link ElementData} instances
     */
    public static Collection<ElementData> getAllElements() {
        // This is the map's values view, in registration order. It reflects any later
        // registration.
        return ELEMENTS.values();
    }

    /**
     * Gets an element by its ID.
     * 
     * @param id The element ID to look up
     * @return The ElementData for the given ID, or null if not found
     */
    public static ElementData getElement(String id) {
        return ELEMENTS.get(id);
    }

    // =========================================================================
    // Weighted Random Element Selection
    // =========================================================================

    /**
     * Selects a random element using weighted rarity probabilities.
     * 
     * <p>The selection process:</p>
     * <ol>
     *   <li>Pick a rarity tier using weighted random selection</li>
     *   <li>Pick a random element within that tier using uniform random</li>
     * </ol>
     * 
     * <p>If no elements exist for the selected rarity tier (shouldn't happen
     * in normal operation), falls back to a common element.</p>
     * 
     * @return A randomly selected ElementData
     */
    public static ElementData rollElement() {
        Random random = new Random();

        // Step 1: Build a weighted pool of rarity tiers
        List<Rarity> rarityPool = new ArrayList<>();
        for (Rarity rarity : Rarity.values()) {
            for (int i = 0; i < rarity.weight; i++) {
                // The pool holds 100 entries (50 + 35 + 10 + 5), so each tier's chance equals its
                // weight in percent. Within a tier the chance is split evenly. Each common element
                // has 12.5%. Without Mysticism, Space alone carries the full 35% rare share and
                // the mythical 5% splits between Anti-Magic and Storm.
                rarityPool.add(rarity);
            }
        }

        // Step 2: Pick a rarity tier
        Rarity pickedRarity = rarityPool.get(random.nextInt(rarityPool.size()));

        // Step 3: Get elements of the picked rarity
        List<ElementData> candidates = new ArrayList<>();
        for (ElementData element : ELEMENTS.values()) {
            if (element.rarity() == pickedRarity) {
                candidates.add(element);
            }
        }

        // Step 4: Fallback if no elements at that tier (shouldn't happen)
        if (candidates.isEmpty()) {
            // Fall back to common tier
            for (ElementData element : ELEMENTS.values()) {
                // Every tier keeps at least one element whether or not Mysticism is loaded, so
                // this branch runs only if registrations change. If COMMON were also empty,
                // nextInt(0) would throw IllegalArgumentException.
                if (element.rarity() == Rarity.COMMON) {
                    candidates.add(element);
                }
            }
        }

        // Step 5: Pick uniformly from candidates
        return candidates.get(random.nextInt(candidates.size()));
    }

    // =========================================================================
    // Player Persistent Data Element Storage
    // =========================================================================

    /**
     * Gets the element ID assigned to a player.
     * 
     * @param player The player to check
     * @return The element ID, or null if no element assigned
     */
    public static String getPlayerElementId(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(DATA_KEY)) {
            CompoundTag elementData = data.getCompound(DATA_KEY);
            return elementData.getString(ELEMENT_ID_KEY);
        }
        return null;
    }

    /**
     * Gets the ElementData assigned to a player.
     * 
     * @param player The player to check
     * @return The ElementData, or null if no element assigned
     */
    public static ElementData getPlayerElement(ServerPlayer player) {
        String id = getPlayerElementId(player);
        // An empty id is treated like no element. getString yields "" when the compound exists
        // without the key.
        if (id == null || id.isEmpty()) {
            return null;
        }
        return getElement(id);
    }

    /**
     * Gets the list of skill IDs currently granted by the player's element.
     * 
     * @param player The player to check
     * @return List of granted skill ResourceLocation strings, or empty list
     */
    public static List<String> getGrantedSkillIds(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(DATA_KEY)) {
            CompoundTag elementData = data.getCompound(DATA_KEY);
            if (elementData.contains(GRANTED_SKILLS_KEY)) {
                ListTag list = elementData.getList(GRANTED_SKILLS_KEY, Tag.TAG_STRING);
                List<String> result = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    result.add(list.getString(i));
                }
                return result;
            }
        }
        // Callers must not modify the result. It is List.of() when nothing is stored and a fresh
        // ArrayList otherwise.
        return List.of();
    }

    // =========================================================================
    // Element Assignment & Removal
    // =========================================================================

    /**
     * Assigns a random element to a player and grants the associated skills.
     * 
     * @param player The player to assign an element to
     */
    public static void assignRandomElement(ServerPlayer player) {
        // Clean up any existing element first
        removeElement(player);

        // Roll the element
        ElementData element = rollElement();

        // Apply the element
        applyElement(player, element);
    }

    /**
     * Applies a specific element to a player.
     * Stores the element ID and grants the associated skills.
     * 
     * @param player The player to apply the element to
     * @param element The element to assign
     */
    public static void applyElement(ServerPlayer player, ElementData element) {
        applyElement(player, element, false);
    }

    // A restore re-applies an element whose owned skills it granted itself, so all are recorded.
    private static void applyElement(ServerPlayer player, ElementData element, boolean restoring) {
        // This overwrites DATA_KEY without revoking a previous element's skills or attribute
        // modifiers. When changing elements, callers run removeElement first, as
        // assignRandomElement does.
        CompoundTag data = player.getPersistentData();

        // Store element ID in Player.getPersistentData()
        CompoundTag elementData = new CompoundTag();
        elementData.putString(ELEMENT_ID_KEY, element.id());
        data.put(DATA_KEY, elementData);

        // Store element ID in the persistent DealWorldData
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        worldData.setDealMakerElement(player.getUUID(), element.id());

        TRNightmare.LOGGER.info("Assigned element '{}' to player {}",
                element.displayName(), player.getName().getString());

        // Grant skills via SkillHelper
        List<String> grantedSkills = new ArrayList<>();
        for (String skillId : element.grantSkills()) {
            ResourceLocation skillKey = ResourceLocation.tryParse(skillId);
            if (skillKey == null) {
                TRNightmare.LOGGER.warn("Invalid skill ID '{}' in element '{}'", skillId, element.id());
                continue;
            }

            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillKey);
            if (skill == null) {
                TRNightmare.LOGGER.warn("Skill '{}' not found in registry for element '{}'",
                        skillId, element.id());
                continue;
            }

            // Learn the skill
            boolean alreadyOwned = SkillUtils.hasSkill(player, skill);
            SkillHelper.learnSkill(player, skill);
            // Only ids that parse, exist in the skill registry and were not already owned are
            // recorded. removeElement revokes exactly this recorded list, so skipped ids are never
            // forgotten later.
            if (restoring || !alreadyOwned) {
                grantedSkills.add(skillId);
            }

            TRNightmare.LOGGER.debug("Granted skill '{}' to {} from element '{}'",
                    skillId, player.getName().getString(), element.id());
        }

        // Store granted skills in the element data
        ListTag listTag = new ListTag();
        for (String skillId : grantedSkills) {
            listTag.add(StringTag.valueOf(skillId));
        }
        elementData.put(GRANTED_SKILLS_KEY, listTag);

        // Apply attribute boosts
        applyElementAttributeBoosts(player, element);

        // Notify player of their element
        player.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(
                        "§6[Deal Maker] §eYour element has been determined: §b§l" + element.displayName()
                ).withStyle(net.minecraft.ChatFormatting.GOLD)
        );
    }

    /**
     * Removes the element from a player.
     * Revokes all granted skills and removes attribute boosts.
     * 
     * @param player The player to remove the element from
     */
    public static void removeElement(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        // Clean up from DealWorldData regardless of NBT state
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        // The world record is cleared before the NBT check. A player whose persistent data was
        // already lost still loses the DealWorldData copy, which restoreElementFromWorldData
        // reads.
        worldData.removeDealMakerElement(player.getUUID());

        if (!data.contains(DATA_KEY)) {
            return; // No element assigned
        }

        CompoundTag elementData = data.getCompound(DATA_KEY);
        String oldElementId = elementData.getString(ELEMENT_ID_KEY);
        ElementData oldElement = getElement(oldElementId);

        // Revoke granted skills
        if (elementData.contains(GRANTED_SKILLS_KEY)) {
            ListTag list = elementData.getList(GRANTED_SKILLS_KEY, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                String skillId = list.getString(i);
                ResourceLocation skillKey = ResourceLocation.tryParse(skillId);
                if (skillKey != null) {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(skillKey);
                    if (skill != null) {
                        // Every recorded skill is forgotten, whether or not the player also holds
                        // it from another source. Several elements share skills, such as the wind
                        // transforms in Lightning and Storm.
                        SkillAPI.getSkillsFrom(player).forgetSkill(skill);
                        TRNightmare.LOGGER.debug("Removed skill '{}' from {} during element cleanup",
                                skillId, player.getName().getString());
                    }
                }
            }

            // Mark the SkillStorage as dirty so skill changes are persisted.
            SkillAPI.getSkillsFrom(player).markDirty();
        }

        // Remove attribute boosts
        if (oldElement != null) {
            // An id that is no longer registered (for example after Mysticism is removed) skips
            // modifier removal, because its boost list is unknown. Its skills are still forgotten
            // from the stored list.
            removeElementAttributeBoosts(player, oldElement);
        }

        // Clear element data
        data.remove(DATA_KEY);
    }

    // =========================================================================
    // Attribute Boosts
    // =========================================================================

    /**
     * Applies all attribute boosts associated with a player's element.
     * The boost value progresses from 2.5 to 20 over the first 100 effective power,
     * then by a further 17.5 per additional 100 effective power.
     * 
     * @param player The player to apply boosts for
     * @param element The element whose boosts to apply
     */
    public static void applyElementAttributeBoosts(ServerPlayer player, ElementData element) {
        // Calculate total power unlocked and given away to determine boost progression
        // Real-time power = unlocked - given away (clamped to minimum 0)
        double powerUnlocked = calculatePowerUnlocked(player);
        double powerGivenAway = calculatePowerGivenAway(player);
        // Example: 75 unlocked and 80 given away yields 0, not −5, so the boost floors at 2.5.
        double effectivePower = Math.max(0, powerUnlocked - powerGivenAway);

        // Progress based on power progression:
        // 0→100 power: 2.5→20 boost
        // 100→200 power: 20→37.5 boost
        double boostValue;
        // The two branches meet at 20 when power is 100, so the curve has no jump. Examples: 0
        // gives 2.5, 50 gives 11.25, 100 gives 20, 300 gives 55. The 1000 cap on unlocked power
        // limits it to 20 + 9 × 17.5 = 177.5. Every boost in the element receives this same value;
        // the listed baseValue is not read.
        if (effectivePower <= 100) {
            boostValue = 2.5 + (effectivePower / 100.0) * 17.5;
        } else {
            boostValue = 20 + ((effectivePower - 100) / 100.0) * 17.5;
        }

        for (ElementData.AttributeBoost boost : element.attributeBoosts()) {
            applyAttributeModifier(player, boost.attributeId(), boostValue, "element_" + element.id());
        }
    }

    /**
     * Removes all attribute boosts associated with a player's element.
     * 
     * @param player The player to remove boosts from
     * @param element The element whose boosts to remove
     */
    public static void removeElementAttributeBoosts(ServerPlayer player, ElementData element) {
        for (ElementData.AttributeBoost boost : element.attributeBoosts()) {
            removeAttributeModifier(player, boost.attributeId(), "element_" + element.id());
        }
    }

    /**
     * Applies a borrower's power share of the deal maker's elemental attribute boosts.
     * The borrower receives boosts proportional to the devil_power percentage they
     * receive in their active deals.
     * 
     * <p>The boost value is (2.5 + 17.5 × (1 − deal maker's power given away / 100)),
     * multiplied by the borrower's received power percentage.</p>
     * 
     * <p>Development thresholds:
     * <ul>
     *   <li>20+ received percentage → borrower learns the deal maker's element skills</li>
     *   <li>25+ received percentage → borrower gets that share of the deal maker's
     *       attribute values, plus devil union bonuses</li>
     * </ul>
     * </p>
     * 
     * @param borrower The player who receives the power share
     * @param dealMaker The player who provides the power
     */
    public static void applyBorrowerAttributeBoost(ServerPlayer borrower, ServerPlayer dealMaker) {
        ElementData makerElement = getPlayerElement(dealMaker);
        if (makerElement == null) {
            return;
        }

        double makerPowerUnlocked = calculatePowerUnlocked(dealMaker);
        double makerPowerGivenAway = calculatePowerGivenAway(dealMaker);
        double makerEffectivePower = Math.max(0, makerPowerUnlocked - makerPowerGivenAway);

        net.minecraft.server.level.ServerLevel level = dealMaker.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        java.util.UUID borrowerUuid = borrower.getUUID();

        // Sum the borrower's received devil_power from active deals where the borrower is the receiver
        double borrowerPowerPercentage = 0;
        // This sums devil_power from the active deals in which the borrower is the receiver and
        // this dealMaker is the offerer.
        for (DealWorldData.DealEntry entry : worldData.getActiveDealsForPlayer(borrowerUuid)) {
            CompoundTag parties = entry.dealData().getCompound("parties");
            if (parties.isEmpty()) continue;
            java.util.UUID receiverUuid = parties.getUUID("receiver");
            // Deals where the borrower is the offerer are excluded from the received percentage.
            if (!borrowerUuid.equals(receiverUuid)) continue;
            if (!dealMaker.getUUID().equals(parties.getUUID("offerer"))) continue;

            CompoundTag dealData = entry.dealData();
            if (dealData.contains("receive_components", Tag.TAG_LIST)) {
                ListTag components = dealData.getList("receive_components", Tag.TAG_COMPOUND);
                for (int i = 0; i < components.size(); i++) {
                    CompoundTag comp = components.getCompound(i);
                    if ("devil_power".equals(comp.getString("type"))) {
                        double percentage = comp.contains("percentage") ? comp.getDouble("percentage") : 0;
                        borrowerPowerPercentage += percentage;
                    }
                }
            }
        }

        // Cap at 100%
        borrowerPowerPercentage = Math.min(100, Math.max(0, borrowerPowerPercentage));

        // Calculate the deal maker's boost value,
        // adjusted by how much power they've given away
        double boostMultiplier = 1.0 - (makerPowerGivenAway / 100.0);
        // Ranges from 2.5 to 20 as power given away goes from 100% to 0%
        double makerBoostValue = 2.5 + boostMultiplier * 17.5;
        // The maker's part of this value depends only on power given away. makerEffectivePower
        // does not feed into it. Example: maker gave away 40, so the multiplier is 0.6 and the
        // maker value is 2.5 + 10.5 = 13. A borrower receiving 30 then gets 13 × 0.3 = 3.9. The
        // multiplier is not clamped, so above 100 given away the maker value falls below 2.5, and
        // past about 114.3 it turns negative.
        double borrowerBoost = makerBoostValue * (borrowerPowerPercentage / 100.0);

        for (ElementData.AttributeBoost boost : makerElement.attributeBoosts()) {
            // The "borrowed_" suffix gives ids that differ from the "element_" ones. A player who
            // is both a deal maker and a borrower therefore keeps both modifiers on the same
            // attribute. removeBorrowerAttributeBoost must use this same suffix.
            String suffix = "borrowed_" + makerElement.id();
            applyAttributeModifier(borrower, boost.attributeId(), borrowerBoost, suffix);
        }

        // --- Development Threshold 1: 20% → Borrower learns the deal maker's element skills ---
        if (borrowerPowerPercentage >= 20) {
            for (String skillId : makerElement.grantSkills()) {
                ResourceLocation skillKey = ResourceLocation.tryParse(skillId);
                if (skillKey == null) continue;

                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillKey);
                if (skill == null) continue;

                // Only skills the borrower lacks are learned, so existing instances and their
                // mastery are left as they are. removeBorrowerAttributeBoost does not forget these
                // skills.
                if (!SkillUtils.hasSkill(borrower, skill)) {
                    SkillHelper.learnSkill(borrower, skill, -2);
                }
            }
        }

        // --- Development Threshold 2: 25% → Borrower's attributes are shared ---
        // The borrower gets the same percentage of each of the deal maker's positive attribute values.
        if (borrowerPowerPercentage >= 25) {
            double shareRatio = borrowerPowerPercentage / 100.0;

            for (net.minecraft.world.entity.ai.attributes.AttributeInstance entry : dealMaker.getAttributes().getSyncableAttributes()) {
                net.minecraft.core.Holder<Attribute> holder = entry.getAttribute();
                double makerValue = entry.getValue();
                if (makerValue <= 0) continue;

                String attrId = holder.getRegisteredName();
                if (attrId == null) continue;

                // makerValue is the maker's final attribute value, including their own modifiers,
                // so it carries their element boosts. Example: 40 armor at a 30% share gives 12.
                // Non-positive maker values are skipped.
                double sharedValue = makerValue * shareRatio;
                ResourceLocation shareModifierId = ResourceLocation.fromNamespaceAndPath(
                        "trnightmare", "deal_power_share_" + attrId.replace(':', '_') + "_" + makerElement.id());

                net.minecraft.world.entity.ai.attributes.AttributeInstance borrowerInst = borrower.getAttribute(holder);
                if (borrowerInst == null) continue;

                // Removing before adding lets repeated syncs replace the value. Adding a permanent
                // modifier whose id is already present would not refresh it.
                borrowerInst.removeModifier(shareModifierId);
                borrowerInst.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        shareModifierId, sharedValue, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }

            // Add max magicule and aura bonus while devil_host is toggled
            ManasSkill devilHostSkill = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_host"));
            boolean devilHostToggled = devilHostSkill != null
                    && SkillUtils.isSkillToggled(borrower, devilHostSkill);
            if (devilHostToggled) {
                // Example: a 30% share adds 3000 to both max magicule and max aura. The modifier
                // is applied only while devil_host is toggled.
                double devilPowerAddBonus = borrowerPowerPercentage * 100;
                for (net.minecraft.core.Holder<Attribute> maxHolder : java.util.List.of(
                        TensuraAttributes.MAX_MAGICULE,
                        TensuraAttributes.MAX_AURA
                )) {
                    ResourceLocation addModifierId = ResourceLocation.fromNamespaceAndPath(
                            "trnightmare", "deal_power_add_" + maxHolder.getRegisteredName().replace(':', '_') + "_" + makerElement.id());
                    net.minecraft.world.entity.ai.attributes.AttributeInstance maxInst = borrower.getAttribute(maxHolder);
                    if (maxInst == null) continue;
                    maxInst.removeModifier(addModifierId);
                    maxInst.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            addModifierId, devilPowerAddBonus,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
            }

            // Devil union bonuses scaled by the borrower's max EP
            double conv_max_ep = EnergyHelper.getMaxEP(borrower);
            ResourceLocation devilUnionBerserkerId = ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "devil_union_berserker");

            // Armor: +1 per 20,000 EP
            double armorValue = conv_max_ep / 20000;
            // Example: a max EP of 200,000 gives +10 armor.
            net.minecraft.world.entity.ai.attributes.AttributeInstance armorAttr =
                    borrower.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
            if (armorAttr != null) {
                armorAttr.removeModifier(devilUnionBerserkerId);
                armorAttr.addPermanentModifier(
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(devilUnionBerserkerId, armorValue,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            // Attack Damage: +5 (base) + 1 point per 40,000 EP
            double attackValue = 5 + (conv_max_ep / 40000);
            // Example: a max EP of 200,000 gives 5 + 5 = +10 attack damage.
            net.minecraft.world.entity.ai.attributes.AttributeInstance attackAttr =
                    borrower.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            if (attackAttr != null) {
                attackAttr.removeModifier(devilUnionBerserkerId);
                attackAttr.addPermanentModifier(
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(devilUnionBerserkerId, attackValue,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            // Movement Speed: +1 per 25,000 EP
            double speedValue = conv_max_ep / 25000;
            // Example: a max EP of 200,000 gives +8, added as a flat value to movement speed.
            net.minecraft.world.entity.ai.attributes.AttributeInstance speedAttr =
                    borrower.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            if (speedAttr != null) {
                speedAttr.removeModifier(devilUnionBerserkerId);
                speedAttr.addPermanentModifier(
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(devilUnionBerserkerId, speedValue,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Removes the borrower's power share boost.
     * 
     * @param borrower The player receiving the devil power share
     * @param dealMaker The player who provided the power
     */
    public static void removeBorrowerAttributeBoost(ServerPlayer borrower, ServerPlayer dealMaker) {
        ElementData makerElement = getPlayerElement(dealMaker);
        if (makerElement == null) {
            return;
        }

        for (ElementData.AttributeBoost boost : makerElement.attributeBoosts()) {
            String suffix = "borrowed_" + makerElement.id();
            removeAttributeModifier(borrower, boost.attributeId(), suffix);
        }

        // Remove attributes shared on power share of threshold
        for (net.minecraft.world.entity.ai.attributes.AttributeInstance entry : borrower.getAttributes().getSyncableAttributes()) {
            net.minecraft.core.Holder<Attribute> holder = entry.getAttribute();
            net.minecraft.world.entity.ai.attributes.AttributeInstance inst = borrower.getAttribute(holder);
            if (inst == null) continue;
            // The matches are collected with toList() before removal, so removeModifier does not
            // change the collection being streamed. Matching by path prefix and element suffix
            // removes only the share and add modifiers of this maker's element.
            inst.getModifiers().stream().filter(m ->
                m.id().getNamespace().equals("trnightmare") &&
                m.id().getPath().contains("deal_power_share_") &&
                m.id().getPath().endsWith("_" + makerElement.id())
            ).toList().forEach(m -> inst.removeModifier(m.id()));
            inst.getModifiers().stream().filter(m ->
                m.id().getNamespace().equals("trnightmare") &&
                m.id().getPath().contains("deal_power_add_") &&
                m.id().getPath().endsWith("_" + makerElement.id())
            ).toList().forEach(m -> inst.removeModifier(m.id()));
        }

        // Remove devil union buffs
        ResourceLocation devilUnionBerserkerId = ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                "devil_union_berserker");
        for (net.minecraft.core.Holder<Attribute> attrHolder : java.util.List.of(
                net.minecraft.world.entity.ai.attributes.Attributes.ARMOR,
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED
        )) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance inst = borrower.getAttribute(attrHolder);
            if (inst != null) {
                // One modifier id is shared across armor, attack damage and movement speed. This
                // is possible because each attribute instance keeps its own modifiers.
                inst.removeModifier(devilUnionBerserkerId);
            }
        }
    }

    // =========================================================================
    // Power Calculation (for boost progression)
    // =========================================================================

    /**
     * Calculates the total power a player has given away: the sum of devil_power
     * percentages in the receive components of active deals where the player is the offerer.
     * 
     * @param player The player to check
     * @return Total percentage (0-100+) of power given away
     */
    public static double calculatePowerGivenAway(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        java.util.UUID playerUuid = player.getUUID();

        double totalGivenAway = 0;
        for (DealWorldData.DealEntry entry : worldData.getActiveDealsForPlayer(playerUuid)) {
            CompoundTag parties = entry.dealData().getCompound("parties");
            if (parties.isEmpty()) continue;
            // Only deals where this player is the offerer count as power given away.
            java.util.UUID offererUuid = parties.getUUID("offerer");
            if (!playerUuid.equals(offererUuid)) continue;

            CompoundTag dealData = entry.dealData();
            if (dealData.contains("receive_components", Tag.TAG_LIST)) {
                ListTag components = dealData.getList("receive_components", Tag.TAG_COMPOUND);
                for (int i = 0; i < components.size(); i++) {
                    CompoundTag comp = components.getCompound(i);
                    if ("devil_power".equals(comp.getString("type"))) {
                        double percentage = comp.contains("percentage") ? comp.getDouble("percentage") : 0.0;
                        totalGivenAway += percentage;
                    }
                }
            }
        }

        // There is no cap, so several deals can push this past 100. Example: 30 and 50 give 80. It
        // counts devil_power in the receive side of deals the player offered.
        return totalGivenAway;
    }

    /**
     * Calculates the total power a player has unlocked based on deals,
     * devil power received from active deals, and claimed souls.
     * 
     * <p>Progression:</p>
     * <ul>
     *   <li>Initial: 25%</li>
     *   <li>+5% per deal (max 200% for this part)</li>
     *   <li>+ received devil_power from active deals</li>
     *   <li>+5% per claimed soul (max 800% bonus from souls)</li>
     *   <li>TOTAL MAX: 1000%</li>
     * </ul>
     * 
     * @param player The player to check
     * @return Total power percentage (0-1000)
     */
    public static double calculatePowerUnlocked(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        java.util.UUID playerUuid = player.getUUID();

        // Base: 25% from having Deal Maker
        // Ignore deals whose receiver is the nil UUID
        List<DealWorldData.DealEntry> allDeals = worldData.getPlayerDeals(playerUuid).stream()
                .filter(entry -> {
                    CompoundTag parties = entry.dealData().getCompound("parties");
                    java.util.UUID receiver = parties.getUUID("receiver");
                    // Deals whose receiver is the all-zero UUID are left out of the deal count.
                    return !(receiver != null && receiver.getMostSignificantBits() == 0L && receiver.getLeastSignificantBits() == 0L);
                }).toList();
        int totalDealCount = allDeals.size();
        // Counts every deal getPlayerDeals lists for the player, except those with the all-zero
        // receiver UUID. Examples: 10 deals give 25 + 50 = 75. The 200 cap is reached at 35 deals
        // and includes the initial 25.
        double basePower = Math.min(200, 25 + (totalDealCount * 5));

        // Add devil_power percentages from the receive components of active deals
        // where this player is the receiver.
        double receivedPower = 0;
        for (DealWorldData.DealEntry entry : worldData.getActiveDealsForPlayer(playerUuid)) {
            CompoundTag parties = entry.dealData().getCompound("parties");
            if (parties.isEmpty()) continue;
            java.util.UUID receiverUuid = parties.getUUID("receiver");
            if (!playerUuid.equals(receiverUuid)) continue;

            // Read from the actual DealWorldData "receive_components" list
            CompoundTag dealData = entry.dealData();
            if (dealData.contains("receive_components", Tag.TAG_LIST)) {
                ListTag components = dealData.getList("receive_components", Tag.TAG_COMPOUND);
                for (int i = 0; i < components.size(); i++) {
                    CompoundTag comp = components.getCompound(i);
                    if ("devil_power".equals(comp.getString("type"))) {
                        double percentage = comp.contains("percentage") ? comp.getDouble("percentage") : 0.0;
                        receivedPower += percentage;
                    }
                }
            }

        }
        // Received devil_power has no cap of its own. Only the final 1000 cap limits it.
        basePower += receivedPower;

        // Soul bonus: each claimed soul grants +5% (capped at 800%)
        List<java.util.UUID> claimedSouls = worldData.getClaimedSouls(playerUuid);
        int soulsClaimed = claimedSouls != null ? claimedSouls.size() : 0;
        // 160 claimed souls reach the 800 cap. A null list counts as zero souls.
        double soulBonus = Math.min(800, soulsClaimed * 5);
        // Example: 75 from deals, 30 received and 40 souls (200) give 305. The total is then
        // clamped to 1000.
        basePower += soulBonus;

        // Global cap: 1000%
        return Math.min(1000, basePower);
    }

    // =========================================================================
    // Attribute Helpers
    // =========================================================================

    /**
     * Cache for resolved attribute Holders. Avoids repeated BuiltInRegistries lookups.
     */
    private static final Map<String, net.minecraft.core.Holder<Attribute>> ATTRIBUTE_CACHE = new HashMap<>();

    /**
     * Resolves an attribute string ID to an Attribute Holder.
     * Uses a cache to avoid repeated registry lookups.
     * 
     * @param attributeId The attribute ResourceLocation as a string
     * @return The Holder for the given attribute, or null if not found
     */
    private static net.minecraft.core.Holder<Attribute> resolveAttribute(String attributeId) {
        // HashMap.computeIfAbsent stores nothing when the function returns null. An unknown or
        // unparsable id is therefore looked up again on every call rather than cached as missing.
        return ATTRIBUTE_CACHE.computeIfAbsent(attributeId, id -> {
            ResourceLocation key = ResourceLocation.tryParse(id);
            if (key == null) return null;
            net.minecraft.core.Registry<Attribute> registry =
                    net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE;
            if (registry.containsKey(key)) {
                return registry.getHolder(key).orElse(null);
            }
            return null;
        });
    }

    /**
     * Applies an attribute modifier to a player.
     * 
     * @param player The player to apply the modifier to
     * @param attributeId The attribute ResourceLocation as a string (e.g., "tensura:lightning_boost")
     * @param value The flat addition value
     * @param suffix A suffix to make the modifier ID unique (e.g., "element_wind")
     */
    private static void applyAttributeModifier(ServerPlayer player, String attributeId, double value, String suffix) {
        net.minecraft.core.Holder<Attribute> holder = resolveAttribute(attributeId);
        if (holder == null) {
            TRNightmare.LOGGER.warn("Cannot apply attribute boost: '{}' not found for player {}",
                    attributeId, player.getName().getString());
            return;
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(holder);
        if (inst == null) return;

        // Example: suffix "element_wind" with "tensura:wind_boost" yields
        // "trnightmare:deal_element_element_wind_tensura_wind_boost". Removal rebuilds the same id
        // from the same suffix, so the suffix scheme must match on both sides. The id is unique
        // per attribute and suffix, so listing one attribute twice in an element would leave only
        // the last value applied.
        ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "deal_element_" + suffix + "_" + attributeId.replace(':', '_'));

        // Remove existing modifier if present, then re-add
        inst.removeModifier(modifierId);
        // ADD_VALUE adds the value as a flat amount to the attribute.
        inst.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                modifierId, value, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes an attribute modifier from a player.
     * 
     * @param player The player to remove the modifier from
     * @param attributeId The attribute ResourceLocation as a string
     * @param suffix The suffix used when the modifier was applied
     */
    private static void removeAttributeModifier(ServerPlayer player, String attributeId, String suffix) {
        net.minecraft.core.Holder<Attribute> holder = resolveAttribute(attributeId);
        if (holder == null) return;

        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(holder);
        if (inst == null) return;

        ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "deal_element_" + suffix + "_" + attributeId.replace(':', '_'));

        inst.removeModifier(modifierId);
    }

    /**
     * Recalculates and re-applies all attribute boosts for a player.
     * Call this whenever the player's power unlocked/given away changes
     * to ensure the modifier values are accurate.
     * 
     * @param player The player to recalculate boosts for
     */
    public static void syncElementAttributes(ServerPlayer player) {
        ElementData element = getPlayerElement(player);
        if (element == null) {
            return;
        }
        removeElementAttributeBoosts(player, element);
        // This must run with the same element that was applied. The modifier ids embed the element
        // id, so passing another element would leave the old modifiers in place.
        applyElementAttributeBoosts(player, element);
    }

    /**
     * Reconstructs a player's elemental affinity from persistent world data
     * when no element is stored in the player's persistent data.
     * 
     * <p>Reads the stored element ID from DealWorldData and re-applies the full
     * element assignment (stored in player persistent NBT, skill grants, attribute boosts).</p>
     * 
     * @param player The player to restore
     */
    public static void restoreElementFromWorldData(ServerPlayer player) {
        // Only restore if no element is currently set (data was lost)
        if (getPlayerElementId(player) != null) {
            // Any stored compound stops the restore, even one whose id is empty. applyElement is
            // reached only when DATA_KEY is absent.
            return; // Already has element — nothing to fix
        }

        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        String elementId = worldData.getDealMakerElement(player.getUUID());

        if (elementId == null) {
            return; // No stored element for this player
        }

        // The id can be missing when the world record was written with an element that is not
        // registered now, such as a Mysticism element after Mysticism is removed.
        ElementData element = getElement(elementId);
        if (element == null) {
            TRNightmare.LOGGER.warn(
                    "Could not restore element '{}' for {}: element not found",
                    elementId, player.getName().getString());
            return;
        }

        // Re-apply everything (NBT, skills, attributes)
        applyElement(player, element, true);
        TRNightmare.LOGGER.info(
                "Restored element '{}' for {} from world data",
                element.displayName(), player.getName().getString());
    }

    /**
     * Syncs borrowed attribute boosts for all online players in active deals with a deal maker.
     *
     * @param dealMaker The deal maker whose element is shared
     */
    public static void syncBorrowedAttributes(ServerPlayer dealMaker) {
        ElementData element = getPlayerElement(dealMaker);
        if (element == null) {
            return;
        }

        net.minecraft.server.level.ServerLevel level = dealMaker.serverLevel();
        DealWorldData worldData = DealWorldData.get(level);
        java.util.UUID makerUuid = dealMaker.getUUID();

        // Find all players who have active deals with the deal maker
        for (DealWorldData.DealEntry deal : worldData.getActiveDealsForPlayer(makerUuid)) {
            CompoundTag parties = deal.dealData().getCompound("parties");
            // The counterpart is whichever party is not the maker. Both directions are visited, so
            // a player who only offered to the maker still gets a call.
            // applyBorrowerAttributeBoost then finds no deals where that player receives, and
            // writes zero-valued borrowed modifiers.
            java.util.UUID otherUuid = parties.getUUID("offerer").equals(makerUuid)
                    ? parties.getUUID("receiver") : parties.getUUID("offerer");

            // The player list returns null for anyone offline. Their borrowed modifiers stay as
            // they were until a sync runs while they are online.
            ServerPlayer otherPlayer = level.getServer().getPlayerList().getPlayer(otherUuid);
            if (otherPlayer != null) {
                removeBorrowerAttributeBoost(otherPlayer, dealMaker);
                applyBorrowerAttributeBoost(otherPlayer, dealMaker);
            }
        }
    }
}
