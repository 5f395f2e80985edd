package com.brirorix.instateam.start;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.concurrent.Executor;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the phone has and the JVM lacks; the start and the job tests run on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PlayServices.class, Phone.RetrofitOnAndroid.class},
    instrumentedPackages = {"com.google.android.gms.common", "retrofit2"})
public abstract class Phone {

    /** Google Play services are installed (Robolectric has no signed Play services package). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Retrofit on Android answers its callbacks on the main thread (it reads java.vm.name "Dalvik"). */
    @Implements(className = "retrofit2.Platform")
    public static class RetrofitOnAndroid {
        @Implementation
        protected Executor defaultCallbackExecutor() {
            Handler main = new Handler(Looper.getMainLooper());
            return main::post;
        }
    }
}
