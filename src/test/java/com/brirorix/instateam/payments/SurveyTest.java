package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.CreateTeamSurveyActivity;
import com.brirorix.instateam.ui.phone.SurveyDetailActivity;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 150-151: a coach creates a team survey; it is answered on the survey screen. */
public class SurveyTest extends CoachWithTeam {
    @Before
    public void setUp() {
        Team team = new Team();
        team.teamId = teamId;
        team.name = "Hawks";
        ArrayList<Team> teams = new ArrayList<>();
        teams.add(team);
        ((MainApplication) host.app).setTeams(teams); // as the inbox does before opening either screen
    }

    /** The survey reaches the team's survey screen with its options; an answer needs a choice, then is sent. */
    @Test
    public void createSurveyThenAnswerIt() {
        Intent c = new Intent(host.app, CreateTeamSurveyActivity.class);
        c.putExtra("CreateTeamSurveyActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        Activity create = host.start(c);
        ((CheckBox) create.findViewById(R.id.CheckBox_include_members)).setChecked(true);
        ((EditText) create.findViewById(R.id.EditText_answers_1)).setText("Saturday");
        create.findViewById(R.id.Button_create_survey).performClick();
        assertTrue(host.await(() -> Host.texts(create).contains(create.getString(R.string.please_enter_question))));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) create.findViewById(R.id.EditText_question)).setText("Which day suits the party?");
        ((EditText) create.findViewById(R.id.EditText_answers_2)).setText("Sunday");
        create.findViewById(R.id.TextView_date_text).performClick();
        host.await(() -> true);
        DuesTest.tap(create.getString(R.string.ok));
        create.findViewById(R.id.Button_create_survey).performClick();
        host.settle(create);
        assertTrue(Host.texts(create).toString(), String.join("|", Host.texts(create)).contains(create.getString(R.string.survey_created_successfully)));
        DuesTest.tap(create.getString(R.string.no)); // no other survey
        assertTrue(create.isFinishing());

        Intent d = new Intent(host.app, SurveyDetailActivity.class);
        d.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_NAME", "Hawks");
        d.putExtra("SurveyDetailActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
        Activity detail = host.start(d);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Which day suits the party?"));
        detail.findViewById(R.id.TextView_submit).performClick(); // no option chosen yet
        assertTrue(host.await(() -> Host.texts(detail).contains(detail.getString(R.string.multi_option_for_conversation))));
        ShadowDialog.getLatestDialog().dismiss();

        ((CheckBox) detail.findViewById(R.id.CheckBox_survey)).setChecked(true); // A. Saturday
        host.await(() -> true);
        detail.findViewById(R.id.TextView_submit).performClick();
        DuesTest.tap(detail.getString(R.string.submit_now));
        assertTrue(host.await(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK));
    }
}
