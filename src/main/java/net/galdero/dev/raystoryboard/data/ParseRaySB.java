/*
 * Holds the class name and six field keys of a remote record type as string constants. Code that
 * reads or writes those records must use exactly these strings.
 */
package net.galdero.dev.raystoryboard.data;

//parse class for symbolic card in global database

public class ParseRaySB {
  public static final String className = "ParseRaySB";

  public static final String PROJECT_UID_KEY = "project_uid";
  public static final String PROJECT_NAME_KEY = "project_name";
  public static final String AUTHOR_NAME_KEY = "author";
  public static final String DETAILS_KEY = "details";
  public static final String DOWNLOADS_KEY = "downloads";
  public static final String EDITABLE_FLAG_KEY = "editable_storyboard";

}
