/*
 * Keeps per-player progress counters for the level-five abilities inside each entity's persistent
 * CompoundTag, and that tag is the only state the methods share. Ability code raises counts
 * through add, sets one-off flags through mark and reads either through get. Only server-side
 * player entities are written. When a player entity is replaced, onClone copies every key listed
 * in COUNTERS from the old entity to the new one. A separate tick-stamped tag on victims, set by
 * markAmbiguous and tested by isAmbiguous, marks a hit as ambiguous for the current tick only.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * These counters live in player persistent data under fixed keys, so renaming a key loses the
 * values already saved.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LevelFiveProgress {

    /**
     * The private constructor means the class is never instantiated, and every member is reached
     * statically.
     */
    private LevelFiveProgress() {
    }

    /**
     * Each constant is passed as the key argument of get, add or mark, and its string value is the
     * tag name written into the persistent data.
     */
    public static final String RAILGUN_SHOTS = "trnightmare_railgun_shots";
    public static final String RAILGUN_BIG_KILLS = "trnightmare_railgun_big_kills";
    public static final String ACCELERATOR_REFLECTS = "trnightmare_accelerator_reflects";
    public static final String ACCELERATOR_REFLECT_KILLS = "trnightmare_accelerator_reflect_kills";
    public static final String ACCELERATOR_LIMIT_SURVIVED = "trnightmare_accelerator_limit_survived";
    public static final String MELTDOWNER_BEAM_KILLS = "trnightmare_meltdowner_beam_kills";
    public static final String MELTDOWNER_WALL_KILLS = "trnightmare_meltdowner_wall_kills";
    public static final String MELTDOWNER_OVERHEAT_SURVIVED = "trnightmare_meltdowner_overheat_survived";
    public static final String KARMA_BAD_TIME_KILLS = "trnightmare_karma_bad_time_kills";
    public static final String KARMA_SLAM_TAKEDOWNS = "trnightmare_karma_slam_takedowns";
    public static final String KARMA_BAD_TIME_SURVIVED = "trnightmare_karma_bad_time_survived";
    public static final String CHROMAS_POLY_KILLS = "trnightmare_chromas_poly_kills";
    /**
     * These are seven keys, one per colour. COUNTERS lists them by index 0 to 6, so a key added
     * here is only carried over on clone if it is also added there.
     */
    public static final String[] CHROMAS_COLOUR_USES = {
            "trnightmare_chromas_uses_red", "trnightmare_chromas_uses_orange",
            "trnightmare_chromas_uses_yellow", "trnightmare_chromas_uses_green",
            "trnightmare_chromas_uses_cyan", "trnightmare_chromas_uses_blue",
            "trnightmare_chromas_uses_purple",
    };
    public static final String CONCERTO_ENCORE_EARNED = "trnightmare_concerto_encore_earned";
    public static final String CONCERTO_CONCERTS_FINISHED = "trnightmare_concerto_concerts_finished";
    public static final String CONCERTO_SWEET_DREAM_HITS = "trnightmare_concerto_sweet_dream_hits";
    public static final String CHASTIEFOL_KILLS = "trnightmare_chastiefol_kills";
    /**
     * These are eight keys, one per form. COUNTERS lists them by index 0 to 7, so any new form key
     * must also be added there to survive a clone.
     */
    public static final String[] CHASTIEFOL_FORM_USES = {
            "trnightmare_chastiefol_uses_pillow", "trnightmare_chastiefol_uses_chastiefol",
            "trnightmare_chastiefol_uses_guardian", "trnightmare_chastiefol_uses_fossilization",
            "trnightmare_chastiefol_uses_sunflower", "trnightmare_chastiefol_uses_increase",
            "trnightmare_chastiefol_uses_luminosity", "trnightmare_chastiefol_uses_pollen_garden",
    };
    public static final String SNATCH_ORGANS_ROBBED = "trnightmare_snatch_organs_robbed";
    public static final String SNATCH_ITEMS_STOLEN = "trnightmare_snatch_items_stolen";
    public static final String SNATCH_PHYSICAL_DRAINED = "trnightmare_snatch_physical_drained";
    public static final String SNATCH_LOW_HEALTH_SURVIVED = "trnightmare_snatch_low_health_survived";
    public static final String CREATION_HAMMER_HITS = "trnightmare_creation_hammer_hits";
    public static final String CREATION_SWALLOWED = "trnightmare_creation_swallowed";
    public static final String CREATION_ROCK_HITS = "trnightmare_creation_rock_hits";
    public static final String INVASION_PUPPETS = "trnightmare_invasion_puppets";
    public static final String INVASION_MIND_EDITS = "trnightmare_invasion_mind_edits";
    public static final String INVASION_ARROW_HITS = "trnightmare_invasion_arrow_hits";
    public static final String INVASION_NIGHTMARES = "trnightmare_invasion_nightmares";
    public static final String INVASION_OVERWHELMED = "trnightmare_invasion_overwhelmed";
    public static final String FORTUNA_DODGES = "trnightmare_fortuna_dodges";
    public static final String ORPHEUS_REQUIEM_KILLS = "trnightmare_orpheus_requiem_kills";
    public static final String CHIRON_ORC_KILLS = "trnightmare_chiron_orc_kills";
    public static final String CHIRON_DIREWOLF_KILLS = "trnightmare_chiron_direwolf_kills";
    public static final String CHIRON_DRAGON_KILLS = "trnightmare_chiron_dragon_kills";
    public static final String CHIRON_LIZARDMAN_KILLS = "trnightmare_chiron_lizardman_kills";
    public static final String AZI_ITEM_EP = "trnightmare_azi_item_ep";
    public static final String AZI_BOSS_KILLS = "trnightmare_azi_boss_kills";
    public static final String COREFLAMES_TAKEN = "trnightmare_coreflames_taken";
    public static final String KHASLANA_BOSS_ENDINGS = "trnightmare_khaslana_boss_endings";

    // Counters carried over to the new player entity after death or on leaving the End
    private static final String[] COUNTERS = {
            RAILGUN_SHOTS, RAILGUN_BIG_KILLS,
            ACCELERATOR_REFLECTS, ACCELERATOR_REFLECT_KILLS, ACCELERATOR_LIMIT_SURVIVED,
            MELTDOWNER_BEAM_KILLS, MELTDOWNER_WALL_KILLS, MELTDOWNER_OVERHEAT_SURVIVED,
            KARMA_BAD_TIME_KILLS, KARMA_SLAM_TAKEDOWNS, KARMA_BAD_TIME_SURVIVED,
            CHROMAS_POLY_KILLS, CHROMAS_COLOUR_USES[0], CHROMAS_COLOUR_USES[1], CHROMAS_COLOUR_USES[2],
            CHROMAS_COLOUR_USES[3], CHROMAS_COLOUR_USES[4], CHROMAS_COLOUR_USES[5], CHROMAS_COLOUR_USES[6],
            CONCERTO_ENCORE_EARNED, CONCERTO_CONCERTS_FINISHED, CONCERTO_SWEET_DREAM_HITS,
            CHASTIEFOL_KILLS, CHASTIEFOL_FORM_USES[0], CHASTIEFOL_FORM_USES[1], CHASTIEFOL_FORM_USES[2],
            CHASTIEFOL_FORM_USES[3], CHASTIEFOL_FORM_USES[4], CHASTIEFOL_FORM_USES[5], CHASTIEFOL_FORM_USES[6],
            CHASTIEFOL_FORM_USES[7],
            SNATCH_ORGANS_ROBBED, SNATCH_ITEMS_STOLEN, SNATCH_PHYSICAL_DRAINED, SNATCH_LOW_HEALTH_SURVIVED,
            COREFLAMES_TAKEN, KHASLANA_BOSS_ENDINGS,
            CREATION_HAMMER_HITS, CREATION_SWALLOWED, CREATION_ROCK_HITS,
            INVASION_PUPPETS, INVASION_MIND_EDITS, INVASION_ARROW_HITS, INVASION_NIGHTMARES,
            INVASION_OVERWHELMED, FORTUNA_DODGES, AZI_ITEM_EP, AZI_BOSS_KILLS,
            ORPHEUS_REQUIEM_KILLS, CHIRON_ORC_KILLS, CHIRON_DIREWOLF_KILLS, CHIRON_DRAGON_KILLS, CHIRON_LIZARDMAN_KILLS,
    };

    /**
     * Together with the class-level EventBusSubscriber, this annotation registers the static
     * handler with NeoForge's event bus, so nothing calls it by hand.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The original is the entity being discarded, and getEntity is the fresh player that
        // replaces it.
        CompoundTag from = event.getOriginal().getPersistentData();
        CompoundTag to = event.getEntity().getPersistentData();
        // Only keys named in COUNTERS are copied here. Other persistent keys, including the
        // ambiguous-hit tick, are not carried over by this handler.
        for (String key : COUNTERS) {
            // Keys the old entity never had are not written, and get still reads them as 0.
            if (from.contains(key)) to.putInt(key, from.getInt(key));
        }
    }

    /**
     * This read has no player or side check, so it accepts any living entity and returns whatever
     * that entity's own tag holds on the calling side.
     */
    public static int get(LivingEntity entity, String key) {
        // A missing key reads as 0, so counters need no initialisation.
        return entity.getPersistentData().getInt(key);
    }

    /**
     * For example, a counter at 3 given add(player, key, 2) becomes 5, while amount 0 leaves it at
     * 3. Calls for a mob or on the client return before touching the tag.
     */
    public static void add(LivingEntity entity, String key, int amount) {
        // Counting happens on the server and for players only. Zero or negative amounts are
        // ignored, so a counter never goes down through this method.
        if (!(entity instanceof Player) || entity.level().isClientSide() || amount <= 0) return;
        // Only the tag of the entity passed in is updated. A player counts as a Player, which is
        // checked first, so a non-player's level is never queried.
        CompoundTag tag = entity.getPersistentData();
        tag.putInt(key, tag.getInt(key) + amount);
    }

    /**
     * This key holds a long game tick, not an int counter, and it is kept out of COUNTERS.
     */
    private static final String AMBIGUOUS_HIT = "trnightmare_ambiguous_hit";

    /**
     * Unlike add and mark, this has no player or side check, so any living victim can be marked on
     * either side. Marking twice in one tick writes the same value again.
     */
    public static void markAmbiguous(LivingEntity victim) {
        // The victim is tagged with the current game tick rather than a boolean, so the mark
        // expires by itself on the next tick without needing to be cleared.
        victim.getPersistentData().putLong(AMBIGUOUS_HIT, victim.level().getGameTime());
    }

    /**
     * For example, a victim marked at tick 1200 tests true while the game time is 1200 and false
     * from 1201 on. A victim never marked reads as 0.
     */
    public static boolean isAmbiguous(LivingEntity victim) {
        // This is true only during the same game tick in which markAmbiguous was called.
        return victim.getPersistentData().getLong(AMBIGUOUS_HIT) == victim.level().getGameTime();
    }

    /**
     * This uses the same guard as add without the amount check, so calls for non-players or on the
     * client change nothing.
     */
    public static void mark(LivingEntity entity, String key) {
        if (!(entity instanceof Player) || entity.level().isClientSide()) return;
        // This sets a one-off flag without losing any higher count: 0 becomes 1, while 5 stays 5.
        // Repeated calls change nothing.
        entity.getPersistentData().putInt(key, Math.max(1, entity.getPersistentData().getInt(key)));
    }

}
