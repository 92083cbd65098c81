/*
 * Profile screen that loads the signed-in user's name, email, phone and photo from the
 * SessionManager cache and saves edits to user/profile/update. It also picks an image through the
 * document picker and uploads it as multipart to user/profile/photo, storing the returned user in
 * the session. The layout is built only through requireLogin's callback, and loadCachedProfile
 * runs at the end of build, so the fields exist before they are filled. The screen also links to
 * addresses and orders, and logs out into a fresh MainActivity task.
 */
package com.melvora.userapp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.ImageLoader;
import com.melvora.userapp.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * PICK is the request code that onActivityResult matches to recognise the picker's result.
     * imageUri keeps the last picked image, and showProfileImage checks it so a local preview is
     * not reset to the logo.
     */
    private static final int PICK=913; EditText name,email,phone; ImageView avatar; Uri imageUri;
    /**
     * Logout clears the session, then starts MainActivity with CLEAR_TASK and NEW_TASK, so this
     * screen and the rest of the back stack are dropped rather than returned to.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b); requireLogin(this::build);}    void build(){page=root();setContentView(page);toolbar("My Profile",true);ScrollView s=scroll();LinearLayout c=vertical();c.setPadding(dp(16),dp(14),dp(16),dp(28));LinearLayout hero=card();hero.setOrientation(LinearLayout.HORIZONTAL);hero.setGravity(Gravity.CENTER_VERTICAL);avatar=image(82,82);avatar.setImageResource(R.drawable.rasoi_mitra_food_logo);avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);avatar.setBackground(rounded(0xfffff4ea,41));hero.addView(avatar,new LinearLayout.LayoutParams(dp(82),dp(82)));LinearLayout hi=vertical();hi.setPadding(dp(14),0,0,0);TextView h=tv("Your account",20,DARK);h.setTypeface(null,Typeface.BOLD);hi.addView(h,new LinearLayout.LayoutParams(-1,dp(30)));hi.addView(tv("Customer • TASTY PLATE",12,MUTED),new LinearLayout.LayoutParams(-1,dp(24)));TextView photo=outline("CHANGE PHOTO");hi.addView(photo,new LinearLayout.LayoutParams(dp(128),dp(38)));photo.setOnClickListener(v->pickImage());hero.addView(hi,new LinearLayout.LayoutParams(0,dp(92),1));c.addView(hero,new LinearLayout.LayoutParams(-1,dp(110)));gap(c,14);c.addView(title("Personal details"),new LinearLayout.LayoutParams(-1,dp(40)));name=input("Full name");email=input("Email");phone=input("Mobile number");c.addView(name,new LinearLayout.LayoutParams(-1,dp(54)));gap(c,8);c.addView(email,new LinearLayout.LayoutParams(-1,dp(54)));gap(c,8);c.addView(phone,new LinearLayout.LayoutParams(-1,dp(54)));gap(c,12);TextView save=button("SAVE PROFILE",ORANGE,Color.WHITE);c.addView(save,new LinearLayout.LayoutParams(-1,dp(52)));save.setOnClickListener(v->save());gap(c,12);TextView addr=outline("MY ADDRESSES");c.addView(addr,new LinearLayout.LayoutParams(-1,dp(48)));addr.setOnClickListener(v->open(AddressesActivity.class));gap(c,8);TextView orders=outline("MY ORDERS");c.addView(orders,new LinearLayout.LayoutParams(-1,dp(48)));orders.setOnClickListener(v->open(OrdersActivity.class));gap(c,8);TextView logout=button("LOGOUT",0xffd93025,Color.WHITE);c.addView(logout,new LinearLayout.LayoutParams(-1,dp(50)));logout.setOnClickListener(v->{SessionManager.get().logout();Intent i=new Intent(this,MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);startActivity(i);});s.addView(c);page.addView(s,new LinearLayout.LayoutParams(-1,0,1));bottomNav(page,4); loadCachedProfile();}
    @Override protected void onRealtimeTick(){/* No periodic refresh on this screen. */}
    /**
     * Phone falls back to the "mobile" key. The photo key is tried as profile_image, then
     * profile_image_url, then image. The timestamp query parameter makes each load a distinct URL,
     * so a just-uploaded photo is fetched fresh. profileImageUrl rewrites absolute or relative
     * assets paths on the app's own host to the api path and returns other values unchanged. On a
     * successful save, the returned data replaces the cached user. In uploadPhoto, the 2 MB limit
     * is 2 × 1024 × 1024 = 2,097,152 bytes. fileSize returns 0 when the size column can't be read,
     * so such files pass the limit, and getFileName falls back to "profile.jpg". The preview is
     * set locally before the upload and then replaced by the server image.
     */
    void loadCachedProfile(){JSONObject u=SessionManager.get().user(); if(u==null)u=new JSONObject();name.setText(u.optString("name"));email.setText(u.optString("email"));phone.setText(u.optString("phone",u.optString("mobile")));showProfileImage(u);}    void showProfileImage(JSONObject u){String img=u.optString("profile_image"); if(img.isEmpty())img=u.optString("profile_image_url"); if(img.isEmpty())img=u.optString("image"); if(!img.isEmpty()){ImageLoader.load(profileImageUrl(img)+"?v="+System.currentTimeMillis(),avatar);} else if(imageUri==null) avatar.setImageResource(R.drawable.rasoi_mitra_food_logo);}    String profileImageUrl(String img){img=img.trim(); if(img.startsWith("https://tastyplate.example/assets/"))return "https://tastyplate.example/api/"+img.substring("https://tastyplate.example/".length()); if(img.startsWith("http://tastyplate.example/assets/"))return "https://tastyplate.example/api/"+img.substring("http://tastyplate.example/".length()); if(img.startsWith("assets/"))return "https://tastyplate.example/api/"+img; return img;}    void save(){Map<String,String> p=new HashMap<>();p.put("name",name.getText().toString().trim());p.put("email",email.getText().toString().trim());p.put("phone",phone.getText().toString().trim());ApiClient.post("user/profile/update",p,(ok,j,e)->{toast(ok?"Profile updated":e); if(ok){JSONObject u=j.optJSONObject("data");if(u!=null) SessionManager.get().saveUser(u);}});}    void pickImage(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");startActivityForResult(i,PICK);}    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==PICK&&c==RESULT_OK&&d!=null&&d.getData()!=null){imageUri=d.getData();uploadPhoto();}}    void uploadPhoto(){if(fileSize(imageUri)>2*1024*1024){toast("Profile picture must be 2 MB or smaller.");return;} try { avatar.setImageURI(imageUri); }catch(Exception ignored){} String fileName=getFileName(imageUri); String mime=getContentResolver().getType(imageUri); Map<String,String> p=new HashMap<>(); ApiClient.postMultipart("user/profile/photo",imageUri,"profile_picture",fileName,mime,p,(ok,j,e)->{if(!ok){toast("Photo upload failed: "+e);return;} JSONObject d=j.optJSONObject("data"); if(d!=null){SessionManager.get().saveUser(d); showProfileImage(d);} toast("Profile photo updated");});}    long fileSize(Uri u){try(Cursor c=getContentResolver().query(u,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(OpenableColumns.SIZE); if(i>=0) return c.getLong(i);}}catch(Exception ignored){} return 0;}    String getFileName(Uri u){try(Cursor c=getContentResolver().query(u,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if(i>=0) return c.getString(i);}}catch(Exception ignored){} return "profile.jpg";}
}
