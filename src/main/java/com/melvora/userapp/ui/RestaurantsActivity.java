/*
 * Lists the restaurants fetched from foods/restaurants as cards and refreshes the list on every
 * realtime tick. Each card is built from one restaurant JSON object. An open restaurant passes
 * that object as a string extra to RestaurantActivity, while a closed one is shaded, badged and
 * answers every tap with a popup. The distance line compares the session user's stored coordinates
 * with the restaurant's own and falls back to a fixed hint when either pair is missing.
 */
package com.melvora.userapp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.Geo;
import com.melvora.userapp.util.ImageLoader;
import com.melvora.userapp.util.SessionManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantsActivity extends BaseActivity{LinearLayout list;@Override public void onCreate(Bundle b){super.onCreate(b);build();}
private void build(){page=root();setContentView(page);toolbar("Restaurants",true);ScrollView scroll=scroll();list=vertical();list.setPadding(dp(14),dp(10),dp(14),dp(28));scroll.addView(list);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));bottomNav(page,0);load();}
/**
 * Views are removed at the start of each reply, so a refresh replaces the list instead of adding
 * to it. The array is read from data, or from data.restaurants when data is an object. Any other
 * shape counts as empty and shows a centred notice.
 */
@Override protected void onRealtimeTick(){ApiClient.runSilently(this::load);}void load(){ApiClient.get("foods/restaurants",null,(ok,j,e)->{list.removeAllViews();if(!ok){list.addView(tv("Unable to load restaurants.\n"+e,14,MUTED));return;}JSONArray a=j.optJSONArray("data");if(a==null){JSONObject d=j.optJSONObject("data");if(d!=null)a=d.optJSONArray("restaurants");}if(a==null)a=new JSONArray();if(a.length()==0){TextView empty=tv("No restaurants available right now.",17,MUTED);empty.setGravity(Gravity.CENTER);list.addView(empty,new LinearLayout.LayoutParams(-1,dp(110)));return;}for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null)list.addView(cardFor(x));}});}
/**
 * The card sits inside a FrameLayout wrapper that carries the list margins. For a closed
 * restaurant, a half-transparent black layer and a centred badge cover the 170dp banner and the
 * button turns grey. The banner, card and button then all open the closed popup. For an open
 * restaurant, the card and the button both start RestaurantActivity.
 */
FrameLayout cardFor(JSONObject x){boolean closed=isRestaurantClosed(x);LinearLayout c=card();c.setPadding(dp(9),dp(9),dp(9),dp(10));FrameLayout banner=new FrameLayout(this);ImageView im=image(0,0);ImageLoader.load(x.optString("image"),im);banner.addView(im,new FrameLayout.LayoutParams(-1,dp(170)));if(closed){View shade=new View(this);shade.setBackgroundColor(0x80000000);banner.addView(shade,new FrameLayout.LayoutParams(-1,-1));TextView badge=tv("🔒  RESTAURANT CLOSED",15,Color.WHITE);badge.setTypeface(null,Typeface.BOLD);badge.setGravity(Gravity.CENTER);badge.setPadding(dp(16),dp(12),dp(16),dp(12));badge.setBackground(rounded(0xee20242b,16));badge.setElevation(dp(8));banner.addView(badge,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));}c.addView(banner,new LinearLayout.LayoutParams(-1,dp(170)));TextView n=tv(x.optString("name","Restaurant"),20,DARK);n.setTypeface(null,Typeface.BOLD);c.addView(n,new LinearLayout.LayoutParams(-1,dp(34)));c.addView(tv("★ "+x.optString("rating","-")+"   •   "+x.optString("location",""),13,MUTED),new LinearLayout.LayoutParams(-1,dp(27)));String dist=distance(x);if(!dist.isEmpty()){TextView d=tv(dist,12,GREEN);c.addView(d,new LinearLayout.LayoutParams(-1,dp(27)));}TextView action=button(closed?"RESTAURANT CLOSED":"VIEW RESTAURANT MENU",closed?0xff777777:ORANGE,Color.WHITE);LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(-1,dp(48));alp.topMargin=dp(4);c.addView(action,alp);FrameLayout wrap=new FrameLayout(this);wrap.addView(c,new FrameLayout.LayoutParams(-1,-2));if(closed){View.OnClickListener closedClick=v->showClosedPopup(x.optString("name","This restaurant"));banner.setOnClickListener(closedClick);c.setOnClickListener(closedClick);action.setOnClickListener(closedClick);}else{View.OnClickListener go=v->{Intent i=new Intent(this,RestaurantActivity.class);i.putExtra("restaurant",x.toString());startActivity(i);};c.setOnClickListener(go);action.setOnClickListener(go);}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,0,0,dp(14));wrap.setLayoutParams(lp);return wrap;}
/**
 * The window background is made transparent so the rounded white box shows its corners. The width
 * is set after show() to 86% of the screen: a 1080-pixel screen gives (int)(1080 × 0.86) = 928
 * pixels. Tapping GOT IT only dismisses the dialog.
 */
private void showClosedPopup(String restaurantName){Dialog dialog=new Dialog(this);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER_HORIZONTAL);box.setPadding(dp(24),dp(26),dp(24),dp(22));box.setBackground(rounded(Color.WHITE,24));TextView icon=tv("🔒",34,DARK);icon.setGravity(Gravity.CENTER);box.addView(icon,new LinearLayout.LayoutParams(-1,dp(52)));TextView heading=tv("Restaurant is Closed",22,DARK);heading.setTypeface(null,Typeface.BOLD);heading.setGravity(Gravity.CENTER);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2);hp.topMargin=dp(8);box.addView(heading,hp);TextView line=tv(restaurantName+" is not accepting orders right now. Please check back later.",15,MUTED);line.setGravity(Gravity.CENTER);line.setPadding(0,dp(10),0,dp(20));box.addView(line,new LinearLayout.LayoutParams(-1,-2));TextView ok=tv("GOT IT",15,Color.WHITE);ok.setTypeface(null,Typeface.BOLD);ok.setGravity(Gravity.CENTER);ok.setBackground(rounded(ORANGE,14));LinearLayout.LayoutParams by=new LinearLayout.LayoutParams(-1,dp(48));box.addView(ok,by);ok.setOnClickListener(x->dialog.dismiss());dialog.setContentView(box);if(dialog.getWindow()!=null)dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dialog.show();if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.86),android.view.ViewGroup.LayoutParams.WRAP_CONTENT);}}
/**
 * A missing status defaults to "1" and counts as open. After trimming, "0", or closed, close,
 * inactive or false in any letter case, means closed. For example, " Closed " is closed, while "2"
 * or "open" is open. An integer 0 is read by optString as "0" and is also closed.
 */
private boolean isRestaurantClosed(JSONObject x){String s=x.optString("status","1").trim();return s.equals("0")||s.equalsIgnoreCase("closed")||s.equalsIgnoreCase("close")||s.equalsIgnoreCase("inactive")||s.equalsIgnoreCase("false");}
/**
 * All four coordinates must be finite, and NaN is the default for any missing one. The Geo.km
 * result is shown in whole metres below 1 and otherwise with one decimal in US format: 0.4567
 * becomes "457 m away" and 12.34 becomes "12.3 km away". Missing coordinates or any exception
 * while reading the session user return the fixed hint.
 */
String distance(JSONObject x){try{JSONObject u=SessionManager.get().user();double la=u.optDouble("latitude",Double.NaN),lo=u.optDouble("longitude",Double.NaN),rl=x.optDouble("latitude",Double.NaN),rn=x.optDouble("longitude",Double.NaN);if(Double.isFinite(la)&&Double.isFinite(lo)&&Double.isFinite(rl)&&Double.isFinite(rn)){double km=Geo.km(la,lo,rl,rn);return km<1?Math.round(km*1000)+" m away":String.format(Locale.US,"%.1f km away",km);}}catch(Exception e){}return "Distance available after precise location update";}}
