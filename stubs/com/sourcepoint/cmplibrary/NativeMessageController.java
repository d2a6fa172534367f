// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Handle for a native consent message; the stand-in never shows one.
package com.sourcepoint.cmplibrary;

public interface NativeMessageController {
}
