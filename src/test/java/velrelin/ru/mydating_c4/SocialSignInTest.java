/*
 * Tests Facebook and VK sign-in from the main screen. signIn clicks the network's button, checks
 * the login request's action, answers it with an intent of account extras and waits until the
 * progress dialog hides before returning the next started screen. A first sign-in leads to the
 * sign-up screen without a password field, prefilled from the account, which signUpFilledIn
 * completes; a repeat sign-in leads to the user list. Ids from nanoTime and generated e-mails keep
 * each run's accounts new to the server.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.facebook.CallbackManager;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    /** Clicks the button, plays the social network answering with that account, returns the next screen. */
    static Intent signIn(MainActivity main, View button, String action, Intent account) throws Exception {
        button.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(action, request.getAction());
        // receiveResult hands the account intent to MainActivity as the social network's answer.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, account);
        TestSupport.waitFor(() -> !main.pDialog.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent facebook(String id, String email) {
        // The birthday comes as month/day/year and is expected on screen as "15.7.1990"; "female"
        // is expected as radioButton2.
        return new Intent().putExtra(CallbackManager.EXTRA_TOKEN, "fb-token-" + id)
                .putExtra(CallbackManager.EXTRA_USER_ID, id).putExtra(CallbackManager.EXTRA_FIRST_NAME, "Жанна")
                .putExtra(CallbackManager.EXTRA_GENDER, "female").putExtra(CallbackManager.EXTRA_EMAIL, email)
                .putExtra(CallbackManager.EXTRA_BIRTHDAY, "07/15/1990");
    }

    static Intent vk(String id, String email) {
        // VK's birthday is already day.month.year; sex 2 is expected as radioButton1.
        return new Intent().putExtra(VKSdk.EXTRA_TOKEN, "vk-token-" + id).putExtra(VKSdk.EXTRA_USER_ID, id)
                .putExtra(VKSdk.EXTRA_EMAIL, email).putExtra(VKSdk.EXTRA_FIRST_NAME, "Игорь")
                .putExtra(VKSdk.EXTRA_BIRTHDAY, "3.11.1988").putExtra(VKSdk.EXTRA_SEX, 2);
    }

    static Intent facebookSignIn(MainActivity main, Intent account) throws Exception {
        return signIn(main, main.loginButton, CallbackManager.ACTION_LOGIN, account);
    }

    static Intent vkSignIn(MainActivity main, Intent account) throws Exception {
        return signIn(main, main.vk_button, VKSdk.ACTION_LOGIN, account);
    }

    /** Signs up on the social sign-up screen as filled in, accepting the terms. */
    static SignupActivity signUp(Intent toSignup) throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        SignupTest.answerTerms(signup, DialogInterface.BUTTON_POSITIVE);
        signup.signup(null);
        SignupTest.waitForReply(signup);
        return signup;
    }

    /** The no-password sign-up screen shows the social account's data; its sign-up stores a session. */
    static void signUpFilledIn(Intent toSignup, String name, String email, String birthday, boolean man) throws Exception {
        assertEquals(SignupActivity.class.getName(), toSignup.getComponent().getClassName());
        SignupActivity signup = signUp(toSignup);
        // The password field is missing from this layout, so findViewById returns null.
        assertNull(signup.findViewById(R.id.editText_signup_password));
        assertEquals(name, signup.editText_signup_name.getText().toString());
        assertEquals(email, signup.editText_signup_email.getText().toString());
        assertEquals(birthday, signup.textView_signup_birthday.getText().toString());
        assertTrue((man ? signup.radioButton1 : signup.radioButton2).isChecked());
        assertEquals(PhotosaddActivity.class.getName(), MainActivityTest.startedClass(shadowOf(signup)));
        assertFalse(TestSupport.prefs().getString("session", "").isEmpty());
        // Clearing the session makes the next sign-in start signed out.
        TestSupport.storeSession("");
    }

    /** A sign-in of an account already signed up opens the user list with that account's session. */
    static void assertSignedInAs(Intent next, String email) throws Exception {
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        // Asking the server for the stored session's user data and matching its e-mail proves the
        // session belongs to that account.
        String reply = TestSupport.post("https://www.service.example/api/get/user_data",
                "session", TestSupport.prefs().getString("session", ""));
        assertEquals(email, TestSupport.element(reply, "email"));
    }

    static String unique() {
        return String.valueOf(System.nanoTime());
    }

    @Test
    public void facebookNewAccountSignsUpWithoutPasswordThenSignsInToTheUserList() throws Exception {
        String id = "fb" + unique(), email = TestSupport.uniqueEmail("zh");
        // The first sign-in with a new id leads to sign-up; the second with the same id and e-mail
        // must open the user list.
        signUpFilledIn(facebookSignIn(MainActivityTest.start(), facebook(id, email)), "Жанна", email, "15.7.1990", false);
        assertSignedInAs(facebookSignIn(MainActivityTest.start(), facebook(id, email)), email);
    }

    @Test
    public void vkNewAccountSignsUpWithoutPasswordThenSignsInToTheUserList() throws Exception {
        String id = "vk" + unique(), email = TestSupport.uniqueEmail("igor");
        signUpFilledIn(vkSignIn(MainActivityTest.start(), vk(id, email)), "Игорь", email, "3.11.1988", true);
        assertSignedInAs(vkSignIn(MainActivityTest.start(), vk(id, email)), email);
    }

    @Test
    public void vkAfterFacebookUsesTheVkAccountAndATakenSocialIdIsRefused() throws Exception {
        MainActivity main = MainActivityTest.start();
        String fbId = "fb" + unique();
        // The Facebook result reaches the next screen as the fb_user_id extra.
        assertEquals(fbId, facebookSignIn(main, facebook(fbId, TestSupport.uniqueEmail("zh"))).getStringExtra("fb_user_id"));

        String vkId = "vk" + unique(), email = TestSupport.uniqueEmail("igor");
        main.vk_button.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, vk(vkId, email));
        // Both flags are read right after receiveResult, while the request is still pending.
        assertEquals(0, main.XmlFb_login);   // before the server's reply, which sends both flags
        assertEquals(1, main.XmlVk_login);
        TestSupport.waitFor(() -> !main.pDialog.isShowing());
        Intent toSignup = shadowOf(main).getNextStartedActivity();
        // The sign-up intent carries only the VK id, even though this main screen signed in with
        // Facebook first.
        assertEquals(vkId, toSignup.getStringExtra("vk_user_id"));
        assertNull(toSignup.getStringExtra("fb_user_id"));
        signUpFilledIn(toSignup, "Игорь", email, "3.11.1988", true);

        // signing up twice with one VK account: the second gets the server's error as a toast
        toSignup.putExtra("user_email", TestSupport.uniqueEmail("igor"));
        SignupActivity second = signUp(toSignup);
        assertEquals("Этот аккаунт соцсети уже зарегистрирован", ShadowToast.getTextOfLatestToast());
        assertEquals("", TestSupport.prefs().getString("session", ""));
        // The refused sign-up stores no session and opens no screen.
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
