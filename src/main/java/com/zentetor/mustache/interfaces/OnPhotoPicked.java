/*
 * Callback contract through which a chosen Photo is handed to a listener.
 */
package com.zentetor.mustache.interfaces;

import com.zentetor.mustache.domain.Photo;

public interface OnPhotoPicked {
  public void onPhoto(Photo photo);
}
