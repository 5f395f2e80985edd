package com.brirorix.instateam.ui;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.phone.ParentInformationActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.PersonRecord;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeamDetailFragment extends BaseFragment
{
	private View rootView;
	String teamId, teamCode;
        String teamName, teamType, teamCategory;
	private String paymentRecipient;
	private boolean isMember, headerUpdatesPaused;
	String currencySymbol;
	int privileges;
	boolean isAdmin;
	boolean isPaymentSupported;
	private PersonWrapper personWrapper;
	private TeamDetailResponse teamDetail;
	private NpaLinearLayoutManager layoutManager;
	private MemberListAdapter adapter2;
	private Person selectedPerson;
	private String searchQuery;
	private RelativeLayout dateHeaderLayout;
	TeamDetailFragment fragment;
	AlertDialog dialog;
	
	/**
	 * A row in the deletion list: either one person, or a group header holding a string resource
	 * id in index and the group type in personType.
	 */
	private class ListItem
	{
		Person person;
		int index;
		int personType;
		
		ListItem(final Person person)
		{
			this.person = person;
		}
		
		ListItem(final int index, final int personType)
		{
			this.index = index;
			this.personType = personType;
		}
	}
	
	/**
	 * Builds the grouped contact list shown for a person with parents and opens
	 * ParentInformationActivity. Groups come in the order coaches, players, parents, others; each
	 * non-empty group adds one header record with the label and the ids of all its members, then
	 * one record per member.
	 */
	final void viewParentInformation2(final Person filteredPerson)
	{
		Logger.logMessage("TeamDetailFragment", "viewParentInformation()");
		
		if (filteredPerson.parentIds != null && !filteredPerson.parentIds.isEmpty())
		{
			final Resources resources = fragment.getResources();
			final ArrayList<PersonRecord> personList = new ArrayList<PersonRecord>();
			List<Person> persons;
			List<String> ids;
			
			// Privilege 4096 lists all account members, otherwise only registered ones
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getCoaches()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getCoaches()));
			}
			
			// Coach and player groups also need mTeam, since their labels depend on the team
			// category; the parent and other groups do not.
			if (persons != null && !persons.isEmpty() && personWrapper.mTeam != null)
			{
				// The capacity is only an initial size; the list grows for larger groups.
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person filteredPersonTmp: persons)
	        		{
	        			ids.add(filteredPersonTmp.id);
	        		}
	        		
	        		// Category matching ignores case: "Sport" gives coach labels, "School" gives
	        		// teacher labels, anything else, empty or null gives organizer labels.
	        		if (!TextUtils.isEmpty(personWrapper.mTeam.teamCategory))
	        		{
		        		if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
			        		// A single member takes the singular label, two or more the plural.
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.coach), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.coaches), ids));
			        		}
		        		}
		        		else if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.teacher), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.teachers), ids));
			        		}
		        		}
		        		else
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.organizer), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.organizers), ids));
			        		}
		        		}
	        		}
	        		else
	        		{
		        		if (persons.size() == 1)
		        		{
		        			personList.add(new PersonRecord(resources.getString(R.string.organizer), ids));
		        		}
		        		else
		        		{
		        			personList.add(new PersonRecord(resources.getString(R.string.organizers), ids));
		        		}
	        		}
	        		
	        		for (final Person coachTmp: persons)
		    	{
					personList.add(new PersonRecord(coachTmp));
		    	}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getPlayers()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getPlayers()));
			}
			
			if (persons != null && !persons.isEmpty() && personWrapper.mTeam != null)
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person filteredPersonTmp: persons)
	        		{
	        			ids.add(filteredPersonTmp.id);
	        		}
	        		
	        		if (!TextUtils.isEmpty(personWrapper.mTeam.teamCategory))
	        		{
		        		if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		        			if (persons.size() == 1)
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.player), ids));
		        			}
		        			else
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.players), ids));
		        			}
		        		}
		        		else if (personWrapper.mTeam.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		        			if (persons.size() == 1)
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.student), ids));
		        			}
		        			else
		        			{
		        				personList.add(new PersonRecord(resources.getString(R.string.students), ids));
		        			}
		        		}
		        		else
		        		{
			        		if (persons.size() == 1)
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.member), ids));
			        		}
			        		else
			        		{
			        			personList.add(new PersonRecord(resources.getString(R.string.members), ids));
			        		}
		        		}
	        		}
	        		else
	        		{
	        			if (persons.size() == 1)
	        			{
	        				personList.add(new PersonRecord(resources.getString(R.string.member), ids));
	        			}
	        			else
	        			{
	        				personList.add(new PersonRecord(resources.getString(R.string.members), ids));
	        			}
	        		}
	        		
	        		for (final Person playerTmp: persons)
				{
					personList.add(new PersonRecord(playerTmp));
				}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getParents()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getParents()));
			}
			
			if (persons != null && !persons.isEmpty())
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person parentTmp: persons)
	        		{
	        			ids.add(parentTmp.id);
	        		}
	        		
	        		if (persons.size() == 1)
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.parent), ids));
	        		}
	        		else
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.parents), ids));
	        		}
	        		
	        		for (final Person parentTmp: persons)
	        		{
					personList.add(new PersonRecord(parentTmp));
	        		}
			}
			
			if (Person.hasPrivilege(privileges, 4096))
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getOtherMembers()));
			}
			else
			{
				persons = PersonWrapper.removeYou(PersonWrapper.getAllRegisteredMembers(personWrapper.getOtherMembers()));
			}
			
			if (persons != null && !persons.isEmpty())
			{
				ids = new ArrayList<String>(3);
		        	
	        		for (final Person otherTmp: persons)
	        		{
	        			ids.add(otherTmp.id);
	        		}
	        		
	        		if (persons.size() == 1)
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.other), ids));
	        		}
	        		else
	        		{
	        			personList.add(new PersonRecord(resources.getString(R.string.others), ids));
	        		}
	        		
	        		for (final Person otherTmp: persons)
	        		{
	        			personList.add(new PersonRecord(otherTmp));
	        		}
			}
			
			// The list goes through the application object instead of the intent, so
			// ParentInformationActivity must read it from there. The linked person is passed as a
			// new Person built from filteredPerson.
			final MainApplication application = (MainApplication) getActivity().getApplication();
			application.notificationItems = personList;
			application.setLinkedPerson(new Person(filteredPerson));
			
			final Intent intent = new Intent(getActivity(), ParentInformationActivity.class);
			intent.putExtra("ParentInformationActivity#TEAM_ID", teamId);
			intent.putExtra("ParentInformationActivity#IS_ADMIN", isAdmin);
			intent.putExtra("ParentInformationActivity#IS_TEAM_MEMBER", isMember);
			intent.putExtra("ParentInformationActivity#IS_PAYMENT_SUPPORTED", isPaymentSupported);
                        intent.putExtra("ParentInformationActivity#CURRENCY_SYMBOL", currencySymbol);
                        intent.putExtra("ParentInformationActivity#TEAM_NAME", teamName);
                        intent.putExtra("ParentInformationActivity#TEAM_CODE", teamCode);
                        intent.putExtra("ParentInformationActivity#PAYMENT_RECIPIENT", paymentRecipient);
                        intent.putExtra("ParentInformationActivity#TEAM_TYPE", teamType);
                        intent.putExtra("ParentInformationActivity#TEAM_CATEGORY", teamCategory);
                        
			startActivity(intent);
		}
		else
        {
        	final Resources resources = getResources();
        	// No parentIds: show an information dialog instead of opening the activity.
        	final Bundle dialogParams = new Bundle(2);
        	dialogParams.putString("TeamDetailFragment#DIALOG_TITLE", resources.getString(R.string.app_name));
            dialogParams.putString("TeamDetailFragment#DIALOG_MESSAGE", resources.getString(R.string.no_parent_info_found));
        	showCustomDialog3(1, dialogParams);
        }
	}
	
	// Handles the BACK key; returns true when it was consumed
	public boolean handleBackPress()
	{
		// Checked in order: a non-empty search is cleared first; then paused header mode is left;
		// only then may an interstitial ad take the press. Returning false leaves the BACK key to
		// the caller.
		boolean isHandled = false;
		
		if (!TextUtils.isEmpty(searchQuery))
		{
			final EditText editTextSearch = (EditText) rootView.findViewById(R.id.EditText_search_member);
	    	editTextSearch.setText(null);
			
			isHandled = true;
		}
		else if (headerUpdatesPaused)
		{
			// Resets the flag before hiding the header and refreshing the menu, so the menu is
			// rebuilt for the normal state.
			headerUpdatesPaused = false;
			dateHeaderLayout.setVisibility(View.GONE);
			final EditText editTextSearch = (EditText) rootView.findViewById(R.id.EditText_search_member);
	    	UiUtils.hideKeyboardAndRestore(getActivity(), editTextSearch);
	    	editTextSearch.setText(null);
			refreshOptionsMenu();
			isHandled = true;
		}
		else if (((BaseActivity) getActivity()).showAdmobInterstitialAdsIfLoaded2())
		{
			isHandled = true;
		}
		
		return isHandled;
	}

	@Override
	public void onNetworkConnectionUp()
	{
		Logger.logMessage("TeamDetailFragment", "networkConnectionUp()");
		
		// Reloads only while the fragment has an activity that is not finishing.
		if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing())
		{
			Logger.logMessage("TeamDetailFragment", "networkConnectionUp(): Re-load team details");
			// The helper is pointed at the current activity before loading, so the reload works
			// against it.
			getMenuHelper().setActivity(fragment.getActivity());
			getMenuHelper().loadTeamDetails2(teamId, teamCode);
		}
	}
	
	/**
	 * Builds the member picker for deletion and shows it in a dialog. Does nothing when no team
	 * detail or team is loaded. Rows are grouped as coaches, players, parents, others, then
	 * inactive members; each non-empty group gets one header row followed by its members. The
	 * current user is left out of every group.
	 */
	void showMemberListForDeletion2(final String highlightedMemberId)
	{
		Logger.logLine("TeamDetailFragment", "showMemberListForDeletion()");
		
		if (teamDetail != null && teamDetail.team != null)
		{
			final ArrayList<ListItem> list = new ArrayList<ListItem>();
	   	 	List<Person> coaches = teamDetail.team.coaches;
	   	 	List<Person> coaches2 = new ArrayList<Person>();
	   	 	int minIndex = 0;
	   	 	Person selectedPerson = null;
			int coachCount = 0, playerCount = 0, parentCount = 0, otherCount = 0, inactiveCount = 0;
			
			if (coaches != null && !coaches.isEmpty())
	    		{
	    			for (final Person coach: coaches)
	    			{
	    				if (!coach.isMemberIsYou())
	    				{
	    					// Sets the type on the shared Person from the team data itself, not on
	    					// a copy, so it stays set after the dialog closes.
	    					coach.mPersonType = 1;
	    					coaches2.add(coach);
	    				}
	    			}
	    		}
	    		
	    		if (!coaches2.isEmpty())
	    		{
	    			if (!TextUtils.isEmpty(teamDetail.team.teamCategory))
	        		{
		        		if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					// Header rows carry the label's string resource id in index, plus
		    					// the group type: 1 coach, 2 player, 3 parent, 4 other, 7
		    					// inactive.
		    					list.add(fragment.new ListItem(R.string.coach, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.coaches, 1));
			    			}
		        		}
		        		else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					list.add(fragment.new ListItem(R.string.teacher, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.teachers, 1));
			    			}
		        		}
		        		else
		        		{
		    				if (coaches.size() == 1)
			    			{
		    					list.add(fragment.new ListItem(R.string.organizer, 1));
			    			}
			    			else
			    			{
			    				list.add(fragment.new ListItem(R.string.organizers, 1));
			    			}
		        		}
	        		}
	        		else
	        		{
	    				if (coaches.size() == 1)
		    			{
	    					list.add(fragment.new ListItem(R.string.organizer, 1));
		    			}
		    			else
		    			{
		    				list.add(fragment.new ListItem(R.string.organizers, 1));
		    			}
	        		}
    				
	    			for (final Person coachMemberTmp: coaches2)
	    			{
	    				list.add(fragment.new ListItem(coachMemberTmp));
	    				
	    				// Later matches overwrite earlier ones, so the last row whose memberId
	    				// equals highlightedMemberId wins. If nothing matches, minIndex stays 0
	    				// (scroll to top) and selectedPerson stays null. Example: header at 0, two
	    				// coaches at 1 and 2, players header at 3; a match on the first player
	    				// gives minIndex 4.
	    				if (coachMemberTmp != null && coachMemberTmp.memberId != null &&
	    						coachMemberTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = coachMemberTmp;
	    				}
	    				
	    				// The counts include only member rows, not headers or the current user.
	    				coachCount++;
	    			}
	    		}
	    		
	    		List<Person> players = teamDetail.team.players;
	    		List<Person> players2 = new ArrayList<Person>();
	    		
	    		if (players != null && !players.isEmpty())
	        	{
	    			for (final Person player: players)
	    			{
	    				if (!player.isMemberIsYou())
	    				{
	    					player.mPersonType = 2;
	    					players2.add(player);
	    				}
	    			}
	        	}
	    		
	    		if (!players2.isEmpty())
	    		{
	    			if (!TextUtils.isEmpty(teamDetail.team.teamCategory))
	        		{
		        		if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"Sport".toLowerCase(Locale.getDefault())))
		        		{
		        			if (players.size() == 1)
		        			{
		        				list.add(fragment.new ListItem(R.string.player, 2));
		        			}
		        			else
		        			{
		        				list.add(fragment.new ListItem(R.string.players, 2));
		        			}
		        		}
		        		else if (teamDetail.team.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
		        				"School".toLowerCase(Locale.getDefault())))
		        		{
		        			if (players.size() == 1)
		        			{
		        				list.add(fragment.new ListItem(R.string.student, 2));
		        			}
		        			else
		        			{
		        				list.add(fragment.new ListItem(R.string.students, 2));
		        			}
		        		}
		        		else
		        		{
			        		if (players.size() == 1)
			        		{
			        			list.add(fragment.new ListItem(R.string.member, 2));
			        		}
			        		else
			        		{
			        			list.add(fragment.new ListItem(R.string.members, 2));
			        		}
		        		}
	        		}
	        		else
	        		{
	        			if (players.size() == 1)
	        			{
	        				list.add(fragment.new ListItem(R.string.member, 2));
	        			}
	        			else
	        			{
	        				list.add(fragment.new ListItem(R.string.members, 2));
	        			}
	        		}
	        		
	    			for (final Person playerMemberTmp: players2)
	    			{
	    				list.add(fragment.new ListItem(playerMemberTmp));
	    				
	    				if (playerMemberTmp != null && playerMemberTmp.memberId != null &&
	    						playerMemberTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = playerMemberTmp;
	    				}
	    				
	    				playerCount++;
	    			}
	    		}
	    		
	    		List<Person> parents = teamDetail.team.parents;
	    		List<Person> parents2 = new ArrayList<Person>();
	    		
	    		if (parents != null && !parents.isEmpty())
	        	{
	    			for (final Person parent: parents)
	    			{
	    				// Parents for which isCoachAndParent returns true are also left out of
	    				// this group.
	    				if (!parent.isMemberIsYou() && !parent.isCoachAndParent(getActivity()))
	    				{
	    					parent.mPersonType = 3;
	    					parents2.add(parent);
	    				}
	    			}
	        	}
	    		
	    		if (!parents2.isEmpty())
	    		{
	    			if (parents.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.parent, 3));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.parents, 3));
	    			}
	    			
	    			for (final Person parentTmp: parents2)
	    			{
	    				list.add(fragment.new ListItem(parentTmp));
	    				
	    				if (parentTmp != null && parentTmp.memberId != null &&
	    						parentTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = parentTmp;
	    				}
	    				
	    				parentCount++;
	    			}
	    		}
	    		
	    		List<Person> others = teamDetail.team.others;
	    		List<Person> others2 = new ArrayList<Person>();
	    		
	    		if (others != null && !others.isEmpty())
	        	{
	    			for (final Person other: others)
	    			{
	    				if (!other.isMemberIsYou())
	    				{
	    					other.mPersonType = 4;
	    					others2.add(other);
	    				}
	    			}
	        	}
	    		
	    		if (!others2.isEmpty())
	    		{
	    			if (others.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.other, 4));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.others, 4));
	    			}
	    			
	    			for (final Person otherTmp: others2)
	    			{
	    				list.add(fragment.new ListItem(otherTmp));
	    				
	    				if (otherTmp != null && otherTmp.memberId != null &&
	    						otherTmp.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = otherTmp;
	    				}
	    				
	    				otherCount++;
	    			}
	    		}
	    		
	    		List<Person> inactiveMembers = teamDetail.team.inactiveMembers;
	    		List<Person> inactiveMembers2 = new ArrayList<Person>();
	    		
	    		if (inactiveMembers != null && !inactiveMembers.isEmpty())
	        	{
	    			for (final Person inactiveMember: inactiveMembers)
	    			{
	    				if (!inactiveMember.isMemberIsYou())
	    				{
	    					inactiveMember.mPersonType = 7;
	    					inactiveMembers2.add(inactiveMember);
	    				}
	    			}
	        	}
	    		
	    		if (!inactiveMembers2.isEmpty())
	    		{
	    			if (inactiveMembers.size() == 1)
	    			{
	    				list.add(fragment.new ListItem(R.string.inactive_member, 7));
	    			}
	    			else
	    			{
	    				list.add(fragment.new ListItem(R.string.inactive_members, 7));
	    			}
	    			
	    			for (final Person inactiveMember: inactiveMembers2)
	    			{
	    				list.add(fragment.new ListItem(inactiveMember));
	    				
	    				if (inactiveMember != null && inactiveMember.memberId != null &&
	    						inactiveMember.memberId.equals(highlightedMemberId))
	    				{
	    					minIndex = list.size() - 1;
	    					selectedPerson = inactiveMember;
	    				}
	    				
	    				inactiveCount++;
	    			}
	    		}
	   		
	    		// The contact-picker layout is reused here; its select-all box is hidden because
	    		// this dialog selects members one at a time.
	    		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_email_contacts, null);
	    		layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
	    		
	    		final TextView textViewDialogTitle = (TextView) layout.findViewById(R.id.custom_dialog_textView_title);
	    		textViewDialogTitle.setText(getActivity().getResources().getString(R.string.select_members_to_delete));
	    		
	    		final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.RecyclerView_email_contact_list);
	    		final LinearLayoutManager layoutManager = new NpaLinearLayoutManager(getActivity());
	    		recyclerView.setLayoutManager(layoutManager);
	    		
	    		// The adapter is kept across calls: later calls only replace its data and counts.
	    		if (adapter2 != null)
	    		{
	    			adapter2.updateData(list, playerCount, coachCount, otherCount,
					parentCount, inactiveCount);
	    		}
	    		else
	    		{
	    			adapter2 = new MemberListAdapter(list, playerCount, coachCount, otherCount,
					parentCount, inactiveCount);
	    			recyclerView.setAdapter(adapter2);
	    		}
	    		
	    		adapter2.selectPerson(selectedPerson);
	    		recyclerView.setAdapter(adapter2);
	    		// Scrolls the highlighted row, or the top when nothing matched, to the top of the
	    		// list.
	    		layoutManager.scrollToPositionWithOffset(minIndex, 0);
	    		
	    		final EditText searchField = (EditText) layout.findViewById(R.id.EditText_search);
	    		final ImageView resetFilter = (ImageView) layout.findViewById(R.id.ImageView_reset_filter);
	    		
	    		searchField.addTextChangedListener(new TextWatcher()
	    		{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						
					}
	
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
												
					}
	
					@Override
					public void afterTextChanged(Editable s)
					{
						// The query is trimmed, so whitespace alone counts as empty and hides the
						// reset icon.
						final String query = s.toString().trim();
	        			adapter2.filter(query);
	        			
	        			if (TextUtils.isEmpty(query))
	        			{
	        				resetFilter.setVisibility(View.GONE);
	        			}
	        			else
	        			{
	        				resetFilter.setVisibility(View.VISIBLE);
	        			}
					}
	    		});
	    		
	    		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    		{
	    	        @Override
	    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    	        {
	    	            // A null event is treated as a submit too; in every handled case the
	    	            // keyboard is hidden and the action is consumed.
	    	            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	    	                    actionId == EditorInfo.IME_ACTION_DONE ||
	    	                    actionId == EditorInfo.IME_NULL ||
	    	                    event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
	    	            {
	    	            	UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
	    	                return true;
	    	            }
	    	            
	    	            return false;
	    	        }
	    	    });
	    		
	    		resetFilter.setOnClickListener(new View.OnClickListener()
	    		{
					@Override
					public void onClick(View view)
					{
						// setText(null) below also fires afterTextChanged, which filters again
						// with an empty query and hides the icon.
						adapter2.filter(null);
	        			resetFilter.setVisibility(View.GONE);
	        			searchField.setText(null);
					}
	    		});
	    		
	    		recyclerView.setOnTouchListener(new View.OnTouchListener()
	    		{
	    			@Override
				public boolean onTouch(View v, MotionEvent event)
								{
					// Returns false so the touch still reaches the list and scrolling and
					// selection keep working.
					UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
		                        return false;
	    			}
	    		});
	    		
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setIcon(R.drawable.ic_launcher)
				.setView(layout)
				.setCancelable(true);
	     
	    		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(final DialogInterface dialog, final int id)
				{
					// With nothing selected only a toast is shown; otherwise this dialog is closed
					// before the confirmation dialog opens.
					if (adapter2.getSelectedIds().isEmpty())
					{
						ToastUtils.showToast(R.string.select_any_member_to_delete, getActivity(), false);
					}
					else
					{
						// Dismisses through the field, which holds the dialog created below.
						TeamDetailFragment.this.dialog.dismiss();
						showConfirmDeleteDialog(teamId, adapter2.getSelectedIds(), adapter2.hasSelection());
					}
	    			}
	    		});
	     
	    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int id)
				{
	    				TeamDetailFragment.this.dialog.dismiss();
	    			}
	    		});
	     
	    		// Any dialog still open from an earlier call is closed first, so only one picker
	    		// shows at a time and the field points to the new one.
	    		if (dialog != null)
	    		{
	    			dialog.dismiss();
	    		}
	    		
	    		dialog = builder.create();
	    		dialog.show();
	    		
	    		// Called after show() so the keyboard does not stay up over the new dialog.
	    		UiUtils.hideKeyboardAndRestore(getActivity(), searchField);
		}
	}
}
