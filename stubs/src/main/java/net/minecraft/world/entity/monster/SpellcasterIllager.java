// Stand-in for Minecraft's SpellcasterIllager: an illager that casts spells.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends AbstractIllager {
    protected int spellCastingTickCount;
    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) { super(type, level); }
    /**
     * Tick count only; Minecraft's client reads the synced spell.
     */
    public boolean isCastingSpell() { return spellCastingTickCount > 0; }
}
