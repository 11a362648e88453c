/*
 * Holds the class name and four field keys of a remote record type as string constants, including
 * the parent storyboard, image file, group position and load count fields.
 */
package net.galdero.dev.raystoryboard.data;

//parse class for storyboard card in global database

public class ParseRaySBFrame {
  public static final String className = "ParseRaySBFrame";

  public  static final String KEY_PARENT_STORYBOARD = "parent_storyboard";
  public  static final String KEY_IMAGE_FILE = "image_file";
  public  static final String KEY_GROUP_POSITION = "group_position";
  public  static final String KEY_LOAD_COUNT = "load_count";
}
