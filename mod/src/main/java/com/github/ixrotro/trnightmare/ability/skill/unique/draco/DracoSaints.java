/*
 * Decides whether a living entity counts as a saint. An entity qualifies through holy alignment
 * when the config enables that check, through a race listed in the configured race ids, or through
 * any learned skill listed in the configured skill ids. Results are cached per entity for 20 game
 * ticks in a weak map. The parsed id sets are rebuilt only when the config's list objects change.
 * holy separately classifies damage sources.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.draco;

import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Cached, config-driven check for entities that count as saints. */
public final class DracoSaints {

    /**
     * Weak keys let entities be garbage collected without explicit eviction.
     */
    private static final Map<LivingEntity, Cached> CACHE = new WeakHashMap<>();
    private record Cached(long time, boolean saint) {}

    private static List<String> skillSource;
    private static List<String> raceSource;
    private static Set<ResourceLocation> skills = Set.of();
    private static Set<ResourceLocation> races = Set.of();

    private DracoSaints() {}

    public static boolean isSaint(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) return false;
        long now = living.level().getGameTime();
        Cached cached = CACHE.get(living);
        // A hit needs the stored time to be at or before now and less than 20 ticks old; an entry
        // cached at 100 serves ticks 100 to 119. A clock that reads earlier than the stored time
        // forces a recompute.
        if (cached != null && now >= cached.time && now - cached.time < 20L) return cached.saint;
        boolean saint = compute(living);
        // The whole cache is dropped once it passes 2048 entries, which bounds its size.
        if (CACHE.size() > 2048) CACHE.clear();
        CACHE.put(living, new Cached(now, saint));
        return saint;
    }

    private static boolean compute(LivingEntity living) {
        DracoConfig cfg = DracoConfig.get();
        refresh(cfg);
        if (cfg.holyAlignmentIsSaint) {
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            if (existence != null && existence.getAlignment() == Alignment.HOLY) return true;
        }
        if (!races.isEmpty() && RaceAPI.getRaceFrom(living).getRace()
                .map(race -> races.contains(race.getRaceId())).orElse(false)) return true;
        if (!skills.isEmpty()) {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(living).getLearnedSkills()) {
                if (skills.contains(instance.getSkillId())) return true;
            }
        }
        return false;
    }

    private static void refresh(DracoConfig cfg) {
        // This is a reference comparison. A config reload that supplies new lists triggers a
        // reparse, but editing the same list in place does not.
        if (cfg.saintSkillIds != skillSource) {
            skillSource = cfg.saintSkillIds;
            skills = parse(skillSource);
        }
        if (cfg.saintRaceIds != raceSource) {
            raceSource = cfg.saintRaceIds;
            races = parse(raceSource);
        }
    }

    private static Set<ResourceLocation> parse(List<String> ids) {
        Set<ResourceLocation> out = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                // Entries are trimmed. Null and unparseable entries are skipped, and Set.copyOf
                // returns an unmodifiable set.
                ResourceLocation location = id == null ? null : ResourceLocation.tryParse(id.trim());
                if (location != null) out.add(location);
            }
        }
        return Set.copyOf(out);
    }

    public static boolean holy(DamageSource source) {
        // A source counts as holy if it has the holy damage type, or if it is a Tensura source
        // whose element is HOLY.
        if (source.is(TensuraDamageTypes.HOLY_DAMAGE)) return true;
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getElement() == Element.HOLY;
    }
}
