// Stand-in for Vampirism's VampireMinionEntity: a vampire lord's minion.
package de.teamlapen.vampirism.entity.minion;

import de.teamlapen.vampirism.entity.minion.management.MinionData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VampireMinionEntity extends MinionEntity<VampireMinionEntity.VampireMinionData> {
    public VampireMinionEntity(EntityType<? extends VampireMinionEntity> type, Level level) { super(type, level); }

    @Override public java.util.List<de.teamlapen.vampirism.api.entity.minion.IMinionTask<?, ?>> getAvailableTasks() { return super.getAvailableTasks(); }

    public static class VampireMinionData extends MinionData {
        private final int type;
        private final boolean useLordSkin;

        public VampireMinionData(String name, int type, boolean useLordSkin, boolean increasedStats) {
            super(name, increasedStats);
            this.type = type; this.useLordSkin = useLordSkin;
        }

        public int getType() { return type; }
        public boolean isUseLordSkin() { return useLordSkin; }
    }
}
