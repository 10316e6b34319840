/*
 * Robolectric tests for DeepLinkActivity opened from an invite link, checking what it stores,
 * which toast it shows and where its buttons lead. Each test builds the activity from a VIEW
 * intent made by link(). Tests that check storage then pause, stop and destroy it and idle the
 * main looper before reading the in-memory Firestore document, the "MyPrefs" preferences and the
 * latest toast. reset() clears the static state all of these read before every test and derives
 * ownId, so a test can build a link whose referrer is the user.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * The user's own id in the "a-b" form that links carry as referrer; for example, getUserID
     * returning {5, 7} gives "5-7".
     */
    private String ownId;

    @Before
    public void reset() throws Exception {
        // Both static players are cleared because okReturnsToTheScreenWhosePlayerPlays sets them
        // playing, and JUnit fixes no test order.
        for (String name : new String[] {"mPlayerAlarmScreen", "mPlayerDetailsScreen"}) {
            setStatic(SingletonHelper.class, name, null);
        }
        // Dropping the Firestore singleton gives each test an empty document store. Otherwise
        // documents written by an earlier test in the same process would still be there.
        setStatic(FirebaseFirestore.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the preferences are empty before the activity is
        // built; apply() would not guarantee that.
        prefs.edit().clear().commit();
        int[] ids = new HelperFunctions(context).getUserID();
        ownId = ids[0] + "-" + ids[1];
    }

    /**
     * Writes a private static field by reflection, with null as the target because the field is
     * static. A renamed field makes this throw NoSuchFieldException.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Intent link(String referrer, long timestamp) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://invite-host.example/share?referrer="
                + referrer + "&timestamp=" + timestamp + "&promo=adholiday"));
    }

    /** Opens the link as a browser would, leaves the screen, and lets the write's listener run. */
    private void openAndLeave(Intent intent) {
        ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
        // Destroying the activity ends the visit. idle() then runs the callbacks that were posted
        // to the main looper, which Robolectric holds until the looper is idled.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> storedInvite() {
        // The invite is read from the document named by the user's own id, not the referrer's; the
        // stub returns null if it was never set.
        return FirebaseFirestore.getInstance().collection("users").document(ownId).getData();
    }

    @Test
    public void friendsLinkShowsInviteScreenAndStoresTheInviteOnLeaving() {
        // The timestamp is one hour (3,600,000 ms) before now.
        long timestamp = System.currentTimeMillis() - 3600000L;
        Intent intent = link("12-34", timestamp);
        // Resolving the intent through the package manager checks that the manifest's filter
        // routes this http link to DeepLinkActivity.
        assertEquals(DeepLinkActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
        assertTrue(controller.get().findViewById(R.id.linearLayoutDeeplinkBackground).getBackground() instanceof BitmapDrawable);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> referrer = new HashMap<>();
        referrer.put("referrer_id", "12-34");
        referrer.put("timestamp", timestamp);
        referrer.put("promo", "adholiday");
        // The key must be present with a null value: HashMap.equals treats a missing key
        // differently from one mapped to null.
        referrer.put("invitation_id", null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("referrer", referrer);
        assertEquals(expected, storedInvite());
        // "None" as the default tells a missing key apart from a stored referrer.
        assertEquals("12-34", prefs.getString("Referrer_Key", "None"));
        // This checks only that a date was stored, not its value.
        assertTrue(prefs.getLong("ReferDate_Key", 0) > 0);
        assertEquals(context.getString(R.string.You_opened_your_friends_invite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownLinkSaysYouInvitedYourself() {
        openAndLeave(link(ownId, System.currentTimeMillis()));
        assertEquals(context.getString(R.string.Congratulations_You_invited_yourself), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondInviteSaysAlreadyUsedAndStoresNothing() {
        // Two different referrers are used, so the test can show that the second link overwrites
        // nothing.
        openAndLeave(link("12-34", 1000L));
        long firstDate = prefs.getLong("ReferDate_Key", 0);
        Map<String, Object> first = storedInvite();

        openAndLeave(link("56-78", 2000L));

        assertEquals(context.getString(R.string.App_Invite_already_used), ShadowToast.getTextOfLatestToast());
        assertEquals(first, storedInvite());
        assertEquals("12-34", prefs.getString("Referrer_Key", "None"));
        assertEquals(firstDate, prefs.getLong("ReferDate_Key", 0));
    }

    private static MediaPlayer playing() {
        MediaPlayer player = new MediaPlayer();
        // Setting the shadow's state to STARTED makes isPlaying() return true without a data
        // source.
        shadowOf(player).setState(ShadowMediaPlayer.State.STARTED);
        return player;
    }

    /**
     * Each call builds a new activity, clicks OK, and returns the class of the activity it
     * started; if none was started, getNextStartedActivity() is null and the call throws.
     */
    private String screenAfterOk() {
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, link("12-34", 1000L)).setup().get();
        activity.findViewById(R.id.button_ok).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void okReturnsToTheScreenWhosePlayerPlays() throws Exception {
        assertEquals(AlarmListActivity.class.getName(), screenAfterOk());
        // The players are set one after another, so the last case has both playing. It expects
        // AlarmScreen, which means the alarm screen's player takes precedence over the details
        // screen's.
        setStatic(SingletonHelper.class, "mPlayerDetailsScreen", playing());
        assertEquals(AlarmDetailsActivity.class.getName(), screenAfterOk());
        setStatic(SingletonHelper.class, "mPlayerAlarmScreen", playing());
        assertEquals(AlarmScreen.class.getName(), screenAfterOk());
    }

    @Test
    public void shareOffersTheInviteLinkToOtherApps() {
        prefs.edit().clear().commit();
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, link("12-34", 1000L)).setup().get();
        activity.findViewById(R.id.button_share).performClick();

        // Share must start its chooser for a result, because the toast only follows the result fed
        // back below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(context.getString(R.string.Hi_I_found)));
        Uri shared = Uri.parse(text.substring(text.indexOf("http://")));
        int[] ids = new HelperFunctions(context).getUserID();
        assertEquals(ids[0] + "-" + ids[1], shared.getQueryParameter("referrer"));

        // Feeding RESULT_OK back to the activity triggers its result handling, which shows the
        // toast.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.Congratulations_You_invited_your_friend), ShadowToast.getTextOfLatestToast());

        // Opening the shared link again completes the round trip: since it carries the user's own
        // id, the app reports a self-invite.
        openAndLeave(new Intent(Intent.ACTION_VIEW, shared));
        assertEquals(context.getString(R.string.Congratulations_You_invited_yourself), ShadowToast.getTextOfLatestToast());
    }
}
