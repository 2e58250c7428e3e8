// Stand-in for Minecraft's matrix stack: only passed through renderLevel.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
