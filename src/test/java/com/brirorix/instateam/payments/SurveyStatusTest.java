/*
 * Seeds a player and a two-option survey over the API, then answers it as the coach with B, so the
 * reply list has one answered and one unanswered member. The first test reads the reply-status
 * list and then its chart. The second pauses the status screen while its list loads and checks
 * that it still fills once resumed. rows reads the RecyclerView one position at a time, and the
 * tests join its text with Host.texts into one string for matching.
 */
package com.brirorix.instateam.payments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.SurveyGraphActivity;
import com.brirorix.instateam.ui.phone.SurveyReplyStatusActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Job 152: a coach sees who a survey reached and how they answered, then the results chart. */
public class SurveyStatusTest extends FromTheStart {
    @Before
    public void setUp() {
        host.post("/team/player/add", coach, "teamId", teamId, "firstName", "Pia", "lastName", "Player");
        postJson("/team/survey", "{\"teamIds\":[\"" + teamId + "\"],\"question\":\"Which day?\","
            + "\"options\":{\"A\":\"Saturday\",\"B\":\"Sunday\"},\"includeMembers\":true,\"respondDate\":\"2030-01-01\"}");
        // The survey's id and its question's id are only known after creation, so they are read
        // back before the flag call.
        com.google.gson.JsonObject survey = host.get("/team/survey/" + teamId, coach).getAsJsonArray("surveys").get(0).getAsJsonObject();
        String surveyId = survey.get("surveyId").getAsString();
        String questionId = survey.getAsJsonArray("questions").get(0).getAsJsonObject().get("questionId").getAsString();
        // Flag B is posted as the coach's answer.
        postJson("/team/survey/flag", "{\"surveyId\":\"" + surveyId + "\",\"questionId\":\"" + questionId + "\",\"flag\":\"B\"}");
    }

    @Test
    public void replyStatusThenChart() {
        surveyTab();
        Activity detail = open(home, "Which day?");
        host.settle(detail);
        Host.tap(detail.findViewById(R.id.TextView_check_reply_status));
        Activity status = host.next();
        assertTrue(String.valueOf(status), status instanceof SurveyReplyStatusActivity);
        host.settle(status);
        // Each row's texts are joined with |, so a name next to its answer reads as "Cora
        // Coach|B".
        String texts = String.join("|", rows(status)) + "|" + String.join("|", Host.texts(status));
        assertTrue(texts, texts.contains("Cora Coach|B"));   // the coach answered Sunday
        assertTrue(texts, texts.contains("Pia Player*|" + status.getString(R.string.delivered))); // not answered; * marks no account
        // One reply for Sunday, counted next to its option.
        assertTrue(texts, texts.contains("Sunday|(1)"));

        Host.tapBar(status, R.id.graph);
        Activity graph = host.next();
        assertTrue(String.valueOf(graph), graph instanceof SurveyGraphActivity);
        host.settle(graph);
        assertTrue(Host.texts(graph).toString(), String.join("|", Host.texts(graph)).contains("Sunday|(1)"));
    }

    /** The screen goes off while the list loads; back on, it shows who the survey reached. */
    @Test
    public void replyStatusShowsAfterTheScreenWasOffDuringTheLoad() {
        surveyTab();
        Activity detail = open(home, "Which day?");
        host.settle(detail);
        Host.tap(detail.findViewById(R.id.TextView_check_reply_status));
        Activity status;
        org.robolectric.android.controller.ActivityController<?> c;
        synchronized (host.server) { // a slow network: the screen goes off before the list comes
            status = host.next();
            // The last controller in host.screens is paused while the lock is held, driving the
            // screen through onPause before its list arrives.
            c = host.screens.get(host.screens.size() - 1);
            c.pause();
        }
        host.settle(status);
        c.resume();
        host.settle(status);
        assertTrue(rows(status).toString(), String.join("|", rows(status)).contains("Cora Coach|B"));
    }

    /** The texts of the list's rows, each scrolled into view in turn. */
    List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.RecyclerView_list);
        List<String> out = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            // findViewHolderForAdapterPosition gives null for a position with no bound view, so
            // each position is scrolled to and given a turn before it is read.
            rv.scrollToPosition(p);
            host.await(() -> true);
            out.addAll(Host.texts(rv.findViewHolderForAdapterPosition(p).itemView));
        }
        return out;
    }
}
