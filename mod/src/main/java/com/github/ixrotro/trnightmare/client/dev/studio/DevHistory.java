/*
 * Keeps undo and redo stacks of deep-copied scene snapshots, with one shared instance per view
 * kind. remember stores the scene it is given, so that scene is what a later undo brings back.
 * undo and redo each push a snapshot of the scene passed in onto the opposite stack, then return
 * the stored list for the caller to install, or null when none is stored.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;

/** Per-view undo/redo over scene snapshots. Calls with the same key within a short window merge into one step. */
public final class DevHistory {
    private static final int LIMIT = 100;
    private static final long MERGE_MS = 800;

    private static final DevHistory VFX = new DevHistory();
    private static final DevHistory UI = new DevHistory();
    private static final DevHistory ITEM = new DevHistory();

    private final Deque<List<DevElement>> undo = new ArrayDeque<>();
    private final Deque<List<DevElement>> redo = new ArrayDeque<>();
    private String lastKey;
    private long lastTime;

    private DevHistory() {
    }

    public static DevHistory of(String kind) {
        return switch (kind) {
            case "vfx" -> VFX;
            case "item" -> ITEM;
            default -> UI;
        };
    }

    private static List<DevElement> snapshot(List<DevElement> elements) {
        var out = new ArrayList<DevElement>(elements.size());
        for (var e : elements)
            out.add(e.copy());
        return out;
    }

    /** Records the given scene as an undo step. Same {@code mergeKey} within {@link #MERGE_MS} folds into the previous step. */
    public void remember(List<DevElement> current, String mergeKey) {
        long now = Util.getMillis();
        // Calls at 1000 and 1500 ms with the same key merge (500 < 800). lastTime moves to 1500,
        // so a call at 2400 comes 900 ms later and records a new step. A null key never merges.
        if (mergeKey != null && Objects.equals(mergeKey, lastKey) && now - lastTime < MERGE_MS) {
            lastTime = now;
            return;
        }
        lastKey = mergeKey;
        lastTime = now;
        undo.push(snapshot(current));
        // Drops the oldest steps once more than 100 are kept.
        while (undo.size() > LIMIT)
            undo.removeLast();
        // A fresh step makes the redo branch stale.
        redo.clear();
    }

    public List<DevElement> undo(List<DevElement> current) {
        if (undo.isEmpty())
            return null;
        redo.push(snapshot(current));
        // Clearing the key makes the first remember after an undo always record a step.
        lastKey = null;
        return undo.pop();
    }

    public List<DevElement> redo(List<DevElement> current) {
        if (redo.isEmpty())
            return null;
        undo.push(snapshot(current));
        lastKey = null;
        return redo.pop();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }
}
