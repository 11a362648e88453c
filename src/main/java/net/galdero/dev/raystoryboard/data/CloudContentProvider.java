/*
 * Maps storyboard content Uris to a type string. The static matcher accepts only the storyboard
 * path followed by one numeric segment, and getType returns a non-null value for such a Uri and
 * null for any other.
 */
package net.galdero.dev.raystoryboard.data;

import android.content.UriMatcher;
import android.net.Uri;

public class CloudContentProvider {
  static final String AUTHORITY = "net.galdero.dev.raystoryboard.data";
  static final String CONTACT_PATH = "storyboard";

  static final int URI_STORYBOARD_ID = 2;

  /**
   * Base Uri without an id; passed to getType as is it does not match and yields null.
   */
  public static final Uri STORYBOARD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACT_PATH);

  private static final UriMatcher uriMatcher;
  static
  {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // "#" matches digits only, so storyboard/42 matches while storyboard/abc or storyboard alone
    // falls to NO_MATCH.
    uriMatcher.addURI(AUTHORITY, CONTACT_PATH + "/#", URI_STORYBOARD_ID);
  }


  public String getType( Uri uri) {
    switch (uriMatcher.match(uri)) {
      case URI_STORYBOARD_ID:
        return "";
      default:
        return null;
    }
  }

}
