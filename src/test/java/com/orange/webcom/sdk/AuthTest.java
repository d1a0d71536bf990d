/*
 * Exercises the SDK's sign-in calls against a BackendServer that OnServer starts fresh for each
 * test: creating accounts, password and anonymous sessions, token auth, resuming after logout, and
 * changing, removing and resetting accounts. Every call hands its result to an Answers queue. The
 * test then blocks on next() for the single answer it expects, so refusals arrive as WebcomError
 * objects in the same queue as successes. Accounts live only in the server's memory, so the
 * account made in createUser exists only for the test that follows it.
 */
package com.orange.webcom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends OnServer {

    private Webcom ref;
    private String uid;

    @Before
    public void createUser() throws Exception {
        ref = new Webcom(url + "/data");
        Answers answers = new Answers();
        ref.createUser("ada@example.org", "secret", answers);
        uid = answers.<OnAuth.AuthResponse>next().getUid();
        assertNotNull(uid);
    }

    @Test
    public void signsInWithPassword() throws Exception {
        Answers answers = new Answers();
        ref.authWithPassword("ada@example.org", "secret", answers);
        OnAuth.AuthResponse auth = answers.next();
        assertEquals(uid, auth.getUid());
        assertEquals("ada@example.org", auth.getEmail());
        assertEquals(OnAuth.AuthProvider.PASSWORD, auth.getProvider());
        assertNotNull(auth.getToken());
        assertTrue(auth.getExpires().getTime() > System.currentTimeMillis());
    }

    @Test
    public void reportsAnUnreachableServer() throws Exception {
        Answers answers = new Answers();
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connection is refused, which the SDK reports as NETWORK_ERROR.
        new Webcom("http://127.0.0.1:" + freePort() + "/data").authWithPassword("ada@example.org", "secret", answers);
        assertEquals(WebcomError.Type.NETWORK_ERROR, answers.<WebcomError>next().getType());
    }

    @Test
    public void refusesWrongPasswordsAndTakenEmails() throws Exception {
        Answers answers = new Answers();
        ref.authWithPassword("ada@example.org", "wrong", answers);
        assertEquals(WebcomError.Type.INVALID_PASSWORD, answers.<WebcomError>next().getType());
        ref.createUser("ada@example.org", "other", answers);
        assertEquals(WebcomError.Type.EMAIL_TAKEN, answers.<WebcomError>next().getType());
        // The server checks the address against a pattern of one @ with no spaces before it checks
        // whether the account exists, so this gives INVALID_EMAIL and not EMAIL_TAKEN.
        ref.createUser("not an email", "other", answers);
        assertEquals(WebcomError.Type.INVALID_EMAIL, answers.<WebcomError>next().getType());
    }

    @Test
    public void signsInAnonymously() throws Exception {
        Answers answers = new Answers();
        ref.authAnonymously(answers);
        OnAuth.AuthResponse auth = answers.next();
        assertEquals(OnAuth.AuthProvider.ANONYMOUS, auth.getProvider());
        assertNotNull(auth.getUid());
    }

    @Test
    public void authenticatesWithIssuedTokensOnly() throws Exception {
        Answers answers = new Answers();
        ref.authWithPassword("ada@example.org", "secret", false, answers);
        String token = answers.<OnAuth.AuthResponse>next().getToken();
        // The server looks the token up among the sessions it issued, so the token just returned
        // passes while "unknown" is absent and gives INVALID_TOKEN.
        ref.auth(token, answers);
        assertEquals(uid, answers.<OnAuth.AuthResponse>next().getUid());
        ref.auth("unknown", answers);
        assertEquals(WebcomError.Type.INVALID_TOKEN, answers.<WebcomError>next().getType());
    }

    @Test
    public void resumesUntilLogout() throws Exception {
        Answers answers = new Answers();
        ref.authWithPassword("ada@example.org", "secret", answers);
        answers.next();
        // The session survives unauth, so a new reference at the root can still resume it. Answers
        // turns the null answer that follows logout into "none", because its queue cannot hold
        // null.
        ref.unauth();
        new Webcom(url).resume(answers);
        assertEquals(uid, answers.<OnAuth.AuthResponse>next().getUid());

        Answers done = new Answers();
        ref.logout(done);
        assertEquals("done", done.next());
        ref.resume(answers);
        assertEquals("none", answers.next());
    }

    @Test
    public void changesPasswords() throws Exception {
        Answers answers = new Answers();
        // On the server, change replaces the stored password only after the old one matches. The
        // old password then fails, and the new one signs in to the same uid.
        ref.changePassword("ada@example.org", "secret", "better", answers);
        assertEquals(uid, answers.<OnAuth.AuthResponse>next().getUid());
        ref.authWithPassword("ada@example.org", "secret", answers);
        assertEquals(WebcomError.Type.INVALID_PASSWORD, answers.<WebcomError>next().getType());
        ref.authWithPassword("ada@example.org", "better", answers);
        assertEquals(uid, answers.<OnAuth.AuthResponse>next().getUid());
    }

    @Test
    public void removesUsers() throws Exception {
        Answers answers = new Answers();
        // Removal deletes the server's account entry, so a later sign-in finds no account and gets
        // INVALID_USER and not INVALID_PASSWORD.
        ref.removeUser("ada@example.org", "secret", answers);
        assertEquals(uid, answers.<OnAuth.AuthResponse>next().getUid());
        ref.authWithPassword("ada@example.org", "secret", answers);
        assertEquals(WebcomError.Type.INVALID_USER, answers.<WebcomError>next().getType());
    }

    @Test
    public void sendsPasswordResetsToKnownEmailsOnly() throws Exception {
        Answers answers = new Answers();
        // Reset skips the password check and sends no mail, answering with the account. An unknown
        // address has no account and gives INVALID_USER.
        ref.sendPasswordResetEmail("ada@example.org", answers);
        assertEquals("ada@example.org", answers.<OnAuth.AuthResponse>next().getEmail());
        ref.sendPasswordResetEmail("bob@example.org", answers);
        assertEquals(WebcomError.Type.INVALID_USER, answers.<WebcomError>next().getType());
    }
}
