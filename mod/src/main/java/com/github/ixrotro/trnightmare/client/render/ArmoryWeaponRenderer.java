package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.gear.ArmoryWeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws an Armory weapon item. When held, the larger forms (greatsword, spear, battleaxe,
 * warhammer, scythe) are scaled up around a point near the grip, and the pole weapons pass a
 * pole offset to the item visuals.
 */
public class ArmoryWeaponRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Both grip constants keep their values here; the scaling below passes its pivots as literals.
	 */
	private static final float POLE_GRIP = 0.2F;
	private static final float GREATSWORD_GRIP = 0.1F;

	public ArmoryWeaponRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (!(stack.getItem() instanceof ArmoryWeaponItem item))
			return;
		Minecraft mc = Minecraft.getInstance();
		// Uses 0 when no level is loaded; adding the partial tick keeps the animation smooth
		// between ticks.
		float time = (mc.level != null ? (float) mc.level.getGameTime() : 0) + mc.getTimer().getGameTimeDeltaPartialTick(false);
		boolean inHand = ctx.firstPerson()
				|| ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		// form index understood by the armory visuals
		int form = switch (item.form()) {
			case GREATSWORD -> 1;
			case DAGGER -> 2;
			case KATANA -> 3;
			case SPEAR -> 4;
			case BATTLEAXE -> 5;
			case WARHAMMER -> 6;
			case SCYTHE -> 7;
			default -> 0;
		};
		// in hand: scale the larger forms up around a point near the grip
		double grip = 0;
		// Paired with the pop below so the hand scaling does not leak into whatever renders after
		// this item.
		pose.pushPose();
		// Outside the hand, and for forms without a case, there is no scaling and the grip stays
		// 0.
		if (inHand) {
			switch (item.form()) {
				case GREATSWORD -> VFXBuilder.scaleAround(pose, 0.1f, 0.1f, 0.5f, 1.3f);
				case SPEAR -> {
					VFXBuilder.scaleAround(pose, 0.2f, 0.2f, 0.5f, 1.6f);
					grip = 0.45;
				}
				case BATTLEAXE, WARHAMMER -> {
					VFXBuilder.scaleAround(pose, 0.2f, 0.2f, 0.5f, 1.5f);
					grip = 0.3;
				}
				case SCYTHE -> {
					VFXBuilder.scaleAround(pose, 0.2f, 0.2f, 0.5f, 2.3f);
					grip = 0.55;
				}
				default -> {
				}
			}
		}
		// One seed per style and form, e.g. style 2, form 3 gives 37. Pairs stay distinct while
		// there are fewer than 17 forms.
		long seed = (long) item.style().ordinal() * 17L + item.form().ordinal();
		VFXBuilder.create()
				.time(time)
				.items()
				.armory(item.style().ordinal(), form, grip, seed)
				.done()
				.emit(pose, buffers);
		pose.popPose();
	}
}
