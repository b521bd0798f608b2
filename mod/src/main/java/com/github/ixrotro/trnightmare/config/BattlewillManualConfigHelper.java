package com.github.ixrotro.trnightmare.config;

import com.github.ixrotro.trnightmare.registry.BattlewillArts;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ability.AbilityConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the Nightmare battlewill arts to Tensura's Battlewill Manual list and strips the ids listed
 * as removed.
 *
 * <p>Idempotent: only appends ids not already present.</p>
 */
public final class BattlewillManualConfigHelper {

    private BattlewillManualConfigHelper() {}

    /**
     * Ensures all {@link BattlewillArts#MANUAL_SKILL_IDS} are present in Tensura's manual list.
     * @return how many were added.
     */
    public static int injectNightmareBattlewills() {
        AbilityConfig config = ConfigRegistry.getConfig(AbilityConfig.class);
        List<String> list = config.battlewillManualList;
        // A null list is replaced by a new mutable list that is assigned immediately, so it needs
        // no write-back.
        if (list == null) {
            list = new ArrayList<>();
            config.battlewillManualList = list;
        }

        // The config list may be immutable; when it gets replaced by a copy, the copy is written
        // back to the config at the end.
        boolean replaced = false;

        // The copy is taken before removeAll so a frozen config list is never changed in place.
        // Removal runs before the adds, so an id found in both sets ends up present.
        if (list.stream().anyMatch(BattlewillArts.REMOVED_MANUAL_SKILL_IDS::contains)) {
            list = new ArrayList<>(list);
            list.removeAll(BattlewillArts.REMOVED_MANUAL_SKILL_IDS);
            replaced = true;
        }

        int added = 0;
        for (String nightmareId : BattlewillArts.MANUAL_SKILL_IDS) {
            if (!list.contains(nightmareId)) {
                try {
                    list.add(nightmareId);
                } catch (UnsupportedOperationException frozen) {
                    List<String> copy = new ArrayList<>(list);
                    copy.add(nightmareId);
                    list = copy;
                    replaced = true;
                }
                // Each missing id counts once, whichever path added it.
                added++;
            }
        }
        // A mutable list was already changed in place, so only a replaced list needs writing back.
        if (replaced) {
            config.battlewillManualList = list;
        }
        return added;
    }
}
