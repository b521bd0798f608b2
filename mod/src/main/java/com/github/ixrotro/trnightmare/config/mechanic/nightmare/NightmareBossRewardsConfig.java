/*
 * Builds a NeoForge config spec at class load that gives each listed boss its own section under
 * "boss_rewards", with five keys seeded from hard-coded defaults: an EP toggle, a base EP amount,
 * and three string lists for item drops, skill drops and magic tome pools. The static block calls
 * register (directly or through epOnly) once per boss, and each call opens a section, defines the
 * keys and stores their handles in BOSS_REWARDS. Callers look a boss up with get and receive a
 * BossRewardSettings that reads the current config values on each call. Drop entries stay as plain
 * strings here, in the formats built by item and tomePool.
 */
package com.github.ixrotro.trnightmare.config.mechanic.nightmare;

import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.entity.DragonLordRegistration;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NightmareBossRewardsConfig {
    /**
     * Assigned exactly once, at the end of the static block, after every boss section has been
     * pushed and popped.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Sixteen skill ids joined by tomePool into one semicolon-separated pool entry. The three
     * daemon-type bosses below share it as their only tome pool.
     */
    private static final List<String> DEFAULT_DAEMON_TOME_POOL = List.of(
            "tensura:fire_storm",
            "tensura:icicle_rain",
            "tensura:thunder_orb",
            "tensura:tornado_blade",
            "tensura:recovery",
            "tensura:sleep_mist",
            "tensura:freeze",
            "tensura:magic_resistance",
            "tensura:possession",
            "tensura:ice_breaker",
            "tensura:dimensional_cutter",
            "tensura:full_recovery",
            "tensura:fire_lance",
            "tensura:ice_blizzard",
            "tensura:thunder_rain",
            "tensura:wind_gust");

    /**
     * Filled by register during the static block and read by get. This declaration must stay above
     * the static block, because static initializers run in source order and register would
     * otherwise find the map still null. LinkedHashMap keeps entries in registration order.
     */
    private static final Map<ResourceLocation, BossRewardSettings> BOSS_REWARDS = new LinkedHashMap<>();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Every per-boss section sits inside this group. The pop near the end of the block must
        // match it, or build would run with a section still open.
        builder.push("boss_rewards");

        // Two item drops with their own chances, one skill id without a chance (so the fallback
        // setting described on skillDrops applies), and the shared daemon tome pool.
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON.getId(), new BossDefaults(
                true,
                6_666_666,
                List.of(
                        item(TensuraMobDropItems.DAEMON_ESSENCE.getId(), 1, 3, 1.0F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.5F)),
                List.of("tensura:pride"),
                List.of(tomePool(DEFAULT_DAEMON_TOME_POOL))));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_ANCIENT_DAEMON.getId(), new BossDefaults(
                true,
                850_000,
                List.of(item(TensuraMobDropItems.DAEMON_ESSENCE.getId(), 1, 3, 1.0F)),
                List.of(),
                List.of(tomePool(DEFAULT_DAEMON_TOME_POOL))));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.getId(), new BossDefaults(
                true,
                6_666_666,
                List.of(
                        item(TensuraMobDropItems.DAEMON_ESSENCE.getId(), 1, 3, 1.0F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.5F)),
                List.of(),
                List.of(tomePool(DEFAULT_DAEMON_TOME_POOL))));
        // BossDefaults.empty still creates a full config section. EP is off and the lists are
        // empty until they are edited in the file.
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VERT.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_BLEU.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_JAUNE.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_BLANC.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VIOLET.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_NIOR.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH.getId(), new BossDefaults(
                true,
                7_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 1, 3, 0.5F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.45F)),
                List.of("tensura:wrath"),
                List.of()));
        // Skill entries here use the "id,chance" form, so each skill rolls at 0.15 instead of
        // using the fallback chance. The slime_chunk entry formats to
        // "tensura:slime_chunk,10,20,1.0".
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_RIMURU_DEMON_LORD.getId(), new BossDefaults(
                true,
                8_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 1, 2, 0.4F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.5F),
                        item(ResourceLocation.fromNamespaceAndPath("tensura", "slime_core"), 1, 1, 1.0F),
                        item(ResourceLocation.fromNamespaceAndPath("tensura", "slime_chunk"), 10, 20, 1.0F),
                        item(ResourceLocation.fromNamespaceAndPath("tensura", "hipokute_flower"), 1, 5, 1.0F)),
                List.of("tensura:predator,0.15", "tensura:great_sage,0.15"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_YUUKI_DESIRE.getId(), new BossDefaults(
                true,
                2_100_000,
                List.of(),
                List.of("tensura:creator"),
                List.of()));
        // EP is disabled by default, yet a base amount is still set. If grantEpReward is switched
        // on in the file, 1,800,000 is used without editing baseEpReward.
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_FREY.getId(), new BossDefaults(
                false,
                1_800_000,
                List.of(),
                List.of("tensura:reflector"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_KOKUYOU.getId(), BossDefaults.empty());
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.getId(), new BossDefaults(
                false,
                10_000_000,
                List.of(item(NightmareMobDrops.HOLY_ESSENCE.getId(), 2, 10, 0.5F)),
                List.of("tensura:absolute_severance"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_MARIABELL_ROSSO.getId(), new BossDefaults(
                false,
                1_400_000,
                List.of(),
                List.of("tensura:greed"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_AGERA.getId(), new BossDefaults(
                false,
                600_000,
                List.of(
                        item(TensuraMobDropItems.DAEMON_ESSENCE.getId(), 1, 3, 1.0F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.05F)),
                List.of(),
                List.of()));
        // All rewards are off by default, but the 400,000 base EP applies once grantEpReward is
        // enabled.
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_ARIOS.getId(), new BossDefaults(
                false,
                400_000,
                List.of(),
                List.of(),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_GLENDA.getId(), new BossDefaults(
                false,
                300_000,
                List.of(),
                List.of("tensura:sniper"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_LUCIUS.getId(), new BossDefaults(
                false,
                200_000,
                List.of(),
                List.of("tensura:fusionist"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_RAYMOND.getId(), new BossDefaults(
                false,
                200_000,
                List.of(),
                List.of("tensura:fighter"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.getId(), new BossDefaults(
                true,
                30_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 3, 13, 0.5F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.8F),
                        item(ResourceLocation.fromNamespaceAndPath("mysticism", "lightning_essence"), 3, 10, 0.75F)),
                List.of("trnightmare:investigator"),
                List.of()));
        // Same item drops as the Veldora entry above, but with no skill drop.
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_AGAINST.getId(), new BossDefaults(
                true,
                30_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 3, 13, 0.5F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.8F),
                        item(ResourceLocation.fromNamespaceAndPath("mysticism", "lightning_essence"), 3, 10, 0.75F)),
                List.of(),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.getId(), new BossDefaults(
                true,
                30_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 3, 13, 0.5F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.8F),
                        item(ResourceLocation.fromNamespaceAndPath("mysticism", "ice_essence"), 3, 10, 0.75F)),
                List.of("trnightmare:stasis", "tensura:envy"),
                List.of()));
        register(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.getId(), new BossDefaults(
                true,
                30_000_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 3, 13, 0.5F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.8F),
                        item(ResourceLocation.fromNamespaceAndPath("mysticism", "blaze_essence"), 3, 10, 0.75F)),
                List.of("trnightmare:endorse"),
                List.of()));

        register(builder, DragonLordRegistration.DRAGON_LORD.getId(), new BossDefaults(
                true,
                1_500_000,
                List.of(
                        item(TensuraMobDropItems.DRAGON_ESSENCE.getId(), 2, 6, 1.0F),
                        item(NightmareMobDrops.ELDER_ESSENCE.getId(), 1, 1, 0.35F)),
                List.of(),
                List.of()));

        // epOnly bosses grant EP and nothing else. This one takes its id from the registration
        // class, while the ones below build ids in the trnightmare namespace through trn.
        epOnly(builder, SentientBossEntityRegistration.SENTIENT_BOSS_VELDANAVA.getId(), 47_500_000);
        epOnly(builder, trn("chaos_dragon"), 35_000_000);
        epOnly(builder, trn("drago_warden"), 12_000_000);
        epOnly(builder, trn("void_serpent"), 6_000_000);
        epOnly(builder, trn("lich_of_gehenna"), 2_750_000);
        epOnly(builder, trn("zeldris"), 900_000);
        epOnly(builder, trn("gloxinia"), 900_000);
        epOnly(builder, trn("monspeet"), 900_000);
        epOnly(builder, trn("drole"), 720_000);
        epOnly(builder, trn("fraudrin"), 450_000);
        epOnly(builder, trn("galand"), 450_000);
        epOnly(builder, trn("grayroad"), 415_000);
        epOnly(builder, trn("derieri"), 405_000);
        epOnly(builder, trn("baruja"), 325_000);
        epOnly(builder, trn("hendrickson"), 180_000);
        epOnly(builder, trn("greater_light_spirit"), 67_500);
        epOnly(builder, trn("greater_dark_spirit"), 67_500);

        builder.pop();
        // Calling build seals the spec. No sections can be added after this point, so every
        // register call must come before it.
        SPEC = builder.build();
    }

    /**
     * Returns null for any id that register never saw, so callers must handle bosses without a
     * section. The lookup uses the full namespaced id, not just the section name.
     */
    public static BossRewardSettings get(ResourceLocation bossId) {
        return BOSS_REWARDS.get(bossId);
    }

    /**
     * Each call opens a section named by the id's path only, so the namespace does not appear in
     * the config file. It defines the five keys with the given defaults, stores the handles under
     * the full id, and closes the section. Calling it after SPEC is built would have no effect on
     * the spec.
     */
    private static void register(ModConfigSpec.Builder builder, ResourceLocation bossId, BossDefaults defaults) {
        builder.push(bossId.getPath());

        // The boolean default comes straight from BossDefaults. A boss registered with empty()
        // starts with this set to false.
        ModConfigSpec.BooleanValue grantEpReward = builder
                .comment("If true, this boss grants EP rewards using baseEpReward.")
                .define("grantEpReward", defaults.grantEpReward());

        // The range rejects negative values, and the upper bound is Integer.MAX_VALUE, so any
        // non-negative int is accepted.
        ModConfigSpec.IntValue baseEpReward = builder
                .comment("Base EP reward used for aura/magicule rewards when this boss dies.")
                .defineInRange("baseEpReward", defaults.baseEpReward(), 0, Integer.MAX_VALUE);

        // The defaults are given as a supplier built from the record accessor. Every element is
        // checked with isString, and an empty list is an accepted value.
        ModConfigSpec.ConfigValue<List<? extends String>> itemDrops = builder
                .comment("Item drop entries: modid:item,min,max,chance")
                .defineListAllowEmpty(List.of("itemDrops"), defaults::itemDrops, NightmareBossRewardsConfig::isString);

        ModConfigSpec.ConfigValue<List<? extends String>> skillDrops = builder
                .comment("Skill drop entries: modid:skill or modid:skill,chance. If chance is omitted, the Tensura otherworlder skill drop setting is used.")
                .defineListAllowEmpty(List.of("skillDrops"), defaults::skillDrops, NightmareBossRewardsConfig::isString);

        ModConfigSpec.ConfigValue<List<? extends String>> magicTomePools = builder
                .comment("Magic tome pool entries: skill1;skill2;skill3 or chance;skill1;skill2;skill3. One random skill from the pool becomes a tome if the entry succeeds.")
                .defineListAllowEmpty(List.of("magicTomePools"), defaults::magicTomePools, NightmareBossRewardsConfig::isString);

        // The settings hold the live ConfigValue handles, not the default values, so reads done
        // later see whatever the loaded file contains.
        BOSS_REWARDS.put(bossId, new BossRewardSettings(grantEpReward, baseEpReward, itemDrops, skillDrops, magicTomePools));
        // Closes the section opened at the top of this method, so the next boss is defined as a
        // sibling under "boss_rewards".
        builder.pop();
    }

    private static ResourceLocation trn(String path) {
        // For example, trn("zeldris") produces the id "trnightmare:zeldris", whose config section
        // is named "zeldris".
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    private static void epOnly(ModConfigSpec.Builder builder, ResourceLocation bossId, int baseEp) {
        // Forces grantEpReward to true and leaves all three lists empty, so only the base EP
        // amount varies between these bosses.
        register(builder, bossId, new BossDefaults(true, baseEp, List.of(), List.of(), List.of()));
    }

    /**
     * Element validator for the three list keys. It accepts only String instances, so numbers or
     * nested lists written in the file fail validation.
     */
    private static boolean isString(Object value) {
        return value instanceof String;
    }

    /**
     * Produces the "modid:item,min,max,chance" form described on itemDrops, using the id's
     * namespace:path text and Java's float formatting. For example, item(tensura:hipokute_flower,
     * 1, 5, 1.0F) gives "tensura:hipokute_flower,1,5,1.0", and 0.45F appears as "0.45". Nothing
     * here checks that min is at most max or that chance lies between 0 and 1.
     */
    private static String item(ResourceLocation id, int min, int max, float chance) {
        return id + "," + min + "," + max + "," + chance;
    }

    /**
     * Joins the skill ids with ";" and no leading chance, producing the "skill1;skill2;..." form
     * of a tome pool entry.
     */
    private static String tomePool(List<String> skillIds) {
        return String.join(";", skillIds);
    }

    /**
     * Compile-time defaults for one boss, used only while register defines its keys. They are not
     * kept after class load.
     */
    private record BossDefaults(boolean grantEpReward, int baseEpReward, List<String> itemDrops, List<String> skillDrops, List<String> magicTomePools) {
        private static BossDefaults empty() {
            return new BossDefaults(false, 0, List.of(), List.of(), List.of());
        }
    }

    /**
     * Read-only view of one boss's section. Each accessor queries its ConfigValue again, so the
     * results follow config reloads instead of returning a snapshot.
     */
    public static final class BossRewardSettings {
        private final ModConfigSpec.BooleanValue grantEpReward;
        private final ModConfigSpec.IntValue baseEpReward;
        private final ModConfigSpec.ConfigValue<List<? extends String>> itemDrops;
        private final ModConfigSpec.ConfigValue<List<? extends String>> skillDrops;
        private final ModConfigSpec.ConfigValue<List<? extends String>> magicTomePools;

        /**
         * Private, so instances come only from register during the static block.
         */
        private BossRewardSettings(
                ModConfigSpec.BooleanValue grantEpReward,
                ModConfigSpec.IntValue baseEpReward,
                ModConfigSpec.ConfigValue<List<? extends String>> itemDrops,
                ModConfigSpec.ConfigValue<List<? extends String>> skillDrops,
                ModConfigSpec.ConfigValue<List<? extends String>> magicTomePools) {
            this.grantEpReward = grantEpReward;
            this.baseEpReward = baseEpReward;
            this.itemDrops = itemDrops;
            this.skillDrops = skillDrops;
            this.magicTomePools = magicTomePools;
        }

        public boolean grantEpReward() {
            return this.grantEpReward.get();
        }

        public int baseEpReward() {
            return this.baseEpReward.get();
        }

        /**
         * Returns a fresh list on each call, so callers cannot change the stored config value
         * through it.
         */
        public List<String> itemDrops() {
            return copyStrings(this.itemDrops.get());
        }

        public List<String> skillDrops() {
            return copyStrings(this.skillDrops.get());
        }

        public List<String> magicTomePools() {
            return copyStrings(this.magicTomePools.get());
        }

        /**
         * Narrows List<? extends String> to List<String>. The result of Stream.toList is
         * unmodifiable, so callers must copy it before adding or removing entries.
         */
        private static List<String> copyStrings(List<? extends String> values) {
            return values.stream().map(String::valueOf).toList();
        }
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private NightmareBossRewardsConfig() {
    }
}
