/*
 * Base callback whose invoke does nothing until a subclass overrides it.
 */
package com.calmetor.audioplayer;

public class OSDCallback<T> {
  public void invoke(T state) {}
}
