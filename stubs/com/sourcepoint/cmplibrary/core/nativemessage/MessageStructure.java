// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Content of a native consent message; the stand-in never has one.
package com.sourcepoint.cmplibrary.core.nativemessage;

public final class MessageStructure {
}
