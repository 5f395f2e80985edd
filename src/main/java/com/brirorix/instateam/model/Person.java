/*
 * Holds one team member's profile, attendance, payment, verification and parent/child link data as
 * public fields, plus helpers around them. Static helpers pick string resource ids for role titles
 * from a category text, build display names with a "you" label or an unregistered asterisk, derive
 * initials and test privilege bit flags. Instance methods that need other members reach the
 * PersonWrapper through the Activity's MainApplication: children are fetched by this memberId, and
 * parents by each entry of parentIds. All of these except isCoachAndParent return false or 0.0
 * when the activity is null or finishing. The is* role checks read the transient mPersonType,
 * while isCoachAndParent reads the type byte instead.
 */
package com.brirorix.instateam.model;

import android.app.Activity;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Person {

	/**
	 * Single-bit flags meant to be ORed into one int and tested with hasPrivilege; the number in
	 * each name equals its value, though they are not declared in bit order.
	 */
	public interface Privilege {
		int SAVE_COACH_1 = 0x1;
		int REMOVE_COACH_2 = 0x2;
		int SAVE_PLAYER_4 = 0x4;
		int REMOVE_PLAYER_8 = 0x8;
		int SAVE_PARENT_16 = 0x10;
		int REMOVE_PARENT_32 = 0x20;
		int SAVE_OTHER_64 = 0x40;
		int REMOVE_OTHER_128 = 0x80;
		int SEND_TEAM_MESSAGE_4096 = 0x1000;
		int SAVE_SIGNUP_ITEM_1024 = 0x400;
		int REMOVE_SIGNUP_ITEM_2048 = 0x800;
		int SAVE_OTHER_SCHEDULE_256 = 0x100;
		int REMOVE_OTHER_SCHEDULE_512 = 0x200;
		int MANAGE_TEAM_INFO_8192 = 0x2000;
		int ASSIGN_ADMIN_16384 = 0x4000;
		int SAVE_MATCH_SCHEDULE_32768 = 0x8000;
		int REMOVE_MATCH_SCHEDULE_65536 = 0x10000;
		int SEND_SCHEDULE_REMINDER_131072 = 0x20000;
		int SEND_TEAM_REMINDER_1048576 = 0x100000;
		int SAVE_SCORE_2097152 = 0x200000;
		int REMOVE_SCORE_4194304 = 0x400000;
		int MARK_ATTENDANCE_8388608 = 0x800000;
		int MANAGE_TEAM_PAYMENT_ITEM_16777216 = 0x1000000;
		int MANAGE_TEAM_PAYMENT_ACCOUNT_67108864 = 0x4000000;
	}



	/**
	 * Values held both in the type byte and in mPersonType; isCoach, isPlayer and the other role
	 * checks compare only mPersonType.
	 */
	public interface PersonType {
		int COACH = 1;
		int PLAYER = 2;
		int PARENT = 3;
		int OTHER_MEMBER = 4;
		int UN_REGISTERED = 5;
		int PAST_MEMBER = 6;
		int INACTIVE_MEMBER = 7;
	}

	/**
	 * Values for surveyStatus; its initial 0 is PENDING.
	 */
	public interface SurveyStatusType {
		int PENDING = 0, DELIVERED = 1, VIEWED = 2;
	}

	/**
	 * Values compared against verificationStatus; when that field is null all three verification
	 * checks return false.
	 */
	interface VerificationStatus {
		int VERIFIED = 1;
		int NOT_VERIFIED = 2;
		int INVITE_SENT = 3;
	}

	public String firstName;
	public String lastName;
	public String thumbnail;
	public String bigImage;
	public String memberPaymentItemId;
	public String memberId;
	public String id;
	/**
	 * nodues starts true and every other flag here starts false.
	 */
	public boolean admin, pooling, registered, nodues = true, under13, subscriptionDue,
			privateProfile, emailNotification, checkedIn;
	public boolean delivered;
	public boolean inactive;
	/**
	 * usdd for attendance
	 */
	public int attendance, attendanceStatus, guestsCount, volunteerHours;
	public byte surveyStatus = 0, type; // type uses the PersonType constants.
	public String jerseyNumber, role;
	public String paymentItemId;
	public String parentFirstName, parentLastName;
	public int quantity;
	public double dueAmount;
	public String notes, emergencyNumber, primaryEmgncyNmbr, secondaryPhone;
	public String primaryEmail, secondaryEmail, email, phone, attendanceNotes;
	public String flag;
	/**
	 * Boxed values that both start at 0.0; the copy constructor turns a null copied value back
	 * into 0.0 so callers can unbox them.
	 */
	public Double discount = (double) 0, discountPercentage = 0.0;

	/**
	 * A non-empty playerIds only gates the child lookups; the children themselves are fetched by
	 * memberId, not by these ids.
	 */
	public List<String> parentIds, playerIds;
	public Map<String, String> customParams;
	public boolean hide;

	public boolean itemsPending, isSelected, noImage;
	/**
	 * Transient, so default Java serialization skips these; mPersonType is what the role checks
	 * read and is copied by the copy constructor.
	 */
	public transient boolean isLocallyAdded;
	public transient int mPersonType;
	public String thumbImage;
	public String accountId;

	public ArrayList<MemberMediaPreview> attachments;
	public ArrayList<MemberMediaPreview> attachmentImages;

	public String memberNotes;
	public boolean blocked;

	/**
	 * Nullable, so each verification check tests for null before comparing, since unboxing a null
	 * Integer would throw.
	 */
	public Integer verificationStatus;

	/**
	 * Returns a string resource id; the category is compared to "Sport" and "School" ignoring
	 * case, and anything else, empty or null gives organizer. Example: "SCHOOL" with isSingular
	 * true gives R.string.teacher.
	 */
	public static int getCoachTitle(String sportCategory, boolean isSingular) {
		if (!TextUtils.isEmpty(sportCategory)) {
			if (sportCategory.toLowerCase(Locale.getDefault())
					.equalsIgnoreCase("Sport"
							.toLowerCase(Locale.getDefault()))) {
				return isSingular ? R.string.coach : R.string.coaches;
			} else if (sportCategory.toLowerCase(Locale.getDefault())
					.equalsIgnoreCase("School"
							.toLowerCase(Locale.getDefault()))) {
				return isSingular ? R.string.teacher : R.string.teachers;
			} else {
				return isSingular ? R.string.organizer : R.string.organizers;
			}
		} else {
			return isSingular ? R.string.organizer : R.string.organizers;
		}
	}

	/**
	 * Same matching as getCoachTitle; for example "sport" with isSingular false gives
	 * R.string.players, and an unknown category gives R.string.member or members.
	 */
	public static int getPlayerTitle(String sportCategory, boolean isSingular) {
		if (!TextUtils.isEmpty(sportCategory)) {
			if (sportCategory.toLowerCase(Locale.getDefault())
					.equalsIgnoreCase("Sport"
							.toLowerCase(Locale.getDefault()))) {
				return isSingular ? R.string.player : R.string.players;
			} else if (sportCategory.toLowerCase(Locale.getDefault())
					.equalsIgnoreCase("School"
							.toLowerCase(Locale.getDefault()))) {
				return isSingular ? R.string.student : R.string.students;
			} else {
				return isSingular ? R.string.member : R.string.members;
			}
		} else {
			return isSingular ? R.string.member : R.string.members;
		}
	}

	/**
	 * Returns the first positive child due rather than a total; grandTotal only ever adds amounts
	 * of zero or below. Example: children due 0, 25 and 40 give 25; children all due 0 give 0.0,
	 * as do the guard cases.
	 */
	public double anyChildHasPaymentDues(Activity activity) {
		double grandTotal = 0.0;
		if (activity != null && !activity.isFinishing()) {
			MainApplication application = (MainApplication) activity
					.getApplication();
			if (application != null) {
				if (playerIds != null && playerIds.size() > 0) {
					PersonWrapper personWrapper = application
							.getPersonWrapper();
					if (personWrapper != null) {
						List<Person> childs = personWrapper.getChilds(memberId);
						Person child;
						for (int i = 0, n = childs.size(); i < n; i++) {
							child = childs.get(i);
							if (child.dueAmount > 0.0) {
								return child.dueAmount;
							}
							grandTotal += child.dueAmount;
						}
					}
				}

			}
		}
		return grandTotal;
	}

	/**
	 * Stops at the first child with subscriptionDue set; the local flag is never changed, so every
	 * other path returns false.
	 */
	public boolean anyChildHasSubscriptionDues(Activity activity) {
		boolean anyChildHasSubscriptionDues = false;
		if (activity != null && !activity.isFinishing()) {
			MainApplication application = (MainApplication) activity
					.getApplication();
			if (application != null) {
				if (playerIds != null && playerIds.size() > 0) {
					PersonWrapper personWrapper = application
							.getPersonWrapper();
					if (personWrapper != null) {
						List<Person> childs = personWrapper.getChilds(memberId);
						Person child;
						for (int i = 0, n = childs.size(); i < n; i++) {
							child = childs.get(i);
							if (child.subscriptionDue) {
								return true;
							}
						}
					}
				}

			}
		}
		return anyChildHasSubscriptionDues;
	}

	/**
	 * Passes isYou as false, so no label is added, but an unregistered person with a non-empty
	 * name gets a trailing asterisk.
	 */
	public String getFullName() {
		return getFullName(firstName, lastName, null, false, registered);
	}

	/**
	 * you is the label text shown in parentheses when isMemberIsYou holds; in that case the
	 * asterisk is dropped.
	 */
	public String getFullNameWithYouIndicator(String you) {
		return getFullName(firstName, lastName, you, isMemberIsYou(),
				registered);
	}

	/**
	 * Works on getFullName, so an asterisk may be in the string, but only the first letters of the
	 * first two space-separated words are used. Example: "Ana Lee*" gives "AL".
	 */
	public String getInitialNameLetters() {
		return getInitialNameLetters(getFullName());
	}

	public boolean hasAnyChild() {
		return playerIds != null && !playerIds.isEmpty();
	}

	public boolean hasAnyParent() {
		return parentIds != null && !parentIds.isEmpty();
	}

	/**
	 * Parent ids that getParent cannot resolve are skipped rather than failing the check.
	 */
	public boolean isAnyParentIsYou(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			MainApplication application = (MainApplication) activity
					.getApplication();
			if (application != null) {
				if (parentIds != null && parentIds.size() > 0) {
					PersonWrapper personWrapper = application
							.getPersonWrapper();
					if (personWrapper != null) {
						Person person;
						for (String parentId : parentIds) {
							person = personWrapper.getParent(parentId);
							if (person != null) {
								if (person.isMemberIsYou()) {
									return true;
								}
							}
						}
					}
				}

			}
		}
		return false;
	}

	public boolean isCoach() {
		return mPersonType == PersonType.COACH;
	}

	/**
	 * Reads the type byte: a coach is searched for among the parents, a parent among the coaches,
	 * and a match is an entry with an equal memberId. A null memberId on this person never
	 * matches. The activity is not checked for null or finishing here.
	 */
	public boolean isCoachAndParent(Activity activity) {
		MainApplication application = (MainApplication) activity
				.getApplication();
		if (application != null
				&& ((type == PersonType.COACH) || (type == PersonType.PARENT))) {
			PersonWrapper personWrapper = application.getPersonWrapper();
			if (personWrapper != null) {
				List<Person> parents;
				if (this.type == PersonType.COACH) {
					parents = personWrapper.getParents();
				} else {
					parents = personWrapper.getCoaches();
				}
				if (parents != null && !parents.isEmpty()) {
					Person parent;
					for (int i = 0, n = parents.size(); i < n; i++) {
						parent = parents.get(i);
						if (parent != null) {
							if (parent.memberId != null
									&& parent.memberId.equals(memberId)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isInactive() {
		return mPersonType == PersonType.INACTIVE_MEMBER;
	}

	/*
	 * Compares the stored user id with id, or with accountId when id is empty.
	 */
	public boolean isMemberIsYou() {
		boolean returnValue;
		String currentMemberId = PreferenceStore.getUserMemberId();
		// A non-empty id decides alone, so accountId is ignored even if it would match; the match
		// ignores case, and an empty stored member id always yields false.
		if (!TextUtils.isEmpty(id)) {
			returnValue = !(TextUtils.isEmpty(id)
					|| TextUtils.isEmpty(currentMemberId) || !currentMemberId
					.equalsIgnoreCase(id));
		} else {
			returnValue = !(TextUtils.isEmpty(accountId)
					|| TextUtils.isEmpty(currentMemberId) || !currentMemberId
					.equalsIgnoreCase(accountId));
		}
		return returnValue;
	}

	/**
	 * True only for NOT_VERIFIED; null gives false.
	 */
	public boolean isNonVerifiedUser() {
		return verificationStatus == null ? false : verificationStatus == VerificationStatus.NOT_VERIFIED;
	}

	public boolean isOtherMember() {
		return mPersonType == PersonType.OTHER_MEMBER;
	}

	public boolean isParent() {
		return mPersonType == PersonType.PARENT;
	}

	/**
	 * True as soon as any resolvable parent has registered set.
	 */
	public boolean isParentRegistered(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			MainApplication application = (MainApplication) activity
					.getApplication();
			if (application != null) {
				if (parentIds != null && parentIds.size() > 0) {
					PersonWrapper personWrapper = application
							.getPersonWrapper();
					if (personWrapper != null) {
						Person person;
						for (String parentId : parentIds) {
							person = personWrapper.getParent(parentId);
							if (person != null) {
								if (person.isRegistered()) {
									return true;
								}
							}
						}
					}
				}

			}
		}
		return false;
	}

	public boolean isPastMember() {
		return mPersonType == PersonType.PAST_MEMBER;
	}

	public boolean isPlayer() {
		return mPersonType == PersonType.PLAYER;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isUserVerificationInviteEmailSent() {
		return verificationStatus == null ? false : verificationStatus == VerificationStatus.INVITE_SENT;
	}

	public boolean isVerifiedUser() {
		return verificationStatus == null ? false : verificationStatus == VerificationStatus.VERIFIED;
	}

	/**
	 * Parts are trimmed, and lastName is used only when firstName is non-empty, so a last name
	 * alone produces an empty name. Example: ("Ana ", "Lee", null, false, false) gives "Ana Lee*".
	 * With isYou the text gets two spaces and the label in parentheses, even when the name is
	 * empty.
	 */
	public static String getFullName(String firstName, String lastName,
			String you, boolean isYou, boolean isRegistered) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(firstName)) {
			if (!TextUtils.isEmpty(lastName)) {
				builder.append(firstName.trim()).append(" ")
						.append(lastName.trim());
			} else {
				builder.append(firstName.trim());
			}
		}
		if (isYou) {
			builder.append("  (").append(you).append(")");
		} else {
			if (!TextUtils.isEmpty(builder.toString())) {
				if (!isRegistered) {
					builder.append("*");
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Same rules as the two-name form, applied to a single already joined name.
	 */
	public static String getFullName(String fullName, String you,
			boolean isYou, boolean isRegistered) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(fullName)) {
			builder.append(fullName.trim());
		}
		if (isYou) {
			builder.append("  (").append(you).append(")");
		} else {
			if (!TextUtils.isEmpty(builder.toString())) {
				if (!isRegistered) {
					builder.append("*");
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Uppercases the first character of the whole name and of the second space-separated token.
	 * Example: "mary jane smith" gives "MJ"; "ana  lee" with two spaces leaves an empty second
	 * token, so only "A".
	 */
	public static String getInitialNameLetters(String name) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(name)) {
			builder.append(name.substring(0, 1)
					.toUpperCase(Locale.getDefault()));
			String[] splits = name.split(" ");
			if (splits.length > 1) {
				if (!TextUtils.isEmpty(splits[1])) {
					builder.append(splits[1].substring(0, 1).toUpperCase(
							Locale.getDefault()));
				}
			}
		}
		return builder.toString();
	}

	/**
	 * True only when every bit of privilege is set in privileges; a privilege of 0 is always true.
	 * Example: privileges 0x5 with 0x4 gives true, with 0x6 gives false.
	 */
	public static boolean hasPrivilege(int privileges, int privilege) {
		return (privileges & privilege) == privilege;
	}

	public Person() {
		discountPercentage = discount = 0.0; // keep both non-null
	}

	/**
	 * Shallow copy: parentIds, playerIds, customParams and both attachment lists are shared with
	 * the source. Fields not assigned here, such as paymentItemId, parentFirstName,
	 * parentLastName, quantity, isSelected and isLocallyAdded, keep their defaults.
	 */
	public Person(Person Person) {

		firstName = Person.firstName;
		lastName = Person.lastName;
		thumbnail = Person.thumbnail;
		bigImage = Person.bigImage;

		phone = Person.phone;
		secondaryPhone = Person.secondaryPhone;
		primaryEmgncyNmbr = Person.primaryEmgncyNmbr;
		emergencyNumber = Person.emergencyNumber;

		memberPaymentItemId = Person.memberPaymentItemId;
		memberId = Person.memberId;
		id = Person.id;
		admin = Person.admin;
		attendance = Person.attendance;
		attendanceStatus = Person.attendanceStatus;
		pooling = Person.pooling;
		registered = Person.registered;
		mPersonType = Person.mPersonType;
		nodues = Person.nodues;
		under13 = Person.under13;

		primaryEmail = Person.primaryEmail;
		secondaryEmail = Person.secondaryEmail;
		jerseyNumber = Person.jerseyNumber;
		role = Person.role;
		dueAmount = Person.dueAmount;
		itemsPending = Person.itemsPending;
		subscriptionDue = Person.subscriptionDue;
		notes = Person.notes;
		privateProfile = Person.privateProfile;
		emailNotification = Person.emailNotification;

		parentIds = Person.parentIds;
		playerIds = Person.playerIds;
		flag = Person.flag;
		delivered = Person.delivered;
		email = Person.email;
		thumbImage = Person.thumbImage;
		customParams = Person.customParams;
		hide = Person.hide;
		inactive = Person.inactive;

		guestsCount = Person.guestsCount;
		type = Person.type;
		accountId = Person.accountId;
		noImage = Person.noImage;
		checkedIn = Person.checkedIn;
		attendanceNotes = Person.attendanceNotes;
		volunteerHours = Person.volunteerHours;
		attachments = Person.attachments;
		attachmentImages = Person.attachmentImages;
		surveyStatus = Person.surveyStatus;
		discount = Person.discount;
		discountPercentage = Person.discountPercentage;
		memberNotes = Person.memberNotes;
		blocked = Person.blocked;
		verificationStatus = Person.verificationStatus;

		// The source's public boxed fields can hold null, so they are reset to keep both fields
		// unboxable.
		if (discount == null) {
			discount = 0.0;
		}

		if (discountPercentage == null) {
			discountPercentage = 0.0;
		}
	}
}
