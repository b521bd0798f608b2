// Stand-in for GeckoLib's EntityModelData: the entity pose data given to a model each frame.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float headPitch, float netHeadYaw) {
}
