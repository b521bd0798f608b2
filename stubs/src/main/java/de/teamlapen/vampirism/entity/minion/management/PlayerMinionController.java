// Stand-in for Vampirism's PlayerMinionController: a lord's minion slots (data, entity type, task, live minion).
package de.teamlapen.vampirism.entity.minion.management;

import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import de.teamlapen.vampirism.command.arguments.MinionArgument;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.world.entity.EntityType;

/**
 * Keeps slots in memory only, with no saving, recalling or spawning of minions, all of which
 * Vampirism's controller does.
 */
public class PlayerMinionController {
    public static final class Slot {
        public final MinionData data;
        public final EntityType<? extends MinionEntity<?>> type;
        public IMinionTask<?, ?> task;
        public MinionEntity<?> minion;

        Slot(MinionData data, EntityType<? extends MinionEntity<?>> type) { this.data = data; this.type = type; }
    }

    private final UUID lordId;
    private int maxMinions;
    private final List<Slot> slots = new ArrayList<>();

    public PlayerMinionController(UUID lordId) { this.lordId = lordId; }

    public UUID getLordID() { return lordId; }
    public void setMaxMinions(int max) { this.maxMinions = max; }
    public List<Slot> getSlots() { return slots; }
    public boolean hasMinions() { return !slots.isEmpty(); }
    public boolean hasFreeMinionSlot() { return slots.size() < maxMinions; }

    /** A new slot holding the data; -1 when no slot is free. */
    public int createNewMinionSlot(MinionData data, EntityType<? extends MinionEntity<?>> type) {
        if (!hasFreeMinionSlot()) return -1;
        slots.add(new Slot(data, type));
        return slots.size() - 1;
    }

    private Slot slot(int id) { return id >= 0 && id < slots.size() ? slots.get(id) : null; }

    public void activateTask(int id, IMinionTask<?, ?> task) { Slot s = slot(id); if (s != null) s.task = task; }
    public IMinionTask<?, ?> getTask(int id) { Slot s = slot(id); return s == null ? null : s.task; }

    /** Called by a minion entity when it takes the slot. */
    public void claim(int id, MinionEntity<?> minion) { Slot s = slot(id); if (s != null) s.minion = minion; }

    public Collection<MinionArgument.MinionId> getMinionIdForName(String lordName) {
        List<MinionArgument.MinionId> ids = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) ids.add(new MinionArgument.MinionId(lordName, i, slots.get(i).data.getName()));
        return ids;
    }

    public <T> Optional<T> contactMinionData(int id, Function<MinionData, T> function) {
        Slot s = slot(id);
        return s == null ? Optional.empty() : Optional.ofNullable(function.apply(s.data));
    }

    public void contactMinion(int id, Consumer<MinionEntity<?>> action) {
        Slot s = slot(id);
        if (s != null && s.minion != null && s.minion.isAlive()) action.accept(s.minion);
    }
}
