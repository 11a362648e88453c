/*
 * Realm-persisted storyboard card with an integer position and six text fields: title, image path,
 * action, sound, time and extra. The image path and time are held as plain strings.
 */
package net.galdero.dev.raystoryboard.data;

import io.realm.RealmObject;

public class RLMStoryboardCard extends RealmObject {

  /**
   * Equals the position field's name for use in Realm queries or sorts that take a field name.
   */
  public static final String POSITION_FIELD_NAME = "position";

  /**
   * Defaults to 0, so cards created without setPosition all share position 0.
   */
  private int position;
  private String title;
  private String imagePath;
  private String action;
  private String sound;
  private String time;
  private String extra;

  /**
   * Each string field starts as a literal equal to its own name rather than null, so getTitle on a
   * fresh card returns "title".
   */
  public RLMStoryboardCard() {
    this.title = "title";
    this.imagePath = "imagepath";
    this.action = "action";
    this.sound = "sound";
    this.time = "time";
    this.extra = "extra";
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getImagePath() {
    return imagePath;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getSound() {
    return sound;
  }

  public void setSound(String sound) {
    this.sound = sound;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }
  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

}
