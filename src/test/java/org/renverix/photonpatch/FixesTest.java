/*
 * Tests each fix by starting one client in a shared temporary game dir, then, for each config key,
 * loading it off and then on. Each pass installs a new IrisPipeline, posts a frame's START and
 * runs assertions inside a world pass from Start.world. The expected value is what the stub code
 * gives when the fix is off and the corrected value when it is on. IrisPipeline.current, the
 * config file, BloomEffect's targets, the GUI flag and GL bindings are static and outlive each
 * test, so every test first sets the pieces it reads.
 */
package org.renverix.photonpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.photon.IrisFramebufferUtils;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.gameobject.emitter.PhotonParticleRenderType;
import com.lowdragmc.photon.client.gameobject.emitter.data.RendererSetting;
import com.lowdragmc.photon.client.postprocessing.BloomEffect;
import com.mojang.blaze3d.pipeline.RenderTarget;

import host.Start;

import java.nio.file.Path;

import net.irisshaders.iris.IrisPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Frames and each fix on a client under a shader pack, through the mixins as the agent applies them. */
class FixesTest {

    /**
     * JUnit fills this static directory once for the class, before startClient runs, and
     * startClient makes it the game dir, so the config file that Game.config writes lands under
     * its config folder.
     */
    @TempDir
    static Path gameDir;

    /**
     * Taken once when the class loads. The stubs fall back to this framebuffer when no pack is
     * current, when the GUI flag is set, and in endParticle, so the tests use its id as the
     * unpatched answer.
     */
    private static final RenderTarget MAIN = Minecraft.m_91087_().m_91385_();

    @BeforeAll
    static void startClient() {
        // Constructing PhotonPatch on the client side registers the render-tick listener and
        // writes the config file, as StartTest checks, and every test here relies on both.
        Start.start(gameDir, Dist.CLIENT, PhotonPatch.class);
    }

    /**
     * A new pipeline object also empties the framebuffer-id cache in IrisFramebufferUtils, which
     * compares against cachedPipeline. The START posted here lets the mod's frame state sample the
     * pack before the world pass.
     */
    private static IrisPipeline loadPack(boolean particlesBeforeDeferred) {
        IrisPipeline.current = new IrisPipeline(particlesBeforeDeferred);
        Start.frame();
        return IrisPipeline.current;
    }

    @Test
    void onlyRenderTickStartBeginsAFrame() {
        IrisPipeline.current = null;
        Start.frame();
        // Reading these once-a-frame flags consumes anything left pending, so the later asserts
        // start from false.
        PhotonFrameState.shouldInvalidateFramebuffers();
        PhotonFrameState.shouldRehookBloom();
        IrisPipeline.current = new IrisPipeline(false);
        // The pack now exists, but only END is posted, so the three asserts below show that END
        // does not re-sample the frame state.
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        assertFalse(PhotonFrameState.usingShaderPack());
        assertFalse(PhotonFrameState.shouldInvalidateFramebuffers());
        assertFalse(PhotonFrameState.shouldRehookBloom());

        // START samples the pack. Each should... query then answers true once and false on the
        // next read, so the flags are consumed when read.
        Start.frame();
        assertTrue(PhotonFrameState.usingShaderPack());
        assertTrue(PhotonFrameState.shouldInvalidateFramebuffers());
        assertFalse(PhotonFrameState.shouldInvalidateFramebuffers());
        assertTrue(PhotonFrameState.shouldRehookBloom());
        assertFalse(PhotonFrameState.shouldRehookBloom());
    }

    @Test
    void endParticleKeepsIrisFramebufferBound() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            // Every fix test loops false, then true, over the same key, so the unpatched and
            // patched answers are checked in one run.
            Game.config("fix.endParticleTarget", fix);
            IrisPipeline pack = loadPack(false);
            Start.world(() -> {
                BloomEffect.setBloomColor(new Vector4f(1.0F));
                PhotonParticleRenderType.layer = RendererSetting.Layer.Opaque;
                new PhotonParticleRenderType().endParticle();
                // The stub endParticle binds the main framebuffer. With the fix, the Opaque layer
                // ends on Iris's solid framebuffer and Translucent on its translucent one.
                assertEquals(fix ? pack.solidFramebuffer : MAIN.frameBufferId, Start.bound());
                // The bloom colour set to 1 just above must come back as 0 both ways, so the fix
                // keeps endParticle's bloom reset.
                assertEquals(new Vector4f(0.0F), BloomEffect.BLOOM_COLOR);
                PhotonParticleRenderType.layer = RendererSetting.Layer.Translucent;
                new PhotonParticleRenderType().endParticle();
                assertEquals(fix ? pack.translucentFramebuffer : MAIN.frameBufferId, Start.bound());
            });
        }
    }

    @Test
    void attachmentQueryFollowsTheFlipAndKeepsTheBinding() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.freshAttachmentQuery", fix);
            IrisPipeline pack = loadPack(false);
            // Taken before any flip, so the cached answer can be told apart from the live one
            // after pack.flip().
            int first = pack.texture(IrisPipeline.SOLID);
            Start.world(() -> {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, MAIN.frameBufferId);
                assertEquals(first, Photon.getSolidTextureID());
                // Unpatched, getTextureIdFromFramebuffer binds Iris's solid framebuffer to read
                // the attachment and leaves it bound. The fix restores main.
                assertEquals(fix ? MAIN.frameBufferId : pack.solidFramebuffer, Start.bound());
                pack.flip();
                // The flip keeps the framebuffer id, so the stub's cache (refreshed only for a new
                // id) still returns the first texture. With the fix the attachment is queried
                // fresh.
                assertEquals(fix ? pack.texture(IrisPipeline.SOLID) : first, Photon.getSolidTextureID());
            });
            IrisFramebufferUtils.setRenderingGUIScreen(true);
            // With the GUI flag set, both the solid and depth queries answer with main's own
            // textures whichever way the key is set.
            assertEquals(MAIN.m_83975_(), Photon.getSolidTextureID());
            assertEquals(MAIN.m_83980_(), Photon.getDepthTextureID());
        }
    }

    @Test
    void framebufferIdsFollowAResizeFromTheNextFrame() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.perFrameFramebufferCache", fix);
            IrisPipeline pack = loadPack(false);
            int oldSolid = pack.solidFramebuffer;
            int oldTranslucent = pack.translucentFramebuffer;
            Start.world(() -> {
                assertEquals(oldSolid, IrisFramebufferUtils.getIrisSolidFboId());
                pack.resize();
                // A resize in the middle of a frame does not show up in either case, because the
                // cached ids are dropped only at a frame's start.
                assertEquals(oldSolid, IrisFramebufferUtils.getIrisSolidFboId(), "cleared once a frame");
            });
            // With the same pipeline object, the stub's getFramebufferID keeps the ids it cached.
            // The fix clears them at this START, so the resized ids are read.
            Start.frame();
            Start.world(() -> {
                assertEquals(fix ? pack.solidFramebuffer : oldSolid, IrisFramebufferUtils.getIrisSolidFboId());
                assertEquals(fix ? pack.translucentFramebuffer : oldTranslucent,
                        IrisFramebufferUtils.getIrisTranslucentFboId());
            });
        }
    }

    @Test
    void translucentTextureAgreesUnderABeforeDeferredPack() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.disableBeforeDeferredSwap", fix);
            for (boolean beforeDeferred : new boolean[] {true, false}) {
                IrisPipeline pack = loadPack(beforeDeferred);
                Start.world(() -> {
                    assertEquals(pack.texture(IrisPipeline.TRANSLUCENT), Photon.getTranslucentTextureID(true));
                    // Example: fix off with beforeDeferred true gives the SOLID texture, because
                    // beforeEntitiesRendering reads particlesBeforeDeferred. The other three
                    // combinations give TRANSLUCENT.
                    assertEquals(pack.texture(!fix && beforeDeferred ? IrisPipeline.SOLID : IrisPipeline.TRANSLUCENT),
                            Photon.getTranslucentTextureID(false));
                });
            }
        }
    }

    @Test
    void resetFreesTheSharedColourTextureOnce() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.sharedBloomTextureFix", fix);
            int shared = BloomEffect.getInput().m_83975_();
            RenderTarget translucentInput = Start.translucentInput();
            assertEquals(shared, translucentInput.m_83975_());
            BloomEffect.resetBloomTarget();
            assertFalse(GL11.glIsTexture(shared));
            // m_83930_ deletes only ids above -1. A -1 here means the fix cleared the shared id,
            // so the reset deleted it once. Unpatched, the translucent target still names the
            // already deleted texture.
            assertEquals(fix ? -1 : shared, translucentInput.m_83975_(), "what the second destroy freed");
        }
    }

    @Test
    void bloomTargetsFollowTheFlipOnceAFrameAndQueriesKeepTheBindings() throws Exception {
        // A separate 4x4 target bound for reading, so that read and draw bindings can be checked
        // apart.
        RenderTarget read = new RenderTarget(4, 4);
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.rehookBloomTargets", fix);
            // Resetting makes the next getInput rebuild the targets and hook them to this pack's
            // textures.
            BloomEffect.resetBloomTarget();
            IrisPipeline pack = loadPack(false);
            Start.world(BloomEffect::getInput);
            int[] first = hooked();
            pack.flip();
            // The flip changes the textures, and this START sets the once-a-frame rehook flag that
            // getInput consumes.
            Start.frame();
            Start.world(() -> {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read.frameBufferId);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, MAIN.frameBufferId);
                assertEquals(pack.texture(IrisPipeline.SOLID), Photon.getSolidTextureID());
                assertBound(read.frameBufferId, MAIN.frameBufferId);
                BloomEffect.getInput();
                assertBound(read.frameBufferId, MAIN.frameBufferId);
                int[] now = hooked();
                // Same order as hooked(). The pack is not before-deferred, so the translucent
                // target's colour is the TRANSLUCENT texture.
                int[] live = {pack.texture(IrisPipeline.DEPTH), pack.texture(IrisPipeline.SOLID),
                    pack.texture(IrisPipeline.DEPTH), pack.texture(IrisPipeline.TRANSLUCENT)};
                for (int i = 0; i < 4; i++) {
                    // With the fix, all four attachments follow the flip. Unpatched, they stay as
                    // first hooked.
                    assertEquals(fix ? live[i] : first[i], now[i]);
                }
                pack.flip();
                BloomEffect.getInput();
                // A second flip within the same frame does not move INPUT's colour, because the
                // rehook flag was already consumed.
                assertEquals(now[1], hooked()[1], "once a frame");
            });
        }
    }

    /**
     * The draw binding comes from Start.bound, which reads GL_DRAW_FRAMEBUFFER_BINDING.
     */
    private static void assertBound(int read, int draw) {
        assertEquals(read, GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING));
        assertEquals(draw, Start.bound());
    }

    /** Depth and colour of INPUT, then of TRANSLUCENT_INPUT, as GL reports them. */
    private static int[] hooked() {
        // Calling getInput may build or rehook the targets before they are read.
        int input = BloomEffect.getInput().frameBufferId;
        int translucent = Start.translucentInput().frameBufferId;
        int depth = GL30.GL_DEPTH_ATTACHMENT;
        int colour = GL30.GL_COLOR_ATTACHMENT0;
        return new int[] {FramebufferQuery.attachmentTexture(input, depth, -1),
            FramebufferQuery.attachmentTexture(input, colour, -1),
            FramebufferQuery.attachmentTexture(translucent, depth, -1),
            FramebufferQuery.attachmentTexture(translucent, colour, -1)};
    }

    @Test
    void guiFlagIsClearedForTheWorldPass() throws Exception {
        for (boolean fix : new boolean[] {false, true}) {
            Game.config("fix.worldRenderGuiFlag", fix);
            IrisPipeline pack = loadPack(false);
            String log = Game.log(() -> {
                for (int frame = 0; frame < 2; frame++) {
                    // Set as GUI drawing would leave it before each frame, so both frames start
                    // from the same state.
                    IrisFramebufferUtils.setRenderingGUIScreen(true);
                    Start.frame();
                    Start.world(() -> {
                        // Inside the world pass the fix clears the flag. That is why
                        // getIrisSolidFboId then answers with Iris's framebuffer rather than
                        // main's.
                        assertEquals(!fix, IrisFramebufferUtils.isRenderingGUIScreen());
                        assertEquals(fix ? pack.solidFramebuffer : MAIN.frameBufferId,
                                IrisFramebufferUtils.getIrisSolidFboId());
                        BloomEffect.getInput();
                    });
                    // After the world pass the flag is back to true both ways, so the fix restores
                    // it when the pass ends.
                    assertTrue(IrisFramebufferUtils.isRenderingGUIScreen());
                }
            });
            // Counts occurrences: the -1 limit keeps trailing empty pieces, so "xDIAGNOSTIC"
            // splits into 2 pieces and counts as 1. Over two frames, unpatched logs exactly one,
            // and the fix logs none.
            assertEquals(fix ? 0 : 1, log.split("DIAGNOSTIC", -1).length - 1, log);
        }
    }

    @Test
    void bloomCompositeIsSkippedUnderShadersWhenOptedIn() throws Exception {
        RenderTarget screen = new RenderTarget(4, 4);
        for (boolean skip : new boolean[] {true, false}) {
            Game.config("fix.disableBloomUnderShaders", skip);
            loadPack(false);
            Start.world(() -> {
                // Fills the bloom input with red 1.0, as a particle's glow would.
                Start.clear(BloomEffect.getInput().frameBufferId, 1.0F);
                PhotonParticleRenderType.bloomMark = true;
                // clear leaves screen bound, and renderBloom rebinds only the read side, so any
                // blit lands on screen.
                Start.clear(screen.frameBufferId, 0.0F);
                PhotonParticleRenderType.renderBloom();
                // The red byte reads 255 when the composite ran and 0 when it was skipped.
                assertEquals(skip ? 0 : 255, Start.red(screen.frameBufferId));
                // Skipping must still consume the mark.
                assertFalse(PhotonParticleRenderType.bloomMark);
            });
        }
    }

    @Test
    void frustumCullIsDisabledWhenOptedIn() throws Exception {
        // Spans z 5 to 7, behind a camera that looks down -Z.
        AABB behind = new AABB(-1, -1, 5, 1, 1, 7);
        for (boolean fix : new boolean[] {true, false}) {
            Game.config("fix.disableFrustumCull", fix);
            // With the fix, checkFrustum passes the box behind the camera. Unpatched, the view
            // test culls it.
            assertEquals(fix, PhotonParticleRenderType.checkFrustum(behind));
        }
        // A box at z -7 to -5 lies inside the view either way.
        assertTrue(PhotonParticleRenderType.checkFrustum(new AABB(-1, -1, -7, 1, 1, -5)));
    }
}
