/*
 * Shows one food item passed in as a JSON string through the intent, with its image, name,
 * restaurant, price, description and a quantity picker. The chosen quantity is shared by the
 * stepper buttons, the BUY NOW label and both cart actions. Adding to the cart or buying goes
 * through requireLogin, and BUY NOW then opens checkout.
 */
package com.melvora.userapp.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.ImageLoader;

import org.json.JSONObject;

public class ProductActivity extends BaseActivity {
    /**
     * product starts as an empty object, so a missing or unparsable extra still renders using the
     * optString/optDouble defaults ("Food", "Restaurant", price 0). qty starts at 1 to match the
     * "1" shown in quantityView.
     */
    JSONObject product=new JSONObject(); TextView quantityView; int qty=1;
    /**
     * Parsing must finish before build(), because build reads product for every field. A JSON
     * parse failure is swallowed and the empty product is kept.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);try{product=new JSONObject(getIntent().getStringExtra("product"));}catch(Exception ignored){}build();}
    /**
     * The rt runnable recomputes the BUY NOW label as price × qty after each stepper click. For
     * example, price 120 with qty 3 shows money(360). Minus clamps qty at 1 and plus clamps it at
     * 99. Both actions add the current qty to CartStore inside requireLogin's callback, so a later
     * stepper change does not alter an item already added.
     */
    private void build(){page=root();setContentView(page);toolbar("Food Details",true);ScrollView s=scroll();LinearLayout c=vertical();c.setPadding(dp(14),dp(10),dp(14),dp(30));ImageView im=image(0,0);String url=product.optString("image");if(!url.isEmpty())ImageLoader.load(url,im);else im.setImageResource(R.drawable.rasoi_mitra_food_logo);c.addView(im,new LinearLayout.LayoutParams(-1,dp(280)));gap(c,14);TextView n=tv(product.optString("name","Food"),26,DARK);n.setTypeface(null,Typeface.BOLD);c.addView(n,new LinearLayout.LayoutParams(-1,dp(45)));c.addView(tv("From "+product.optString("restaurant_name","Restaurant"),13,MUTED),new LinearLayout.LayoutParams(-1,dp(28)));TextView price=tv(CartStore.money(product.optDouble("price",0)),24,ORANGE);price.setTypeface(null,Typeface.BOLD);c.addView(price,new LinearLayout.LayoutParams(-1,dp(43)));gap(c,8);LinearLayout about=card();TextView t1=tv("About this dish",17,DARK);t1.setTypeface(null,Typeface.BOLD);about.addView(t1,new LinearLayout.LayoutParams(-1,dp(30)));about.addView(tv(product.optString("description","Freshly prepared and packed with care."),14,MUTED),new LinearLayout.LayoutParams(-1,dp(90)));c.addView(about,new LinearLayout.LayoutParams(-1,dp(140)));gap(c,12);LinearLayout qrow=new LinearLayout(this);qrow.setGravity(Gravity.CENTER_VERTICAL);TextView lbl=tv("Quantity",16,DARK);lbl.setTypeface(null,Typeface.BOLD);qrow.addView(lbl,new LinearLayout.LayoutParams(0,dp(48),1));TextView minus=button("−",Color.WHITE,ORANGE);quantityView=tv("1",17,DARK);quantityView.setGravity(Gravity.CENTER);TextView plus=button("+",Color.WHITE,ORANGE);qrow.addView(minus,new LinearLayout.LayoutParams(dp(46),dp(44)));qrow.addView(quantityView,new LinearLayout.LayoutParams(dp(48),dp(44)));qrow.addView(plus,new LinearLayout.LayoutParams(dp(46),dp(44)));c.addView(qrow,new LinearLayout.LayoutParams(-1,dp(54)));gap(c,10);TextView buy=button("BUY NOW  •  "+CartStore.money(product.optDouble("price",0)*qty),ORANGE,Color.WHITE);c.addView(buy,new LinearLayout.LayoutParams(-1,dp(56)));TextView add=outline("ADD TO CART");c.addView(add,new LinearLayout.LayoutParams(-1,dp(52)));Runnable rt=()->buy.setText("BUY NOW  •  "+CartStore.money(product.optDouble("price",0)*qty));minus.setOnClickListener(v->{qty=Math.max(1,qty-1);quantityView.setText(String.valueOf(qty));rt.run();});plus.setOnClickListener(v->{qty=Math.min(99,qty+1);quantityView.setText(String.valueOf(qty));rt.run();});add.setOnClickListener(v->requireLogin(()->{CartStore.add(product,qty);toast("Added to cart");}));buy.setOnClickListener(v->requireLogin(()->{CartStore.add(product,qty);open(CheckoutActivity.class);}));s.addView(c);page.addView(s,new LinearLayout.LayoutParams(-1,0,1));bottomNav(page,0);}
}
