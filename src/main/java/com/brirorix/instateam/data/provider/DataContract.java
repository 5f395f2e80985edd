/*
 * Defines the SQLite schema and write helpers for three content-provider tables: schedule items,
 * inbox messages and conversation messages. Each table is addressed by a URI made from a shared
 * base plus its table name. Each table class turns a model object into a ContentProviderOperation
 * insert keyed by its column constants, and builds its CREATE TABLE text and one index. It also
 * supplies a parameterized INSERT whose column order bindValues must follow when filling a
 * compiled SQLiteStatement from ContentValues. recreateTable drops and rebuilds a table, so stored
 * rows are lost, and Conversations adds a selection prefix that measures a row's age in whole
 * days.
 */
package com.brirorix.instateam.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.InboxItems;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.model.WebLinkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contract class for the tables behind the data content provider.
 */
public abstract class DataContract {
	
	/**
	 * Base URI of the provider; each table class derives its own CONTENT_URI by appending a slash
	 * and its TABLE_NAME, so the schedule table's URI ends in "/SCHEDULE_ITEMS".
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.brirorix.instateam.DataProvider");

	/**
	 * Columns of the conversation table.
	 */
	protected interface MessageSyncColumns {
		/**
		 * Table Name
		 */
		public static final String TABLE_NAME = "TBL_CONVERSATION";
		/**
		 * Etag of the message detail.
		 */
		public static final String CONVERSATION_ETAG = "CONVERSATION_ETAG";
		/**
		 * Subject of the message.
		 */
		public static final String CONVERSATION_SUBJECT = "CONVERSATION_SUBJECT";
		/**
		 * The messageid for the message.
		 */
		public static final String CONVERSATION_MESSAGE_ID = "CONVERSATION_MESSAGE_ID";
		/**
		 * Contains the team id.
		 */
		public static final String CONVERSATION_TEAM_ID = "CONVERSATION_TEAM_ID";
		/*
		 * Message to display.
		 */
		public static final String CONVERSATION_MESSAGE = "CONVERSATION_MESSAGE";
		/**
		 * Name of the sender.
		 */
		public static final String CONVERSATION_SENDER = "CONVERSATION_SENDER";

		/**
		 * Sender's image url.
		 */
		public static final String CONVERSATION_SENDER_IMAGE_URL = "CONVERSATION_SENDER_IMAGE_URL";

		/**
		 * 1 if message is posted, 0 otherwise.
		 */
		public static final String CONVERSATION_POSTED_MESSAGE = "CONVERSATION_POSTED_MESSAGE";
		/**
		 * Received date of the message.
		 */
		public static final String CONVERSATION_RECEIVED_DATE = "CONVERSATION_RECEIVED_DATE";
		/**
		 * The count of yes answers.
		 */
		public static final String CONVERSATION_YESES = "CONVERSATION_YESES";
		/**
		 * The count of no answers.
		 */
		public static final String CONVERSATION_NOES = "CONVERSATION_NOES";
		/**
		 * The count of doubtful answers.
		 */
		public static final String CONVERSATION_DOUBTFUL = "CONVERSATION_DOUBTFUL";
		/**
		 * Flag of the user's poll answer.
		 */
		public static final String CONVERSATION_USER_FLAG = "CONVERSATION_USER_FLAG";
		/**
		 * The "messageconversationid" of the message conversation.
		 */
		public static final String CONVERSATION_MCID = "CONVERSATION_MCID";
		/**
		 * Holds the attachments separated by spaces.
		 */
		public static final String CONVERSATION_ATTACHMENTS = "CONVERSATION_ATTACHMENTS";
		/**
		 * Poll option chooser value.
		 */
		public static final String CONVERSATION_CHOOSER = "CONVERSATION_CHOOSER";
		/**
		 * Holds 1 when the message has no flags.
		 */
		public static final String CONVERSATION_NO_FLAGS = "CONVERSATION_NO_FLAGS";
		/**
		 * Holds 1 if the message is a scheduled message.
		 */
		public static final String CONVERSATION_IS_SCHEDULED_MSG = "CONVERSATION_IS_SCHEDULED_MSG";
		/**
		 * Scheduled time of the message.
		 */
		public static final String CONVERSATION_SCHEDULE_AT = "CONVERSATION_SCHEDULE_AT";
		/**
		 * The big image url belongs to the sender.
		 */
		public static final String CONVERSATION_SENDER_BIG_IMAGE_URL = "CONVERSATION_SENDER_BIG_IMAGE_URL";
		/**
		 * Delivery count of the message.
		 */
		public static final String CONVERSATION_DELIVERIES = "CONVERSATION_DELIVERIES";
		/**
		 * The general sent status of message.
		 */
		public static final String CONVERSATION_MESSAGE_SENT_STATUS = "CONVERSATION_MESSAGE_SENT_STATUS";
		/**
		 * Local path of the attachments.
		 */
		public static final String CONVERSATION_ATTACHMENTS_LOCAL_PATH = "CONVERSATION_ATTACHMENTS_LOCAL_PATH";
		/**
		 * The m_tag value of the message detail.
		 */
		public static final String CONVERSATION_MTAG = "CONVERSATION_MTAG";

		/**
		 * Type of the message.
		 */
		public static final String CONVERSATION_TYPE = "CONVERSATION_TYPE";
		/**
		 * Sender id of the message.
		 */
		public static final String CONVERSATION_SENDER_ID = "CONVERSATION_SENDER_ID";

		/**
		 * Attachments information as JSON.
		 */
		public static final String CONVERSATION_FILE_NAME = "CONVERSATION_FILE_NAME";
		/**
		 * Size of the file.
		 */
		public static final String CONVERSATION_FILE_SIZE = "CONVERSATION_FILE_SIZE";

		/**
		 * Heading of the message.
		 */
		public static final String CONVERSATION_HEADING = "CONVERSATION_HEADING";

		/**
		 * Indicates whether the sender has no image.
		 */
		public static final String CONVERSATION_SENDER_NO_IMAGE = "CONVERSATION_SENDER_NO_IMAGE";

		/**
		 * It contains the weblinks information
		 */
		public static final String CONVERSATION_WEB_LINKS = "CONVERSATION_WEB_LINKS";

		/**
		 * Holds urgent flag value
		 */
		public static final String CONVERSATION_URGENT_FLAG = "CONVERSATION_URGENT_FLAG";

		/**
		 * Number of replies.
		 */
		public static final String CONVERSATION_NUM_OF_REPLIES = "CONVERSATION_NUM_OF_REPLIES";

		/**
		 * Holds the originating message serialized to JSON by Gson; addInsertOperation sets it
		 * only when that message is non-null, and bindValues stores empty text when the key is
		 * absent.
		 */
		public static final String CONVERSATION_ORIGINATING_MESSAGE = "CONVERSATION_ORIGINATING_MESSAGE";
	}
	
	/**
	 * Column names for the schedule table; every name carries the SCHEDULE_ITEM_ prefix, and the
	 * table name comes from ScheduleItemColumns, not from this interface.
	 */
	protected interface ScheduleColumns {
		/**
		 * Id of the schedule.
		 */
		public static final String SCHEDULE_ID = "SCHEDULE_ITEM_SCHEDULE_ID";
		/**
		 * The date column of schedule.
		 */
		public static final String SCHEDULE_DATE = "SCHEDULE_ITEM_SCHEDULE_DATE";
		/**
		 * The column holds the schedule name.
		 */
		public static final String SCHEDULE_NAME = "SCHEDULE_ITEM_SCHEDULE_NAME";
		/**
		 * The type of the schedule
		 */
		public static final String SCHEDULE_TYPE = "SCHEDULE_ITEM_SCHEDULE_TYPE";
		/**
		 * The sport along with the schedule.
		 */
		public static final String SCHEDULE_SPORT = "SCHEDULE_ITEM_SCHEDULE_SPORT";
		/**
		 * The team name along with the schedule
		 */
		public static final String SCHEDULE_TEAM_NAME = "SCHEDULE_ITEM_SCHEDULE_TEAM_NAME";

		/**
		 * The opposite team name
		 */
		public static final String SCHEDULE_OPPOSITE_TEAM_NAME = "SCHEDULE_ITEM_SCHEDULE_OPPOSITE_TEAM_NAME";
		/**
		 * 1 if the schedule is in the past, 0 otherwise.
		 */
		public static final String SCHEDULE_PAST = "SCHEDULE_ITEM_SCHEDULE_PAST";
		
		/**
		 * The column for holding venue name.
		 */
		public static final String SCHEDULE_VENUE_NAME = "SCHEDULE_ITEM_SCHEDULE_VENUE_NAME";

		/**
		 * 1 if the schedule has a custom start, 0 otherwise.
		 */
		public static final String SCHEDULE_CUSTOM_START = "SCHEDULE_ITEM_SCHEDULE_CUSTOM_START";

		/**
		 * Start type of the schedule.
		 */
		public static final String SCHEDULE_START_TYPE = "SCHEDULE_ITEM_SCHEDULE_START_TYPE";

		/**
		 * Starttime of the schedule.
		 */
		public static final String SCHEDULE_START_TIME = "SCHEDULE_ITEM_SCHEDULE_START_TIME";
		
		/**
		 * The end time of the schedule.
		 */
		public static final String SCHEDULE_END_TIME = "SCHEDULE_ITEM_SCHEDULE_END_TIME";

		/**
		 * Duration of the schedule.
		 */
		public static final String SCHEDULE_DURATION = "SCHEDULE_ITEM_SCHEDULE_DURATION";
		
		/**
		 * 1 if the schedule is volunteer only, 0 otherwise.
		 */
		public static final String SCHEDULE_VOLUNTEER_ONLY = "SCHEDULE_ITEM_SCHEDULE_VOLUNTEER_ONLY";
	}
	
	/**
	 * Column names for the inbox table; TEAM_ID maps to the column named INBOX_MESSAGE_SENDER_ID,
	 * and NO_IMAGE_FLAG and IS_FOLLOWER lack the INBOX_MESSAGE_ prefix, so queries should use the
	 * constants rather than guess names.
	 */
	protected interface InboxColumns {
		/**
		 * Table Name
		 */
		public static final String TABLE_NAME = "TBL_INBOX_MESSAGE";
		/**
		 * messageId holds the unique value for the conversation.
		 */
		public static final String MESSAGE_ID = "INBOX_MESSAGE_MESSAGE_ID";

		/**
		 * Content of the message.
		 */
		public static final String CONTENT = "INBOX_MESSAGE_CONTENT";
		/**
		 * Sender of the message.
		 */
		public static final String SENDER = "INBOX_MESSAGE_SENDER";
		/**
		 * Received date of the message.
		 */
		public static final String RECEIVED_DATE = "INBOX_MESSAGE_RECEIVED_DATE";
		/**
		 * contains the team id of the respective message.
		 */
		public static final String TEAM_ID = "INBOX_MESSAGE_SENDER_ID";
		/**
		 * Sender's image url.
		 */
		public static final String SENDER_IMAGE_URL = "INBOX_MESSAGE_SENDER_IMAGE_URL";
		/**
		 * Received time of the message.
		 */
		public static final String RECEIVED_TIME = "INBOX_MESSAGE_RECEIVE_TIME";
		/**
		 * Indicates whether the message is posted by user or not.
		 */
		public static final String POSTED_MESSAGE = "INBOX_MESSAGE_POSTED";
		/**
		 * Indicates the unread message count.
		 */
		public static final String UNREAD_COUNT = "INBOX_MESSAGE_UNREAD_COUNT";

		/**
		 * Has unread. represent whether the thread contains unread messages or
		 * not.
		 */
		public static final String HAS_UNREAD = "INBOX_MESSAGE_HAS_UNREAD";

		/**
		 * Indicates the message is no reply message or not.
		 */
		public static final String NO_REPLY_MESSAGE = "INBOX_MESSAGE_NO_REPLY";

		/**
		 * Chooser value given when the row is inserted.
		 */
		public static final String CHOOSER = "INBOX_MESSAGE_CHOOSER";
		/**
		 * Field indicates whether the user is admin or not.
		 */
		public static final String ADMIN = "INBOX_MESSAGE_ADMIN";
		/**
		 * The big image url belongs to the sender.
		 */
		public static final String SENDER_BIG_IMAGE_URL = "INBOX_MESSAGE_SENDER_BIG_IMAGE_URL";
		/**
		 * Type of the message.
		 */
		public static final String TYPE = "INBOX_MESSAGE_TYPE";
		/**
		 * Name of the team.
		 */
		public static final String TEAM_NAME = "INBOX_MESSAGE_TEAM_NAME";

		/**
		 * Privilege value of the message.
		 */
		public static final String PRIVILEGE = "INBOX_MESSAGE_PRIVILEGE";
		/**
		 * Column represents the no content and no media for the respective
		 * thread.
		 */
		public static final String IS_NO_CONTENT_ON_MEDIA = "INBOX_MESSAGE_IS_NO_CONTENT_ON_MEDIA";

		/**
		 * 1 if the sender has no image, 0 otherwise.
		 */
		public static final String NO_IMAGE_FLAG = "NO_IMAGE_FLAG";

		/**
		 * Heading of the message.
		 */
		public static final String HEADING = "INBOX_MESSAGE_HEADING";

		/**
		 * 1 if the user is a follower, 0 otherwise.
		 */
		public static final String IS_FOLLOWER = "IS_FOLLOWER";
	}

	/**
	 * Joins BaseColumns, which supplies the _id and _count names, with the schedule columns and
	 * adds the table name, so ScheduleItems reaches all of them through one interface.
	 */
	private static interface ScheduleItemColumns extends BaseColumns, ScheduleColumns {
		
		public static final String TABLE_NAME = "SCHEDULE_ITEMS";
	}
	
	/**
	 * Schema and insert helpers for the schedule table. getInsertSql and bindValues must list
	 * columns in the same order because binding is by position; createTable only has to declare
	 * every column they name.
	 */
	public static final class ScheduleItems extends DataContract implements ScheduleItemColumns {
		
		/**
		 * Table URI: the base URI followed by "/SCHEDULE_ITEMS".
		 */
		public static final Uri CONTENT_URI = Uri.parse(DataContract.CONTENT_URI
				+ "/" + TABLE_NAME);
		
		/**
		 * Builds the CREATE TABLE statement from fragment arrays joined with an empty separator,
		 * so each array carries its own spaces and ", " separators. Dropping one merges two
		 * tokens, and the statement then fails to parse.
		 */
		static void createTable(final SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer("create table ")
					.append(TABLE_NAME).append(" (").append("_id")
					.append(" ").append("integer").append(" ")
					.append("primary key autoincrement, ");
			// This chunk yields "SCHEDULE_ITEM_SCHEDULE_ID text, SCHEDULE_ITEM_SCHEDULE_DATE text,
			// SCHEDULE_ITEM_SCHEDULE_NAME text", and then the type column and a trailing ", " are
			// appended directly.
			String[] columns = new String[11];
			columns[0] = SCHEDULE_ID;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = SCHEDULE_DATE;
			columns[5] = " ";
			columns[6] = "text";
			columns[7] = ", ";
			columns[8] = SCHEDULE_NAME;
			columns[9] = " ";
			columns[10] = "text";
			sql.append(joinString("", columns)).append(", ")
					.append(SCHEDULE_TYPE).append(" ").append("text")
					.append(", ");
			// This chunk ends on the opposing team column name without its type, so the appends
			// after it must start with " text" to complete that definition before the integer past
			// flag.
			columns = new String[9];
			columns[0] = SCHEDULE_SPORT;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = SCHEDULE_TEAM_NAME;
			columns[5] = " ";
			columns[6] = "text";
			columns[7] = ", ";
			columns[8] = SCHEDULE_OPPOSITE_TEAM_NAME;
			sql.append(joinString("", columns)).append(" ")
					.append("text").append(", ").append(SCHEDULE_PAST)
					.append(" ").append("integer").append(", ");
			// Declares venue, custom start, start type and start time; custom start is an integer
			// column holding the 1 or 0 written by addInsertOperation.
			columns = new String[15];
			columns[0] = SCHEDULE_VENUE_NAME;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = SCHEDULE_CUSTOM_START;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = SCHEDULE_START_TYPE;
			columns[9] = " ";
			columns[10] = "text";
			columns[11] = ", ";
			columns[12] = SCHEDULE_START_TIME;
			columns[13] = " ";
			columns[14] = "text";
			sql.append(joinString("", columns)).append(", ")
					.append(SCHEDULE_END_TIME).append(" ").append("text")
					.append(", ");
			// The last chunk has no trailing separator and only ");" follows, so volunteer-only is
			// the final column of the statement.
			columns = new String[7];
			columns[0] = SCHEDULE_DURATION;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = SCHEDULE_VOLUNTEER_ONLY;
			columns[5] = " ";
			columns[6] = "integer";
			sql.append(
					joinString("", columns)).append(");");
			
			// Plain CREATE TABLE without IF NOT EXISTS, so running it on a database that already
			// has the table throws SQLException; recreateTable drops first for that reason.
			db.execSQL(sql.toString());
			// The table must exist before this runs; the statement is "create index
			// schedule_items__id on SCHEDULE_ITEMS (_id);", with a double underscore because the
			// column name starts with one.
			db.execSQL(createIndexSql(TABLE_NAME, "_id"));
		}

		/**
		 * Drops the schedule table and builds it afresh, so all stored schedule rows are lost.
		 */
		static void recreateTable(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// The drop has no IF EXISTS, so a missing table throws SQLException; it is logged and
			// swallowed, and createTable still runs.
			try {
				db.execSQL("drop table " + ScheduleItems.TABLE_NAME);
			} catch (SQLException e) {
				Logger.recordMessage("Data Content",
						"Exception: " + e.getMessage());
			}
			createTable(db);
		}

		/**
		 * Returns a fixed parameterized INSERT; the column order here defines the parameter
		 * indexes 1 to 15 that bindValues fills, so a new column needs a matching bind at the same
		 * position.
		 */
		public static String getInsertSql() {
			StringBuffer sql = new StringBuffer("INSERT INTO ")
					.append(ScheduleItems.TABLE_NAME).append(" ( ")
					.append(SCHEDULE_ID).append(", ").append(SCHEDULE_DATE)
					.append(", ").append(SCHEDULE_NAME).append(", ")
					.append(SCHEDULE_TYPE).append(", ")
					.append(SCHEDULE_SPORT).append(", ")
					.append(SCHEDULE_TEAM_NAME).append(", ")
					.append(SCHEDULE_OPPOSITE_TEAM_NAME).append(", ")
					.append(SCHEDULE_PAST).append(", ")
					.append(SCHEDULE_VENUE_NAME).append(", ")
					.append(SCHEDULE_CUSTOM_START).append(", ")
					.append(SCHEDULE_START_TYPE).append(", ")
					.append(SCHEDULE_START_TIME).append(", ")
					.append(SCHEDULE_END_TIME).append(", ")
					.append(SCHEDULE_DURATION).append(", ")
					.append(SCHEDULE_VOLUNTEER_ONLY).append(" ")
					.append(") ")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			return sql.toString();
		}

		/**
		 * Copies one row's values into a compiled insert statement by position. Missing text
		 * values are bound as "", so those columns never hold SQL NULL. The four integer keys
		 * (past, custom start, duration, volunteer only) are unboxed directly, and getAsInteger
		 * returns null for a missing or unparseable value, so such a row throws
		 * NullPointerException.
		 */
		public static void bindValues(final SQLiteStatement stmt,
				final ContentValues values) {
			String scheduleId = values.getAsString(SCHEDULE_ID);
			if (scheduleId == null) {
				scheduleId = "";
			}
			stmt.bindString(1, scheduleId);
			String date = values.getAsString(SCHEDULE_DATE);
			if (date == null) {
				date = "";
			}
			stmt.bindString(2, date);
			String name = values.getAsString(SCHEDULE_NAME);
			if (name == null) {
				name = "";
			}
			stmt.bindString(3, name);
			String type = values.getAsString(SCHEDULE_TYPE);
			if (type == null) {
				type = "";
			}
			stmt.bindString(4, type);
			String sport = values.getAsString(SCHEDULE_SPORT);
			if (sport == null) {
				sport = "";
			}
			stmt.bindString(5, sport);
			String teamName = values.getAsString(SCHEDULE_TEAM_NAME);
			if (teamName == null) {
				teamName = "";
			}
			stmt.bindString(6, teamName);
			String oppTeamName = values.getAsString(SCHEDULE_OPPOSITE_TEAM_NAME);
			if (oppTeamName == null) {
				oppTeamName = "";
			}
			stmt.bindString(7, oppTeamName);
			// addInsertOperation writes 1 or 0 here, so the column reads back as an integer flag.
			int past = values.getAsInteger(SCHEDULE_PAST)
					.intValue();
			stmt.bindLong(8, past);
			
			String venue = values.getAsString(SCHEDULE_VENUE_NAME);
			if (venue == null) {
				venue = "";
			}
			stmt.bindString(9, venue);
			
			stmt.bindLong(
					10,
					values.getAsInteger(SCHEDULE_CUSTOM_START)
							.intValue());

			String schStartType = values.getAsString(SCHEDULE_START_TYPE);
			if (schStartType == null) {
				schStartType = "";
			}
			stmt.bindString(11, schStartType);

			String schStartime = values.getAsString(SCHEDULE_START_TIME);
			if (schStartime == null) {
				schStartime = "";
			}
			stmt.bindString(12, schStartime);

			String schEndTime = values.getAsString(SCHEDULE_END_TIME);
			if (schEndTime == null) {
				schEndTime = "";
			}
			stmt.bindString(13, schEndTime);

			// Assigning the boxed result to an int unboxes it implicitly, with the same
			// NullPointerException on a missing duration as the explicit intValue calls above.
			int schDuration = values.getAsInteger(SCHEDULE_DURATION);
			stmt.bindLong(14, schDuration);
			int isVolunteerOnly = values.getAsInteger(SCHEDULE_VOLUNTEER_ONLY);
			stmt.bindLong(15, isVolunteerOnly);

		}

		/**
		 * Appends one insert for a Schedule to the caller's batch; nothing is written until the
		 * caller applies the list. Every column bindValues reads is set here, and booleans are
		 * stored as 1 or 0.
		 */
		public static void addInsertOperation(Uri uri,
				ArrayList<ContentProviderOperation> operations,
				Schedule schedule) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
			// Venue name defaults to "" when there is no venue or its name is null or empty, since
			// TextUtils.isEmpty treats null and "" alike.
			String venueName = "";
			Venue venue = schedule.venue;
			if ((venue != null) && (!TextUtils.isEmpty(schedule.venue.name))) {
				venueName = schedule.venue.name;
			}

			builder.withValue(SCHEDULE_ID, schedule.scheduleId)
					.withValue(SCHEDULE_DATE, schedule.date)
					.withValue(SCHEDULE_NAME, schedule.scheduleName)
					.withValue(SCHEDULE_TYPE, schedule.type)
					.withValue(SCHEDULE_SPORT, schedule.sport)
					.withValue(SCHEDULE_TEAM_NAME, schedule.teamName)
					.withValue(SCHEDULE_OPPOSITE_TEAM_NAME,
							schedule.opponentTeamName)
					.withValue(SCHEDULE_PAST, schedule.past ? 1 : 0)
					.withValue(SCHEDULE_VENUE_NAME, venueName)
					.withValue(SCHEDULE_CUSTOM_START,
							schedule.customStart ? 1 : 0);

			// The second chain continues on the same builder, so both halves end up in one insert
			// operation.
			builder.withValue(SCHEDULE_START_TYPE, schedule.startType)
					.withValue(SCHEDULE_START_TIME, schedule.startTime)
					.withValue(SCHEDULE_END_TIME, schedule.endTime)
					.withValue(SCHEDULE_DURATION, schedule.duration)
					.withValue(SCHEDULE_VOLUNTEER_ONLY,
							schedule.volunteerOnly ? 1 : 0);

			operations.add(builder.build());
		}
	}

	/**
	 * Schema and insert helpers for the inbox table; as with schedules, getInsertSql and
	 * bindValues share one column order because binding is by position.
	 */
	public static final class InboxMessages extends DataContract implements
			BaseColumns, InboxColumns {
		/**
		 * Table URI: the base URI followed by "/TBL_INBOX_MESSAGE".
		 */
		public static final Uri CONTENT_URI = Uri.parse(DataContract.CONTENT_URI
				+ "/" + TABLE_NAME);

		/**
		 * Builds CREATE TABLE from fragment arrays joined with an empty separator; several arrays
		 * end in the middle of a definition, so the text appended after them must supply the rest.
		 */
		static void createTable(final SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer("create table ")
					.append(TABLE_NAME).append(" (").append("_id")
					.append(" ").append("integer").append(" ")
					.append("primary key autoincrement, ");
			// This chunk ends on the sender image URL name; the appends after it add its text type
			// and then five integer columns, from received time to no-reply.
			String[] columns = new String[21];
			columns[0] = MESSAGE_ID;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = SENDER;
			columns[5] = " ";
			columns[6] = "text";
			columns[7] = ", ";
			columns[8] = CONTENT;
			columns[9] = " ";
			columns[10] = "text";
			columns[11] = ", ";
			columns[12] = RECEIVED_DATE;
			columns[13] = " ";
			columns[14] = "text";
			columns[15] = ", ";
			columns[16] = TEAM_ID;
			columns[17] = " ";
			columns[18] = "text";
			columns[19] = ", ";
			columns[20] = SENDER_IMAGE_URL;
			sql.append(joinString("", columns)).append(" ")
					.append("text").append(", ").append(RECEIVED_TIME)
					.append(" ").append("integer").append(", ")
					.append(POSTED_MESSAGE).append(" ").append("integer")
					.append(", ").append(UNREAD_COUNT).append(" ")
					.append("integer").append(", ").append(HAS_UNREAD)
					.append(" ").append("integer").append(", ")
					.append(NO_REPLY_MESSAGE).append(" ").append("integer")
					.append(", ");
			// Ends with " " after the privilege name, so "integer" is appended right after it to
			// finish that definition.
			columns = new String[22];
			columns[0] = CHOOSER;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = ADMIN;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = SENDER_BIG_IMAGE_URL;
			columns[9] = " ";
			columns[10] = "text";
			columns[11] = ", ";
			columns[12] = TYPE;
			columns[13] = " ";
			columns[14] = "integer";
			columns[15] = ", ";
			columns[16] = TEAM_NAME;
			columns[17] = " ";
			columns[18] = "text";
			columns[19] = ", ";
			columns[20] = PRIVILEGE;
			columns[21] = " ";
			sql.append(joinString("", columns)).append("integer")
					.append(", ");
			// Same pattern: the chunk ends with the no-image flag name and a space, and "integer,
			// " follows.
			columns = new String[6];
			columns[0] = IS_NO_CONTENT_ON_MEDIA;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = NO_IMAGE_FLAG;
			columns[5] = " ";
			sql.append(
					joinString("", columns)).append("integer")
					.append(", ");
			// Heading carries its own trailing ", ", and IS_FOLLOWER is appended as the last
			// column before ");".
			columns = new String[4];
			columns[0] = HEADING;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			sql.append(
					joinString("", columns)).append(IS_FOLLOWER)
					.append(" ").append("integer").append(");");
			db.execSQL(sql.toString());
			// The index column is a literal equal to MESSAGE_ID's value, giving "create index
			// tbl_inbox_message_INBOX_MESSAGE_MESSAGE_ID on TBL_INBOX_MESSAGE
			// (INBOX_MESSAGE_MESSAGE_ID);". If MESSAGE_ID's value changes, this literal must
			// change with it or the statement fails.
			db.execSQL(createIndexSql(TABLE_NAME, "INBOX_MESSAGE_MESSAGE_ID"));
		}

		/**
		 * Drops and rebuilds the inbox table, discarding its stored rows.
		 */
		static void recreateTable(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			try {
				db.execSQL("drop table " + InboxMessages.TABLE_NAME);
				// Reached only when the drop succeeds, because a failed drop jumps to the catch;
				// so the new version is saved only after a real drop, while createTable runs
				// either way.
				PreferenceStore.setPreviousDbVersion(newVersion);
			} catch (SQLException e) {
				Logger.recordMessage("Data Content",
						"Exception: " + e.getMessage());
			}
			createTable(db);
		}

		/**
		 * The column order fixes parameter indexes 1 to 21 that bindValues fills, from MESSAGE_ID
		 * at 1 to IS_FOLLOWER at 21.
		 */
		public static String getInsertSql() {
			StringBuffer sql = new StringBuffer("INSERT INTO ")
					.append(InboxMessages.TABLE_NAME).append(" ( ")
					.append(MESSAGE_ID).append(", ").append(SENDER)
					.append(", ").append(CONTENT).append(", ")
					.append(RECEIVED_DATE).append(", ").append(TEAM_ID)
					.append(", ").append(SENDER_IMAGE_URL).append(", ")
					.append(RECEIVED_TIME).append(", ")
					.append(POSTED_MESSAGE).append(", ")
					.append(UNREAD_COUNT).append(", ").append(HAS_UNREAD)
					.append(", ").append(NO_REPLY_MESSAGE).append(", ")
					.append(CHOOSER).append(", ").append(ADMIN)
					.append(", ").append(SENDER_BIG_IMAGE_URL).append(", ")
					.append(TYPE).append(", ").append(TEAM_NAME).append(", ")
					.append(PRIVILEGE).append(", ")
					.append(IS_NO_CONTENT_ON_MEDIA).append(", ")
					.append(NO_IMAGE_FLAG).append(", ").append(HEADING)
					.append(", ").append(IS_FOLLOWER).append(" ").append(") ")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			return sql.toString();
		}

		/**
		 * Binds by position in getInsertSql's order. Text values default to "" when absent, while
		 * every numeric key is unboxed directly, so a missing one, such as UNREAD_COUNT, throws
		 * NullPointerException before the statement runs.
		 */
		public static void bindValues(final SQLiteStatement stmt,
				final ContentValues values) {
			String msgId = values.getAsString(MESSAGE_ID);
			if (msgId == null) {
				msgId = "";
			}
			stmt.bindString(1, msgId);
			String sender = values.getAsString(SENDER);
			if (sender == null) {
				sender = "";
			}
			stmt.bindString(2, sender);
			String content = values.getAsString(CONTENT);
			if (content == null) {
				content = "";
			}
			stmt.bindString(3, content);
			String receivedDate = values.getAsString(RECEIVED_DATE);
			if (receivedDate == null) {
				receivedDate = "";
			}
			stmt.bindString(4, receivedDate);
			String teamId = values.getAsString(TEAM_ID);
			if (teamId == null) {
				teamId = "";
			}
			stmt.bindString(5, teamId);
			String url = values.getAsString(SENDER_IMAGE_URL);
			if (url == null) {
				url = "";
			}
			stmt.bindString(6, url);
			// getAsLong accepts any Number, so the Integer 1 or 0 flags and the byte chooser
			// written by addInsertOperation all read back as longs.
			stmt.bindLong(7,
					values.getAsLong(RECEIVED_TIME)
							.longValue());
			stmt.bindLong(8,
					values.getAsLong(POSTED_MESSAGE)
							.longValue());
			stmt.bindLong(9,
					values.getAsLong(UNREAD_COUNT)
							.longValue());
			stmt.bindLong(10,
					values.getAsLong(HAS_UNREAD)
							.longValue());
			stmt.bindLong(11,
					values.getAsLong(NO_REPLY_MESSAGE)
							.longValue());
			stmt.bindLong(12, values.getAsLong(CHOOSER).longValue());
			stmt.bindLong(13,
					values.getAsLong(ADMIN)
							.longValue());
			String senderBigImageUrl = values
					.getAsString(SENDER_BIG_IMAGE_URL);
			if (senderBigImageUrl == null) {
				senderBigImageUrl = "";
			}
			stmt.bindString(14, senderBigImageUrl);

			// TYPE and PRIVILEGE are read into locals but follow the same rule: a missing value
			// fails on longValue.
			long type = values.getAsLong(TYPE).longValue();
			stmt.bindLong(15, type);

			String teamName = values.getAsString(TEAM_NAME);
			if (teamName == null) {
				teamName = "";
			}
			stmt.bindString(16, teamName);

			long privilege = values.getAsLong(PRIVILEGE).longValue();
			stmt.bindLong(17, privilege);

			long isNoContentOnMedia = values
					.getAsLong(IS_NO_CONTENT_ON_MEDIA).longValue();
			stmt.bindLong(18, isNoContentOnMedia);

			long noImageFlag = values.getAsLong(NO_IMAGE_FLAG)
					.longValue();
			stmt.bindLong(19, noImageFlag);

			String heading = values.getAsString(HEADING);
			if (heading == null) {
				heading = "";
			}
			stmt.bindString(20, heading);
			long isFollower = values.getAsLong(IS_FOLLOWER)
					.longValue();
			stmt.bindLong(21, isFollower);

		}

		/**
		 * Appends one insert for an inbox item. chooser comes from the caller, not the item, and
		 * is stored as given; booleans become 1 or 0, and the other values go in as the item holds
		 * them.
		 */
		public static void addInsertOperation(Uri uri,
				ArrayList<ContentProviderOperation> operations, InboxItems data,
				byte chooser) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(uri);
			builder.withValue(MESSAGE_ID, data.messageId)
					.withValue(SENDER, data.sender)
					.withValue(CONTENT, data.content)
					.withValue(RECEIVED_DATE, data.receivedDate)
					.withValue(TEAM_ID, data.teamId)
					.withValue(SENDER_IMAGE_URL, data.senderImageUrl)
					.withValue(RECEIVED_TIME, data.receivedTime)
					.withValue(POSTED_MESSAGE, data.postedMessage ? 1 : 0)
					.withValue(UNREAD_COUNT, data.unreadCount)
					.withValue(HAS_UNREAD, data.hasUnread ? 1 : 0)
					.withValue(NO_REPLY_MESSAGE, data.noreply ? 1 : 0)
					.withValue(CHOOSER, chooser)
					.withValue(ADMIN, data.admin ? 1 : 0)
					.withValue(SENDER_BIG_IMAGE_URL, data.senderBigImageUrl)
					.withValue(TYPE, data.type)
					.withValue(TEAM_NAME, data.teamName)
					.withValue(PRIVILEGE, data.privilege)
					.withValue(IS_NO_CONTENT_ON_MEDIA, data.isNoContentNoMedia)
					.withValue(NO_IMAGE_FLAG, data.senderNoImage ? 1 : 0)
					.withValue(HEADING, data.heading)
					.withValue(IS_FOLLOWER, data.follower ? 1 : 0);
			operations.add(builder.build());
		}
	}

	public static String createIndexSql(final String table, final String column) {
		StringBuffer sql = new StringBuffer("create index ")
				.append(table.toLowerCase(Locale.ENGLISH)).append("_")
				.append(column).append(" on ").append(table).append(" (")
				.append(column).append(");");
		return sql.toString();
	}

	/**
	 * Schema and insert helpers for the conversation table; getInsertSql's column order and
	 * bindValues' indexes must stay in step.
	 */
	public static final class Conversations extends DataContract implements
			BaseColumns, MessageSyncColumns {
		/**
		 * Table URI: the base URI followed by "/TBL_CONVERSATION".
		 */
		public static final Uri CONTENT_URI = Uri.parse(DataContract.CONTENT_URI
				+ "/" + TABLE_NAME);

		/**
		 * Builds CREATE TABLE from fragment arrays joined with an empty separator; here the key
		 * column name comes from BaseColumns._ID, which is "_id", where the other tables write the
		 * literal.
		 */
		static void createTable(final SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer("create table ")
					.append(TABLE_NAME).append(" (").append(_ID).append(" ")
					.append("integer").append(" ")
					.append("primary key autoincrement, ");
			// First chunk ends on the sender image URL name; the appends add its text type and the
			// integer posted-message flag.
			String[] columns = new String[21];
			columns[0] = CONVERSATION_SUBJECT;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = CONVERSATION_MESSAGE_ID;
			columns[5] = " ";
			columns[6] = "text";
			columns[7] = ", ";
			columns[8] = CONVERSATION_TEAM_ID;
			columns[9] = " ";
			columns[10] = "text";
			columns[11] = ", ";
			columns[12] = CONVERSATION_MESSAGE;
			columns[13] = " ";
			columns[14] = "text";
			columns[15] = ", ";
			columns[16] = CONVERSATION_SENDER;
			columns[17] = " ";
			columns[18] = "text";
			columns[19] = ", ";
			columns[20] = CONVERSATION_SENDER_IMAGE_URL;
			sql.append(joinString("", columns)).append(" ")
					.append("text").append(", ").append(CONVERSATION_POSTED_MESSAGE)
					.append(" ").append("integer").append(", ");
			// This chunk ends with ", " after the user flag, so the MCID and attachments
			// definitions are appended directly.
			columns = new String[24];
			columns[0] = CONVERSATION_RECEIVED_DATE;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = CONVERSATION_ETAG;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = CONVERSATION_YESES;
			columns[9] = " ";
			columns[10] = "integer";
			columns[11] = ", ";
			columns[12] = CONVERSATION_NOES;
			columns[13] = " ";
			columns[14] = "integer";
			columns[15] = ", ";
			columns[16] = CONVERSATION_DOUBTFUL;
			columns[17] = " ";
			columns[18] = "integer";
			columns[19] = ", ";
			columns[20] = CONVERSATION_USER_FLAG;
			columns[21] = " ";
			columns[22] = "text";
			columns[23] = ", ";
			sql.append(
					joinString("", columns)).append(CONVERSATION_MCID)
					.append(" ").append("text").append(", ")
					.append(CONVERSATION_ATTACHMENTS).append(" ").append("text")
					.append(", ");
			// Same shape: it ends with ", " after deliveries, followed by sent status and the
			// attachments' local path.
			columns = new String[24];
			columns[0] = CONVERSATION_CHOOSER;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = CONVERSATION_NO_FLAGS;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = CONVERSATION_IS_SCHEDULED_MSG;
			columns[9] = " ";
			columns[10] = "integer";
			columns[11] = ", ";
			columns[12] = CONVERSATION_SCHEDULE_AT;
			columns[13] = " ";
			columns[14] = "integer";
			columns[15] = ", ";
			columns[16] = CONVERSATION_SENDER_BIG_IMAGE_URL;
			columns[17] = " ";
			columns[18] = "text";
			columns[19] = ", ";
			columns[20] = CONVERSATION_DELIVERIES;
			columns[21] = " ";
			columns[22] = "integer";
			columns[23] = ", ";
			sql.append(
					joinString("", columns)).append(CONVERSATION_MESSAGE_SENT_STATUS)
					.append(" ").append("integer").append(", ")
					.append(CONVERSATION_ATTACHMENTS_LOCAL_PATH).append(" ").append("text")
					.append(", ");
			// Ends on the sender id name, whose text type is appended next.
			columns = new String[9];
			columns[0] = CONVERSATION_MTAG;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = CONVERSATION_TYPE;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = CONVERSATION_SENDER_ID;
			sql.append(
					joinString("", columns)).append(" ")
					.append("text").append(", ");
			// Ends on the heading name; " text, " completes it.
			columns = new String[9];
			columns[0] = CONVERSATION_FILE_NAME;
			columns[1] = " ";
			columns[2] = "text";
			columns[3] = ", ";
			columns[4] = CONVERSATION_FILE_SIZE;
			columns[5] = " ";
			columns[6] = "integer";
			columns[7] = ", ";
			columns[8] = CONVERSATION_HEADING;
			sql.append(
					joinString("", columns)).append(" ")
					.append("text").append(", ");
			// Ends with a space after the web links name, and "text, " follows.
			columns = new String[6];
			columns[0] = CONVERSATION_SENDER_NO_IMAGE;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = CONVERSATION_WEB_LINKS;
			columns[5] = " ";
			sql.append(
					joinString("", columns)).append("text")
					.append(", ");
			// Ends with a space after the reply-count name; "integer" finishes it, and the
			// originating message is appended as the last column before ");".
			columns = new String[6];
			columns[0] = CONVERSATION_URGENT_FLAG;
			columns[1] = " ";
			columns[2] = "integer";
			columns[3] = ", ";
			columns[4] = CONVERSATION_NUM_OF_REPLIES;
			columns[5] = " ";
			sql.append(
					joinString("", columns)).append("integer")
					.append(", ").append(CONVERSATION_ORIGINATING_MESSAGE)
					.append(" ").append("text").append(");");
			// CREATE TABLE runs first so that the index statement, "create index
			// tbl_conversation__id on TBL_CONVERSATION (_id);", finds the table.
			db.execSQL(sql.toString());
			db.execSQL(createIndexSql(TABLE_NAME, "_id"));
		}

		/**
		 * Drops and rebuilds the conversation table, so stored conversations are lost; a failed
		 * drop, such as on a missing table, is logged and createTable still runs.
		 */
		static void recreateTable(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			try {
				db.execSQL("drop table " + Conversations.TABLE_NAME);
			} catch (SQLException e) {
				Logger.recordMessage("Data Content",
						"Exception: " + e.getMessage());
			}
			createTable(db);
		}

		/**
		 * The column list fixes each parameter index; bindValues binds CONVERSATION_SUBJECT at 1
		 * through CONVERSATION_ORIGINATING_MESSAGE at 34, so a new column goes in at the matching
		 * position in both places.
		 */
		public static String getInsertSql() {
			StringBuffer sql = new StringBuffer("INSERT INTO ")
					.append(Conversations.TABLE_NAME).append(" ( ")
					.append(CONVERSATION_SUBJECT).append(", ")
					.append(CONVERSATION_MESSAGE_ID).append(", ")
					.append(CONVERSATION_TEAM_ID).append(", ")
					.append(CONVERSATION_MESSAGE).append(", ")
					.append(CONVERSATION_SENDER).append(", ")
					.append(CONVERSATION_SENDER_IMAGE_URL).append(", ")
					.append(CONVERSATION_POSTED_MESSAGE).append(", ")
					.append(CONVERSATION_RECEIVED_DATE).append(", ")
					.append(CONVERSATION_ETAG).append(", ")
					.append(CONVERSATION_YESES).append(", ")
					.append(CONVERSATION_NOES).append(", ")
					.append(CONVERSATION_DOUBTFUL).append(", ")
					.append(CONVERSATION_USER_FLAG).append(", ")
					.append(CONVERSATION_MCID).append(", ")
					.append(CONVERSATION_ATTACHMENTS).append(", ")
					.append(CONVERSATION_CHOOSER).append(", ")
					.append(CONVERSATION_NO_FLAGS).append(", ")
					.append(CONVERSATION_IS_SCHEDULED_MSG).append(", ")
					.append(CONVERSATION_SCHEDULE_AT).append(", ")
					.append(CONVERSATION_SENDER_BIG_IMAGE_URL).append(", ")
					.append(CONVERSATION_DELIVERIES).append(", ")
					.append(CONVERSATION_MESSAGE_SENT_STATUS).append(", ")
					.append(CONVERSATION_ATTACHMENTS_LOCAL_PATH).append(", ")
					.append(CONVERSATION_MTAG).append(", ")
					.append(CONVERSATION_TYPE).append(", ")
					.append(CONVERSATION_SENDER_ID).append(", ")
					.append(CONVERSATION_FILE_NAME).append(", ")
					.append(CONVERSATION_FILE_SIZE).append(", ")
					.append(CONVERSATION_HEADING).append(", ")
					.append(CONVERSATION_SENDER_NO_IMAGE).append(", ")
					.append(CONVERSATION_WEB_LINKS).append(", ")
					.append(CONVERSATION_URGENT_FLAG).append(", ")
					.append(CONVERSATION_NUM_OF_REPLIES).append(", ")
					.append(CONVERSATION_ORIGINATING_MESSAGE).append(" ")
					.append(") ")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			return sql.toString();
		}

		/**
		 * Binds in the order of getInsertSql, from index 1. Missing string values are bound as "",
		 * so those columns hold empty text and never SQL NULL. Every numeric key except
		 * CONVERSATION_FILE_SIZE must be present and numeric: getAsLong and getAsInteger return
		 * null otherwise, and the unboxing then throws NullPointerException. A missing or
		 * non-numeric file size is bound as NULL.
		 */
		public static void bindValues(final SQLiteStatement stmt,
				final ContentValues values) {
			String subject = values.getAsString(CONVERSATION_SUBJECT);
			if (subject == null) {
				subject = "";
			}
			stmt.bindString(1, subject);
			String msgId = values.getAsString(CONVERSATION_MESSAGE_ID);
			if (msgId == null) {
				msgId = "";
			}
			stmt.bindString(2, msgId);
			String teamId = values.getAsString(CONVERSATION_TEAM_ID);
			if (teamId == null) {
				teamId = "";
			}
			stmt.bindString(3, teamId);
			String message = values.getAsString(CONVERSATION_MESSAGE);
			if (message == null) {
				message = "";
			}
			stmt.bindString(4, message);
			String sender = values.getAsString(CONVERSATION_SENDER);
			if (sender == null) {
				sender = "";
			}
			stmt.bindString(5, sender);
			String url = values.getAsString(CONVERSATION_SENDER_IMAGE_URL);
			if (url == null) {
				url = "";
			}
			stmt.bindString(6, url);
			// Indexes 7 to 19, apart from 15, are bound straight from the boxed getter, so each of
			// these keys must be present in the values.
			stmt.bindLong(7,
					values.getAsInteger(CONVERSATION_POSTED_MESSAGE)
							.intValue());
			stmt.bindLong(8,
					values.getAsLong(CONVERSATION_RECEIVED_DATE).longValue());
			stmt.bindLong(9, values.getAsLong(CONVERSATION_ETAG).longValue());
			stmt.bindLong(10, values.getAsLong(CONVERSATION_YESES).longValue());
			stmt.bindLong(11, values.getAsLong(CONVERSATION_NOES).longValue());
			stmt.bindLong(12, values.getAsLong(CONVERSATION_DOUBTFUL).longValue());
			stmt.bindLong(13,
					values.getAsLong(CONVERSATION_USER_FLAG)
							.longValue());
			stmt.bindLong(14, values.getAsLong(CONVERSATION_MCID).longValue());
			String attachments = values.getAsString(CONVERSATION_ATTACHMENTS);
			// Attachments follow the same null-to-empty rule as the other text columns, written
			// inline.
			stmt.bindString(15, attachments == null ? "" : attachments);
			stmt.bindLong(16, values.getAsLong(CONVERSATION_CHOOSER).longValue());
			stmt.bindLong(17, values.getAsLong(CONVERSATION_NO_FLAGS).longValue());
			stmt.bindLong(18, values.getAsLong(CONVERSATION_IS_SCHEDULED_MSG).longValue());
			stmt.bindLong(19, values.getAsLong(CONVERSATION_SCHEDULE_AT).longValue());
			String senderBigImageUrl = values
					.getAsString(CONVERSATION_SENDER_BIG_IMAGE_URL);
			if (senderBigImageUrl == null) {
				senderBigImageUrl = "";
			}
			stmt.bindString(20, senderBigImageUrl);
			stmt.bindLong(21, values.getAsLong(CONVERSATION_DELIVERIES).longValue());
			stmt.bindLong(22, values.getAsLong(CONVERSATION_MESSAGE_SENT_STATUS).longValue());

			String attachLocalPath = values
					.getAsString(CONVERSATION_ATTACHMENTS_LOCAL_PATH);
			if (attachLocalPath == null) {
				attachLocalPath = "";
			}
			stmt.bindString(23, attachLocalPath);
			long mtag = values.getAsLong(CONVERSATION_MTAG).longValue();
			stmt.bindLong(24, mtag);
			long type = values.getAsLong(CONVERSATION_TYPE).longValue();
			stmt.bindLong(25, type);
			String senderId = values.getAsString(CONVERSATION_SENDER_ID);
			if (senderId == null) {
				senderId = "";
			}
			stmt.bindString(26, senderId);
			String filename = values.getAsString(CONVERSATION_FILE_NAME);
			if (filename == null) {
				filename = "";
			}
			stmt.bindString(27, filename);
			Integer fileSize = values.getAsInteger(CONVERSATION_FILE_SIZE);
			if (fileSize == null) {
				stmt.bindNull(28);
			} else {
				stmt.bindLong(28, fileSize.intValue());
			}

			String heading = values.getAsString(CONVERSATION_HEADING);
			if (heading == null) {
				heading = "";
			}
			stmt.bindString(29, heading);
			stmt.bindLong(30,
					values.getAsInteger(CONVERSATION_SENDER_NO_IMAGE)
							.intValue());

			String weblinks = values.getAsString(CONVERSATION_WEB_LINKS);
			if (weblinks == null) {
				weblinks = "";
			}
			stmt.bindString(31, weblinks);
			// Assigning to a long unboxes implicitly, so a missing urgent flag or reply count
			// throws NullPointerException just like the explicit longValue calls.
			long urgentFlag = values.getAsLong(CONVERSATION_URGENT_FLAG);
			stmt.bindLong(32, urgentFlag);
			long replyCount = values.getAsLong(CONVERSATION_NUM_OF_REPLIES);
			stmt.bindLong(33, replyCount);
			// addInsertOperation leaves this key out when there is no originating message, and the
			// "" default below covers that case.
			String originatingMessage = values
					.getAsString(CONVERSATION_ORIGINATING_MESSAGE);

			if (originatingMessage == null) {
				originatingMessage = "";
			}
			stmt.bindString(34, originatingMessage);

		}

		/**
		 * Builds one insert for a conversation message. Subject, message id, team id, etag and
		 * mtag come from the message detail, and the rest comes from the conversation entry.
		 * Booleans become 1 or 0, lists and objects are serialized to text, and the operation is
		 * only appended to the batch, not applied.
		 */
		public static void addInsertOperation(Uri uri,
				ArrayList<ContentProviderOperation> operations,
				MessageDetail messageDetails,
				MessageConversation conversation, byte choosePollOption,
				boolean isScheduleMessage) {
			// Attachment ids are joined with single spaces and no trailing space: ids a, b and c
			// give "a b c", one id gives just that id, and a null or empty list gives "".
			StringBuilder attachments = new StringBuilder();
			List<String> attchmentIds = conversation.attachments;
			if (attchmentIds != null) {
				int count = attchmentIds.size();
				for (int idx = 0; idx < count; idx++) {
					attachments.append(conversation.attachments.get(idx));
					if (idx != count - 1) {
						attachments.append(" ");
					}
				}
			}

			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(uri);
			// Uses the same keys bindValues reads; the chooser column gets the poll option byte
			// passed by the caller, and the scheduled flag comes from isScheduleMessage rather
			// than from the conversation.
			builder.withValue(CONVERSATION_SUBJECT, messageDetails.subject)
					.withValue(CONVERSATION_MESSAGE_ID, messageDetails.messageId)
					.withValue(CONVERSATION_TEAM_ID, messageDetails.teamId)
					.withValue(CONVERSATION_MESSAGE, conversation.message)
					.withValue(CONVERSATION_SENDER, conversation.sender)
					.withValue(CONVERSATION_SENDER_IMAGE_URL, conversation.sender_image_url)
					.withValue(CONVERSATION_POSTED_MESSAGE, conversation.posted_message ? 1 : 0)
					.withValue(CONVERSATION_RECEIVED_DATE, conversation.received_date)
					.withValue(CONVERSATION_ETAG, messageDetails.etag)
					.withValue(CONVERSATION_YESES, conversation.yeses)
					.withValue(CONVERSATION_NOES, conversation.noes)
					.withValue(CONVERSATION_DOUBTFUL, conversation.doubtfuls)
					.withValue(CONVERSATION_USER_FLAG, conversation.userFlag)
					.withValue(CONVERSATION_MCID, conversation.mcId)
					.withValue(CONVERSATION_ATTACHMENTS, attachments.toString())
					.withValue(CONVERSATION_CHOOSER, choosePollOption)
					.withValue(CONVERSATION_NO_FLAGS, conversation.noflags ? 1 : 0)
					.withValue(CONVERSATION_IS_SCHEDULED_MSG, isScheduleMessage ? 1 : 0)
					.withValue(CONVERSATION_SCHEDULE_AT, conversation.scheduledAt)
					.withValue(CONVERSATION_SENDER_BIG_IMAGE_URL, conversation.senderBigImageUrl)
					.withValue(CONVERSATION_DELIVERIES, conversation.deliveries)
					.withValue(CONVERSATION_MESSAGE_SENT_STATUS, conversation.messageSentStatus)
					.withValue(CONVERSATION_ATTACHMENTS_LOCAL_PATH, conversation.attachmentsLocalPath)
					.withValue(CONVERSATION_MTAG, messageDetails.mtag)
					.withValue(CONVERSATION_TYPE, conversation.type)
					.withValue(CONVERSATION_SENDER_ID, conversation.senderId);
			// Set only for a non-null originating message; otherwise the key stays out of the
			// values and bindValues stores "".
			if (conversation.originatingMessage != null) {
				builder.withValue(CONVERSATION_ORIGINATING_MESSAGE, new Gson().toJson(conversation.originatingMessage));
			}
			// The file name column holds the attachments info as Gson JSON only when that list is
			// non-null and non-empty; otherwise neither key is set, so bindValues stores "" for
			// the name and NULL for the size.
			if (conversation.attachmentsInfo != null
					&& !conversation.attachmentsInfo.isEmpty()) {

				// The size is given as "", which getAsInteger can't parse and returns as null, so
				// bindValues binds NULL, just as when the key is missing.
				builder.withValue(CONVERSATION_FILE_NAME, new Gson().toJson(conversation.attachmentsInfo))
						.withValue(CONVERSATION_FILE_SIZE, "");
			}
			// Heading and the sender no-image value are set on every insert, after the conditional
			// keys; each key is set once, so the order of these calls doesn't change the row.
			builder.withValue(CONVERSATION_HEADING, conversation.heading);
			builder.withValue(CONVERSATION_SENDER_NO_IMAGE,
					conversation.senderNoImage);
			// Web links are serialized on every insert with an explicit ArrayList<WebLinkInfo>
			// type token, so Gson writes the elements as WebLinkInfo.
			builder.withValue(CONVERSATION_WEB_LINKS, new Gson().toJson(
					conversation.weblinksInfo,
					new TypeToken<ArrayList<WebLinkInfo>>() {
					}.getType()));
			builder.withValue(CONVERSATION_URGENT_FLAG, conversation.urgent ? 1 : 0);
			builder.withValue(CONVERSATION_NUM_OF_REPLIES,
					conversation.replyCount);
			operations.add(builder.build());
		}

		/**
		 * Selection prefix comparing a conversation's age in days; the current
		 * time is taken once, when the class is loaded.
		 */
		public static final String AGE_IN_DAYS_SELECTION = "(( " + System.currentTimeMillis() + " - "
				+ CONVERSATION_RECEIVED_DATE + ") / (24 * 60 * 60 * 1000)) >";
	}
	
	/**
	 * Joins the strings with the given separator.
	 */
	private static String joinString(CharSequence cs, String... strings) {
		// An empty argument list returns "" at once, so strings[0] below is only read when it
		// exists.
		if (strings.length == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		builder.append(strings[0]);
		// The separator goes only between elements: with cs "," and "a", "b" the result is "a,b".
		// createTable passes "", so this just concatenates, turning {"X", " ", "text"} into "X
		// text".
		for (int i = 1; i < strings.length; i++) {
			builder.append(cs).append(strings[i]);
		}
		return builder.toString();
	}
	
}
