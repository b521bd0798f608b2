// Stand-in for Vampirism's HunterMinionEntity: a hunter lord's minion.
package de.teamlapen.vampirism.entity.minion;

import de.teamlapen.vampirism.entity.minion.management.MinionData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HunterMinionEntity extends MinionEntity<HunterMinionEntity.HunterMinionData> {
    public HunterMinionEntity(EntityType<? extends HunterMinionEntity> type, Level level) { super(type, level); }

    @Override public java.util.List<de.teamlapen.vampirism.api.entity.minion.IMinionTask<?, ?>> getAvailableTasks() { return super.getAvailableTasks(); }

    public static class HunterMinionData extends MinionData {
        private final int type;
        private final boolean useLordSkin;

        /**
         * The hat argument is ignored and not kept, unlike Vampirism's data, which stores it.
         */
        public HunterMinionData(String name, int type, int hat, boolean useLordSkin, boolean increasedStats) {
            super(name, increasedStats);
            this.type = type; this.useLordSkin = useLordSkin;
        }

        public int getType() { return type; }
        public boolean isUseLordSkin() { return useLordSkin; }
    }
}
