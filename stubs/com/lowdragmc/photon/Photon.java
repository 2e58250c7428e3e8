// Stand-in for Photon (the particle/VFX mod): the textures its effects read, Iris's under a shader pack.
package com.lowdragmc.photon;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.IrisPipeline;
import net.minecraft.client.Minecraft;

public final class Photon {

    public static boolean isUsingShaderPack() {
        return IrisPipeline.current != null;
    }

    public static int getDepthTextureID() {
        return isUsingShaderPack() ? IrisFramebufferUtils.getIrisTextureId(IrisPipeline.DEPTH) : main().m_83980_();
    }

    public static int getSolidTextureID() {
        return isUsingShaderPack() ? IrisFramebufferUtils.getIrisTextureId(IrisPipeline.SOLID) : main().m_83975_();
    }

    public static int getTranslucentTextureID(boolean writeBuffer) {
        return isUsingShaderPack() ? IrisFramebufferUtils.getIrisTranslucentTextureId(writeBuffer) : main().m_83975_();
    }

    private static RenderTarget main() {
        return Minecraft.m_91087_().m_91385_();
    }
}
