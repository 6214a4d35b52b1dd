// Stand-in (stubs/) for Google Cast, which is not served: a session with a receiver.
package com.google.android.gms.cast.framework;

public class Session {
}
