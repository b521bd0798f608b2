/*
 * Turns per-boss config strings into typed reward entries and pays them out when a configured boss
 * dies on the server. It also caps how much damage a fixed set of sentient boss types can take
 * from one hit. get reads the current settings for an entity type and parses its item, skill and
 * tome strings on every call, so each death uses whatever the config holds at that moment. The
 * death handler adds EP-derived Max Magicule and Max Aura to a player killer, rolls each item and
 * tome drop at the boss's position, grants two conditional unlock skills, and then rolls the
 * configured skill offers. Bad config entries are skipped, and each one is warned about once
 * through a shared static set.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossRewardsConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.ai.behaviour.TensuraBehaviourHelper;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Config-driven boss post-death rewards.
 *
 * <p>Reward entries are read from {@link NightmareBossRewardsConfig}.</p>
 *
 * <p>Damage dealt to the listed sentient bosses is capped at a fixed amount per hit,
 * both on incoming damage and on the final HP damage.</p>
 */
@EventBusSubscriber
public final class BossRewards {

    // ── Config data types ─────────────────────────────────────────────────────

    /** A single item drop: amounts sampled uniformly from {@code [min, max]}. */
    public record ItemDrop(ResourceLocation itemId, int min, int max, float chance) {}

    /** A single learnable-skill drop. */
    public record SkillDrop(ResourceLocation skillId, float chance) {}

    /** A single Magic Tome drop generated from a pool of valid Magic skills. */
    public record TomeDrop(List<ResourceLocation> skillPool, float chance) {}

    /**
     * Full reward entry for a boss.
     *
     * @param grantEpReward whether EP should be awarded at all
     * @param baseEp       base Effect Points; Max Magicule gains
     *                     {@code baseEp × 0.10 × (MagiculeGain/100) × EP gain multiplier × alignment magicule multiplier},
     *                     Max Aura the same with AuraGain and the alignment aura multiplier
     * @param items        items dropped on death
     * @param skills       skills offered on death (config: {@code modid:skill[,chance]})
     * @param tomes        Magic Tome drops generated from configured skill pools
     */
    public record RewardEntry(
            boolean grantEpReward,
            int baseEp,
            List<ItemDrop> items,
            List<SkillDrop> skills,
            List<TomeDrop> tomes
    ) {}

    private static final Random RANDOM = new Random();
    /**
     * Upper bound used by both damage hooks, and smaller hits pass through unchanged: a 1200 hit
     * becomes 500, while a 300 hit stays 300.
     */
    private static final float SENTIENT_BOSS_HIT_CAP = 500.0F;
    /**
     * Holds the keys of entries that have already been warned about, for the life of the process.
     * Because get re-parses on every death, without this set the same bad entry would log again
     * each time a boss dies.
     */
    private static final Set<String> INVALID_CONFIG_ENTRIES_LOGGED = new HashSet<>();
    /**
     * Matched against the entity type's built-in registry key, so only these ten types are capped;
     * ARIOS is not among them.
     */
    private static final Set<ResourceLocation> CAPPED_BOSSES = Set.of(
            SentientBossEntityRegistration.SENTIENT_BOSS_ANCIENT_DAEMON.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_RIMURU_DEMON_LORD.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_AGAINST.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.getId(),
            SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.getId()
    );

    // ── Public query ──────────────────────────────────────────────────────────

    public static RewardEntry get(ResourceLocation id) {
        // A null here means the type has no reward settings, and onBossDeath then returns without
        // granting anything, the special unlocks included.
        NightmareBossRewardsConfig.BossRewardSettings configured = NightmareBossRewardsConfig.get(id);
        if (configured == null) return null;
        return new RewardEntry(
                configured.grantEpReward(),
                configured.baseEpReward(),
                parseItemDrops(id, configured.itemDrops()),
                parseSkillDrops(id, configured.skillDrops()),
                parseTomeDrops(id, configured.magicTomePools())
        );
    }

    /**
     * Runs last and also on canceled events, so any amount raised by earlier listeners is still
     * clamped to the cap.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void capBossIncomingDamage(LivingIncomingDamageEvent event) {
        if (!isCappedBoss(event.getEntity())) return;
        if (event.getAmount() > SENTIENT_BOSS_HIT_CAP) {
            event.setAmount(SENTIENT_BOSS_HIT_CAP);
        }
    }

    /**
     * Second clamp on the damage about to be taken from health. Anything that raises the amount
     * between the incoming stage and this stage still cannot push one hit past the cap.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void capBossFinalHpDamage(LivingDamageEvent.Pre event) {
        if (!isCappedBoss(event.getEntity())) return;
        if (event.getNewDamage() > SENTIENT_BOSS_HIT_CAP) {
            event.setNewDamage(SENTIENT_BOSS_HIT_CAP);
        }
    }

    private static boolean isCappedBoss(LivingEntity entity) {
        // Uses the same registry-key lookup as onBossDeath, so capped ids and reward ids share one
        // format.
        ResourceLocation typeId = entity.getType().builtInRegistryHolder().key().location();
        return CAPPED_BOSSES.contains(typeId);
    }

    // ── Death handler ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // The cast to ServerLevel further down relies on this early return for client levels.
        if (entity.level().isClientSide()) return;

        ResourceLocation typeId = entity.getType().builtInRegistryHolder().key().location();
        RewardEntry reward = get(typeId);
        if (reward == null) return;

        ServerLevel level = (ServerLevel) entity.level();
        DamageSource source = event.getSource();
        // getEntity is the causing entity, so a player who shoots the boss with a projectile still
        // counts. Deaths caused by mobs or the environment leave killer null, which skips EP and
        // skill rewards, but item and tome drops still happen.
        Player killer = source.getEntity() instanceof Player p ? p : null;

        // ── EP reward ─────────────────────────────────────────────────────────
        if (killer != null && reward.grantEpReward() && reward.baseEp() > 0) {
            var existence = TensuraStorages.getExistenceFrom(killer);
            Alignment alignment = existence.getAlignment();
            double aura = alignment.getAuraGainMultiplier();
            double magicule = alignment.getMagiculeGainMultiplier();
            int epMult = level.getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
            // The gain attributes are read from the dying boss, not from the killer. Example:
            // baseEp 10000, boss MagiculeGain 100, gamerule 1 and alignment multiplier 1.0 give
            // 10000 × 0.10 × 100 / 100 × 1 × 1 = 1000. The int cast truncates any fraction.
            int mpReward = (int) (reward.baseEp() * 0.10
                    * entity.getAttributeValue(TensuraAttributes.MAGICULE_GAIN) / 100
                    * epMult * magicule);
            int apReward = (int) (reward.baseEp() * 0.10
                    * entity.getAttributeValue(TensuraAttributes.AURA_GAIN) / 100
                    * epMult * aura);
            // The reward goes into the attribute's base value, so it lasts beyond this event. A
            // killer without the attribute gets nothing for that stat.
            AttributeInstance auraAttr = killer.getAttribute(TensuraAttributes.MAX_AURA);
            if (auraAttr != null) auraAttr.setBaseValue(auraAttr.getBaseValue() + apReward);
            AttributeInstance magiculeAttr = killer.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (magiculeAttr != null) magiculeAttr.setBaseValue(magiculeAttr.getBaseValue() + mpReward);
        }

        // ── Item drops ────────────────────────────────────────────────────────
        for (ItemDrop drop : reward.items()) {
            // nextFloat is in [0, 1), so a chance of 1.0 always drops. A chance of 0.0 drops only
            // when the roll is exactly 0.
            if (RANDOM.nextFloat() > drop.chance()) continue;
            Item item = BuiltInRegistries.ITEM.get(drop.itemId());
            // Repeats the parse-time check. A lookup of an unknown id falls back to a default item
            // whose key differs from the request, and that drop is skipped.
            if (!BuiltInRegistries.ITEM.getKey(item).equals(drop.itemId()) || item == Items.AIR) continue;
            // For min 2 and max 5, nextInt(4) yields 0 to 3, so the amount is 2 to 5 inclusive.
            // Parsing guarantees max >= min, so the bound passed to nextInt is at least 1.
            int amount = drop.min() + RANDOM.nextInt(drop.max() - drop.min() + 1);
            Containers.dropItemStack(level, entity.getX(), entity.getY(), entity.getZ(),
                    new ItemStack(item, amount));
        }

        // Each tome entry rolls on its own, and each entry that passes drops at most one tome.
        for (TomeDrop tomeDrop : reward.tomes()) {
            if (RANDOM.nextFloat() > tomeDrop.chance()) continue;
            ItemStack tome = randomMagicTomeItem(tomeDrop.skillPool());
            // Empty only when none of the pool's skills resolve in the registry any more.
            if (tome.isEmpty()) continue;
            Containers.dropItemStack(level, entity.getX(), entity.getY(), entity.getZ(), tome);
        }

        // ── Special learnable-skill unlocks ───────────────────────────────────
        if (killer != null) {
            if (typeId.equals(SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.getId())) {
                boolean hasGiftOrAstraea = SkillAPI.getSkillsFrom(killer)
                        .getSkill(UniqueSkills.GIFT.get()).isPresent()
                        || SkillAPI.getSkillsFrom(killer)
                        .getSkill(UltimateSkills.ASTRAEA.get()).isPresent();
                if (hasGiftOrAstraea) SkillHelper.learnSkill(killer, ExtraSkills.HERO_BANNER_BLESSING.get());
            }
            // These unlocks come after the null-reward return, so the Arios unlock needs a reward
            // config entry for that type even though Arios is not hit-capped.
            if (typeId.equals(SentientBossEntityRegistration.SENTIENT_BOSS_ARIOS.getId())
                    && SkillAPI.getSkillsFrom(killer).getSkill(UltimateSkills.ABADDON.get()).isPresent()) {
                SkillHelper.learnSkill(killer,
                        io.github.manasmods.tensura.registry.skill.UniqueSkills.MURDERER.get());
            }
        }

        // ── Configured skill offers ───────────────────────────────────────────
        if (killer != null) {
            for (SkillDrop drop : reward.skills()) {
                if (RANDOM.nextFloat() > drop.chance()) continue;
                ManasSkill skill = SkillAPI.getSkillRegistry().get(drop.skillId());
                // A skill that no longer resolves is skipped silently here. Its config entry was
                // already validated during parsing.
                if (skill != null) SkillHelper.learnSkill(killer, skill);
            }
        }
    }

    // ── Config parsing helpers ────────────────────────────────────────────────

    private static List<ItemDrop> parseItemDrops(ResourceLocation bossId, List<String> rawDrops) {
        // Each entry needs exactly four comma-separated fields. For example,
        // "minecraft:diamond,1,3,0.5" means 1 to 3 diamonds at 50%. Every failure is logged and
        // skipped, so one bad line never blocks the others.
        List<ItemDrop> parsed = new ArrayList<>();
        for (String raw : rawDrops) {
            String[] parts = raw.split(",");
            if (parts.length != 4) {
                logInvalidConfig(bossId, "item", raw, "expected modid:item,min,max,chance");
                continue;
            }

            ResourceLocation itemId = ResourceLocation.tryParse(parts[0].trim());
            if (itemId == null) {
                logInvalidConfig(bossId, "item", raw, "invalid item id");
                continue;
            }

            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (!BuiltInRegistries.ITEM.getKey(item).equals(itemId) || item == Items.AIR) {
                logInvalidConfig(bossId, "item", raw, "item is not registered");
                continue;
            }

            Integer min = parseInt(parts[1].trim());
            Integer max = parseInt(parts[2].trim());
            Float chance = parseChance(parts[3].trim());
            if (min == null || max == null || chance == null) {
                logInvalidConfig(bossId, "item", raw, "min/max/chance could not be parsed");
                continue;
            }
            // Together these checks make both bounds at least 1, which keeps the nextInt bound
            // used at drop time positive.
            if (min < 1 || max < min) {
                logInvalidConfig(bossId, "item", raw, "min must be >= 1 and max must be >= min");
                continue;
            }

            parsed.add(new ItemDrop(itemId, min, max, chance));
        }
        return parsed;
    }

    private static List<SkillDrop> parseSkillDrops(ResourceLocation bossId, List<String> rawDrops) {
        List<SkillDrop> parsed = new ArrayList<>();
        for (String raw : rawDrops) {
            String[] parts = raw.split(",");
            // A lone comma splits into zero parts, and two or more commas give too many fields;
            // both are rejected here.
            if (parts.length < 1 || parts.length > 2) {
                logInvalidConfig(bossId, "skill", raw, "expected modid:skill or modid:skill,chance");
                continue;
            }

            ResourceLocation skillId = ResourceLocation.tryParse(parts[0].trim());
            if (skillId == null) {
                logInvalidConfig(bossId, "skill", raw, "invalid skill id");
                continue;
            }

            if (SkillAPI.getSkillRegistry().get(skillId) == null) {
                logInvalidConfig(bossId, "skill", raw, "skill is not registered");
                continue;
            }

            // Used when the entry has no chance field: the Tensura otherworlder skill-drop config
            // value divided by 200. A value of 50, for example, gives 0.25.
            float chance = defaultSkillDropChance();
            if (parts.length == 2) {
                Float parsedChance = parseChance(parts[1].trim());
                if (parsedChance == null) {
                    logInvalidConfig(bossId, "skill", raw, "chance could not be parsed");
                    continue;
                }
                chance = parsedChance;
            }

            parsed.add(new SkillDrop(skillId, chance));
        }
        return parsed;
    }

    private static List<TomeDrop> parseTomeDrops(ResourceLocation bossId, List<String> rawDrops) {
        List<TomeDrop> parsed = new ArrayList<>();
        for (String raw : rawDrops) {
            // Entries are semicolon-separated. "0.3;modid:a;modid:b" rolls at 30% over two skills,
            // while "modid:a;modid:b" gets the default chance of 1.0.
            String[] parts = raw.split(";");
            if (parts.length == 0) {
                logInvalidConfig(bossId, "magic_tome", raw, "empty tome pool entry");
                continue;
            }

            int startIndex = 0;
            float chance = 1.0F;
            Float parsedChance = parseChance(parts[0].trim());
            // A leading number counts as the chance only when at least one more field follows. A
            // lone "0.5" therefore falls through to the skill-id check and fails there.
            if (parsedChance != null && parts.length > 1) {
                chance = parsedChance;
                startIndex = 1;
            }

            List<ResourceLocation> pool = new ArrayList<>();
            for (int i = startIndex; i < parts.length; i++) {
                String token = parts[i].trim();
                if (token.isEmpty()) continue;

                ResourceLocation skillId = ResourceLocation.tryParse(token);
                if (skillId == null || SkillAPI.getSkillRegistry().get(skillId) == null) {
                    logInvalidConfig(bossId, "magic_tome", raw, "tome pool contains an invalid skill id");
                    // One bad id throws away the whole pool rather than just that id. The entry is
                    // then rejected by the empty-pool check below, which logs a second warning.
                    pool.clear();
                    break;
                }
                pool.add(skillId);
            }

            if (pool.isEmpty()) {
                logInvalidConfig(bossId, "magic_tome", raw, "tome pool must contain at least one valid skill id");
                continue;
            }

            // Stored as an unmodifiable copy so the parsed pool cannot change after it is built.
            parsed.add(new TomeDrop(List.copyOf(pool), chance));
        }
        return parsed;
    }

    private static float defaultSkillDropChance() {
        // Gives the fallback chance for skill entries that leave out the chance field.
        return (float) TensuraBehaviourHelper.CONFIG.MobSpecific.otherworlderSkillDrop / 200.0F;
    }

    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Float parseChance(String value) {
        try {
            float parsed = Float.parseFloat(value);
            // Out-of-range values such as 1.5 or -0.1, and NaN (which fails both comparisons),
            // return null just like unparsable text. Callers therefore treat them all as invalid.
            return parsed >= 0.0F && parsed <= 1.0F ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static void logInvalidConfig(ResourceLocation bossId, String type, String raw, String reason) {
        // The key includes the reason, so the same raw entry failing for two different reasons
        // logs twice. A repeat of the same failure logs nothing.
        String key = bossId + "|" + type + "|" + raw + "|" + reason;
        if (INVALID_CONFIG_ENTRIES_LOGGED.add(key)) {
            TRNightmare.LOGGER.warn(
                    "Ignoring invalid boss reward config entry for {} [{}]: {} ({})",
                    bossId, type, raw, reason);
        }
    }

    /**
     * Skills that no longer resolve are dropped before the uniform pick. For a pool of three valid
     * skills, each has a one-in-three chance of going into the tome.
     */
    private static ItemStack randomMagicTomeItem(List<ResourceLocation> pool) {
        List<ManasSkill> magic = new ArrayList<>();
        for (ResourceLocation skillId : pool) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) magic.add(skill);
        }
        if (magic.isEmpty()) return ItemStack.EMPTY;
        return MagicTomeItem.createForMagic(magic.get(RANDOM.nextInt(magic.size())));
    }

    private BossRewards() {}
}
