/*
 * Helpers shared by the Robolectric tests: storing Realm objects, reading back the analytics
 * events written to the log, and naming the next service start as a short string.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class TestSupport {

    /**
     * All the given objects are added inside a single transaction, in argument order.
     */
    public static void store(RealmObject... objects) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (RealmObject object : objects) {
                realm.copyToRealm(object);
            }
        });
    }

    /** The analytics events logged so far. */
    public static List<String> events() {
        // Messages under the FirebaseAnalytics tag in logging order, for example "podcast
        // action=play podcast_id=p1 podcast_title=First".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** After the main looper has run: the service intent started next, as "StreamService PLAY", or null. */
    public static String nextStartedService() {
        // Idling first lets posted work, such as broadcast delivery, run before the started
        // services are read. getNextStartedService removes what it returns, so successive calls
        // report successive starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Strips the package and action prefixes, so a StreamService intent with
        // ACTION_PLAYER_STOP reads "StreamService STOP".
        return intent == null ? null : intent.getComponent().getClassName().replace("com.quarotor.branded.service.", "")
                + " " + intent.getAction().replace("com.quarotor.wgna.ACTION_PLAYER_", "");
    }
}
