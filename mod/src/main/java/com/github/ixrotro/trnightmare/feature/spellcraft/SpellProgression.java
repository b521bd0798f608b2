/*
 * Turns a compiled spell into the one the caster actually gets, and grows the caster's progression
 * from what their casts do. compile runs SpellCompiler at the mastery tier, then adjust changes
 * the result in place: affinity, path, path tiers, realm, skills, slayer mode, overcast, and a
 * final clamp. landed and killed award mastery points, affinity, awakening and one-time
 * discoveries. Each growth path gathers new discovery ids in a fresh list through discover, saves
 * the player's SpellcraftData, then passes the list to announce, which messages the player and
 * syncs.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The progression layer for spellcraft: mastery tiers, elemental affinity, skills, paths, realm and
 * slayer state, and discoveries. It only modulates the numbers {@link SpellCompiler} produced.
 */
public final class SpellProgression {
    private SpellProgression() {
    }

    /**
     * Reads the config on every call instead of holding it in a field, so each check uses whatever
     * get() currently returns.
     */
    private static NightmareSpellcraftConfig cfg() {
        return NightmareSpellcraftConfig.get();
    }

    // ---- Mastery tiers -----------------------------------------------
    public enum Tier {
        /**
         * The threshold is the fraction of castsToMaster needed to reach the tier. backfire scales
         * the configured overcast backfire chance. tier() never checks MASTERED's threshold; only
         * the fullyMastered flag returns MASTERED.
         */
        NOVICE("novice", 0.00, 1.00),
        ADEPT("adept", 0.25, 0.75),
        EXPERT("expert", 0.60, 0.50),
        MASTERED("mastered", 1.00, 0.25);

        private final String id;
        private final double threshold;
        private final double backfire;

        Tier(String id, double threshold, double backfire) {
            this.id = id;
            this.threshold = threshold;
            this.backfire = backfire;
        }

        public String key() {
            return "trnightmare.spellcraft.tier." + id;
        }

        public double threshold() {
            return threshold;
        }
    }

    /**
     * Example with castsToMaster 100: mastery 60 gives f 0.6 and EXPERT, while 59 gives ADEPT.
     * Mastery at or above castsToMaster still gives EXPERT unless the flag is set. The max(1, ...)
     * stops a zero or negative config from dividing by zero.
     */
    public static Tier tier(double mastery, boolean fullyMastered) {
        if (fullyMastered) {
            return Tier.MASTERED;
        }
        double f = mastery / Math.max(1, cfg().castsToMaster);
        if (f >= Tier.EXPERT.threshold) {
            return Tier.EXPERT;
        }
        if (f >= Tier.ADEPT.threshold) {
            return Tier.ADEPT;
        }
        return Tier.NOVICE;
    }

    /**
     * How much of an old design's mastery survives an edit down to {@code next}. An edit that changes
     * school, element, type, form or technique returns {@code 0}; otherwise each changed level, anchor,
     * modifier, modifier option or tuning reduces the share kept.
     */
    public static double retention(SpellDesign old, SpellDesign next) {
        if (old.school != next.school || old.element != next.element
                || old.type != next.type || old.form != next.form || old.technique != next.technique) {
            return 0.0;
        }
        // Penalties multiply together. A changed level and a changed anchor keep 0.5 * 0.75 =
        // 0.375.
        double keep = 1.0;
        if (old.level != next.level) {
            keep *= 0.5;
        }
        if (old.anchor != next.anchor) {
            keep *= 0.75;
        }
        // Sets drop duplicate modifiers, so a repeated entry is counted once.
        Set<String> a = new HashSet<>(old.modifiers);
        Set<String> b = new HashSet<>(next.modifiers);
        int lost = 0;
        int gained = 0;
        for (String m : a) {
            if (!b.contains(m)) {
                lost++;
            }
        }
        for (String m : b) {
            if (!a.contains(m)) {
                gained++;
            } else if (!Objects.equals(old.option(m), next.option(m))) {
                keep *= 0.8;
            }
        }
        // Lost and gained modifiers are not added together; the larger count sets the halving. Old
        // {a,b} and new {a,c,d} lose 1 and gain 2, so keep is multiplied by 0.5^2 = 0.25. Swapping
        // one modifier for another counts as one step.
        keep *= Math.pow(0.5, Math.max(lost, gained));
        if (!old.tuning.equals(next.tuning)) {
            keep *= 0.75;
        }
        return keep;
    }

    /**
     * Power band of a target (3, 4 or 5), from its true demon lord/hero or seed/egg state and its
     * magicule ceiling. A missing target counts as 5.
     */
    public static int worthyLevel(@Nullable LivingEntity target) {
        if (target == null) {
            return 5;
        }
        IExistence ep = TensuraStorages.getExistenceFrom(target);
        boolean calamity = ep != null && (ep.isTrueDemonLord() || ep.isTrueHero());
        // grand includes calamity, so any true demon lord or hero also passes the band-4 check.
        boolean grand = calamity || (ep != null && (ep.isDemonLordSeed() || ep.isHeroEgg()));
        double max = EnergyHelper.getMaxMagicule(target);
        // Band 5 is checked first so a calamity target never falls into band 4. With no existence
        // data, only the magicule ceiling decides the band.
        if (calamity || max >= cfg().calamityMagicules) {
            return 5;
        }
        if (grand || max >= cfg().grandMagicules) {
            return 4;
        }
        return 3;
    }

    // ---- Skill lookups -----------------------------------------------
    /** True while Chant Annulment is toggled on. */
    public static boolean chantAnnulment(LivingEntity entity) {
        return SkillUtils.isSkillToggled(entity, ExtraSkills.CHANT_ANNULMENT.get());
    }

    public static boolean thoughtAcceleration(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ExtraSkills.THOUGHT_ACCELERATION.get());
    }

    public static boolean sage(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ExtraSkills.SAGE.get());
    }

    public static boolean greatSage(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, UniqueSkills.GREAT_SAGE.get());
    }

    public static boolean magicSense(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ExtraSkills.MAGIC_SENSE.get());
    }

    // ---- Affinity tiers ---------------------------------------------
    /** Affinity cutoffs for tiers 1..4; tier 0 is everything below the first. */
    public static final int[] AFFINITY_TIERS = {25, 50, 75, 100};
    /** Named tiers 0..4, used in the affinity discovery names. */
    public static final String[] AFFINITY_NAMES = {"wanderer", "attuned", "devoted", "exalted", "sovereign"};

    /**
     * Counts the cutoffs reached. Example: 60 reaches 25 and 50, giving tier 2, "devoted". 100
     * gives tier 4 and 24.9 gives tier 0.
     */
    public static int affinityTier(double value) {
        int tier = 0;
        for (int threshold : AFFINITY_TIERS) {
            if (value >= threshold) {
                tier++;
            }
        }
        return tier;
    }

    /**
     * Upper bound for stored affinity; addAffinity clamps every value to [0, AFFINITY_MAX].
     */
    public static final double AFFINITY_MAX = 100;

    // ---- Allowances, the modulated version -------------------------

    /**
     * The modifier cap for this design, widened by Great Sage, the Arcanist path, its capstone and
     * mastery, and an awakened design.
     */
    public static int modifierCap(SpellcraftData data, SpellDesign d, @Nullable LivingEntity caster) {
        // Starts from the player's base cap. Each source below adds one, for at most five extra.
        // Great Sage counts only when a caster is given.
        int cap = data.maxModifiers();
        if (caster != null && greatSage(caster)) {
            cap += 1;
        }
        if (data.path == SpellPath.ARCANIST) {
            cap += 1;
        }
        if (data.hasCapstone(SpellPath.ARCANIST)) {
            cap += 1;
        }
        if (data.hasMastery(SpellPath.ARCANIST)) {
            cap += 1;
        }
        if (d.awakened) {
            cap += 1;
        }
        return cap;
    }

    /**
     * The tuning budget for this design, widened by Sage or Great Sage, the Arcanist path and its
     * capstone, an awakened design and an affinity tier of 3 or more.
     */
    public static int tuningBudget(SpellcraftData data, SpellDesign d, @Nullable LivingEntity caster) {
        // Sage and Great Sage share one +1 and do not stack. All sources together add at most 1 +
        // 2 + 1 + 2 + 1 = 7 to the level's base budget.
        int budget = SpellTuning.budget(d.level);
        if (caster != null && (greatSage(caster) || sage(caster))) {
            budget += 1;
        }
        if (data.path == SpellPath.ARCANIST) {
            budget += 2;
        }
        if (data.hasCapstone(SpellPath.ARCANIST)) {
            budget += 1;
        }
        if (d.awakened) {
            budget += 2;
        }
        if (affinityTier(data.affinity(d.element)) >= 3) {
            budget += 1;
        }
        return budget;
    }

    // ---- Composition -------------------------------------------------

    /**
     * Compiles the design for the mage's mastery tier, then applies what the compiler can't see:
     * affinity, path, skills, realm, slayer mode and overcast.
     */
    public static CompiledSpell compile(SpellDesign d, double mastery, boolean mastered,
                                        SpellcraftData data, @Nullable LivingEntity caster) {
        // The mastery tier is fixed here. adjust then changes the same object in place, so its
        // multipliers act on the tier-scaled numbers.
        CompiledSpell s = SpellCompiler.compile(d, tier(mastery, mastered));
        adjust(s, d, data, caster);
        return s;
    }

    public static void adjust(CompiledSpell s, SpellDesign d, SpellcraftData data,
                              @Nullable LivingEntity caster) {
        // Affinity bonuses add up. Tier 4 gets the 5% cost cut, the 8% power rise and the 10%
        // shorter chant together.
        int atier = affinityTier(data.affinity(d.element));
        if (atier >= 1) {
            s.cost *= 0.95;
        }
        if (atier >= 2) {
            s.power *= 1.08f;
        }
        if (atier >= 4) {
            s.chantSeconds *= 0.9f;
        }

        // Only FIELD and SIGIL count as stationary; every other form is mobile for the path
        // bonuses.
        boolean stationary = d.form == SpellForm.FIELD || d.form == SpellForm.SIGIL;
        boolean mobile = !stationary;

        if (data.path != null) {
            switch (data.path) {
                case ELEMENTALIST -> {
                    // Two or more channelled elements make a multi-element spell.
                    if (SpellOptions.channels(d).elements().size() >= 2) {
                        s.power *= 1.10f;
                    }
                    if (data.hasCapstone(SpellPath.ELEMENTALIST)) {
                        // The capstone applies each active resonance's own changes to the spell in
                        // place.
                        for (SpellResonance r : SpellResonance.active(d)) {
                            r.apply(s);
                        }
                    }
                }
                case RITUALIST -> {
                    if (stationary) {
                        s.duration *= 1.4f;
                        s.radius *= 1.15f;
                        s.power *= 1.15f;
                        if (data.hasCapstone(SpellPath.RITUALIST)) {
                            // Fixed values replace whatever the compiler set for rearm and pulse.
                            s.rearm = 1;
                            s.pulse = 7;
                        }
                    }
                }
                case BATTLEMAGE -> {
                    if (mobile) {
                        s.chantSeconds *= 0.8f;
                        s.channelPower *= 1.25f;
                        if (data.hasCapstone(SpellPath.BATTLEMAGE)) {
                            s.cooldown *= 0.75f;
                        }
                    }
                }
                default -> {
                }
            }
        }
        // Runs after the base path switch, so mastery bonuses multiply onto numbers the base path
        // has already scaled.
        applyPathTiers(s, d, data, stationary);

        if (caster != null && SpellWorlds.inOwnRealm(caster)) {
            s.power *= 1.0f + (float) Math.max(0, cfg().worldRealmPower);
        }

        if (caster != null) {
            // The two skills stack by multiplying: with both, the chant takes 0.5 * 0.85 = 0.425
            // of its time.
            if (SpellProgression.chantAnnulment(caster)) {
                s.chantSeconds *= 0.5f;
            }
            if (SpellProgression.thoughtAcceleration(caster)) {
                s.chantSeconds *= 0.85f;
                if (s.channel > 0) {
                    // A channel is two shorter but never drops below four; for example, 10 becomes
                    // 8.
                    s.channel = Math.max(4, s.channel - 2);
                }
            }
        }

        if (caster != null && d.school.slayer()
                && SpellSlayers.inMode(caster, d.school, d.element)) {
            s.power *= 1.0f + (float) Math.max(0, cfg().slayerModeBonus);
        }

        // A design above the player's max level is overcast. Its cost is multiplied here, and
        // backfireChance then gives it a non-zero chance.
        if (d.level > data.maxLevel()) {
            s.overcast = true;
            s.cost *= cfg().overcastCost;
        }

        // The clamps run last so they bound the product of every multiplier above. Cost is rounded
        // with a minimum of 1, chant time can't go below 0, and cooldown can't go below 0.5.
        s.cost = Math.max(1, Math.round(s.cost));
        s.chantSeconds = Math.max(0, s.chantSeconds);
        s.cooldown = Math.max(0.5f, s.cooldown);
    }

    private static void applyPathTiers(CompiledSpell s, SpellDesign d, SpellcraftData data,
                                       boolean stationary) {
        if (data.path == null) {
            return;
        }
        // Only the player's current path gets tier bonuses, and m and c refer to that path alone.
        boolean m = data.hasMastery(data.path);
        boolean c = data.hasCapstone(data.path);
        // tech is the same shape test key() and landed use; it also ensures d.technique is
        // non-null for the checks below.
        boolean tech = d.spellcraftShape && d.technique != null;
        switch (data.path) {
            case ELEMENTALIST -> {
                if (m && SpellOptions.channels(d).elements().size() >= 2) {
                    s.power *= 1.15f;
                    s.cost *= 0.9;
                }
            }
            case RITUALIST -> {
                if (m && stationary) {
                    s.radius *= 1.2f;
                }
            }
            case BATTLEMAGE -> {
                if (m && !stationary) {
                    s.cooldown *= 0.85f;
                    s.chantSeconds *= 0.9f;
                }
            }
            case SUMMONER -> {
                if (tech && d.technique == SpellTechnique.FAMILIAR) {
                    s.power *= 1.15f;
                    s.potency *= 1.5f;
                    if (c) {
                        s.duration *= 1.5f;
                    }
                    if (m) {
                        s.count++;
                    }
                }
            }
            case WARDEN -> {
                if (tech && d.technique.sustained()) {
                    s.cost *= 0.9;
                    if (c) {
                        s.size *= 1.25f;
                        s.radius *= 1.25f;
                    }
                }
            }
            case HEXER -> {
                // Every Hexer spell gains potency. The hexer level is 2 with mastery, 1 with only
                // the capstone and 0 with neither.
                s.potency *= 1.4f;
                s.hexer = m ? 2 : c ? 1 : 0;
            }
            default -> {
            }
        }
    }

    /**
     * The chance an overcast cast backfires, scaled by the spell's mastery tier; zero when the spell
     * isn't overcast.
     */
    public static double backfireChance(CompiledSpell s) {
        // Example: overcastBackfire 0.4 on a spell compiled at ADEPT (0.75) gives 0.3.
        return s.overcast ? cfg().overcastBackfire * s.tier.backfire : 0.0;
    }

    // ---- Growth ------------------------------------------------------

    /**
     * A cast actually hit: grant its mastery point (two when overcast), affinity and one-time
     * discoveries. Runs at most once per cast and never for scroll casts.
     */
    public static void landed(SpellContext sc) {
        SpellContext.Credit credit = sc.credit;
        // The flag is set before the player and scroll checks. A cast is consumed on its first
        // landing even when it grants nothing, so repeated hits of one cast never grant twice.
        if (credit.landed) {
            return;
        }
        credit.landed = true;
        if (!(sc.caster instanceof ServerPlayer player) || credit.scroll) {
            return;
        }
        // credit.mastery controls only the mastery points. Affinity and discoveries below are
        // still granted without it.
        if (credit.mastery) {
            sc.instance.addMasteryPoint(player);
            if (sc.spell.overcast) {
                sc.instance.addMasteryPoint(player);
            }
        }
        SpellcraftData data = SpellcraftData.get(player);
        // Gathers this call's new discoveries so one announce reports them all after a single
        // save.
        List<String> fresh = new ArrayList<>();

        gainAffinity(data, sc.design, fresh);

        discover(data, "form_" + sc.design.form.id(), fresh);
        discover(data, "school_" + sc.design.school.id(), fresh);
        if (sc.design.spellcraftShape && sc.design.technique != null) {
            discover(data, sc.design.technique.node(), fresh);
        }
        for (SpellResonance r : SpellResonance.active(sc.design)) {
            discover(data, "resonance_" + r.id(), fresh);
        }
        if (sc.spell.overcast) {
            discover(data, "overcast", fresh);
        }
        ServerLevel level = sc.level;
        BlockPos headPos = player.blockPosition().above();
        // Open sky needs a dimension that has a sky and a clear view up from the block above the
        // player's feet.
        boolean openSky = !SpellCelestial.skyless(level) && level.canSeeSky(headPos);
        // Moon phase 0 counts as the full moon, and only at night under open sky.
        if (openSky && level.isNight() && level.getMoonPhase() == 0) {
            discover(data, "full_moon", fresh);
        }
        // The modulo keeps the time inside one day, so the 4500–7500 tick window around noon
        // matches on any day.
        long dayTime = level.getDayTime() % 24_000L;
        if (openSky && level.isDay() && dayTime >= 4_500L && dayTime <= 7_500L) {
            discover(data, "high_noon", fresh);
        }
        // Unlike the moon and noon checks, the storm check does not use openSky; it needs thunder
        // and rain at the head position.
        if (level.isThundering() && level.isRainingAt(headPos)) {
            discover(data, "storm", fresh);
        }
        // Saves before announcing so the sync in announce sends the updated data.
        data.save(player);
        announce(player, fresh);
    }

    public static void killed(SpellContext sc, LivingEntity target) {
        // Unlike landed, killed has no once-per-cast guard; each kill reported for the cast is
        // counted.
        if (!(sc.caster instanceof ServerPlayer player) || sc.credit.scroll) {
            return;
        }
        boolean boss = target.getType().is(Tags.EntityTypes.BOSSES);
        SpellcraftData data = SpellcraftData.get(player);
        List<String> fresh = new ArrayList<>();
        if (boss) {
            discover(data, "boss_slayer", fresh);
        }
        CompoundTag root = sc.instance.getOrCreateTag();
        boolean awakened = false;
        // Awakening progress lives in the design tag stored on the skill instance. It advances
        // only after the skill is mastered and stops once awakened is set.
        if (root.contains("spellcraft_design") && sc.instance.isMastered(player)) {
            CompoundTag stored = root.getCompound("spellcraft_design");
            if (!stored.getBoolean("awakened")) {
                int kills = stored.getInt("awakenKills") + 1;
                stored.putInt("awakenKills", kills);
                // A boss kill awakens at once. Otherwise, with awakenKills 5, the fifth counted
                // kill does it; a config of zero or less counts as 1.
                if (boss || kills >= Math.max(1, cfg().awakenKills)) {
                    stored.putBoolean("awakened", true);
                    awakened = true;
                    discover(data, "first_awakening", fresh);
                }
                // Writes the compound back and marks the instance and the player's skill storage
                // dirty so the new count persists.
                root.put("spellcraft_design", stored);
                sc.instance.markDirty();
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        }
        if (awakened) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.awakened", sc.design.name)
                    .withStyle(ChatFormatting.GOLD), false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TOTEM_USE,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        data.save(player);
        announce(player, fresh);
        // announce already syncs when something was discovered. If first_awakening was found
        // before, fresh is empty and the awakening must be synced here.
        if (awakened && fresh.isEmpty()) {
            SpellcraftService.sync(player, false);
        }
    }

    /**
     * Only adds the first-mastery discovery to the caller's list; the caller must save and
     * announce.
     */
    public static void onMastered(ServerPlayer player, SpellcraftData data, List<String> fresh) {
        discover(data, "first_mastery", fresh);
    }

    private static void gainAffinity(SpellcraftData data, SpellDesign d, List<String> fresh) {
        // Example: affinityPerCast 2 at level 3 gives 2 * 1.2 = 2.4, or 3.6 on the Elementalist
        // path.
        double base = cfg().affinityPerCast * (0.6 + 0.2 * d.level)
                * (data.path == SpellPath.ELEMENTALIST ? 1.5 : 1.0);
        List<SpellElement> elements = SpellOptions.channels(d).elements();
        for (int i = 0; i < elements.size(); i++) {
            // The first channelled element gets the full amount and each later one half. Each
            // element's opposite loses 30% of that element's amount, unless the opposite is also
            // channelled.
            double amount = i == 0 ? base : base * 0.5;
            SpellElement element = elements.get(i);
            addAffinity(data, element, amount, fresh);
            if (!elements.contains(element.opposite())) {
                // A null list skips discovery checks, so a loss can never report a tier.
                addAffinity(data, element.opposite(), -amount * 0.3, null);
            }
        }
    }

    private static void addAffinity(SpellcraftData data, SpellElement el, double amount,
                                    @Nullable List<String> fresh) {
        double before = data.affinity(el);
        // Clamped to [0, 100]. A result of zero removes the entry, so the map only holds positive
        // affinities.
        double after = Mth.clamp(before + amount, 0, AFFINITY_MAX);
        if (after <= 0) {
            data.affinity.remove(el);
        } else {
            data.affinity.put(el, after);
        }
        if (fresh == null) {
            return;
        }
        int from = affinityTier(before);
        int to = affinityTier(after);
        // Every tier crossed in one gain is reported. From 20 to 55 the tier goes from 0 to 2,
        // giving affinity_<id>_1, affinity_<id>_2 and also attuned.
        for (int t = from + 1; t <= to; t++) {
            discover(data, "affinity_" + el.id() + "_" + t, fresh);
        }
        if (from < 1 && to >= 1) {
            discover(data, "attuned", fresh);
        }
    }

    // ---- Discoveries --------------------------------------------------

    public static void discover(SpellcraftData data, String id, List<String> fresh) {
        // Set.add returns false for an id already held, so each discovery awards its points and
        // appears in fresh only once.
        if (data.discoveries.add(id)) {
            fresh.add(id);
            data.points += Math.max(0, cfg().discoveryPoints);
        }
    }

    public static void announce(ServerPlayer player, List<String> fresh) {
        if (fresh.isEmpty()) {
            return;
        }
        // Reads the same clamped config value discover awards, so the shown points match what was
        // added unless the config changed in between.
        int each = Math.max(0, cfg().discoveryPoints);
        for (String id : fresh) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.discovery.found", discoveryName(id), each)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        SpellcraftService.sync(player, false);
    }

    /**
     * Picks a name by id prefix; each substring start equals the prefix length. An unknown form,
     * school or element falls back to PROJECTILE, ASPECTUAL or FLAME, an unknown technique or
     * resonance shows "?", and any other id uses its own discovery key.
     */
    public static MutableComponent discoveryName(String id) {
        if (id.startsWith("form_")) {
            return Component.translatable(
                    "trnightmare.spellcraft.discovery.form",
                    Component.translatable(
                            SpellForm.byId(id.substring(5), SpellForm.PROJECTILE).key()));
        }
        if (id.startsWith("shape_")) {
            SpellTechnique t = SpellTechnique.byId(id.substring(6));
            return Component.translatable(
                    "trnightmare.spellcraft.discovery.form",
                    t == null ? Component.literal("?")
                            : Component.translatable(t.key()));
        }
        if (id.startsWith("school_")) {
            return Component.translatable(
                    "trnightmare.spellcraft.discovery.school",
                    Component.translatable(
                            SpellSchool.byId(id.substring(7), SpellSchool.ASPECTUAL).key()));
        }
        if (id.startsWith("resonance_")) {
            SpellResonance r = SpellResonance.byId(id.substring(10));
            return Component.translatable(
                    "trnightmare.spellcraft.discovery.resonance",
                    r == null ? Component.literal("?")
                            : Component.translatable(r.key()));
        }
        if (id.startsWith("affinity_")) {
            // Affinity ids look like affinity_<element>_<tier>. Splitting at the last underscore
            // leaves underscores inside the element id intact, and the tier is clamped to 0..4 for
            // AFFINITY_NAMES.
            int us = id.lastIndexOf('_');
            SpellElement el = SpellElement.byId(id.substring(9, us), SpellElement.FLAME);
            int t = Mth.clamp(parse(id.substring(us + 1)), 0, AFFINITY_NAMES.length - 1);
            return Component.translatable(
                    "trnightmare.spellcraft.discovery.affinity",
                    Component.translatable(el.key()),
                    Component.translatable("trnightmare.spellcraft.affinity." + AFFINITY_NAMES[t]));
        }
        return Component.translatable("trnightmare.spellcraft.discovery." + id);
    }

    /**
     * Returns 0 for a tier that is not a number, which then names the lowest affinity tier.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
