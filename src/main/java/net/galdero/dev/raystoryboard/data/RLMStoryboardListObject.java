package net.galdero.dev.raystoryboard.data;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RLMStoryboardListObject extends RealmObject {
  /**
   * Realm keeps this list in its own order, which is independent of each card's position value.
   */
  public RealmList<RLMStoryboardCard> cardList;

  /**
   * The accessors the Realm bytecode enhancer would have generated for cardList.
   */
  public RealmList<RLMStoryboardCard> realmGet$cardList() {
    return cardList;
  }

  public void realmSet$cardList(RealmList<RLMStoryboardCard> cardList) {
    this.cardList = cardList;
  }
}
