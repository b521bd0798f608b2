package com.github.ixrotro.trnightmare.feature.spellanim;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Routes a spell's cast animation onto the caster's body:
 *
 * <ul>
 *   <li><b>Charge / chant</b> plays for the spell's whole casting time.</li>
 *   <li><b>Release</b> plays once the cast completes, picking a kind-specific cast animation by the
 *       spell's type and name.</li>
 * </ul>
 *
 * Both are {@link ArtSupport#playClip} animations. Only magic skills are handled.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellCastAnimations {

    /** Chant pose held while the spell charges. */
    public static final String CHANT = "spell_chant";
    /** Chant pose for spiritual spells. */
    public static final String CHANT_SPIRIT = "spell_chant_spirit";
    /** Projection / single-target cast. */
    public static final String PROJECT = "spell_cast_project";
    /** Ray / beam cast. */
    public static final String BEAM = "spell_cast_beam";
    /** Broad / area effect cast. */
    public static final String AREA = "spell_cast_area";
    /** Summon cast. */
    public static final String SUMMON = "spell_cast_summon";
    /** Self cast. */
    public static final String SELF = "spell_cast_self";

    /**
     * Every list is matched as substrings of the spell id's path, not as whole words, so any path
     * that contains the word anywhere counts.
     */
    private static final List<String> SUMMON_WORDS = List.of("summon", "raise", "familiar", "call", "army", "legion", "danse", "thrall");
    private static final List<String> SELF_WORDS = List.of("barrier", "shield", "wall", "ward", "aura", "heal", "cure", "regen", "protect",
            "bless", "haste", "sphere", "cloak", "armor", "armour", "form", "boost", "enhance", "anchor", "step", "blink", "teleport", "warp",
            "invis", "conceal", "body", "mode");
    private static final List<String> BEAM_WORDS = List.of("beam", "ray", "lance", "cannon", "zoltraak", "laser", "breath", "roar",
            "judradjim", "vollzanbel", "annihilation", "spear", "pierce", "flash", "railgun");
    private static final List<String> AREA_WORDS = List.of("storm", "nova", "field", "rain", "meteor", "explosion", "quake", "inferno",
            "zero", "wrath", "law", "blizzard", "flare", "comet", "moon", "fall", "domain", "world", "judgement", "judgment", "glitter",
            "bloom", "eruption", "tsunami", "tempest", "hell", "apocalypse", "toll", "silence", "chaos", "rancor", "ruin", "swarm");

    /** Long enough to cover any in-game casting time; the chant is stopped on completion much sooner. */
    private static final int CHANT_LIMIT = 1200;

    /** A pending chant: which pose is playing, how long it runs, and which clip to fire on release. */
    private record Chant(String clip, int castTime, String release) {}

    /**
     * One pending chant per caster, keyed by entity UUID. Only server-side handlers touch it.
     * Entries leave on release, on an on-demand chant, or on player logout.
     */
    private static final Map<UUID, Chant> CHANTING = new HashMap<>();

    private SpellCastAnimations() {}

    static {
        // Both handlers work only on the server and always pass, so they never cancel or alter the
        // cast itself.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            if (owner != null && !owner.level().isClientSide() && instance.get() != null) start(instance.get(), owner, mode);
            return EventResult.pass();
        });
        SkillEvents.RELEASE_SKILL.register((instance, owner, keyNumber, mode, heldTicks) -> {
            // A missing held time counts as 0. That is below any stored cast time, so no release
            // clip plays.
            if (owner != null && !owner.level().isClientSide() && instance.get() != null) finish(instance.get(), owner, heldTicks.get() == null ? 0 : heldTicks.get());
            return EventResult.pass();
        });
    }

    /** The release animation for a spell, chosen by its type and name. */
    public static String releaseClip(ResourceLocation id, Magic.MagicType type) {
        String path = id.getPath();
        // Order decides ties. A SUMMONING type wins whatever the name says, then beam, area and
        // self words in turn. A path with both "beam" and "storm" gets BEAM.
        if (type == Magic.MagicType.SUMMONING || has(path, SUMMON_WORDS)) return SUMMON;
        if (has(path, BEAM_WORDS)) return BEAM;
        if (has(path, AREA_WORDS)) return AREA;
        if (has(path, SELF_WORDS)) return SELF;
        return PROJECT;
    }

    /**
     * Stops at the first word found. An empty list never matches.
     */
    private static boolean has(String path, List<String> words) {
        for (String w : words) if (path.contains(w)) return true;
        return false;
    }

    /** Magic with a positive casting time just began charging — start the chant pose held until release. */
    private static void start(ManasSkillInstance instance, LivingEntity owner, int mode) {
        if (!(instance.getSkill() instanceof Magic magic)) return;
        // A cast that is cooling down or blocked gets no pose at all, and leaves no entry for the
        // release to find.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(owner, mode)) return;
        if (magic.isCastingBlocked(instance, owner)) return;
        String release = releaseClip(instance.getSkillId(), magic.getType());
        int castTime = magic.isInstantCast(instance, owner) ? 0 : magic.getCastingTime(instance, owner);
        // With no casting time the release clip fires at once and nothing is stored, so the later
        // release handler returns early.
        if (castTime <= 0) { ArtSupport.playClip(owner, release); return; }
        String chant = magic.getType() == Magic.MagicType.SPIRITUAL ? CHANT_SPIRIT : CHANT;
        // A new cast replaces any pending one. The old pose is stopped only when it differs from
        // the new one.
        Chant previous = CHANTING.put(owner.getUUID(), new Chant(chant, castTime, release));
        if (previous != null && !previous.clip().equals(chant)) ArtSupport.stopClip(owner, previous.clip());
        // 1200 ticks is 60 seconds at 20 ticks per second.
        ArtSupport.playClip(owner, chant, CHANT_LIMIT);
    }

    /** The spell resolves — cut the chant; if a full cast was held, fire the kind-specific release. */
    private static void finish(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        if (!(instance.getSkill() instanceof Magic)) return;
        // Removed before the held-time check, so the entry is cleared even when the release
        // animation is skipped.
        Chant chant = CHANTING.remove(owner.getUUID());
        if (chant == null) return;                       // instant cast — no chant to stop
        ArtSupport.stopClip(owner, chant.clip());        // drop the charge pose
        // Released before the cast was complete = no release animation.
        if (heldTicks >= chant.castTime()) ArtSupport.playClip(owner, chant.release());
    }

    /** Play a chant pose on demand (e.g. {@link #CHANT_SPIRIT}). */
    public static void chant(LivingEntity owner, String clip) {
        // Dropping the pending entry means the next release finds nothing, so it neither stops
        // this pose nor plays a release clip.
        CHANTING.remove(owner.getUUID());
        ArtSupport.playClip(owner, clip, CHANT_LIMIT);
    }

    /**
     * Only players are cleared here. Other casters' entries go only on release or replacement.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CHANTING.remove(event.getEntity().getUUID());
    }
}
