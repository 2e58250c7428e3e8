// Stand-in for Forge: the game's event bus.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {

    public static final IEventBus EVENT_BUS = new IEventBus() {
        private final List<Consumer<Object>> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Object>) listener);
        }

        @Override
        public void post(Object event) {
            // Every listener gets every event; Forge calls only listeners of its type.
            listeners.forEach(listener -> listener.accept(event));
        }
    };
}
