package oz.dm.intermediate;

/**
 * Hands out the group ids of the data sets of one binding, in order from 0.
 */
public class IDHandler {

  private int nextGrpID = 0;

  public synchronized int GetSetGrpID() {
    return nextGrpID++;
  }
}
