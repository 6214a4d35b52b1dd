// Stand-in for React Native (stubs/): hands a native method's result back to JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
