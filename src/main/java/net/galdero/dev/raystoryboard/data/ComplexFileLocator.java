/*
 * Groups a path string with a File and a ProtectedUri in public fields, set once by the
 * constructor with no checks, so any of them may be null.
 */
package net.galdero.dev.raystoryboard.data;

import java.io.File;

import net.galdero.dev.raystoryboard.utils.ProtectedUri;

public class ComplexFileLocator {
  //union of File and ProtectedUri
  public String path;
  public File file;
  public ProtectedUri protectedUri;

  public ComplexFileLocator(String path, File file, ProtectedUri protectedUri) {
    this.path = path;
    this.file = file;
    this.protectedUri = protectedUri;
  }
}
