/*
 * Drives the browsing screens end to end under Robolectric against the TestBase test server. Each
 * test opens a screen, taps visible labels, and checks which activity started next and what text
 * or extras it carries. Cart and sign-in effects are read back through CartStore and signUp, so
 * tests that add to the cart sign in first.
 */
package com.melvora.userapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvora.userapp.TestBase;
import com.melvora.userapp.util.CartStore;

import org.json.JSONObject;
import org.junit.Test;

/** Home, categories, restaurants, a menu, the food list, food details. */
public class BrowseJobsTest extends TestBase {
    @Test public void homeLeadsToEveryScreen() {
        MainActivity home = open(MainActivity.class);
        String shown = screenText(home);
        // The home screen's action buttons and its bottom navigation labels must all be present.
        // Each label is passed as the assertion message, so a failure names the missing text.
        for (String s : new String[]{"SEARCH", "ALL FOOD", "RESTAURANTS", "CATEGORIES", "Home", "Categories", "Cart", "Orders", "Profile"}) assertTrue(s, shown.contains(s));
        // Each tap must start the named screen, compared by its package-relative class name with a
        // leading dot.
        tap(home, "ALL FOOD"); assertEquals(".ui.ProductsActivity", startedScreen(home));
        tap(home, "RESTAURANTS"); assertEquals(".ui.RestaurantsActivity", startedScreen(home));
        tap(home, "CATEGORIES"); assertEquals(".ui.CategoriesActivity", startedScreen(home));
        tap(home, "Orders"); assertEquals(".ui.OrdersActivity", startedScreen(home));
        tap(home, "Profile"); assertEquals(".ui.ProfileActivity", startedScreen(home));
        ((EditText) texts(home.getWindow().getDecorView()).stream().filter(t -> t instanceof EditText).findFirst().get()).setText("biryani");
        tap(home, "SEARCH");
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals("biryani", search.getStringExtra("search"));
        assertEquals("Search: biryani", search.getStringExtra("title"));
    }

    @Test public void categoryTapShowsThatCategorysFoods() {
        CategoriesActivity cats = open(CategoriesActivity.class);
        // Categories load asynchronously, so the test waits for the row before clicking it. The
        // click goes to the label's parent view, the row container.
        await(() -> find(cats.getWindow().getDecorView(), "Curries") != null);
        ((android.view.View) find(cats.getWindow().getDecorView(), "Curries").getParent()).performClick();
        // Choosing a category returns to home with category_id set, and home then forwards to the
        // food list, so two follow steps are needed. The list must show a dish from that category
        // and hide one from outside it.
        Activity home = follow(cats);
        assertEquals("2", home.getIntent().getStringExtra("category_id"));
        Activity foods = follow(home);
        await(() -> screenText(foods).contains("Dal Tadka"));
        assertFalse(screenText(foods).contains("Chicken Biryani"));
    }

    @Test public void restaurantsShowDistanceAndClosedPopup() throws Exception {
        // Signing in with coordinates gives the list a point to measure each restaurant from,
        // which the "km away" text depends on.
        com.melvora.userapp.util.SessionManager.get().login("", new JSONObject().put("latitude", 25.8021).put("longitude", 87.9612));
        RestaurantsActivity list = open(RestaurantsActivity.class);
        await(() -> screenText(list).contains("Highway Dhaba 34"));
        assertTrue(screenText(list).contains("1.0 km away"));
        tap(list, "RESTAURANT CLOSED");
        assertTrue(dialogText().contains("Restaurant is Closed"));
        // A closed restaurant answers the tap with a popup only. No screen may start until the
        // menu button is pressed.
        assertNull(shadowOf(list).getNextStartedActivity());
        tap(list, "VIEW RESTAURANT MENU");
        Activity menu = follow(list);
        assertTrue(menu instanceof RestaurantActivity);
    }

    @Test public void restaurantMenuAddsToCartOnceSignedIn() throws Exception {
        Intent i = new Intent(app, RestaurantActivity.class).putExtra("restaurant", new JSONObject().put("id", 2).put("name", "Maa Tara Biryani House").toString());
        RestaurantActivity menu = open(RestaurantActivity.class, i);
        // The menu is filtered by the restaurant id in the extra (2), so a dish from another
        // restaurant must be absent.
        await(() -> screenText(menu).contains("Chicken Biryani"));
        assertFalse(screenText(menu).contains("Dal Tadka"));
        tap(menu, "ADD");
        // Adding while signed out sends the user to login and leaves the cart empty. After signUp,
        // the same tap adds food 8 as the only line.
        assertEquals(".ui.LoginActivity", startedScreen(menu));
        assertEquals(0, CartStore.count());
        signUp("menu@example.com");
        tap(menu, "ADD");
        assertEquals(1, CartStore.count());
        assertEquals(8, CartStore.items().optJSONObject(0).optInt("id"));
    }

    @Test public void foodListSearchesAndPages() {
        ProductsActivity all = open(ProductsActivity.class);
        // The all-foods list spans two pages, and on the last page NEXT is disabled.
        await(() -> screenText(all).contains("1 / 2"));
        TextView next = find(all.getWindow().getDecorView(), "NEXT");
        next.performClick();
        assertTrue(screenText(all).contains("2 / 2"));
        assertTrue(screenText(all).contains("Chicken Pakora"));
        assertFalse(next.isEnabled());
        // A biryani search narrows the list to matches, and a single page of results shows no page
        // counter.
        ProductsActivity search = open(ProductsActivity.class, new Intent(app, ProductsActivity.class).putExtra("search", "biryani"));
        await(() -> screenText(search).contains("Mutton Biryani"));
        assertFalse(screenText(search).contains("Dal Tadka"));
        assertFalse(screenText(search).contains("1 / 1"));
    }

    @Test public void foodDetailsQuantityAndBuyNow() throws Exception {
        JSONObject food = new JSONObject().put("id", 8).put("restaurant_id", 2).put("name", "Chicken Biryani").put("price", 220).put("restaurant_name", "Maa Tara Biryani House");
        ProductActivity details = open(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("product", food.toString()));
        // Quantity starts at 1, so three plus taps and one minus leave 1 + 3 − 1 = 3. The button
        // total is then 3 × 220 = ₹660.00, and BUY NOW carries that quantity into the cart before
        // opening checkout.
        tap(details, "+"); tap(details, "+"); tap(details, "+"); tap(details, "−");
        assertNotNull(find(details.getWindow().getDecorView(), "BUY NOW  •  ₹660.00"));
        signUp("buyer@example.com");
        tap(details, "BUY NOW  •  ₹660.00");
        assertEquals(".ui.CheckoutActivity", startedScreen(details));
        assertEquals(3, CartStore.items().optJSONObject(0).optInt("qty"));
    }
}
