// Stand-in for React Native (stubs/): the promise that a JavaScript call receives; its value goes
// to the JavaScript side's callback.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final Callback resolve;

    public PromiseImpl(Callback resolve) {
        this.resolve = resolve;
    }

    @Override
    public void resolve(Object value) {
        resolve.invoke(value);
    }
}
