package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.PersonRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class TeamRoasterActivity extends BaseActivity {

	private TextInputEditText			lastNameField;
	private TextInputEditText			emailInput;
	private TextInputEditText			emailInput2;
	private TextInputEditText			phoneField;
	TeamRoasterActivity					activity;
	private TextInputEditText			addressInput;
	private Bitmap						photo;
	private TextInputEditText			cityInput;
	private boolean						hasPhoto;
	private TextInputEditText			emergencyNumberInput;
	private ImageView					photoView;
	private CheckBox					memberProfilePrivacy;
	private CheckBox					emailNotificationBox;
	private TextInputEditText			parentFirstNameInput;
	private TextInputEditText			parentLastNameInput;
	private String						teamCategory;
	private TextInputEditText			parentEmailInput;
	private String						coachPhone;
	private TextInputEditText			parentPhoneInput;
	private String						photoPath;
	private TextInputEditText			allergiesInput;
	private String						photoUrl;
	private CheckBox					emailOptInCheckBox;
	private String						avatarFileName;
	private CheckBox					emailNotifyCheck;
	private int							memberType;
	private boolean						isAdmin;
	private boolean						isMemberOnlyTeam;
	private RelativeLayout				memberInfoLayout;
	private RelativeLayout				childInfoLayout;
	private TeamRosterAdapter			adapter;
	private TeamDetailResponse			teamDetail;
	private Button						addChildButton;
	private ArrayList<Person>			people;
	private Button						submitButton;
	private LinearLayout				actionButtonsLayout;
	private TextView					emptyText;
	private CustomRecyclerView			playerList;
	AlertDialog							dialog;
	private int							selectedTeamCount	= 0;
	private HashMap<String, RelativeLayout>	teamRows			= new HashMap<String, RelativeLayout>();

	/**
	 * One roster row, which is a header (flag), a section title (hasName with name) or a person
	 * row (person), depending on the constructor used.
	 */
	public class RosterItem {
		public boolean flag = false;
		public boolean hasName = false;
		public String name = "";
		public Person person;
		public RosterItem(String name) {
			// hasName is set even when the given name is null or empty; name is then stored as ""
			// so it is never null.
			hasName = true;
			if(TextUtils.isEmpty(name))
				this.name = "";
			else
				this.name = name;
			
		}

		public RosterItem(Person person) {
			this.person = person;
		}

		public RosterItem(boolean flag) {
			this.flag = flag;
		}
	}
	/**
	 * Rebuilds the roster from scratch: people is cleared and refilled, and the list always starts
	 * with a flag header item. Sections are added only when exactly one team is selected, in the
	 * fixed order coaches, players, parents, others, each with a title row followed by its people.
	 */
	private void renderList2() {
        Logger.logMessage("TeamRoasterActivity", "renderList()");
        if (this.people == null) {
            this.people = new ArrayList();
        } else {
            this.people.clear();
        }
        ArrayList<RosterItem> l = new ArrayList();
        l.add(new RosterItem(true));
        if (this.teamDetail != null && this.teamDetail.team != null && this.selectedTeamCount == 1) {
            String title;
            if (this.teamDetail.team.coaches != null && !this.teamDetail.team.coaches.isEmpty()) {
                int coachCount;
                if (!TextUtils.isEmpty(this.teamCategory)) {
                    // Both sides are lowercased with the default locale before a case-insensitive
                    // compare; an empty or unmatched category falls back to the organizer and
                    // member labels.
                    if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.coaches);
                        } else {
                            title = getResources().getString(R.string.coach);
                        }
                    } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.teachers);
                        } else {
                            title = getResources().getString(R.string.teacher);
                        }
                    } else {
                        coachCount = this.teamDetail.team.coaches.size();
                        if (coachCount > 0) {
                            title = getResources().getString(R.string.organizers);
                        } else {
                            title = getResources().getString(R.string.organizer);
                        }
                    }
                } else {
                    coachCount = this.teamDetail.team.coaches.size();
                    if (coachCount > 0) {
                        title = getResources().getString(R.string.organizers);
                    } else {
                        title = getResources().getString(R.string.organizer);
                    }
                }
                l.add(new RosterItem(title));
                Iterator coachIterator = this.teamDetail.team.coaches.iterator();
                while (coachIterator.hasNext()) {
                    Person coach = (Person) coachIterator.next();
                    // Tags the shared Person objects in place: 1 for coaches, 2 for players, 3 for
                    // parents, 4 for others. These tags persist on the teamDetail objects after
                    // rendering.
                    coach.mPersonType = 1;
                    l.add(new RosterItem(coach));
                    this.people.add(coach);
                }
            }
            if (this.teamDetail.team.players != null && !this.teamDetail.team.players.isEmpty()) {
                int playerCount;
                String playerTitle;
                if (!TextUtils.isEmpty(this.teamCategory)) {
                    if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.players);
                        } else {
                            playerTitle = getResources().getString(R.string.player);
                        }
                    } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.students);
                        } else {
                            playerTitle = getResources().getString(R.string.student);
                        }
                    } else {
                        playerCount = this.teamDetail.team.players.size();
                        if (playerCount > 0) {
                            playerTitle = getResources().getString(R.string.members);
                        } else {
                            playerTitle = getResources().getString(R.string.member);
                        }
                    }
                } else {
                    playerCount = this.teamDetail.team.players.size();
                    if (playerCount > 0) {
                        playerTitle = getResources().getString(R.string.members);
                    } else {
                        playerTitle = getResources().getString(R.string.member);
                    }
                }
                l.add(new RosterItem(playerTitle));
                Iterator playerIterator = this.teamDetail.team.players.iterator();
                while (playerIterator.hasNext()) {
                    Person player = (Person) playerIterator.next();
                    player.mPersonType = 2;
                    l.add(new RosterItem(player));
                    this.people.add(player);
                }
            }
            if (this.teamDetail.team.parents != null && !this.teamDetail.team.parents.isEmpty()) {
                if (this.teamDetail.team.parents.size() > 0) {
                    title = getResources().getString(R.string.parents);
                } else {
                    title = getResources().getString(R.string.parent);
                }
                l.add(new RosterItem(title));
                Iterator parentIterator = this.teamDetail.team.parents.iterator();
                while (parentIterator.hasNext()) {
                    Person parent = (Person) parentIterator.next();
                    parent.mPersonType = 3;
                    l.add(new RosterItem(parent));
                    this.people.add(parent);
                }
            }
            if (this.teamDetail.team.others != null && !this.teamDetail.team.others.isEmpty()) {
                if (this.teamDetail.team.others.size() > 0) {
                    title = getResources().getString(R.string.others);
                } else {
                    title = getResources().getString(R.string.other);
                }
                l.add(new RosterItem(title));
                Iterator otherIterator = this.teamDetail.team.others.iterator();
                while (otherIterator.hasNext()) {
                    Person other = (Person) otherIterator.next();
                    other.mPersonType = 4;
                    l.add(new RosterItem(other));
                    this.people.add(other);
                }
            }
        }
        // The adapter is created once and reused; later renders only swap its items and notify, so
        // the list keeps its adapter instance.
        if (this.adapter != null) {
            this.adapter.setItems(l);
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter = new TeamRosterAdapter(this.activity, l);
            this.playerList.setAdapter(this.adapter);
        }

		renderCustomParams6();
	}
	/**
	 * Clears the add-person form. Checkboxes go back to checked, not unchecked, and the add-child
	 * button returns to visible while child info, empty text and submit are hidden.
	 */
	private void resetAllFields2() {
        Logger.logLine("TeamRoasterActivity", "resetAllFields()");
        this.hasPhoto = false;
        this.coachPhone = null;
        this.photoPath = null;
        this.photoUrl = null;
        this.avatarFileName = null;
        this.emailInput.setText(null);
        this.lastNameField.setText(null);
        this.emailInput2.setText(null);
        this.phoneField.setText(null);
        this.addressInput.setText(null);
        this.cityInput.setText(null);
        this.emergencyNumberInput.setText(null);
        // The image view is pointed at the placeholder before the bitmap is recycled, so it never
        // draws a recycled bitmap.
        this.photoView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
        recycleBitmap(this.photo);
        this.memberProfilePrivacy.setChecked(true);
        this.emailNotificationBox.setChecked(true);
        this.parentFirstNameInput.setText(null);
        this.parentLastNameInput.setText(null);
        this.parentEmailInput.setText(null);
        this.parentPhoneInput.setText(null);
        this.allergiesInput.setText(null);
        this.emailOptInCheckBox.setChecked(true);
        this.emailNotifyCheck.setChecked(true);
        // Every child of actionButtonsLayout is expected to contain an EditText with id
        // EditText_value; a child without one fails here.
        int size = this.actionButtonsLayout.getChildCount();
        for (int i = 0; i < size; i++) {
            ((EditText) this.actionButtonsLayout.getChildAt(i).findViewById(R.id.EditText_value)).setText(null);
        }
        // 0 is View.VISIBLE and 8 is View.GONE.
        this.addChildButton.setVisibility(0);
        this.childInfoLayout.setVisibility(8);
        this.emptyText.setVisibility(8);
        this.submitButton.setVisibility(8);
    }

    private void selectMemberType2() {
        Logger.logMessage("TeamRoasterActivity", "selectMemberType()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key
                if (keyCode != 84 || event.getRepeatCount() != 0) {
                    return false;
                }
                // Only the first press of the search key is consumed; auto-repeat events (repeat
                // count above zero) and all other keys fall through to the default handling.
                return true;
            }
        });
        Resources resources = this.activity.getResources();
        ArrayList<String> items = new ArrayList();
        MainApplication app = (MainApplication) getApplication();
        int itemCount = app.getItemCount();
        // Admin status bypasses every privilege check. Labels follow the team category: "Sport"
        // gives player and coach, "School" gives student and teacher, any other or empty category
        // gives member and organizer.
        if (Person.hasPrivilege(itemCount, 4) || this.isAdmin) {
            if (TextUtils.isEmpty(this.teamCategory)) {
                items.add(resources.getString(R.string.member));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.player));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.student));
            } else {
                items.add(resources.getString(R.string.member));
            }
        }
        if (Person.hasPrivilege(itemCount, 1) || this.isAdmin) {
            if (TextUtils.isEmpty(this.teamCategory)) {
                items.add(resources.getString(R.string.organizer));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.coach));
            } else if (this.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                items.add(resources.getString(R.string.teacher));
            } else {
                items.add(resources.getString(R.string.organizer));
            }
        }
        // Parent is never offered on a member-only team, even to an admin.
        if (!this.isMemberOnlyTeam) {
            if (Person.hasPrivilege(itemCount, 16) || this.isAdmin) {
                items.add(resources.getString(R.string.parent));
            }
        }
        if (Person.hasPrivilege(itemCount, 64) || this.isAdmin) {
            items.add(resources.getString(R.string.other_not_member_or_admin));
        }
        // With no permitted choices no dialog is created or shown.
        if (items.size() > 0) {
            final String[] itemNames = (String[]) items.toArray(new String[items.size()]);
            final Resources res = resources;
            builder.setItems(itemNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The choice is mapped back by comparing label text, not by index, because the
                    // list length and order depend on privileges. memberType ends up 1 for member,
                    // player or student, 2 for coach, organizer or teacher, 3 for other and 4 for
                    // parent; an unmatched label leaves memberType unchanged.
                    if (itemNames[which].equalsIgnoreCase(res.getString(R.string.member))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.player))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.student))) {
                        TeamRoasterActivity.this.memberType = 1;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.coach))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.organizer))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.teacher))) {
                        TeamRoasterActivity.this.memberType = 2;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.other_not_member_or_admin))) {
                        TeamRoasterActivity.this.memberType = 3;
                    } else if (itemNames[which].equalsIgnoreCase(res.getString(R.string.parent))) {
                        TeamRoasterActivity.this.memberType = 4;
                    }
                    TeamRoasterActivity.this.updateViewForMemberType();
                }
            });
            // Any earlier chooser is dismissed first so only one dialog is ever showing and the
            // field holds the visible one.
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = builder.create();
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
    }

	
	/**
	 * Builds the recipient list for the message screen from the current team detail. People with
	 * an empty id and the current user are skipped. For each section a group record (section label
	 * plus all remaining ids) comes first, followed by one record per person.
	 */
	final void sendMessageToMembers(String receiverId) {
		activity.getResources();
		ArrayList<PersonRecord> notificationItems = new ArrayList<PersonRecord>();
		// Without team detail the list stays empty, but the message screen is still opened with
		// it.
		if (teamDetail != null) {
			if ((teamDetail.team != null)) {
				if (teamDetail.team.coaches != null && !teamDetail.team.coaches.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person coach : teamDetail.team.coaches) {
						if (!TextUtils.isEmpty(coach.id)) {
							if (!coach.isMemberIsYou()) {
								list.add(coach.id);
							}
						}
					}	
					String r;
					if ((!TextUtils.isEmpty(teamCategory))) {
						if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								r = getResources().getString(R.string.coaches);
							} else {
								r = getResources().getString(R.string.coach);
							}
						} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								r = getResources().getString(R.string.teachers);
							} else {
								r = getResources().getString(R.string.teacher);
							}
						} else {
							int size = teamDetail.team.coaches.size();
							if ( size > 0) {
								r = getResources().getString(R.string.organizers);
							} else {
								r = getResources().getString(R.string.organizer);
							}
						}
					} else {
						int size = teamDetail.team.coaches.size();
						if ( size > 0) {
							r = getResources().getString(R.string.organizers);
						} else {
							r = getResources().getString(R.string.organizer);
						}
					}
					// The group record is added only when at least one id survived the filter; a
					// section of only the current user or only id-less people adds nothing.
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(r, list));
					}
					for (Person coach : teamDetail.team.coaches) {
						if (!TextUtils.isEmpty(coach.id)) {
							if (!coach.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(coach));
							}
						}
					}
				}
				if (teamDetail.team.players != null && !teamDetail.team.players.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person players : teamDetail.team.players) {
						if (!TextUtils.isEmpty(players.id)) {
							if (!players.isMemberIsYou()) {
								list.add(players.id);
							}
						}
					}		

					String r;
					if ((!TextUtils.isEmpty(teamCategory))) {
						if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								r = getResources().getString(R.string.players);
							} else {
								r = getResources().getString(R.string.player);
							}
						} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								r = getResources().getString(R.string.students);
							} else {
								r = getResources().getString(R.string.student);
							}
						} else {
							int size = teamDetail.team.players.size();
							if ( size > 0) {
								r = getResources().getString(R.string.members);
							} else {
								r = getResources().getString(R.string.member);
							}
						}
					} else {
						int size = teamDetail.team.players.size();
						if ( size > 0) {
							r = getResources().getString(R.string.members);
						} else {
							r = getResources().getString(R.string.member);
						}
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(r, list));
					}
					for (Person players : teamDetail.team.players) {
						if (!TextUtils.isEmpty(players.id)) {
							if (!players.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(players));
							}
						}
					}	
				}
				if (teamDetail.team.parents != null && !teamDetail.team.parents.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person parents : teamDetail.team.parents) {
						if (!TextUtils.isEmpty(parents.id)) {
							if (!parents.isMemberIsYou()) {
								list.add(parents.id);
							}
						}
					}		

					String r;
					if ((teamDetail.team.parents.size() > 0)) {
						r = getResources().getString(R.string.parents);
					} else {
						r = getResources().getString(R.string.parent);
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(r, list));
					}
					for (Person parents : teamDetail.team.parents) {
						if (!TextUtils.isEmpty(parents.id)) {
							if (!parents.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(parents));
							}
						}
					}	
				}
				if (teamDetail.team.others != null && !teamDetail.team.others.isEmpty()) {
					ArrayList<String> list = new ArrayList<String>();
					for (Person others : teamDetail.team.others) {
						if (!TextUtils.isEmpty(others.id)) {
							if (!others.isMemberIsYou()) {
								list.add(others.id);
							}
						}
					}		

					String r;
					if ((teamDetail.team.others.size() > 0)) {
						r = getResources().getString(R.string.others);
					} else {
						r = getResources().getString(R.string.other);
					}
					if (list.size() > 0) {
						notificationItems.add(new PersonRecord(r, list));
					}
					for (Person others : teamDetail.team.others) {
						if (!TextUtils.isEmpty(others.id)) {
							if (!others.isMemberIsYou()) {
								notificationItems.add(new PersonRecord(others));
							}
						}
					}	
				}
			}
		}	
		((MainApplication)activity.getApplication()).notificationItems = notificationItems;
		Intent intent = new Intent(activity, SendMessageActivity.class);
		intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
		intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
		// The last key of the team map is used as the team id
		String teamId = null;
		// With an empty map teamId stays null and is still put in the extra; with several keys the
		// pick follows HashMap iteration order, which need not match insertion order.
		for (String id : teamRows.keySet()) {
			teamId = id;
		}
		intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
		activity.startActivity(intent);
		return;
	}

}
