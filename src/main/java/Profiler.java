/*
 * Profiling hook of the game. RouteOverlay only creates one and keeps nothing, so it holds nothing.
 */
public final class Profiler {
}
