/*
 * Drives the app's login, create-account and shop screens under Robolectric with no network,
 * checking field validation, which screen each button opens, and how the shop's WebView builds and
 * rewrites page addresses from the "cid" extra. The static helpers build the launcher intent,
 * bring an activity through its whole start-up with setup(), reach the shadow of the shop's
 * WebView, fill EditText fields, read their errors and check the next started activity.
 * ShopServerTest reuses these helpers, so changing their signatures affects both classes.
 */
package com.eltatro.charizma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Resolves the intent from the manifest's launcher activity. Going through the package manager
     * lets the first test prove that launching the app opens login.
     */
    static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static login openLogin() {
        // setup() runs create, start, resume and makes the window visible, so views are attached
        // and isShown() can report true.
        return Robolectric.buildActivity(login.class, launchIntent()).setup().get();
    }

    static MainActivity openShop(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent shopIntent(String cid) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cid", cid);
    }

    /**
     * Robolectric's shadow records the last loaded URL, the WebViewClient, JavaScript interfaces
     * and goBack calls without loading any page.
     */
    static ShadowWebView web(MainActivity shop) {
        return shadowOf((WebView) shop.findViewById(R.id.webview1));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Intent opened(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // sees the next one. If nothing was started it returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static CharSequence error(Activity activity, int id) {
        // Null when the field has no error set.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void launcherOpensFullScreenLogin() {
        assertEquals(login.class.getName(), launchIntent().getComponent().getClassName());
        login screen = openLogin();
        // FLAG_FULLSCREEN is one bit of the window flags, so the mask is non-zero only when the
        // screen hides the status bar.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(screen.getSupportActionBar());
        assertTrue(screen.findViewById(R.id.txtEmail).isShown());
    }

    @Test
    public void loginWithEmptyFieldsShowsErrorsAndSendsNothing() {
        login screen = openLogin();
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter valid email address", error(screen, R.id.txtEmail).toString());
        // With both fields empty, only the email gets an error, so the password check is not
        // reached once the email fails.
        assertNull(error(screen, R.id.txtPass));

        type(screen, R.id.txtEmail, "ann@example.com");
        screen.findViewById(R.id.btnLogin).performClick();
        // After a valid email is typed, the empty password now gets its error.
        assertTrue(error(screen, R.id.txtPass).length() > 0);
        // No toast and no started activity show that the attempt stopped at validation.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void guestOpensShopAsNologin() {
        login screen = openLogin();
        screen.findViewById(R.id.btnClick).performClick();
        // The guest button passes the literal "nologin" as the customer id and finishes login, so
        // pressing back from the shop does not return to it.
        assertEquals("nologin", opened(screen, MainActivity.class).getStringExtra("cid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signupButtonOpensCreateAccount() {
        login screen = openLogin();
        screen.findViewById(R.id.btnSignup).performClick();
        opened(screen, create_account.class);
        // Sign-up keeps login open underneath, unlike the guest path.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void createAccountWithEmptyFieldsShowsEachError() {
        // Built without an intent, since this screen reads no extras here.
        create_account screen = Robolectric.buildActivity(create_account.class).setup().get();
        type(screen, R.id.txt_account_email, "ann@example.com");
        screen.findViewById(R.id.btnCreateAccount).performClick();
        // Unlike login, every empty field gets its own error in one click, while the filled email
        // gets none.
        assertEquals("Please enter your full name", error(screen, R.id.txt_account_fullname).toString());
        assertNull(error(screen, R.id.txt_account_email));
        assertEquals("Please enter your password", error(screen, R.id.txt_account_password).toString());
        assertEquals("Please enter your cell number", error(screen, R.id.txt_account_phone).toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shopLoadsLandingPageAndKeepsCid() {
        MainActivity shop = openShop(shopIntent("42"));
        // The cid is appended as logincid to the mobile landing page and saved under "cid" in the
        // private "charizma" preferences.
        assertEquals("https://m.shop.example/mobile_landing.aspx?logincid=42", web(shop).getLastLoadedUrl());
        assertEquals("42", shop.getSharedPreferences("charizma", Context.MODE_PRIVATE).getString("cid", null));

        // With no cid extra at all, the shop falls back to "nologin".
        shop = openShop(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("https://m.shop.example/mobile_landing.aspx?logincid=nologin", web(shop).getLastLoadedUrl());
    }

    /**
     * The "land" qualifier makes the shop choose the tablet landing page instead of the mobile one
     * for the same cid.
     */
    @Test
    @Config(qualifiers = "land")
    public void shopLoadsTabletLandingInLandscape() {
        assertEquals("https://m.shop.example/tablet_landing.aspx?logincid=42", web(openShop(shopIntent("42"))).getLastLoadedUrl());
    }

    @Test
    public void shopLoadsProductsOfACollection() {
        MainActivity shop = openShop(shopIntent("42").putExtra("col_id", "7").putExtra("col_name", "Shoes"));
        // The col_id and col_name extras switch the start page to the product list, with the name
        // passed as title and logincid last.
        assertEquals("https://m.shop.example/products.aspx?col_id=7&title=Shoes&logincid=42", web(shop).getLastLoadedUrl());
    }

    @Test
    public void linksGetTheCidOrGoToGuestCheckout() {
        MainActivity shop = openShop(shopIntent("42"));
        WebView view = shop.findViewById(R.id.webview1);
        ShadowWebView web = shadowOf(view);

        // A customer-login link is intercepted: the client returns true and loads the guest
        // customer-create page instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.shop.example/customer_login.aspx"));
        assertEquals("https://m.shop.example/customer_create.aspx?isguest=true", web.getLastLoadedUrl());
        // Shop links without logincid get the cid appended, after "?" when there is no query and
        // after "&" when there is one, as the col_id case shows.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.shop.example/cart.aspx");
        assertEquals("https://m.shop.example/cart.aspx?logincid=42", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.shop.example/products.aspx?col_id=7");
        assertEquals("https://m.shop.example/products.aspx?col_id=7&logincid=42", web.getLastLoadedUrl());
        // A link that already carries a logincid keeps its own value.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.shop.example/cart.aspx?logincid=9");
        assertEquals("https://m.shop.example/cart.aspx?logincid=9", web.getLastLoadedUrl());
        // A link to another host loads unchanged.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/page");
        assertEquals("https://example.org/page", web.getLastLoadedUrl());
    }

    @Test
    public void pageShowsToastThroughAndroidInterface() throws Exception {
        // The page reaches the app through the object registered under the name "Android". Its
        // class is not visible to the test, so the method is found and called by reflection, and
        // setAccessible lets the call through even if that class is not public.
        Object android = web(openShop(shopIntent("42"))).getJavascriptInterface("Android");
        java.lang.reflect.Method showToast = android.getClass().getMethod("showToast", String.class);
        showToast.setAccessible(true);
        showToast.invoke(android, "Added to cart");
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackInWebViewElseCloses() {
        MainActivity shop = openShop(shopIntent("42"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web(shop).setCanGoBack(true);
        // When the WebView has history, back is consumed, goBack runs exactly once and the
        // activity stays open.
        assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(shop).getGoBackInvocations());
        assertFalse(shop.isFinishing());

        web(shop).setCanGoBack(false);
        // With no history, back is still reported as handled, but it finishes the activity.
        assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shop.isFinishing());
    }
}
