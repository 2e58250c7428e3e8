// Stand-in for Forge's loader applying mixin configs: a java agent that runs Mixin over each class as it loads.
package host.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Agent {

    /** JDK, Mixin, ASM and Guava classes: Mixin itself needs them untouched. */
    private static final String SKIPPED =
            "(java|javax|jdk|sun|com/sun|org/spongepowered|org/objectweb/asm|com/google)/.*";

    /** Loads the mixin config named by the agent's argument, then transforms each class that loads. */
    public static void premain(String config, Instrumentation instrumentation) {
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Service service = (Service) MixinService.getService();
        service.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.transformer();
        ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || name == null || busy.get() || name.matches(SKIPPED)) {
                    return null;
                }
                busy.set(true);
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM drops a transformer's exceptions and would load the class unpatched: fail the load.
                    System.err.println("Mixin could not transform " + name);
                    t.printStackTrace();
                    return new byte[1];
                } finally {
                    busy.set(false);
                }
            }
        });
    }
}
