// Stand-in for Minecraft's game renderer: only passed through renderLevel.
package net.minecraft.client.renderer;

public class GameRenderer {
}
