package net.galdero.dev.raystoryboard.data;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RLMStoryboardListObject extends RealmObject {
  /**
   * Realm keeps this list in its own order, which is independent of each card's position value.
   */
  public RealmList<RLMStoryboardCard> cardList;
}
