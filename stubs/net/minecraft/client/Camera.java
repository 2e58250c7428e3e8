// Stand-in for Minecraft's camera: only passed through renderLevel.
package net.minecraft.client;

public class Camera {
}
