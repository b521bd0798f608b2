// Stand-in for Vampirism's MinionEntity: a lord's minion bound to a slot of the lord's controller.
package de.teamlapen.vampirism.entity.minion;

import de.teamlapen.vampirism.api.entity.player.ILordPlayer;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.management.MinionData;
import de.teamlapen.vampirism.entity.minion.management.PlayerMinionController;
import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import de.teamlapen.vampirism.entity.minion.management.MinionTasks;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class MinionEntity<T extends MinionData> extends PathfinderMob {
    private T minionData;
    private Integer minionId;
    private UUID lordId;
    private boolean converted;

    public MinionEntity(EntityType<? extends MinionEntity> type, Level level) { super(type, level); }

    public Optional<T> getMinionData() { return Optional.ofNullable(minionData); }
    public Optional<Integer> getMinionId() { return Optional.ofNullable(minionId); }
    protected Optional<UUID> getLordID() { return Optional.ofNullable(lordId); }

    /** The tasks this minion can be given (a mixin of this mod adds to it). */
    public List<IMinionTask<?, ?>> getAvailableTasks() { return List.of(MinionTasks.STAY.get()); }

    /** The capability tags a minion keeps when it is stored. */
    public Collection<String> getAllowedCapTags() { return List.of(); }

    @SuppressWarnings("unchecked")
    public void claimMinionSlot(int id, PlayerMinionController controller) {
        this.minionId = id;
        this.lordId = controller.getLordID();
        controller.contactMinionData(id, d -> d).ifPresent(d -> this.minionData = (T) d);
        controller.claim(id, this);
    }

    public void markAsConverted() { this.converted = true; }

    public Optional<ILordPlayer> getLordOpt() {
        if (lordId == null) return Optional.empty();
        Player lord = level().getPlayerByUUID(lordId);
        return lord == null ? Optional.empty() : Optional.of(FactionPlayerHandler.get(lord));
    }
}
