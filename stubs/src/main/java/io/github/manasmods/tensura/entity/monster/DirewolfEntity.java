// Stand-in for Tensura's DirewolfEntity: a wolf mount with a variant, star and alpha marks, evolving through its variants.
package io.github.manasmods.tensura.entity.monster;

import io.github.manasmods.tensura.entity.template.TensuraMountEntity;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DirewolfEntity extends TensuraMountEntity {
    private DirewolfVariant variant = DirewolfVariant.DIREWOLF;
    private boolean star, alpha;

    public DirewolfEntity(EntityType<? extends DirewolfEntity> type, Level level) { super(type, level); }

    public DirewolfVariant getVariant() { return variant; }
    public void setVariant(DirewolfVariant variant) { this.variant = variant; }
    public boolean isStar() { return star; }
    public void setStar(boolean star) { this.star = star; }
    public boolean isAlpha() { return alpha; }
    public void setAlpha(boolean alpha) { this.alpha = alpha; }

    /** Direwolf becomes tempest wolf (star wolves become tempest star wolves). */
    public void evolve() {
        variant = switch (variant) {
            case DIREWOLF -> DirewolfVariant.TEMPEST_WOLF;
            case STAR_WOLF -> DirewolfVariant.TEMPEST_STAR_WOLF;
            default -> variant;
        };
    }
}
