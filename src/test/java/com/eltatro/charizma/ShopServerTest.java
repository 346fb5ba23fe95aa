/*
 * Runs the real login and create-account screens end to end against a local HTTPS server, started
 * once for the whole class as a separate java process from stubs/ShopServer.java. startServer
 * waits for the server's first output line before any test runs, and stopServer kills the process
 * after all tests. That server keeps its accounts for as long as it runs, so each test signs up
 * its own email and the tests do not depend on their order. Before each test, AsyncTask work is
 * set to run on the calling thread, so a request started by a click finishes inside performClick.
 */
package com.eltatro.charizma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Log in and sign up through the real screens against stubs/ShopServer.java, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class ShopServerTest {
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the source file with this JDK's java launcher. The relative path needs the project
        // root as working directory, and stderr is merged into stdout so that a start-up failure
        // becomes the line read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // readLine blocks until the server prints. If the process dies first, the line is null or
        // error text, and the assertion shows it as its message.
        assertTrue(line, line != null && line.contains("listening"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void runTasksInPlace() {
        // Replaces the AsyncTask executor with one that calls run() directly.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Fills all four fields, so validation passes and the sign-up request is sent.
     */
    static create_account signUp(String email, String pass) {
        create_account screen = Robolectric.buildActivity(create_account.class).setup().get();
        ScreensTest.type(screen, R.id.txt_account_fullname, "Ann Lee");
        ScreensTest.type(screen, R.id.txt_account_email, email);
        ScreensTest.type(screen, R.id.txt_account_password, pass);
        ScreensTest.type(screen, R.id.txt_account_phone, "0821234567");
        screen.findViewById(R.id.btnCreateAccount).performClick();
        return screen;
    }

    static login logIn(String email, String pass) {
        login screen = ScreensTest.openLogin();
        ScreensTest.type(screen, R.id.txtEmail, email);
        ScreensTest.type(screen, R.id.txtPass, pass);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    @Test
    public void signUpThenLogInOpenShopWithTheServersId() {
        create_account signup = signUp("ann@example.com", "secret");
        // The cid is whatever the server assigned. It is only checked to be non-empty, then
        // compared with the cid from the login below.
        String cid = ScreensTest.opened(signup, MainActivity.class).getStringExtra("cid");
        assertFalse(cid.isEmpty());
        assertTrue(signup.isFinishing());

        login screen = logIn("ann@example.com", "secret");
        assertEquals(cid, ScreensTest.opened(screen, MainActivity.class).getStringExtra("cid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordAndRepeatedSignUpAreRefused() {
        // Bob's first sign-up must succeed, so the failures below come from the password and the
        // duplicate email.
        assertNotNull(shadowOf(signUp("bob@example.com", "secret")).getNextStartedActivity());

        login screen = logIn("bob@example.com", "wrong");
        // A wrong password leaves the user on login with a toast.
        assertEquals("Login Failed...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        create_account again = signUp("bob@example.com", "other");
        // Signing up the same email a second time is refused, and the screen stays open.
        assertEquals("Error while signing up...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
