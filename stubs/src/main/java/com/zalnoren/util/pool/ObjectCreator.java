// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.pool;

/**
 * Creates the objects an ObjectPool hands out.
 */
public interface ObjectCreator {

  /**
   * @return a new object for the pool
   * @throws Exception if the object cannot be created
   */
  Object getInstance() throws Exception;
}
