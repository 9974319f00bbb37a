// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Every call does nothing.
package net.minecraft.client.renderer;

/** The game's cached GL state; with no GL here, every call is a no-op. */
public class GlStateManager {

    /** pushMatrix */
    public static void func_179094_E() {
    }

    /** popMatrix */
    public static void func_179121_F() {
    }

    /** translate */
    public static void func_179109_b(float x, float y, float z) {
    }

    /** translate (doubles) */
    public static void func_179137_b(double x, double y, double z) {
    }

    /** scale */
    public static void func_179152_a(float x, float y, float z) {
    }

    /** rotate: angle, axis */
    public static void func_179114_b(float angle, float x, float y, float z) {
    }

    /** color RGBA */
    public static void func_179131_c(float r, float g, float b, float a) {
    }

    /** color RGB */
    public static void func_179124_c(float r, float g, float b) {
    }

    /** enableBlend */
    public static void func_179147_l() {
    }

    /** disableBlend */
    public static void func_179084_k() {
    }

    /** blendFunc */
    public static void func_179112_b(int src, int dst) {
    }

    /** tryBlendFuncSeparate */
    public static void func_179120_a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    /** enableTexture2D */
    public static void func_179098_w() {
    }

    /** disableTexture2D */
    public static void func_179090_x() {
    }

    /** enableAlpha */
    public static void func_179141_d() {
    }

    /** disableAlpha */
    public static void func_179118_c() {
    }

    /** alphaFunc */
    public static void func_179092_a(int func, float ref) {
    }

    /** bindTexture (GL id) */
    public static void func_179144_i(int texture) {
    }

    /** disableLighting */
    public static void func_179140_f() {
    }

    /** enableLighting */
    public static void func_179145_e() {
    }

    /** disableCull */
    public static void func_179129_p() {
    }

    /** enableCull */
    public static void func_179089_o() {
    }

    /** depthMask */
    public static void func_179132_a(boolean flag) {
    }

    /** disableDepth */
    public static void func_179097_i() {
    }

    /** enableDepth */
    public static void func_179126_j() {
    }

    /** shadeModel */
    public static void func_179103_j(int mode) {
    }

    /** enablePolygonOffset */
    public static void func_179088_q() {
    }

    /** disablePolygonOffset */
    public static void func_179113_r() {
    }

    /** doPolygonOffset */
    public static void func_179136_a(float factor, float units) {
    }

    /** disableFog */
    public static void func_179106_n() {
    }

    /** enableFog */
    public static void func_179127_m() {
    }

    /** enableRescaleNormal */
    public static void func_179091_B() {
    }

    /** disableRescaleNormal */
    public static void func_179101_C() {
    }
}
