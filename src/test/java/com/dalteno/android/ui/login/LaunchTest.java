/*
 * Drives the sign-in paths of LaunchActivity and SignupActivity under Robolectric against
 * TestServer, then the drawer of the MainActivity they lead to. Robolectric records started
 * activities instead of launching them, so signup() and main() build each next screen from the
 * recorded intent and pass results back by hand. setUp clears the token and the Facebook property
 * left by earlier tests, then builds a fresh launch screen. profileName asks the server which name
 * it stored under the saved token, so the checks test what the server recorded, not just what the
 * screen shows.
 */
package com.dalteno.android.ui.login;

import static com.dalteno.android.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.TestServer;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.ui.Shop.ShopMainFragment;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.ui.ingredients.IngredientMainFragment;
import com.dalteno.android.ui.me.MeMainFragment;
import com.dalteno.android.ui.topics.TopicMainFragment;
import com.dalteno.android.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start: launch screen, e-mail and Facebook sign-in, the saved token, the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static {
        // A static initializer runs once when the class loads, before setUp and before any test.
        TestServer.url();
    }

    /**
     * Built fresh by setUp for each test; savedTokenSkipsLaunchScreen replaces it after saving a
     * token.
     */
    private LaunchActivity mLaunch;

    /** The message of the latest dialog that is not the progress one, or null. */
    static String message() {
        // The latest dialog can be the progress dialog shown during a request, and ProgressDialog
        // extends AlertDialog, so the first instanceof check alone would not exclude it.
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no message, so await conditions built on message() pass
        // only while an error is on screen.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    @Before
    public void setUp() {
        // The DataManager singleton outlives a single test, so a token from an earlier sign-in is
        // cleared first.
        DataManager.getInstance().setToken(null);
        // With no id set, the Facebook button takes the failing path that
        // facebookSignInCancelledWithoutAccount checks; clearing it keeps the id from
        // facebookSignInWithStandInAccount from carrying over.
        System.clearProperty("facebook.stub.id");
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** From the launch screen's e-mail button: fills the sign-up screen and taps a button; returns it once answered. */
    private SignupActivity signup(int button, String email, String name, String password) throws Exception {
        // The e-mail button must start SignupActivity for a result with request code 1001;
        // changing that code in LaunchActivity fails every test that uses signup().
        mLaunch.findViewById(R.id.login_mail_btn).performClick();
        ShadowActivity.IntentForResult req = shadowOf(mLaunch).getNextStartedActivityForResult();
        assertEquals(1001, req.requestCode);
        final SignupActivity s = Robolectric.buildActivity(SignupActivity.class, req.intent).setup().get();
        ((EditText) s.findViewById(R.id.signup_email)).setText(email);
        ((EditText) s.findViewById(R.id.signup_name)).setText(name);
        ((EditText) s.findViewById(R.id.signup_password)).setText(password);
        // button is either the sign-up or the log-in button; the log-in tests pass an empty name.
        s.findViewById(button).performClick();
        // Returns on either outcome: the screen finishing on success or an error dialog appearing
        // on failure.
        await(() -> s.isFinishing() || message() != null);
        if (s.isFinishing()) {
            // Stands in for onActivityResult: the launch screen gets the sign-up result code, with
            // no data intent, and only then finishes into MainActivity as main() expects.
            shadowOf(mLaunch).receiveResult(req.intent, shadowOf(s).getResultCode(), null);
        }
        return s;
    }

    /** The launch screen has finished into MainActivity, which is started. */
    private MainActivity main() {
        assertTrue(mLaunch.isFinishing());
        // getNextStartedActivity consumes the recorded intent, so each started intent can be
        // checked only once.
        Intent next = shadowOf(mLaunch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String profileName() {
        return TestServer.post("/api/userprofile/getmyprofile", PrefUtils.getToken()).get("display_name");
    }

    /** The Me tab's title is the user's name from the server's reply: waits for the title. */
    private static void awaitTitle(MainActivity main, String title) throws Exception {
        // The toolbar title is a CharSequence; contentEquals compares its characters where equals
        // would fail on a non-String title.
        await(() -> title.contentEquals(((Toolbar) main.findViewById(R.id.toolbar_layout)).getTitle()));
    }

    private static void assertTab(MainActivity main, int container, Class<?> cls, String title) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(container);
        // A fragment of the right class that is present but hidden fails this check.
        assertTrue(cls.isInstance(f) && f.isVisible());
        assertEquals(title, ((Toolbar) main.findViewById(R.id.toolbar_layout)).getTitle());
    }

    @Test
    public void signUpByEmailOpensShopTabAndEachDrawerRowItsTab() throws Exception {
        SignupActivity s = signup(R.id.signup_btn, "dora@example.com", "Dora Ellis", "pw123456");
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("Dora Ellis", profileName());
        // After sign-up the saved token and the in-memory one must be the same.
        assertEquals(PrefUtils.getToken(), DataManager.getInstance().getToken());

        MainActivity main = main();
        String shop = main.getString(R.string.tab_shop).toUpperCase();
        // The shop tab is the one shown first after sign-in; tab titles are the upper-cased tab
        // strings.
        assertTab(main, R.id.drawer_content_bundle, ShopMainFragment.class, shop);
        // The three arrays are indexed by drawer position: 0 dishes, 1 ingredients, 2 shop, 3
        // topics, 4 me.
        int[] containers = {R.id.drawer_content_dish, R.id.drawer_content_ingredient, R.id.drawer_content_bundle,
                R.id.drawer_content_topic, R.id.drawer_content_me};
        Class<?>[] tabs = {DishMainFragment.class, IngredientMainFragment.class, ShopMainFragment.class,
                TopicMainFragment.class, MeMainFragment.class};
        String[] titles = {main.getString(R.string.tab_dishes).toUpperCase(),
                main.getString(R.string.tab_ingredients).toUpperCase(), shop,
                main.getString(R.string.tab_topics).toUpperCase(), "Dora Ellis"};
        ListView list = (ListView) main.findViewById(R.id.drawer_listview);
        // Shop, position 2, is visited last, so switching back to the starting tab is checked too;
        // position 4 expects the user's name as title.
        for (int pos : new int[] {0, 1, 3, 4, 2}) {
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            // Waits because the Me tab's title comes with the server's profile reply, not at once.
            awaitTitle(main, titles[pos]);
            assertTab(main, containers[pos], tabs[pos], titles[pos]);
        }
    }

    @Test
    public void logInByEmail() throws Exception {
        SignupActivity s = signup(R.id.signup_login_btn, "ben@example.com", "", TestServer.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("Ben Carter", profileName());
        main();
    }

    @Test
    public void wrongPasswordShowsServersMessage() throws Exception {
        SignupActivity s = signup(R.id.signup_login_btn, "ben@example.com", "", "nope");
        assertFalse(s.isFinishing());
        // The expected text is the server's own reply to the same bad login, so the dialog must
        // show the server's message unchanged.
        assertEquals(TestServer.post("/api/useraction/login", null, "email", "ben@example.com", "password", "nope")
                .get("message"), message());
        // A failed login saves no token.
        assertEquals(null, PrefUtils.getToken());
    }

    @Test
    public void facebookSignInWithStandInAccount() throws Exception {
        // With these properties set, the Facebook step succeeds under the name given here, which
        // profileName then reads back from the server.
        System.setProperty("facebook.stub.id", "fb-launch-1");
        System.setProperty("facebook.stub.name", "Finn Fox");
        System.setProperty("facebook.stub.email", "finn@example.com");
        mLaunch.findViewById(R.id.login_fb_btn).performClick();
        await(() -> mLaunch.isFinishing());
        assertEquals("Finn Fox", profileName());
        main();
    }

    @Test
    public void facebookSignInCancelledWithoutAccount() throws Exception {
        mLaunch.findViewById(R.id.login_fb_btn).performClick();
        // setUp cleared the id, so this path ends with the Facebook error message and the launch
        // screen stays open.
        await(() -> message() != null);
        assertEquals(mLaunch.getString(R.string.error_LoginFailed_facebook), message());
        assertFalse(mLaunch.isFinishing());
    }

    @Test
    public void savedTokenSkipsLaunchScreen() {
        String token = TestServer.token("ann@example.com");
        // The token is saved before a new launch screen is built, so LaunchActivity finds it at
        // start, finishes into MainActivity and loads it into DataManager.
        PrefUtils.saveToken(token);
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        main();
        assertEquals(token, DataManager.getInstance().getToken());
    }

    @Test
    public void drawerHeaderShowsSignedInUser() throws Exception {
        PrefUtils.saveToken(TestServer.token("cara@example.com"));
        // MainActivity is built directly, without the launch screen; it signs in from the saved
        // token alone.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView name = (TextView) main.findViewById(R.id.drawer_header_username);
        final ImageView avatar = (ImageView) main.findViewById(R.id.drawer_header_avatar);
        // The default avatar's bitmap, compared by identity below: the wait ends once the header
        // shows the name and some other bitmap.
        final Bitmap initial = ((BitmapDrawable) main.getDrawable(R.drawable.ic_avatar_default)).getBitmap();
        await(() -> "Cara Diaz".contentEquals(name.getText())
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != initial);
        // Tapping the header's name switches to the Me tab.
        name.performClick();
        awaitTitle(main, "Cara Diaz");
        assertTab(main, R.id.drawer_content_me, MeMainFragment.class, "Cara Diaz");
    }

    @Test
    public void pushedPageShowsUpArrowWhichPopsIt() throws Exception {
        PrefUtils.saveToken(TestServer.token("cara@example.com"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_listview);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        // idle runs the fragment transaction that the drawer click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns whether the item was handled; search pushes a page onto the back
        // stack.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_search));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_layout);
        // Toolbar has no public getter for its navigation button, so the loop finds the
        // ImageButton whose drawable is the navigation icon and clicks it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The up arrow popped the pushed page, leaving the dishes tab with an empty back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTab(main, R.id.drawer_content_dish, DishMainFragment.class,
                main.getString(R.string.tab_dishes).toUpperCase());
    }
}
