// Stand-in for Minecraft's PlayerModel: the humanoid parts plus the outer-layer parts.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Has no ear or cloak parts, so a root baked from this createMesh has no ear or cloak child,
 * unlike Minecraft's PlayerModel.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::entityTranslucent);
        this.slim = slim;
        leftSleeve = root.getChild("left_sleeve"); rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants"); rightPants = root.getChild("right_pants"); jacket = root.getChild("jacket");
    }
    public static MeshDefinition createMesh(CubeDeformation g, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(g, 0f);
        PartDefinition root = mesh.getRoot();
        // slim narrows only the sleeves to 3 wide, and the arms keep the 4-wide boxes from
        // HumanoidModel.createMesh, whereas Minecraft swaps in 3-wide arms too.
        int arm = slim ? 3 : 4;
        CubeDeformation o = g.extend(0.25f);
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4, o), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().addBox(-arm + 1, -2, -2, arm, 12, 4, o), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, o), PartPose.offset(1.9f, 12, 0));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, o), PartPose.offset(-1.9f, 12, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, o), PartPose.ZERO);
        return mesh;
    }
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg); rightPants.copyFrom(rightLeg); leftSleeve.copyFrom(leftArm); rightSleeve.copyFrom(rightArm); jacket.copyFrom(body);
    }
    protected Iterable<ModelPart> bodyParts() { return java.util.List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat, leftPants, rightPants, leftSleeve, rightSleeve, jacket); }
    public void setAllVisible(boolean v) { super.setAllVisible(v); leftSleeve.visible = rightSleeve.visible = leftPants.visible = rightPants.visible = jacket.visible = v; }
}
