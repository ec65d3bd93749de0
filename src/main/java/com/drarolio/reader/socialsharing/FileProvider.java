/*
 * Exposes androidx FileProvider unchanged under this package's own class name.
 */
package com.drarolio.reader.socialsharing;

public class FileProvider extends androidx.core.content.FileProvider {}
