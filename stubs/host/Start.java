// Stand-in for Forge and Minecraft starting the game: constructs the @Mod class named on the command line and, on a
// client, renders frames under a shader pack, printing a line a frame.
package host;

import com.lowdragmc.photon.IrisFramebufferUtils;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.PhotonParticleRenderType;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;

import net.irisshaders.iris.IrisPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.renverix.photonpatch.FramebufferQuery;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class Start {

    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        start(Path.of("").toAbsolutePath(),
                Arrays.asList(args).contains("--server") ? Dist.DEDICATED_SERVER : Dist.CLIENT, modClass);
        System.out.println(FMLEnvironment.dist + ": constructed " + modClass.getAnnotation(Mod.class).value()
                + " in " + FMLPaths.gameDir);
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        IrisPipeline pack = new IrisPipeline(true);
        IrisPipeline.current = pack;
        RenderTarget screen = new RenderTarget(320, 180);
        StringBuilder line = new StringBuilder();
        IrisFramebufferUtils.setRenderingGUIScreen(true); // the title screen
        for (int frame = 1; frame <= 4; frame++) {
            line.setLength(0);
            if (frame == 3) {
                pack.resize();
                RenderTarget shared = translucentInput();
                BloomEffect.resetBloomTarget();
                line.append(" | resized, bloom reset freed the shared colour ")
                        .append(shared.m_83975_() == -1 ? "once" : "twice");
            }
            frame();
            pack.flip();
            world(() -> worldPass(pack, screen, line));
            IrisFramebufferUtils.setRenderingGUIScreen(true); // the GUI
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
            System.out.println("frame " + frame + line);
        }
    }

    /** Forge's part: the game dir and side set, the @Mod class constructed. */
    public static void start(Path gameDir, Dist dist, Class<?> modClass) {
        FMLPaths.gameDir = gameDir;
        FMLEnvironment.dist = dist;
        try {
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A frame begins: the render tick's START. */
    public static void frame() {
        // Posts only the START phase. In Forge the render tick's END follows once the frame is
        // drawn, and main posts that itself after the GUI.
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
    }

    /** Minecraft renders the world, drawn by the given pass. */
    public static void world(Runnable pass) {
        new LevelRenderer(pass).m_109599_(new PoseStack(), 1.0F, 0L, false, new Camera(), new GameRenderer(),
                new LightTexture(), new Matrix4f());
    }

    private static void worldPass(IrisPipeline pack, RenderTarget screen, StringBuilder line) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, screen.frameBufferId);
        line.append(" | GUI flag ").append(IrisFramebufferUtils.isRenderingGUIScreen())
                .append(" | solid texture ").append(current(Photon.getSolidTextureID(), pack, IrisPipeline.SOLID))
                .append(bound() == screen.frameBufferId ? ", binding kept" : ", binding leaked")
                .append(" | Iris framebuffers ").append(name(IrisFramebufferUtils.getIrisSolidFboId(), pack))
                .append('/').append(name(IrisFramebufferUtils.getIrisTranslucentFboId(), pack))
                .append(" | translucent texture true/false ").append(Photon.getTranslucentTextureID(true))
                .append('/').append(Photon.getTranslucentTextureID(false));
        RenderTarget input = BloomEffect.getInput();
        int hooked = FramebufferQuery.attachmentTexture(input.frameBufferId, GL30.GL_COLOR_ATTACHMENT0, -1);
        line.append(" | bloom targets ").append(current(hooked, pack, IrisPipeline.SOLID))
                .append(" | emitter behind the camera ")
                .append(PhotonParticleRenderType.checkFrustum(new AABB(-1, -1, 5, 1, 1, 7)) ? "drawn" : "culled");
        clear(input.frameBufferId, 1.0F); // a particle draws its glow
        PhotonParticleRenderType.bloomMark = true;
        line.append(" | endParticle binds ");
        for (RendererSetting.Layer layer : RendererSetting.Layer.values()) {
            PhotonParticleRenderType.layer = layer;
            new PhotonParticleRenderType().endParticle();
            line.append(name(bound(), pack)).append(' ');
        }
        clear(screen.frameBufferId, 0.0F);
        PhotonParticleRenderType.renderBloom();
        line.append("| bloom composite ").append(red(screen.frameBufferId) > 0 ? "drawn" : "skipped");
    }

    private static String current(int texture, IrisPipeline pack, int kind) {
        return texture == pack.texture(kind) ? "current" : "stale";
    }

    private static String name(int framebuffer, IrisPipeline pack) {
        return framebuffer == pack.solidFramebuffer ? "iris-solid"
                : framebuffer == pack.translucentFramebuffer ? "iris-translucent"
                : framebuffer == Minecraft.m_91087_().m_91385_().frameBufferId ? "main" : "stale#" + framebuffer;
    }

    public static int bound() {
        return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    }

    public static void clear(int framebuffer, float red) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glClearColor(red, 0.0F, 0.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    public static int red(int framebuffer) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        int[] pixel = new int[1];
        GL11.glReadPixels(0, 0, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return pixel[0] & 0xFF;
    }

    public static RenderTarget translucentInput() {
        try {
            Field field = BloomEffect.class.getDeclaredField("TRANSLUCENT_INPUT");
            field.setAccessible(true);
            return (RenderTarget) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
