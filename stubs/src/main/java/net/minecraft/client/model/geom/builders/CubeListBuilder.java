// Stand-in for Minecraft's CubeListBuilder: collects boxes for a part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/**
 * texOffs, mirror, uScale and vScale never reach a Cube, unlike Minecraft, whose cube definitions
 * keep the texture offset, mirroring and UV scale.
 */
public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean m) { mirror = m; return this; }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) { this.mirror = mirror; return addBox(x, y, z, w, h, d); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation g) {
        cubes.add(new ModelPart.Cube(x - g.growX, y - g.growY, z - g.growZ, w + 2 * g.growX, h + 2 * g.growY, d + 2 * g.growZ));
        return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation g, float uScale, float vScale) { return addBox(x, y, z, w, h, d, g); }
    public CubeListBuilder addBox(String name, float x, float y, float z, int w, int h, int d, CubeDeformation g, int u, int v) { texOffs(u, v); return addBox(x, y, z, w, h, d, g); }
}
