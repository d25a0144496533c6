/*
 * A node of a track. RouteOverlay reads every node as a PositionedNode.
 */
public interface TrackNode {
}
