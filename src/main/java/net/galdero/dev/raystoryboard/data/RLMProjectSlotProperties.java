/*
 * Realm-persisted record of one project slot, keyed by slot number and linking to the storyboard's
 * card list. Its settings mirror the in-memory slot properties class, but string fields start as a
 * fixed placeholder and the avatar is kept as a Uri string.
 */
package net.galdero.dev.raystoryboard.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMProjectSlotProperties extends RealmObject {

  /**
   * Static, so Realm does not store it; it equals the primary key field's name for use in queries
   * that take a field name.
   */
  public static String slotNumberName = "slotNumber";

  /**
   * Realm refuses a second object with the same slot number on insert, so each slot number
   * identifies at most one stored slot.
   */
  @PrimaryKey
  private int slotNumber;

  /**
   * Kept as a string because a Uri is not a storable Realm field type.
   */
  private String avatarUri;
  private String scenarioName;
  private String scenarioAuthor;
  private String scenarioExtraData;
  private String DBName;
  private boolean isEditable;
  private boolean isChildStoryboard;
  /**
   * Link to a separate Realm object that holds the ordered cards; it stays null until setCards is
   * called.
   */
  private RLMStoryboardListObject cardList;


  /**
   * Realm needs this public no-argument constructor to build instances; until a setter runs, each
   * getter below returns the placeholder, not null.
   */
  public RLMProjectSlotProperties() {
    // placeholder text that is unlikely to collide with real content
    scenarioName = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";
    scenarioAuthor = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";
    scenarioExtraData = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";
    DBName = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";
    avatarUri = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";

    isEditable = true;
    isChildStoryboard = false;
  }


  public String getAvatarUri() {
    return avatarUri;
  }

  public void setAvatarUri(String avatarUri) {
    this.avatarUri = avatarUri;
  }

  public int getSlotNumber() {
    return slotNumber;
  }

  public void setSlotNumber(int slotNumber) {
    this.slotNumber = slotNumber;
  }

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

  public RLMStoryboardListObject getCardList() {
    return cardList;
  }

  /**
   * Writes the same field that getCardList reads.
   */
  public void setCards(RLMStoryboardListObject cardList) {
    this.cardList = cardList;
  }




}
