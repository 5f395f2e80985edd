package com.brirorix.instateam.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.phone.CreateTeamSurveyActivity;
import com.brirorix.instateam.ui.phone.SurveyDetailActivity;
import org.junit.Test;

/** Jobs 150-151: a coach creates a team survey from the Messages tab; a player opens it there and answers it; the coach moves a respond-by date and deletes a question. */
public class SurveyTest extends FromTheStart {
    /** The coach's survey, made over the server's API. */
    void survey(String question, String respondDate) {
        postJson("/team/survey", "{\"teamIds\":[\"" + teamId + "\"],\"question\":\"" + question + "\","
            + "\"options\":{\"A\":\"Saturday\",\"B\":\"Sunday\"},\"includeMembers\":true,\"respondDate\":\"" + respondDate + "\"}");
    }

    @Test
    public void createSurveyFromTheMessagesTab() {
        surveyTab();
        Host.tapBar(home, R.id.menu_open_msg_screen);
        pick(home.getString(R.string.create_team_survey));
        Activity create = host.next();
        assertTrue(String.valueOf(create), create instanceof CreateTeamSurveyActivity);
        host.settle(create); // the team picker opens at once
        Host.tap(row(create, "Hawks"));
        button(create.getString(android.R.string.ok));
        Host.tap(create.findViewById(R.id.CheckBox_include_members));
        ((EditText) create.findViewById(R.id.EditText_answers_1)).setText("Saturday");
        Host.tap(create.findViewById(R.id.Button_create_survey));
        assertTrue(Host.texts(create).toString(), host.await(() -> Host.texts(create).contains(create.getString(R.string.please_enter_question))));
        dialog().dismiss();

        ((EditText) create.findViewById(R.id.EditText_question)).setText("Which day suits the party?");
        ((EditText) create.findViewById(R.id.EditText_answers_2)).setText("Sunday");
        Host.tap(create.findViewById(R.id.TextView_date_text));
        button(create.getString(R.string.ok));
        Host.tap(create.findViewById(R.id.Button_create_survey));
        host.settle(create);
        assertTrue(Host.texts(create).toString(), String.join("|", Host.texts(create)).contains(create.getString(R.string.survey_created_successfully)));
        button(create.getString(R.string.no)); // no other survey
        assertTrue(create.isFinishing());

        back(create, home);
        assertTrue(Host.texts(home).toString(), shows(home, "Which day suits the party?")); // the team's row, read back
    }

    /** The coach picks a team and types a question, then presses the phone's back key: the save-or-discard question shows over the form, which stays open. */
    @Test
    public void backKeyAfterEditingAsksBeforeClosing() {
        surveyTab();
        Host.tapBar(home, R.id.menu_open_msg_screen);
        pick(home.getString(R.string.create_team_survey));
        Activity create = host.next();
        host.settle(create); // the team picker opens at once
        Host.tap(row(create, "Hawks"));
        button(create.getString(android.R.string.ok));
        ((EditText) create.findViewById(R.id.EditText_question)).setText("Which day suits the party?");
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.texts(create).toString(), host.await(() -> Host.texts(create).contains(create.getString(R.string.do_you_want_to_save_changes))));
        assertFalse(create.isFinishing());
        assertTrue(Host.texts(create).contains("Which day suits the party?"));
    }

    /** The job: a player sees the team's new survey on the Messages tab, opens it, needs a choice, answers; the answer is then locked. */
    @Test
    public void playerOpensAndAnswersSurvey() {
        survey("Which day suits the party?", "2030-01-01");
        String[] pia = host.account("pia@example.com", "secret12", "Pia", "Player");
        host.post("/team/join", pia, "teamId", teamId, "type", "1");
        Host.storeLogin(pia, "pia@example.com");
        surveyTab();
        assertTrue(Host.texts(home).toString(), Host.texts(home).contains(home.getString(R.string.inbox_tab_surveys) + " (1)"));
        Activity detail = open(home, home.getString(R.string.new_survey));
        assertTrue(String.valueOf(detail), detail instanceof SurveyDetailActivity);
        host.settle(detail);
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).contains("Which day suits the party?"));
        Host.tap(detail.findViewById(R.id.TextView_submit)); // no option chosen yet
        assertTrue(host.await(() -> Host.texts(detail).contains(detail.getString(R.string.multi_option_for_conversation))));
        dialog().dismiss();

        Host.tap(detail.findViewById(R.id.CheckBox_survey)); // A. Saturday
        Host.tap(detail.findViewById(R.id.TextView_submit));
        button(detail.getString(R.string.submit_now));
        assertTrue(host.await(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK));
        host.settle(detail);
        assertFalse(detail.findViewById(R.id.TextView_submit).isShown()); // answered: locked
        Host.tap(detail.findViewById(R.id.CheckBox_survey));
        assertTrue(host.await(() -> Host.texts(detail).contains(detail.getString(R.string.answer_already_submitted))));
    }

    /** The coach moves one question's respond-by date and deletes the other; the survey screen reads both back. */
    @Test
    public void changeRespondByDateAndDeleteAQuestion() {
        survey("Which day suits the party?", "2030-01-01");
        survey("Who brings the cake?", "2030-02-01");
        surveyTab();
        Activity detail = open(home, "Hawks");
        host.settle(detail);
        View cake = item(detail, "Who brings the cake?");
        Host.tap(cake.findViewById(R.id.Imageview_delete_team_msg));
        button(detail.getString(R.string.yes));
        assertTrue(host.await(() -> !Host.texts(detail).contains("Who brings the cake?")));

        View party = item(detail, "Which day suits the party?");
        Host.tap(party.findViewById(R.id.Imageview_edit));
        assertTrue(host.await(() -> dialog() != null && dialog().findViewById(R.id.DatePicker) != null));
        ((DatePicker) dialog().findViewById(R.id.DatePicker)).updateDate(2030, 2, 15);
        tapIn(R.id.TextView_OK);
        button(detail.getString(android.R.string.ok));
        String by = detail.getString(R.string.respond_by_date) + " ";
        assertTrue(host.await(() -> String.join("|", Host.texts(detail)).contains(by + "Mar 15, 2030")));
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) detail.findViewById(R.id.RecyclerView_list)).getAdapter().getItemCount());
    }
}
