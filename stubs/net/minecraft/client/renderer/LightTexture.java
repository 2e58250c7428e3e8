// Stand-in for Minecraft's light texture: only passed through renderLevel.
package net.minecraft.client.renderer;

public class LightTexture {
}
