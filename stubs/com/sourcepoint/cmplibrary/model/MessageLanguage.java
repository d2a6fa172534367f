// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Language of the consent messages.
package com.sourcepoint.cmplibrary.model;

/**
 * Only GERMAN here; the library has many more languages.
 */
public enum MessageLanguage {
    GERMAN
}
