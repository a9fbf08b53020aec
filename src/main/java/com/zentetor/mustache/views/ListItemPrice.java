/*
 * Builds a purchase row by inflating its layout into this RelativeLayout and caching its three
 * text views, then fills it from a product id, optional SkuDetails and an owned flag. With
 * details, description and price are shown; with null details both are blanked and a lock or
 * unlock icon is drawn above the price text.
 */
package com.zentetor.mustache.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mustache.R;
import com.zentetor.mustache.iab.SkuDetails;

public class ListItemPrice extends RelativeLayout {

  private TextView name;
  private TextView description;
  private TextView price;

  public ListItemPrice(Context context) {
    super(context);

    LayoutInflater inflater = LayoutInflater.from(context);
    // Passing this as root attaches the inflated children, so the findViewById lookups below can
    // find them.
    inflater.inflate(R.layout.view_list_item_purchase, this);

    name = (TextView) findViewById(R.id.name);
    description = (TextView) findViewById(R.id.description);
    // The layout's price_container view must be a TextView, or this cast throws.
    price = (TextView) findViewById(R.id.price_container);
  }

  public void setSkuDetails(String sku, SkuDetails dets, boolean bought) {

    name.setText(sku);

    final int iconId = (bought ? R.drawable.ic_unlock : R.drawable.ic_lock);
    final Resources res = getResources();

    Drawable icon = res.getDrawable(iconId);

    if (dets != null) {
      description.setText(dets.getDescription());
      price.setText(dets.getPrice());
    } else {
      // No price details available: show the lock state icon instead
      description.setText("");
      price.setText("");
      price.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
  }
}
