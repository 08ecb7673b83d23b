// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.pool;

import java.util.ArrayList;

/**
 * A thread-safe pool of reusable objects. It keeps at most size*factor free objects,
 * pre-creates minimumFill of them and creates new ones when it runs empty.
 */
public class ObjectPool {

  private final ObjectCreator creator;
  private final Class template;
  private final int capacity;
  private final ArrayList free;

  /**
   * @param oc creates the pooled objects
   * @param size the base size of the pool
   * @param factor the pool keeps at most size*factor free objects
   * @param minimumFill the number of objects created up front
   */
  public ObjectPool(ObjectCreator oc, int size, int factor, int minimumFill) {
    this(oc, null, size, factor, minimumFill);
  }

  /**
   * @param template the class of the pooled objects; created through its public no-arg constructor
   * @param size the base size of the pool
   * @param factor the pool keeps at most size*factor free objects
   * @param minimumFill the number of objects created up front
   */
  public ObjectPool(Class template, int size, int factor, int minimumFill) {
    this(null, template, size, factor, minimumFill);
  }

  private ObjectPool(ObjectCreator oc, Class template, int size, int factor, int minimumFill) {
    this.creator = oc;
    this.template = template;
    this.capacity = Math.max(1, size * Math.max(1, factor));
    this.free = new ArrayList(Math.max(1, size));
    for (int i = 0; i < minimumFill && i < capacity; i++) {
      free.add(create());
    }
  }

  /**
   * @return a free object of the pool, or a new one if none is free; never null
   * @throws IllegalStateException if a new object cannot be created
   */
  public Object getObject() {
    synchronized (free) {
      int n = free.size();
      if (n > 0) {
        return free.remove(n - 1);
      }
    }
    return create();
  }

  /**
   * Gives an object back to the pool.
   *
   * @param obj the object
   * @return true if the pool kept it, false if it was dropped (pool full or null)
   */
  public boolean releaseObject(Object obj) {
    if (obj == null) {
      return false;
    }
    synchronized (free) {
      if (free.size() < capacity) {
        free.add(obj);
        return true;
      }
    }
    return false;
  }

  /**
   * Drops all free objects. The pool stays usable.
   */
  public void clear() {
    synchronized (free) {
      free.clear();
    }
  }

  private Object create() {
    Object obj;
    try {
      obj = creator != null ? creator.getInstance() : template.getConstructor().newInstance();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create a pooled object: " + e, e);
    }
    if (obj == null) {
      throw new IllegalStateException("The object creator returned null");
    }
    return obj;
  }
}
