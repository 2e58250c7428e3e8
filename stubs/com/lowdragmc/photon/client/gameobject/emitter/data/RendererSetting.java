// Stand-in for Photon's particle renderer settings: the layer a particle draws in.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public class RendererSetting {

    public enum Layer {
        Opaque,
        Translucent
    }
}
