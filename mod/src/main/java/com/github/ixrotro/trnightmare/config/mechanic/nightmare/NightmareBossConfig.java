/*
 * Declares a NeoForge config spec of boss-replacement rarities, pool weights and dragon-form
 * numbers, all held in static fields that the static initializer sets once. A single builder walks
 * a tree of sections with push and pop. Each defineInRange call adds a commented, range-checked
 * entry at the current section path and returns the handle stored in the matching field. The spec
 * is built only after every entry is defined and every section is closed. The class keeps no
 * instance state, and readers go through the static handles.
 */
package com.github.ixrotro.trnightmare.config.mechanic.nightmare;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for the rare boss replacements that can swap out ordinary mobs
 * (true dragons, hell bosses, otherworlder bosses and phantom bosses),
 * plus the dragon-form tuning of the true dragon bosses.
 * <p>
 * <b>Every rarity is the reciprocal of its replacement chance: a spawn is
 * replaced with probability {@code 1 / value}.</b> Set a rarity to {@code 0}
 * to disable that boss entirely (no replacement ever happens). Pool
 * rarities split their chance between the pool members using the
 * corresponding weight fields.
 * <p>
 * Exception: {@code kokuyouExtraChance} is an <em>additional</em>
 * spawn chance rather than a replacement.
 */
public final class NightmareBossConfig {

    /**
     * SPEC is assigned last in the static block, so it covers every value defined below; being
     * static final, it is set once, when the class initializes, together with all the handles.
     */
    public static final ModConfigSpec SPEC;

    // ── True dragons (replace Leech Lizards) ──────────────────────

    public static final ModConfigSpec.IntValue veldoraRarity;
    /**
     * Each rarity is a whole number X read as 1 in X, so the default 80000 for veldoraRarity means
     * a 1/80000 chance, or 0.00125 percent.
     */
    public static final ModConfigSpec.IntValue veldoraAgainstRarity;
    public static final ModConfigSpec.IntValue velzardRarity;
    public static final ModConfigSpec.IntValue velgryndRarity;

    // ── Hell bosses (replace daemons) ─────────────────────────────

    public static final ModConfigSpec.IntValue crimsonRarity;
    public static final ModConfigSpec.IntValue ageraRarity;
    public static final ModConfigSpec.IntValue ancientDaemonRarity;
    public static final ModConfigSpec.IntValue primordialDaemonAspectRarity;
    /**
     * These six weights are described as relative weights, not rarities, so a weight of 2 is meant
     * to appear twice as often as a weight of 1 within the same pool.
     */
    public static final ModConfigSpec.IntValue vertWeight;
    public static final ModConfigSpec.IntValue bleuWeight;
    public static final ModConfigSpec.IntValue jauneWeight;
    public static final ModConfigSpec.IntValue blancWeight;
    public static final ModConfigSpec.IntValue violetWeight;
    public static final ModConfigSpec.IntValue niorWeight;

    // ── Otherworlder bosses (replace otherworlders) ───────────────

    public static final ModConfigSpec.IntValue milimWrathRarity;
    public static final ModConfigSpec.IntValue yuukiRarity;
    public static final ModConfigSpec.IntValue rimuruDemonLordRarity;
    public static final ModConfigSpec.IntValue mariabellRarity;
    public static final ModConfigSpec.IntValue masayuukiRarity;
    public static final ModConfigSpec.IntValue glendaAriosRarity;
    /**
     * Going by the section comments, glendaWeight and ariosWeight, like luciusWeight and
     * raymondWeight, only matter once their pool's own rarity roll has succeeded.
     */
    public static final ModConfigSpec.IntValue glendaWeight;
    public static final ModConfigSpec.IntValue ariosWeight;
    public static final ModConfigSpec.IntValue luciusRaymondRarity;
    public static final ModConfigSpec.IntValue luciusWeight;
    public static final ModConfigSpec.IntValue raymondWeight;
    /**
     * kokuyouExtraChance uses the same 1 in X reading as the rarities but adds a spawn instead of
     * swapping one; its default of 1000000 makes it the rarest entry in the file.
     */
    public static final ModConfigSpec.IntValue kokuyouExtraChance;

    // ── Phantom bosses (replace Phantoms) ─────────────────────────

    public static final ModConfigSpec.IntValue freyPhantomRarity;

    // ── Velgrynd Dragon mode ──────────────────────────────────────

    public static final ModConfigSpec.DoubleValue velgryndDragonHealth;
    public static final ModConfigSpec.DoubleValue velgryndBreathDamage;
    public static final ModConfigSpec.DoubleValue velgryndBiteDamage;
    public static final ModConfigSpec.DoubleValue velgryndCrushDamage;

    // ── Veldora Dragon mode ───────────────────────────────────────

    public static final ModConfigSpec.DoubleValue veldoraDragonHealth;
    public static final ModConfigSpec.DoubleValue veldoraBreathDamage;
    public static final ModConfigSpec.DoubleValue veldoraGustDamage;
    public static final ModConfigSpec.DoubleValue veldoraPounceDamage;
    public static final ModConfigSpec.DoubleValue veldoraPunchDamage;

    // ── Veldora Against Dragon mode ───────────────────────────────

    public static final ModConfigSpec.DoubleValue veldoraAgainstBreathDamage;
    public static final ModConfigSpec.DoubleValue veldoraAgainstGustDamage;
    public static final ModConfigSpec.DoubleValue veldoraAgainstPounceDamage;
    public static final ModConfigSpec.DoubleValue veldoraAgainstPunchDamage;

    // ── Velzard Dragon mode ───────────────────────────────────────

    public static final ModConfigSpec.DoubleValue velzardDragonHealth;
    public static final ModConfigSpec.DoubleValue velzardBreathDamage;
    public static final ModConfigSpec.DoubleValue velzardGustDamage;
    public static final ModConfigSpec.DoubleValue velzardPounceDamage;

    static {
        // One builder serves the whole spec, so every push must be matched by a pop before build;
        // otherwise later entries land inside the wrong section.
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Sections nest into dotted paths, so the first entry below is stored at
        // natural_replacements.true_dragons.veldoraRarity; renaming a section or key moves the
        // entry, and values saved under the old path are no longer read.
        b.push("natural_replacements");

        b.push("true_dragons");
        // Each define is chained straight off its own comment call so the text attaches to that
        // entry; the lower bound of 0 keeps negative rarities out of the valid range.
        veldoraRarity = b.comment("1 in X chance for Veldora to replace Leech Lizard. Set to 0 to disable.")
                .defineInRange("veldoraRarity", 80000, 0, Integer.MAX_VALUE);
        veldoraAgainstRarity = b.comment("1 in X chance for Veldora Against, the Headwind Dragon, to replace Leech Lizard. Set to 0 to disable.")
                .defineInRange("veldoraAgainstRarity", 120000, 0, Integer.MAX_VALUE);
        velzardRarity = b.comment("1 in X chance for Velzard to replace Leech Lizard. Set to 0 to disable.")
                .defineInRange("velzardRarity", 100000, 0, Integer.MAX_VALUE);
        velgryndRarity = b.comment("1 in X chance for Velgrynd to replace Leech Lizard. Set to 0 to disable.")
                .defineInRange("velgryndRarity", 100000, 0, Integer.MAX_VALUE);
        b.pop(); // true_dragons

        b.push("hell_bosses");
        crimsonRarity = b.comment("1 in X chance for Gii Crimson to replace a daemon. Set to 0 to disable.")
                .defineInRange("crimsonRarity", 25000, 0, Integer.MAX_VALUE);

        // At the default 1250, ageraRarity is by far the most common hell boss: 0.08 percent per
        // roll, against 0.004 percent for crimsonRarity at 25000.
        ageraRarity = b.comment("1 in X chance for Agera to replace a daemon. Set to 0 to disable.")
                .defineInRange("ageraRarity", 1250, 0, Integer.MAX_VALUE);

        ancientDaemonRarity = b.comment("1 in X chance for Ancient Daemon to replace a Lesser Daemon. Set to 0 to disable.")
                .defineInRange("ancientDaemonRarity", 12500, 0, Integer.MAX_VALUE);

        // Primordial Daemon aspects: the rarity decides whether any aspect
        // replaces the daemon at all (0 disables the whole pool); the
        // per-aspect weights below then pick which aspect appears, and a
        // weight of 0 disables that aspect.
        primordialDaemonAspectRarity = b.comment("1 in X chance for a Primordial Daemon aspect to replace a daemon in hell. Set to 0 to disable the whole pool.")
                .defineInRange("primordialDaemonAspectRarity", 11765, 0, Integer.MAX_VALUE);
        // The weights sit one level deeper, at hell_bosses.primordial_daemon_weights; with all six
        // at 1 and the pool rarity at 11765, each aspect gets one sixth of a 1 in 11765 chance,
        // about 1 in 70590.
        b.push("primordial_daemon_weights");
        // Equal weights split the pool evenly across all six aspects.
        vertWeight = b.comment("Relative spawn weight for Vert in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("vertWeight", 1, 0, Integer.MAX_VALUE);
        bleuWeight = b.comment("Relative spawn weight for Bleu in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("bleuWeight", 1, 0, Integer.MAX_VALUE);
        jauneWeight = b.comment("Relative spawn weight for Jaune in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("jauneWeight", 1, 0, Integer.MAX_VALUE);
        blancWeight = b.comment("Relative spawn weight for Blanc in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("blancWeight", 1, 0, Integer.MAX_VALUE);
        violetWeight = b.comment("Relative spawn weight for Violet in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("violetWeight", 1, 0, Integer.MAX_VALUE);
        niorWeight = b.comment("Relative spawn weight for Noir in the Primordial Daemon aspect pool. Set to 0 to disable.")
                .defineInRange("niorWeight", 1, 0, Integer.MAX_VALUE);
        // Two pops are needed here, first for the weights subsection and then for hell_bosses, so
        // that otherworlder_bosses opens as a sibling; dropping one would nest the otherworlder
        // entries under hell_bosses.
        b.pop(); // primordial_daemon_weights
        b.pop(); // hell_bosses

        b.push("otherworlder_bosses");
        // The otherworlder rarities are far smaller than the dragon ones: 100 means a 1 percent
        // chance, and mariabellRarity at 20 means 5 percent.
        milimWrathRarity = b.comment("1 in X chance for Milim Wrath to replace an Otherworlder. Set to 0 to disable.")
                .defineInRange("milimWrathRarity", 100, 0, Integer.MAX_VALUE);
        yuukiRarity = b.comment("1 in X chance for Yuuki Desire to replace an Otherworlder. Set to 0 to disable.")
                .defineInRange("yuukiRarity", 50, 0, Integer.MAX_VALUE);
        rimuruDemonLordRarity = b.comment("1 in X chance for True Demon Lord Rimuru Tempest to replace an Otherworlder. Set to 0 to disable.")
                .defineInRange("rimuruDemonLordRarity", 150, 0, Integer.MAX_VALUE);
        mariabellRarity = b.comment("1 in X chance for Mariabell Rosso to replace an Otherworlder. Set to 0 to disable.")
                .defineInRange("mariabellRarity", 20, 0, Integer.MAX_VALUE);
        masayuukiRarity = b.comment("1 in X chance for Masayuki to replace an Otherworlder. Set to 0 to disable.")
                .defineInRange("masayuukiRarity", 100, 0, Integer.MAX_VALUE);
        // Glenda / Arios pool: one roll for the pool, then the weights
        // below pick the member.
        glendaAriosRarity = b.comment("1 in X chance for the Glenda/Arios pool to replace an Otherworlder. Set to 0 to disable the whole pool.")
                .defineInRange("glendaAriosRarity", 20, 0, Integer.MAX_VALUE);
        // With glendaAriosRarity at 20 and both weights at 1, the pool fires 5 percent of the time
        // and each member gets 2.5 percent; raising glendaWeight to 3 would give Glenda 3.75
        // percent and Arios 1.25 percent.
        b.push("glenda_arios_weights");
        glendaWeight = b.comment("Relative spawn weight for Glenda in the Glenda/Arios replacement pool. Set to 0 to disable.")
                .defineInRange("glendaWeight", 1, 0, Integer.MAX_VALUE);
        ariosWeight = b.comment("Relative spawn weight for Arios in the Glenda/Arios replacement pool. Set to 0 to disable.")
                .defineInRange("ariosWeight", 1, 0, Integer.MAX_VALUE);
        b.pop(); // glenda_arios_weights
        // Lucius / Raymond pool: one roll for the pool, then the weights
        // below pick the member.
        luciusRaymondRarity = b.comment("1 in X chance for the Lucius/Raymond pool to replace an Otherworlder. Set to 0 to disable the whole pool.")
                .defineInRange("luciusRaymondRarity", 20, 0, Integer.MAX_VALUE);
        // Same layout as the Glenda/Arios pool: the defaults of 20, 1 and 1 give Lucius and
        // Raymond 2.5 percent each.
        b.push("lucius_raymond_weights");
        luciusWeight = b.comment("Relative spawn weight for Lucius in the Lucius/Raymond replacement pool. Set to 0 to disable.")
                .defineInRange("luciusWeight", 1, 0, Integer.MAX_VALUE);
        raymondWeight = b.comment("Relative spawn weight for Raymond in the Lucius/Raymond replacement pool. Set to 0 to disable.")
                .defineInRange("raymondWeight", 1, 0, Integer.MAX_VALUE);
        b.pop(); // lucius_raymond_weights
        // Kokuyou: an additional spawn chance, not a replacement.
        kokuyouExtraChance = b.comment("1 in X chance for Kokuyou to spawn additionally in Otherworlder biomes. Set to 0 to disable.")
                .defineInRange("kokuyouExtraChance", 1000000, 0, Integer.MAX_VALUE);
        b.pop(); // otherworlder_bosses

        b.push("phantom_bosses");
        // freyPhantomRarity defaults to 500, a 0.2 percent chance, in its own phantom_bosses
        // section under natural_replacements.
        freyPhantomRarity = b.comment("1 in X chance for Frey to replace a Phantom. Set to 0 to disable.")
                .defineInRange("freyPhantomRarity", 500, 0, Integer.MAX_VALUE);
        b.pop(); // phantom_bosses

        // Closing natural_replacements here puts the dragon-mode sections at the top level beside
        // it rather than inside it.
        b.pop(); // natural_replacements

        b.push("velgrynd_dragon_mode");
        // The share is bounded to 0.0..1.0, so at the default 0.5 a boss with 1000 max health
        // switches form at 500; 0 is documented as turning the form off.
        velgryndDragonHealth = b.comment("Share of her max health (0..1) at which the Velgrynd boss takes her Scorch Dragon form. Set to 0 to disable the form.")
                .defineInRange("velgryndDragonHealth", 0.5, 0.0, 1.0);
        // At one pulse every 4 ticks and 20 ticks per second, the default 90 comes to five pulses
        // and 450 damage for each second of breath.
        velgryndBreathDamage = b.comment("Damage of each pulse of Velgrynd's scorch breath in dragon form (a pulse every 4 ticks while it burns).")
                .defineInRange("velgryndBreathDamage", 90.0, 0.0, 100000.0);
        velgryndBiteDamage = b.comment("Damage of Velgrynd's diving bite in dragon form.")
                .defineInRange("velgryndBiteDamage", 260.0, 0.0, 100000.0);
        // Squeezing every half second for three seconds gives up to six squeezes, so the default
        // 70 adds up to at most 420 from the coils, and the fling deals 1.5 x 70 = 105.
        velgryndCrushDamage = b.comment("Damage of each squeeze while Velgrynd's dragon form has a target wrapped in her coils (every half second for three seconds); the final fling deals 1.5x this.")
                .defineInRange("velgryndCrushDamage", 70.0, 0.0, 100000.0);
        b.pop(); // velgrynd_dragon_mode

        b.push("veldora_dragon_mode");
        veldoraDragonHealth = b.comment("Share of his max health (0..1) at which the Veldora boss takes his Storm Dragon form. Set to 0 to disable the form.")
                .defineInRange("veldoraDragonHealth", 0.5, 0.0, 1.0);
        veldoraBreathDamage = b.comment("Damage of each pulse of Veldora's storm breath in dragon form (a pulse every 4 ticks while it roars).")
                .defineInRange("veldoraBreathDamage", 95.0, 0.0, 100000.0);
        // At the default 110, the three wingbeats deal 110, 110 and 165, or 385 in total to a
        // target caught by all of them.
        veldoraGustDamage = b.comment("Damage of each of the three wingbeats of Veldora's Tempest Wingbeat in dragon form; the last beat deals 1.5x this and calls black lightning down on everything it hits.")
                .defineInRange("veldoraGustDamage", 110.0, 0.0, 100000.0);
        veldoraPounceDamage = b.comment("Damage of Veldora's Thunder Crash in dragon form, when he dives and slams into the ground.")
                .defineInRange("veldoraPounceDamage", 300.0, 0.0, 100000.0);
        // At the default 140, the three-punch combo deals 140, 140 and 224, a total of 504.
        veldoraPunchDamage = b.comment("Damage of each of Veldora's dragon-form punches (a three-punch combo at close range; the last punch deals 1.6x this and calls black lightning).")
                .defineInRange("veldoraPunchDamage", 140.0, 0.0, 100000.0);
        b.pop(); // veldora_dragon_mode

        // These four values mirror the Veldora dragon-mode damages one for one and share their
        // defaults, but this section defines no health share of its own.
        b.push("veldora_against_dragon_mode");
        veldoraAgainstBreathDamage = b.comment("Damage of each pulse of Veldora Against's headwind breath in dragon form (a pulse every 4 ticks while it roars).")
                .defineInRange("veldoraAgainstBreathDamage", 95.0, 0.0, 100000.0);
        veldoraAgainstGustDamage = b.comment("Damage of each of the three wingbeats of Veldora Against's Headwind Wingbeat in dragon form; the last beat deals 1.5x this and calls crimson lightning down on everything it hits.")
                .defineInRange("veldoraAgainstGustDamage", 110.0, 0.0, 100000.0);
        veldoraAgainstPounceDamage = b.comment("Damage of Veldora Against's Crimson Crash in dragon form, when he dives and slams into the ground.")
                .defineInRange("veldoraAgainstPounceDamage", 300.0, 0.0, 100000.0);
        veldoraAgainstPunchDamage = b.comment("Damage of each of Veldora Against's dragon-form punches (a three-punch combo at close range; the last punch deals 1.6x this and calls crimson lightning).")
                .defineInRange("veldoraAgainstPunchDamage", 140.0, 0.0, 100000.0);
        b.pop(); // veldora_against_dragon_mode

        b.push("velzard_dragon_mode");
        velzardDragonHealth = b.comment("Share of her max health (0..1) at which the Velzard boss takes her White Ice Dragon form. Set to 0 to disable the form.")
                .defineInRange("velzardDragonHealth", 0.5, 0.0, 1.0);
        // Velzard's defaults run slightly above the other dragons: breath 100 against 90 and 95,
        // pounce 320 against 300, and a last wingbeat of 1.5 x 115 = 172.5.
        velzardBreathDamage = b.comment("Damage of each pulse of Velzard's freezing breath in dragon form (a pulse every 4 ticks while it blows); everything it hits is frozen and slowed.")
                .defineInRange("velzardBreathDamage", 100.0, 0.0, 100000.0);
        velzardGustDamage = b.comment("Damage of each of the three wingbeats of Velzard's Blizzard Wingbeat in dragon form; the last beat deals 1.5x this and freezes everything it hits.")
                .defineInRange("velzardGustDamage", 115.0, 0.0, 100000.0);
        velzardPounceDamage = b.comment("Damage of Velzard's Glacier Crash in dragon form, when she dives and slams into the ground.")
                .defineInRange("velzardPounceDamage", 320.0, 0.0, 100000.0);
        b.pop(); // velzard_dragon_mode

        // build comes after the final pop, so every section is closed when the spec is created.
        SPEC = b.build();
    }

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static config handles.
     */
    private NightmareBossConfig() {}
}
