/*
 * Shows one restaurant and its menu from the restaurant JSON that the listing screen passes as a
 * string extra. build() lays out a header from that object and then calls load(). load() fetches
 * foods/products for the restaurant's id and fills the list with one card per product, and the
 * same load() runs again on every realtime tick. Each card either adds one unit to the cart behind
 * a login check or opens the product screen.
 */
package com.melvora.userapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * If the extra is missing or not valid JSON, the exception is swallowed and r stays an empty
 * object. The header then shows its defaults, and load() asks for restaurant_id 0.
 */
public class RestaurantActivity extends BaseActivity{private JSONObject r=new JSONObject();private LinearLayout list;@Override public void onCreate(Bundle b){super.onCreate(b);try{r=new JSONObject(getIntent().getStringExtra("restaurant"));}catch(Exception e){}build();}
private void build(){page=root();setContentView(page);toolbar(r.optString("name","Restaurant"),true);ScrollView scroll=scroll();LinearLayout c=vertical();c.setPadding(dp(14),dp(10),dp(14),dp(28));LinearLayout hero=card();ImageView im=image(0,0);ImageLoader.load(r.optString("image"),im);hero.addView(im,new LinearLayout.LayoutParams(-1,dp(180)));TextView n=tv(r.optString("name","Restaurant"),23,DARK);n.setTypeface(null,Typeface.BOLD);hero.addView(n,new LinearLayout.LayoutParams(-1,dp(38)));hero.addView(tv("★ "+r.optString("rating","-")+"   •   "+r.optString("location",""),13,MUTED),new LinearLayout.LayoutParams(-1,dp(28)));hero.addView(tv("Fresh food • Quality kitchen • Fast delivery",12,GREEN),new LinearLayout.LayoutParams(-1,dp(26)));c.addView(hero,new LinearLayout.LayoutParams(-1,dp(292)));gap(c,12);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView t=title("Menu");head.addView(t,new LinearLayout.LayoutParams(0,dp(46),1));head.addView(tv("Only food from this restaurant",12,MUTED),new LinearLayout.LayoutParams(-2,dp(34)));c.addView(head);list=vertical();c.addView(list,new LinearLayout.LayoutParams(-1,-2));scroll.addView(c);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));bottomNav(page,0);load();}
@Override protected void onRealtimeTick(){ApiClient.runSilently(this:: load);}
private void load(){Map<String,String> p=new HashMap<>();p.put("restaurant_id",String.valueOf(r.optInt("id",0)));
// The list is cleared at the start of every reply, success or failure, so repeated ticks replace
// the cards rather than append to them. Entries in the array that are not objects are skipped.
ApiClient.get("foods/products",p,(ok,j,e)->{list.removeAllViews();if(!ok){info(e);return;}JSONArray a=data(j);if(a.length()==0){info("No food available in this restaurant.");return;}for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null)list.addView(productCard(x));}});}
/**
 * Products without an image URL get the bundled logo instead. The ADD button runs through
 * requireLogin before CartStore.add(x, 1). A tap elsewhere on the card opens ProductActivity with
 * the product JSON as a string. Each card is 122dp tall with a 10dp gap below it.
 */
private View productCard(JSONObject x){LinearLayout c=card();c.setOrientation(LinearLayout.HORIZONTAL);ImageView im=image(96,96);String u=x.optString("image");if(!u.isEmpty())ImageLoader.load(u,im);else im.setImageResource(R.drawable.rasoi_mitra_food_logo);c.addView(im,new LinearLayout.LayoutParams(dp(96),dp(96)));LinearLayout info=vertical();info.setPadding(dp(12),0,dp(8),0);TextView n=tv(x.optString("name","Food"),16,DARK);n.setTypeface(null,Typeface.BOLD);n.setMaxLines(2);info.addView(n,new LinearLayout.LayoutParams(-1,dp(38)));info.addView(tv(CartStore.money(x.optDouble("price",0)),17,ORANGE),new LinearLayout.LayoutParams(-1,dp(27)));TextView desc=tv(x.optString("description","Freshly prepared."),11,MUTED);desc.setMaxLines(2);info.addView(desc,new LinearLayout.LayoutParams(-1,dp(34)));c.addView(info,new LinearLayout.LayoutParams(0,dp(96),1));TextView add=button("ADD",ORANGE,Color.WHITE);add.setTextSize(12);c.addView(add,new LinearLayout.LayoutParams(dp(64),dp(40)));add.setOnClickListener(v->requireLogin(()->{CartStore.add(x,1);toast(x.optString("name","Food")+" added to cart");}));c.setOnClickListener(v->{Intent i=new Intent(this,ProductActivity.class);i.putExtra("product",x.toString());startActivity(i);});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(122));lp.setMargins(0,0,0,dp(10));c.setLayoutParams(lp);return c;}
/**
 * Accepts three reply shapes: data as an array, or data as an object holding items or, failing
 * that, products. For {"data":{"products":[a,b]}} it returns [a,b]. Any other shape yields an
 * empty array, which load() reports as no food.
 */
private JSONArray data(JSONObject j){JSONArray a=j.optJSONArray("data");if(a!=null)return a;JSONObject d=j.optJSONObject("data");if(d!=null){a=d.optJSONArray("items");if(a==null)a=d.optJSONArray("products");}return a==null?new JSONArray():a;}
/**
 * Messages go into the product list itself, so the next load() clears them together with the
 * cards.
 */
private void info(String s){TextView t=tv(s,14,MUTED);t.setGravity(Gravity.CENTER);list.addView(t,new LinearLayout.LayoutParams(-1,dp(100)));}}
