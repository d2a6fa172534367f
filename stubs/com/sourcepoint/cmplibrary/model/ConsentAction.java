// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). A user's choice in a consent message; the stand-in shows none, so never makes one.
package com.sourcepoint.cmplibrary.model;

public final class ConsentAction {
}
