/*
 * Plain in-memory holder for one project slot's settings, with getters and setters that store
 * values without checks. Unlike the Realm slot class, its string fields start as null rather than
 * a placeholder, it holds the parent as a Uri, and it has no slot number, avatar or card list.
 */
package net.galdero.dev.raystoryboard.data;

import android.net.Uri;

public class ProjectSlotPropeties {
  private String scenarioName;
  private String scenarioAuthor;
  private String scenarioExtraData;
  /**
   * A new instance counts as editable and as a top-level storyboard until these setters are
   * called.
   */
  private boolean isEditable = true;
  private boolean isChildStoryboard = false;
  private String DBName;
  /**
   * Stored as a Uri object, not as a string.
   */
  private Uri parentUri;


  public String getScenarioName() {
    return scenarioName;
  }

  public void setScenarioName(String scenarioName) {
    this.scenarioName = scenarioName;
  }

  public String getScenarioAuthor() {

    return scenarioAuthor;
  }

  public void setScenarioAuthor(String scenarioAuthor) {

    this.scenarioAuthor = scenarioAuthor;
  }

  public String getScenarioExtraData() {
    return scenarioExtraData;
  }

  public void setScenarioExtraData(String scenarioExtraData) {
    this.scenarioExtraData = scenarioExtraData;
  }

  public String getDBName() {

    return DBName;
  }

  public void setDBName(String DBName) {

    this.DBName = DBName;
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setIsEditable(boolean isEditable) {
    this.isEditable = isEditable;
  }

  public boolean isChildStoryboard() {
    return isChildStoryboard;
  }

  public void setIsChildStoryboard(boolean isChildStoryboard) {
    this.isChildStoryboard = isChildStoryboard;
  }

  public Uri getParentUri() {
    return parentUri;
  }

  public void setParentUri(Uri parentUri) {
    this.parentUri = parentUri;
  }

}
