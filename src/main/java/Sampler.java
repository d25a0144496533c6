/*
 * Sampling hook of the game. RouteOverlay only creates two and keeps nothing, so it holds nothing.
 */
public final class Sampler {
}
