// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). No GL objects.
package net.minecraft.client.shader;

public class Framebuffer {

    public int field_147621_c;
    public int field_147618_d;

    public Framebuffer(int width, int height, boolean useDepth) {
        this.field_147621_c = width;
        this.field_147618_d = height;
    }

    /** setFramebufferColor */
    public void func_147604_a(float r, float g, float b, float a) {
    }

    /** framebufferClear */
    public void func_147614_f() {
    }

    /** bindFramebuffer */
    public void func_147610_a(boolean viewport) {
    }

    /** unbindFramebuffer */
    public void func_147609_e() {
    }

    /** deleteFramebuffer */
    public void func_147608_a() {
    }
}
