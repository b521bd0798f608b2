// Stand-in for nightmareutils' SentientSkillService: the Sentient skill ids and the body-double test.
package dev.shadowako.nightmareutils.service;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SentientSkillService {
    public static final ResourceLocation SENTIENT_ID = ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient");
    public static final ResourceLocation SENTIENT_DISINTEGRATE_ID = ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient_disintegrate");

    private SentientSkillService() {}

    /** Whether the target is a body double (marked so in its persistent data). */
    public static boolean isBodyDoubleLike(LivingEntity target) { return target != null && target.getPersistentData().getBoolean("nightmareutils_body_double"); }
}
