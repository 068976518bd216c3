/*
 * Subclasses the AndroidX file provider and adds no behaviour of its own.
 */
package com.alnorel.rnintent;

public class FileProvider extends androidx.core.content.FileProvider {    
}
