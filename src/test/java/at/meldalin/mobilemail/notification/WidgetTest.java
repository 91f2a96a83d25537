package at.meldalin.mobilemail.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.List;

import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** The home-screen widget's refresh starts the mail service, it then shows the newest messages of its box, and its mail icon cycles the boxes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public Standin standin = Standin.seeded();

    private static String title(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_l_top_title)).getText().toString();
    }

    @Test
    public void itsRefreshStartsTheServiceAndItShowsTheNewestMessages() {
        Application app = RuntimeEnvironment.getApplication();
        // the service the init asked for is not running: the widget starts it
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) { }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Widget.class, R.layout.widget_l);
        Standin.idleUntil(() -> true, 0);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_l_msg_emptytext).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.widget_l_bottom_statusbartext_container).performClick();
        Standin.idleUntil(() -> true, 0);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(MailService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("type", -1));
        standin.startServices();

        // the inbox of all accounts, newest first; the oldest seeded mail does not fit
        assertTrue(Standin.texts(widgets.getViewFor(id)).toString(), Standin.idleUntil(() -> {
            List<String> texts = Standin.texts(widgets.getViewFor(id));
            return texts.contains("Photos from the trip") && texts.contains("Lunch on Friday?");
        }, 15000));
        assertFalse(Standin.texts(widgets.getViewFor(id)).contains("Welcome to Standin Mail"));
        // the refresh ends with no screen open: the delayed check tells the widget
        assertTrue(Standin.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "at.meldalin.mobilemail.SERVICE_REFRESHDONE".equals(i.getAction()));
        }, 15000));
        assertEquals("All accounts", title(widgets, id));

        // its mail icon moves on to the next box
        widgets.getViewFor(id).findViewById(R.id.widget_l_top_mailicon).performClick();
        Standin.idleUntil(() -> true, 0);
        assertEquals("Unread mail", title(widgets, id));
    }
}
