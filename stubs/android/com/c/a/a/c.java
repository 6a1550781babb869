// Stands in for android-async-http's response handler type under the obfuscated name the app calls:
// what a_2 posts with; f and e are both one.
package com.c.a.a;

import com.loopj.android.http.ResponseHandlerInterface;

public interface c extends ResponseHandlerInterface {
}
