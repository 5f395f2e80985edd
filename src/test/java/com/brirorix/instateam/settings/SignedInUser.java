package com.brirorix.instateam.settings;

import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.start.Phone;
import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

/** A user of the stand-in server signed in on the phone (password "secret1"), on the start's phone size; the host is started before each test and stopped after. */
@Config(qualifiers = "w411dp-h891dp")
abstract class SignedInUser extends Phone {
    Host host;
    String[] me;
    private final String email;
    private final String first;
    private final String last;

    SignedInUser(String email, String first, String last) {
        this.email = email;
        this.first = first;
        this.last = last;
    }

    @Before
    public void startHostSignedIn() {
        host = new Host();
        me = host.account(email, "secret1", first, last);
        ProfileTest.signIn(me, email, first, last);
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
