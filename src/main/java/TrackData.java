/*
 * The waypoints of a track and the one the player is at now; currentNode is nodes[currentIndex].
 */
public final class TrackData {

  public TrackNode[] nodes;
  public int nodeCount;
  public int currentIndex;
  public TrackNode currentNode;
}
