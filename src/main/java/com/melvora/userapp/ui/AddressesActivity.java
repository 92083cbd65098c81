/*
 * Lists the user's saved delivery addresses as cards fetched from the "user/addresses" endpoint,
 * and lets the user add, edit, delete or mark one as default. Each change posts an "action" to
 * that same endpoint and reloads the list on success; the realtime tick also reloads it. The
 * add/edit dialog starts a GPS listener when it opens and will not save until the shared
 * live-location fields hold a fix at most 15 s old and accurate to 50 m. Those fields are reset
 * each time a form opens, and updates stop when the dialog is dismissed or the activity is
 * destroyed.
 */
package com.melvora.userapp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.melvora.userapp.api.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

    public class AddressesActivity extends BaseActivity {
        LinearLayout list;

        /**
         * Runs the same list reload as build, wrapped in ApiClient.runSilently, so the cards
         * follow server-side changes.
         */
        @Override protected void onRealtimeTick() {
            ApiClient.runSilently(this::load);
        }

        private static final int LOCATION_PERMISSION_REQUEST = 7401;
        private LocationManager locationManager;
        private LocationListener locationListener;
        /**
         * These zero coordinates and the Float.MAX_VALUE accuracy are placeholders. Save reads
         * them only after setLiveLocation has stored a real fix and set locationReady.
         */
        private double liveLatitude = 0d;
        private double liveLongitude = 0d;
        private float liveAccuracy = Float.MAX_VALUE;
        private boolean locationReady = false;

        /**
         * Holds the most recently opened dialog. The dismiss listener clears it only if it still
         * points at that same dialog, so an older dialog closing cannot clear a newer one.
         */
        private AlertDialog activeForm;

        /**
         * The layout is built only through requireLogin's callback.
         */
        @Override public void onCreate(Bundle s){ super.onCreate(s); requireLogin(this::build); }

        void build(){
            // The add bar has a fixed height of 64 dp. The scroll area below it is given height 0
            // and weight 1, so it fills whatever height is left.
            page=root();setContentView(page);toolbar("My Addresses",true);
            LinearLayout top=vertical();top.setPadding(dp(16),dp(10),dp(16),dp(4));
            TextView add=button("+ ADD NEW ADDRESS",ORANGE,Color.WHITE);
            top.addView(add,new LinearLayout.LayoutParams(-1,dp(48)));
            add.setOnClickListener(v->form(null));page.addView(top,new LinearLayout.LayoutParams(-1,dp(64)));
            ScrollView s=scroll();list=vertical();list.setPadding(dp(16),dp(8),dp(16),dp(24));
            s.addView(list);page.addView(s,new LinearLayout.LayoutParams(-1,0,1));load();
        }

        /**
         * The list is cleared before the ok check, so both the error text and fresh cards replace
         * the old cards instead of adding to them.
         */
        void load(){ApiClient.get("user/addresses",params("action","list"),(ok,json,error)->{list.removeAllViews();if(!ok){list.addView(tv("Address service unavailable.\n"+error,14,MUTED));return;}
            // Accepts either "data" as the array itself or "data" as an object with an "addresses"
            // array. Any other shape counts as an empty list.
            JSONArray arr=json.optJSONArray("data");if(arr==null){JSONObject d=json.optJSONObject("data");if(d!=null)arr=d.optJSONArray("addresses");}if(arr==null)arr=new JSONArray();
            if(arr.length()==0){TextView t=tv("No saved addresses yet.",18,DARK);t.setGravity(Gravity.CENTER);list.addView(t,new LinearLayout.LayoutParams(-1,dp(90)));return;}
            // Entries that are not JSON objects are skipped rather than drawn.
            for(int i=0;i<arr.length();i++){JSONObject item=arr.optJSONObject(i);if(item!=null)list.addView(addressCard(item));}
        });}

        /**
         * The address line joins the fields in a fixed order. For example, village Rasakhowa,
         * police_station Karandighi, landmark "Near school" and pin 733201 give "Rasakhowa, P.S.
         * Karandighi, Near school - 733201". Tapping DEFAULT on the address that is already
         * default sends nothing, and DELETE asks for confirmation before posting.
         */
        View addressCard(JSONObject address){ LinearLayout c=card(); TextView h=tv(address.optString("address_title","Delivery address")+"  #"+address.optString("id"),16,DARK);h.setTypeface(null,Typeface.BOLD);c.addView(h,new LinearLayout.LayoutParams(-1,dp(30))); String full=address.optString("village")+", P.S. "+address.optString("police_station")+", "+address.optString("landmark")+" - "+address.optString("pin");c.addView(tv(full,13,MUTED),new LinearLayout.LayoutParams(-1,dp(50))); c.addView(tv("Mobile: "+address.optString("mobile"),12,MUTED),new LinearLayout.LayoutParams(-1,dp(24))); LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.END);TextView def=outline(address.optInt("is_default",0)==1?"DEFAULT":"SET DEFAULT");TextView edit=outline("EDIT");TextView del=outline("DELETE");actions.addView(def,new LinearLayout.LayoutParams(dp(116),dp(38)));actions.addView(edit,new LinearLayout.LayoutParams(dp(76),dp(38)));actions.addView(del,new LinearLayout.LayoutParams(dp(76),dp(38)));c.addView(actions,new LinearLayout.LayoutParams(-1,dp(46)));def.setOnClickListener(v->{if(address.optInt("is_default",0)!=1)setAction("default",address.optInt("id"));});edit.setOnClickListener(v->form(address));del.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Delete address?").setMessage("This saved address will be removed.").setNegativeButton("CANCEL",null).setPositiveButton("DELETE",(d,w)->setAction("delete",address.optInt("id"))).show()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,0,0,dp(10));c.setLayoutParams(lp);return c; }
        /**
         * Posts the action name with the numeric id. Success toasts "Done" and reloads; failure
         * toasts the error text and leaves the cards as they are.
         */
        void setAction(String action,int id){ApiClient.post("user/addresses",params("action",action,"id",String.valueOf(id)),(ok,json,error)->{toast(ok?"Done":error);if(ok)load();});}

        /**
         * Location is reset and then requested first, so a fix captured for an earlier form cannot
         * be reused here. A null old means add; otherwise fields are prefilled from it. The save
         * handler checks, in order: name not blank, trimmed mobile at least 10 characters,
         * landmark not blank, then locationReady. The first failing check marks its field or
         * re-requests location, and returns. The positive button gets a null listener here so the
         * handler attached on show replaces the default close-on-click.
         */
        void form(JSONObject old){ resetLocation(); requestLiveLocation(); LinearLayout f=vertical();f.setPadding(dp(18),dp(8),dp(18),dp(10));TextView head=tv(old==null?"Add your delivery address":"Update your delivery address",20,DARK);head.setTypeface(null,Typeface.BOLD);f.addView(head,new LinearLayout.LayoutParams(-1,dp(34)));f.addView(tv("Enter your delivery details.",12,MUTED),new LinearLayout.LayoutParams(-1,dp(36)));EditText name=addEditField(f,"NAME","Enter your full name");name.setText(old==null?"":old.optString("address_title"));gap(f,9);EditText mobile=addEditField(f,"MOBILE NO","Enter mobile number");mobile.setInputType(InputType.TYPE_CLASS_PHONE);mobile.setText(old==null?"":old.optString("mobile"));gap(f,9);Spinner village=addSpinnerField(f,"VILLAGE",new String[]{"Rasakhowa"});setSpinner(village,old==null?"Rasakhowa":old.optString("village","Rasakhowa"));gap(f,9);EditText landmark=addEditField(f,"LANDMARK","Enter nearby landmark");landmark.setText(old==null?"":old.optString("landmark"));gap(f,9);Spinner ps=addSpinnerField(f,"POLICE STATION",new String[]{"Karandighi"});setSpinner(ps,old==null?"Karandighi":old.optString("police_station","Karandighi"));gap(f,9);Spinner pin=addSpinnerField(f,"PIN",new String[]{"733201"});setSpinner(pin,old==null?"733201":old.optString("pin","733201"));gap(f,10);CheckBox def=new CheckBox(this);def.setText("Set as default address");def.setTextColor(DARK);def.setChecked(old!=null&&old.optInt("is_default",0)==1);f.addView(def,new LinearLayout.LayoutParams(-1,dp(46)));ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.addView(f);AlertDialog d=new AlertDialog.Builder(this).setTitle(old==null?"Add Address":"Edit Address").setView(sv).setNegativeButton("CANCEL",null).setPositiveButton("SAVE ADDRESS",null).create();
        // The save button is wired after show so validation failures keep the dialog open
        d.setOnShowListener(di->{android.widget.Button save=d.getButton(AlertDialog.BUTTON_POSITIVE);save.setTextColor(ORANGE);save.setTypeface(null,Typeface.BOLD);save.setOnClickListener(v->{if(name.getText().toString().trim().isEmpty()){name.setError("Enter your name");name.requestFocus();return;}if(mobile.getText().toString().trim().length()<10){mobile.setError("Enter a valid mobile number");mobile.requestFocus();return;}if(landmark.getText().toString().trim().isEmpty()){landmark.setError("Enter a landmark");landmark.requestFocus();return;}if(!locationReady){toast("Please wait for live location");requestLiveLocation();return;}Map<String,String> b=new HashMap<>();b.put("action","save");if(old!=null)b.put("id",old.optString("id"));b.put("address_title",name.getText().toString().trim());b.put("mobile",mobile.getText().toString().trim());b.put("village","Rasakhowa");b.put("post_office","Rasakhowa");b.put("police_station","Karandighi");b.put("landmark",landmark.getText().toString().trim());b.put("state",old==null?"West Bengal":old.optString("state","West Bengal"));b.put("district",old==null?"Uttar Dinajpur":old.optString("district","Uttar Dinajpur"));b.put("pin","733201");b.put("latitude",String.valueOf(liveLatitude));b.put("longitude",String.valueOf(liveLongitude));b.put("accuracy",String.valueOf(liveAccuracy));b.put("is_default",def.isChecked()?"1":"0");ApiClient.post("user/addresses",b,(ok,json,error)->{toast(ok?"Address saved successfully":error);if(ok){d.dismiss();load();}});});});
        activeForm = d;
        // Closing the dialog by any route stops GPS updates, so the listener does not outlive the
        // form.
        d.setOnDismissListener(di->{stopLocationUpdates(); if(activeForm == d) activeForm = null;});
        d.show();}

        /**
         * Adds a bold 22 dp label above a 48 dp input and returns the input so the caller can
         * prefill and read it.
         */
        EditText addEditField(LinearLayout parent,String label,String hint){TextView l=tv(label,11,MUTED);l.setTypeface(null,Typeface.BOLD);l.setPadding(dp(3),0,0,dp(3));parent.addView(l,new LinearLayout.LayoutParams(-1,dp(22)));EditText input=input(hint);parent.addView(input,new LinearLayout.LayoutParams(-1,dp(48)));return input;}

        /**
         * getView is overridden so the closed spinner's selected item gets the same bordered,
         * padded look as the text inputs.
         */
        Spinner addSpinnerField(LinearLayout parent,String label,String[] values){TextView l=tv(label,11,MUTED);l.setTypeface(null,Typeface.BOLD);l.setPadding(dp(3),0,0,dp(3));parent.addView(l,new LinearLayout.LayoutParams(-1,dp(22)));Spinner s=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,values){@Override public View getView(int position, View convertView, ViewGroup parent){TextView t=(TextView)super.getView(position,convertView,parent);t.setTextSize(15);t.setTextColor(DARK);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(14),0,dp(14),0);t.setBackground(bordered(Color.WHITE,LINE,14));return t;}};s.setAdapter(adapter);s.setBackground(bordered(Color.WHITE,LINE,14));s.setPadding(0,0,dp(4),0);parent.addView(s,new LinearLayout.LayoutParams(-1,dp(48)));return s;}

        /**
         * getPosition gives -1 for a value not in the adapter, and Math.max turns that into index
         * 0. An unknown stored village therefore shows the first option. The cast assumes the
         * spinner came from addSpinnerField.
         */
        void setSpinner(Spinner s,String value){ArrayAdapter<String>adapter=(ArrayAdapter<String>)s.getAdapter();int pos=adapter.getPosition(value);s.setSelection(Math.max(0,pos));}

        /**
         * Puts the location fields back to their "no fix" state and unregisters any listener still
         * active.
         */
        private void resetLocation() { stopLocationUpdates(); liveLatitude=0d; liveLongitude=0d; liveAccuracy=Float.MAX_VALUE; locationReady=false; }

        private void requestLiveLocation() {
            // With neither permission granted, both are requested and this call ends.
            // onRequestPermissionsResult calls this method again once either one is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                return;
            }
            try {
                // Removes any listener left from an earlier call, so at most one listener is
                // registered at a time.
                stopLocationUpdates();
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationListener = new LocationListener() {
                    // Only accept a fresh GPS fix (at most 15 s old) accurate to 50 m
                    @Override public void onLocationChanged(Location location) {
                        // Rejects non-GPS fixes, fixes without accuracy, fixes worse than 50 m,
                        // and fixes whose time differs from now by more than 15000 ms.
                        if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) return;
                        if (!location.hasAccuracy() || location.getAccuracy() > 50f) return;
                        if (Math.abs(System.currentTimeMillis() - location.getTime()) > 15000L) return;
                        setLiveLocation(location);
                        // One accepted fix is enough, so updates stop straight after it is stored.
                        stopLocationUpdates();
                    }
                };
                // Asks for GPS updates at most once per 1000 ms with no minimum distance. If GPS
                // is off, nothing is registered and the user is told to turn it on.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener);
                else toast("Please turn on GPS/location and wait for an accurate fix");
            } catch (Exception e) { toast("Unable to capture live location"); }
        }

        private void setLiveLocation(Location location) {
            // Repeats the listener's filters, so a fix can only be stored here if it passes all of
            // them.
            if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider()) || !location.hasAccuracy() || location.getAccuracy() > 50f) return;
            if (Math.abs(System.currentTimeMillis() - location.getTime()) > 15000L) return;
            liveLatitude=location.getLatitude(); liveLongitude=location.getLongitude(); liveAccuracy=location.getAccuracy(); locationReady=true;
        }

        /**
         * Unregisters the listener before teardown so the location service no longer calls back
         * into a destroyed activity.
         */
        @Override protected void onDestroy() { stopLocationUpdates(); super.onDestroy(); }

        private void stopLocationUpdates() {
            // removeUpdates is called only while a location permission is still held; any
            // exception it throws is ignored.
            if (locationManager != null && locationListener != null) {
                try {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(locationListener);
                    }
                } catch (Exception ignored) { }
            }
            // The listener reference is cleared even when removal was skipped or failed, while
            // locationManager is kept for reuse.
            locationListener = null;
        }

        /**
         * Results follow the request order (fine, then coarse), so either grant is enough to
         * retry. A denial leaves locationReady false, and save stays blocked.
         */
        @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==LOCATION_PERMISSION_REQUEST){if(grantResults.length>0&&(grantResults[0]==PackageManager.PERMISSION_GRANTED||(grantResults.length>1&&grantResults[1]==PackageManager.PERMISSION_GRANTED))) requestLiveLocation(); else toast("Location permission is required to save the delivery address");}}

        /**
         * Builds a map from alternating key/value arguments; a trailing key with no value is
         * dropped, and a repeated key keeps its last value. For example,
         * params("action","delete","id","5") gives {action=delete, id=5}.
         */
        Map<String,String> params(String...v){Map<String,String>m=new HashMap<>();for(int i=0;i+1<v.length;i+=2)m.put(v[i],v[i+1]);return m;}
    }
